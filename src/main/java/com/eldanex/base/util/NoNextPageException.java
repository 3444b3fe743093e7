package com.eldanex.base.util;

/**
 * Thrown by a paged result when no row is left.
 */
public class NoNextPageException extends Exception {

    public NoNextPageException() {
        super("no next page");
    }
}
