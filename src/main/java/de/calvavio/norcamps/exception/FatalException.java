/*
 * A checked exception for fatal failures. It can be built bare, with a message, or with a message
 * and a cause.
 */
package de.calvavio.norcamps.exception;

/**
 * Thrown when something fatal occurs
 */
public class FatalException extends Exception {
    public FatalException() {
    }

    public FatalException(String message) {
        super(message);
    }

    public FatalException(String message, Throwable t) {
        super(message, t);
    }
}
