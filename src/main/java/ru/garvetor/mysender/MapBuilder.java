/*
 * Event builder that keeps none of its arguments; build returns itself.
 */
package ru.garvetor.mysender;

public class MapBuilder {
    public static MapBuilder createEvent(String... strings) {
        return new MapBuilder();
    }

    public MapBuilder build() {
        return this;
    }
}
