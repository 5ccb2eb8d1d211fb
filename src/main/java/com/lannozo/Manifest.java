/*
 * Holds one string constant that names a custom permission.
 */
package com.lannozo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bg.DeadForest.permission.C2D_MESSAGE";
    }
}
