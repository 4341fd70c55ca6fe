/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
 * maps), which no reachable repository serves. Written from its callers (MapFragmentEff, CMap):
 * only the members they call.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public final class BitmapDescriptorFactory {

	private static final String TAG = "BitmapDescriptorFactory";

	private BitmapDescriptorFactory() {

	}

	/**
	 * A plain pin of the given hue (0-360).
	 */
	public static BitmapDescriptor defaultMarker(float hue) {

		return new BitmapDescriptor(hue, null);
	}

	/**
	 * The image file at absolutePath, decoded now (callers are on a worker thread). A file that
	 * cannot be decoded gives a plain pin of hue 0.
	 */
	public static BitmapDescriptor fromPath(String absolutePath) {

		Bitmap bitmap = absolutePath != null ? BitmapFactory.decodeFile(absolutePath) : null;
		if (bitmap == null) {
			Log.w(TAG, "No image at " + absolutePath + ", a plain pin is used");
		}
		return new BitmapDescriptor(0, bitmap);
	}
}
