package com.dorvofen.core.model;

/**
 * The envelope of the services' JSON answers, {"data": ...}; Gson fills {@link #data}.
 *
 * @param <T> the type of the answer's content
 */
public class Data<T> {

    /**
     * The field is public and not final so Gson can set it. It stays null when the answer has no
     * "data" key.
     */
    public T data;
}
