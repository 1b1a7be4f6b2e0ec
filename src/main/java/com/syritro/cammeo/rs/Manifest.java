/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.syritro.cammeo.rs;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syritro.cammeo.rs.permission.C2D_MESSAGE";
    }
}
