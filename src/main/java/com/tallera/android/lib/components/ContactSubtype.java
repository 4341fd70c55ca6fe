/*
 * Kinds of contact data: GPS position, address, phone, date, email, web, or none.
 */
package com.tallera.android.lib.components;

public enum ContactSubtype {
	GPS, ADDRESS, PHONE, DATE, EMAIL, WEB, NONE;
}
