/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ralnotor.reader.mpr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnotor.reader.mpr.permission.C2D_MESSAGE";
    }
}
