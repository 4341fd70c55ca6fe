/*
 * Measurement systems that AppLang.getUnits parses from upper-cased configuration text.
 */
package com.tallera.android.lib.application;

public enum AppUnits {
    METRIC, IMPERIAL
}
