/*
 * The seven weekdays from Monday, plus an extra NA constant.
 */
package com.tallera.android.lib.application;

public enum AppWeekDay {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY, NA
}
