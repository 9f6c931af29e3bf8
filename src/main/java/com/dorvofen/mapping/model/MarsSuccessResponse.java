package com.dorvofen.mapping.model;

import java.io.Serializable;

/**
 * The registration server's answer: {"data": {"hashedMACAddress": ...}} on success; on failure
 * the error is set from the HTTP status or the network error.
 */
public class MarsSuccessResponse {

    /**
     * Either field may be null; data is filled from the response body, error only through
     * setError.
     */
    private Data data;
    private Error error;

    public Data getData() {
        return data;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * The device's MAC address as hashed by the server; handed on in the result broadcast.
     */
    public static class Data implements Serializable {

        private String hashedMACAddress;

        public String getHashedMACAddress() {
            return hashedMACAddress;
        }
    }

    /**
     * Not static, so each Error belongs to an enclosing response and needs one to be created.
     */
    public class Error {

        private final int code;
        private final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
