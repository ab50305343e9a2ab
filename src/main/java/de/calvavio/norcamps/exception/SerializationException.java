package de.calvavio.norcamps.exception;

/**
 * An exception thrown when serializing or unserializing data
 */
public class SerializationException extends Exception {

    /**
     * Carries either nothing or a cause, never a separate message.
     */
    public SerializationException() {
        super();
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
