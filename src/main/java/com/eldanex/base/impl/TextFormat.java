package com.eldanex.base.impl;

public final class TextFormat {

    private TextFormat() {
    }

    /**
     * The text as it is, or "" for null.
     */
    public static String format(String text) {
        return text == null ? "" : text;
    }
}
