/*
 * Declares the app's GCM C2D_MESSAGE permission string for code that references it.
 */
package com.tallera.demo;

public final class Manifest
{
    public static final class permission
    {
        //GCM
        public static final String C2D_MESSAGE = "com.tallera.app532." + "permission.C2D_MESSAGE";
    }
}
