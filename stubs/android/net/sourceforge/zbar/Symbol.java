/*
 * Stand-in for net.sourceforge.zbar.Symbol (the ZBar barcode reader's Java binding, a native
 * library no repository serves). Written from its one caller, QRFragment: one code read in an
 * image, with its text.
 */
package net.sourceforge.zbar;

public class Symbol {

	private final String data;

	Symbol(String data) {

		this.data = data;
	}

	/**
	 * The text the code holds.
	 */
	public String getData() {

		return data;
	}
}
