/*
 * A checked exception that carries an optional message and no cause.
 */
package de.calvavio.norcamps.exception;

public class ErrorException extends Exception {
    public ErrorException() {
    }

    public ErrorException(String message) {
        super(message);
    }
}
