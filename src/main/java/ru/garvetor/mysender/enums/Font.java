/*
 * Lists Roboto font files; getFontName adds the prefix "fonts/", so bold gives
 * "fonts/Roboto-Bold.ttf".
 */
package ru.garvetor.mysender.enums;

public enum Font {
    bold("Roboto-Bold.ttf"),
    regular("Roboto-Regular.ttf"),
    condensed("Roboto-Condensed.ttf"),
    light("Roboto-Light.ttf"),
    medium("Roboto-Medium.ttf");

    private String font;

    Font(String name)
    {
        font = name;
    }

    public String getFontName()
    {
        return "fonts/" + font;
    }

}
