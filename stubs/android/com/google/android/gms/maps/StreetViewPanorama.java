/*
 * Stand-in for com.google.android.gms.maps.StreetViewPanorama (Google Play services maps), which
 * no reachable repository serves. Written from its one caller, StreetViewFragment. There is no
 * street imagery: the stand-in's panorama is a plain horizon (sky over ground) at the position set,
 * with its coordinates written on it; grey while no position is set.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public final class StreetViewPanorama {

	private final PanoramaView view;
	private LatLng position;

	StreetViewPanorama(Context context) {

		view = new PanoramaView(context);
	}

	View getView() {

		return view;
	}

	/**
	 * Street View lets the user step to neighbouring panoramas; the stand-in has only the one at
	 * the position set, so there is nowhere to step either way.
	 */
	public void setUserNavigationEnabled(boolean enabled) {

	}

	/**
	 * Shows the panorama nearest to position within radius metres; the stand-in has one at every
	 * point, so that is position itself.
	 */
	public void setPosition(LatLng position, int radius) {

		this.position = position;
		view.invalidate();
	}

	/**
	 * Draws no imagery and takes no touches, so it cannot be turned or zoomed as a Street View
	 * panorama can.
	 */
	private class PanoramaView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PanoramaView(Context context) {

			super(context);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(18 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);
			if (position == null) {
				canvas.drawColor(Color.LTGRAY);
				return;
			}
			paint.setColor(0xff9cc3e6);
			canvas.drawRect(0, 0, getWidth(), getHeight() / 2f, paint);
			paint.setColor(0xff8a9a5b);
			canvas.drawRect(0, getHeight() / 2f, getWidth(), getHeight(), paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude), getWidth() / 2f, getHeight() / 2f - paint.getTextSize(), paint);
		}
	}
}
