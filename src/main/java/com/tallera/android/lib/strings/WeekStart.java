/*
 * Declares four weekday-named constants; ordinal() follows the declared order, MONDAY first.
 */
package com.tallera.android.lib.strings;

public enum WeekStart {
    MONDAY,FRIDAY,SATURDAY,SUNDAY
}
