/*
 * Nested string constants naming this package's cloud-to-device messaging and maps-receive
 * permissions.
 */
package com.valdavik.engage.test;

/**
 * Permission names scoped to the com.valdavik.engage.test package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valdavik.engage.test.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.valdavik.engage.test.permission.MAPS_RECEIVE";
    }
}
