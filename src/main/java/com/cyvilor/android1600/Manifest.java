package com.cyvilor.android1600;

/* Java companion for Manifest permission */
public final class Manifest {

    public static final class permission {
        /**
         * Permission name built from this package, used for C2D messaging.
         */
        public static final String C2D_MESSAGE = "com.cyvilor.android1600.permission.C2D_MESSAGE";
    }
}
