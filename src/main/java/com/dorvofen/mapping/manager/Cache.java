/*
 * Stores and returns string values under string keys.
 */
package com.dorvofen.mapping.manager;

interface Cache {

    void write(String key, String value);

    String read(String key);
}
