/*
 * Stand-in for net.sourceforge.zbar.Config (the ZBar barcode reader's Java binding, a native
 * library no repository serves). Only the constants QRFragment passes to ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {

	/** Scan every n-th column (0: none). */
	public static final int X_DENSITY = 0x100;
	/** Scan every n-th row (0: none). */
	public static final int Y_DENSITY = 0x101;
}
