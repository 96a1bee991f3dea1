package com.millennialmedia;

/**
 * Stand-in for Millennial Media's SDK error.
 */
public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
