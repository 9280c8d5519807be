package com.torlafen.gorequest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * The permission string uses a different package name from this class; both must match the
     * app's manifest.
     */
    public static final class permission {
        /**
         * Permission required to receive Google Cloud Messaging messages
         *
         */
        public static final String C2D_MESSAGE = "com.torlafen.accesshayward.permission.C2D_MESSAGE";
    }
}
