/*
 * Holds a single permission name constant, C2D_MESSAGE.
 */
package com.brasato.streamza;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.navstream.permission.C2D_MESSAGE";
    }
}
