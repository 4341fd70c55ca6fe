/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps),
 * which no reachable repository serves. Made only by BitmapDescriptorFactory; its two getters are
 * read by the stand-in's renderer (com.google.android.gms.maps.MapView).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The look of a marker: a decoded image, or (when there is none) a plain pin of a hue.
 */
public final class BitmapDescriptor {

	private final float hue;
	private final Bitmap bitmap;

	BitmapDescriptor(float hue, Bitmap bitmap) {

		this.hue = hue;
		this.bitmap = bitmap;
	}

	/**
	 * Hue (0-360) of the pin drawn when there is no image.
	 */
	public float getHue() {

		return hue;
	}

	/**
	 * The marker image, or null for a plain pin.
	 */
	public Bitmap getBitmap() {

		return bitmap;
	}
}
