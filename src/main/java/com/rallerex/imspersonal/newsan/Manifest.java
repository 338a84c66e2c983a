/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.rallerex.imspersonal.newsan;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.rallerex.imspersonal.newsan.permission.C2D_MESSAGE";
    } 
}
