/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.tornerix.tiik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tornerix.tiik.permission.C2D_MESSAGE";
    }
}
