/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.solrarel.rovercraft;

public final class Manifest {
    public static final class permission {
        /**
         * Prefix differs from this class's package by an extra segment.
         */
        public static final String C2D_MESSAGE = "com.solrarel.rovercraft.gplay.permission.C2D_MESSAGE";
    }
}
