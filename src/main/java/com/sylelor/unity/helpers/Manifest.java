/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.sylelor.unity.helpers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sylelor.android.bollywoodtambola.permission.C2D_MESSAGE";
    }
}
