/*
 * Device category that takes one of three values: all devices, phones or tablets.
 */
package com.tallera.android.lib;

public enum Device {
	ALL,
	PHONE,
	TABLET;
}
