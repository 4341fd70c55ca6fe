/*
 * Stand-in for net.sourceforge.zbar.Image (the ZBar barcode reader's Java binding, a native
 * library no repository serves). Written from its one caller, QRFragment: a frame of width x
 * height whose data starts with one luminance byte per pixel ("Y800"; a camera's NV21 preview
 * frame starts so too).
 */
package net.sourceforge.zbar;

public class Image {

	final int width;
	final int height;
	byte[] data;

	/**
	 * The data is read as Y800 whatever format says (QRFragment always says "Y800").
	 */
	public Image(int width, int height, String format) {

		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {

		this.data = data;
	}
}
