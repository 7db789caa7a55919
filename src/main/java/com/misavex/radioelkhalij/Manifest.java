/*
 * Holds a single nested string constant that names an app permission.
 */
package com.misavex.radioelkhalij;

public final class Manifest {
    public final static class permission {
        public final static java.lang.String C2D_MESSAGE = "com.example.radioelkhalij.permission.C2D_MESSAGE";
    }
}
