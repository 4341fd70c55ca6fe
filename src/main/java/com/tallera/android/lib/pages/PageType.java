/*
 * Values of a page's type attribute, matched after root-locale upper-casing.
 */
package com.tallera.android.lib.pages;

public enum PageType {

	CMPVIEW, LIST, MAP, WEBVIEW, ARVIEW, QR, STREETVIEW, TEST, CART;

}
