/*
 * Clock styles that AppLang derives from the "12hour" and "24hour" strings.
 */
package com.tallera.android.lib.application;

public enum AppTimeFormat {
    TIME_12HOUR, TIME_24HOUR
}
