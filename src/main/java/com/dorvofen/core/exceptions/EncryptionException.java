package com.dorvofen.core.exceptions;

/**
 * Thrown when a request parameter can't be encoded.
 */
public class EncryptionException extends PwException {

    public EncryptionException(String message, Throwable cause) {
        super(message);
        // PwException has no constructor that takes a cause, so the cause is attached here.
        initCause(cause);
    }
}
