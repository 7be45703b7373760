/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.norvavio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvavio.gcm.permission.C2D_MESSAGE";
    }
}
