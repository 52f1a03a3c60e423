package org.quavobex.servlet.exceptions;

/**
 * An error answered to the client with its HTTP status, an error code and the message.
 */
public class ApiException extends RuntimeException {

    private final int status;
    private final int code;

    public ApiException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /**
     * The status is also the error code.
     */
    public ApiException(int status, String message) {
        this(status, status, message);
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }
}
