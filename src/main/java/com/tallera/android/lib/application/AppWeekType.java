/*
 * Three week-type values: EVEN, ODD and ALL.
 */
package com.tallera.android.lib.application;

public enum AppWeekType {
    EVEN, ODD, ALL
}
