/*
 * Mutable holder for one public int counter, zero unless set.
 */
package com.dorvofen.mapping.model;

public class Count {

    public int count;

    public Count() {
    }

    public Count(final int count) {
        this.count = count;
    }
}
