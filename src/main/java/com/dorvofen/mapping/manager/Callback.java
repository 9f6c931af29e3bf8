package com.dorvofen.mapping.manager;

/**
 * Async task callback interface.
 *
 * @param <T> The success parameter.
 */
public interface Callback<T> {

    /**
     * Called when task has finished successfully.
     */
    void onSuccess(T result);

    /**
     * Called when task has failed.
     */
    void onFailure(Throwable error);
}
