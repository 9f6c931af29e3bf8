package com.dorvofen.core.exceptions;

/**
 * Thrown instead of a request when the device has no connected network.
 */
public class NoInternetException extends PwException {

    public NoInternetException() {
        // No code is given, so getErrorCode returns -1.
        super("No internet connection is available");
    }
}
