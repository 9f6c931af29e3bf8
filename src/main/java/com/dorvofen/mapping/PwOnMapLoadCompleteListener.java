package com.dorvofen.mapping;

/**
 * Listener that will be notified when map has finished loading/downloading and its ready to be used
 */
public interface PwOnMapLoadCompleteListener {
    void onLoad();
}
