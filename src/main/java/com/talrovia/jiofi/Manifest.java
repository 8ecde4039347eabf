/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.talrovia.jiofi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talrovia.jiofi.permission.C2D_MESSAGE";
    }
}
