package com.dorvofen.core.exceptions;

/**
 * An SDK failure with a message and, where the caller gives one, an error code.
 */
public class PwException extends Exception {

    /**
     * The code of an exception made without one.
     */
    private static final int NO_ERROR_CODE = -1;

    private final int mErrorCode;

    public PwException(String message) {
        // -1 marks "no code", so a caller passing -1 itself can't be told apart from none.
        this(message, NO_ERROR_CODE);
    }

    public PwException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * @return the code given to the constructor, or -1 when none was given
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
