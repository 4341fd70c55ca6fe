/*
 * Values of a page's position attribute, matched after upper-casing.
 */
package com.tallera.android.lib.pages;

public enum PagePosition {

	LEFT, RIGHT, SCREEN;

}
