/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.garmevia.seen;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.garmevia.seen.permission.C2D_MESSAGE";
    }
}
