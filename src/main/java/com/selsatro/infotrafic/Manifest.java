package com.selsatro.infotrafic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest, so this string must stay equal to the declared permission
         * name.
         */
        public static final String MAPS_RECEIVE="com.selsatro.infotrafic.permission.MAPS_RECEIVE";
    }
}
