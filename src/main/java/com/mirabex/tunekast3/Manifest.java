/*
 * Exposes this application's custom permission name as a string constant.
 */
package com.mirabex.tunekast3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mirabex.tunekast3.permission.C2D_MESSAGE";
    }
}
