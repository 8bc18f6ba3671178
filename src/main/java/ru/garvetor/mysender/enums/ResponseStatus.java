/*
 * Plain response status words, from sendpin to invited; none carries a value beyond its name.
 */
package ru.garvetor.mysender.enums;

public enum ResponseStatus {
    sendpin,
    ack,
    cleared,
    ok,
    accepted,
    response,
    verified,
    found,
    uploaded,
    added,
    deleted,
    commented,
    moved,
    updated,
    unknown,
    error,
    liked,
    unliked,
    invited;

}
