/*
 * Date layout choices by field order and separator, as produced by AppLang.
 */
package com.tallera.android.lib.application;

public enum AppDateFormat {
    DATE_DMY_SLASH, DATE_DMY_DASH, DATE_DMY_DOT, DATE_MDY_SLASH, DATE_YMD_DOT, DATE_YMD_DASH, DATE_YMD_SLASH
}
