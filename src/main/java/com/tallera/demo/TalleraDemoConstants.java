/*
 * Holds the demo's fixed ID string; the private constructor blocks instantiation.
 */
package com.tallera.demo;

public class TalleraDemoConstants {

    public static final String ID = "DEMO";

    private TalleraDemoConstants ()
    {
    }
}
