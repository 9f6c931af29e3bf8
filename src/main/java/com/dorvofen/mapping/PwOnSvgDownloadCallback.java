package com.dorvofen.mapping;

/**
 * Async operation listener for get Svgs
 */
public interface PwOnSvgDownloadCallback {
    /**
     * Callback method in case of success
     * @param listResult String of SVGs
     */
    void onSuccess(String listResult);

    /**
     * Callback method in case of failure
     * @param errorCode Integer error code
     * @param message Message string of error message
     */
    void onFail(int errorCode, String message);

}
