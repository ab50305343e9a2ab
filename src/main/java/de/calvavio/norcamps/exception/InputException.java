package de.calvavio.norcamps.exception;

/**
 * An exception based on the user's fault.
 */
public class InputException extends Exception {

    /**
     * Defers to Exception, so the message is always null since no constructor sets one.
     */
    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
