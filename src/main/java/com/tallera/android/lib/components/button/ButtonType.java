/*
 * Names the kinds of content a button's description line can show.
 */
package com.tallera.android.lib.components.button;

public enum ButtonType {
	TEXT,
	DISTANCE,
	DATE,
	AVAILABILITY,
}
