/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
 * maps), which no reachable repository serves. Written from its callers (MapFragmentEff, CMap):
 * only the members they call. As in the maps library, the factory is ready once the maps are
 * initialized (MapsInitializer.initialize, or a MapView made), which gives it the app's assets.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptorFactory {

	private static final String TAG = "BitmapDescriptorFactory";

	private static Context context;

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

	/**
	 * The image in the app's assets under assetName, decoded now. An asset that cannot be decoded
	 * gives a plain pin of hue 0.
	 */
	public static BitmapDescriptor fromAsset(String assetName) {

		Bitmap bitmap = null;
		try {
			InputStream stream = context.getAssets().open(assetName);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			Log.w(TAG, "No asset " + assetName + ", a plain pin is used: " + e.getMessage());
		}
		return new BitmapDescriptor(0, bitmap);
	}

	/**
	 * Called by MapsInitializer.initialize.
	 */
	public static void initialize(Context appContext) {

		context = appContext.getApplicationContext();
	}
}
