package com.tallera.android.lib.components.button;

/**
 * Where a button click leads; parsed from the "target" key by upper-casing its value.
 */
public enum ButtonTarget {
	/**
	 * Orri batera zuzendu
	 * */ 
	PAGE,
	/**
	 * Osagai bati komando bat bidali
	 * */
	COMPONENT,
	/**
	 * Fitxategia ireki
	 * */
	FILE
}
