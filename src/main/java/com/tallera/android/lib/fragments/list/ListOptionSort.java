/*
 * Sort names accepted by ListOptions, matched from JSON ignoring case.
 */
package com.tallera.android.lib.fragments.list;

public enum ListOptionSort {

    AZ,

    AZ_ALL,

    ZA,

    ZA_ALL,

    DISTANCE,

    DISTANCE_ALL,

    DEFAULT,

    DATE;

}
