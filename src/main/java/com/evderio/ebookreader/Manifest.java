/*
 * Declares a final Manifest holder with one empty nested permission class.
 */
package com.evderio.ebookreader;

public final class Manifest {
    public static final class permission {
    }
}
