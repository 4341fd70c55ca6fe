/*
 * Three GPS setting values: enabled, disabled and request.
 */
package com.tallera.android.lib.application;

public enum AppGps {
    ENABLED, DISABLED, REQUEST
}
