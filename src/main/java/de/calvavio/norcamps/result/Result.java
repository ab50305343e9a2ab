package de.calvavio.norcamps.result;

/**
 * Result object to return result of a request.
 * Includes the parsed result itself and any kind of eventual error if something did not work
 */
public class Result<T> {
    /**
     * Only the constructor sets the fields, so a Result never changes after it is built. The tasks
     * read a non-null message as failure, whatever value holds.
     */
    private T value;
    private Exception exception;
    private String message;

    /**
     * @param value     parsed result
     * @param exception any kind of eventual error
     * @param message   further details about the error
     */
    public Result(T value, Exception exception, String message) {
        this.value = value;
        this.exception = exception;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    public T getValue() {
        return value;
    }

}
