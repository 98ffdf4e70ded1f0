/*
 * A null text makes the StringBuilder constructor throw.
 */
package com;

/**
 * Starts a StringBuilder with the given text.
 */
public class TextConcat {
    public static StringBuilder concat(String text) {
        return new StringBuilder(text);
    }
}
