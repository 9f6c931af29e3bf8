/*
 * Holds a package-private PwFloor reference with no methods of its own.
 */
package com.dorvofen.mapping.model;

public class PwMapFloor {

    PwFloor pwFloor;
}
