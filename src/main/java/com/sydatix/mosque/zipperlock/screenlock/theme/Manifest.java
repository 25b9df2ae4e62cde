/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.sydatix.mosque.zipperlock.screenlock.theme;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sydatix.mosque.zipperlock.screenlock.permission.C2D_MESSAGE";
    }
}
