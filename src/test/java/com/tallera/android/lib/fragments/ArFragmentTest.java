/*
 * Runs the AR page with native graphics, fake accelerometer and magnetic sensors and a fixed
 * location, then feeds the overlay sensor events, draws it and touches it. The first test checks
 * the location texts. It also checks that a tap at the overlay's centre opens a place as a second
 * page, and that the near button's chooser lists both places near the castle. The second test
 * calls onLocationChanged directly to see how the set of near places depends on distance and
 * accuracy. Location and camera setup come from helpers in MapFragmentEffTest and QRFragmentTest.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.view.CameraPreview;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics mode gives Bitmap and Canvas a real implementation, so the overlay is actually
 * drawn into pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArFragmentTest {

	/** Starts the app with a back camera and the device 9 m from the castle and its gate; opens the AR page. */
	private static ArFragment openAr() {

		// The sensors are added to the shadow sensor manager before the app starts, so they are
		// present when the page is built.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// Places the fix at 52.51635, 13.3778 with 10 m accuracy. The checks below expect these
		// shown with five decimals and the accuracy with one decimal.
		MapFragmentEffTest.locate(52.51635, 13.3778, 10);
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Look around (AR)");
		// The AR page is taken to be the first fragment of the content pager.
		return (ArFragment) main.getContentPagerAdapter().fragments.get(0);
	}

	@Test
	public void labelsFollowHeadingAndNearButtonChoosesAPlace() {

		ArFragment ar = openAr();
		MainActivity main = (MainActivity) ar.getActivity();
		View view = ar.getView();
		List<String> shown = AppRun.texts(view);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Lat 52.51635, Lng 13.37780", "Accuracy: 10.0 m", "Nearby: 2")));

		// The camera reports its view angles; the phone is held upright facing east: the museum
		// (1.6 km east) is in the middle of the picture, the harbour (4.4 km) farther right.
		CameraPreview preview = QRFragmentTest.startPreview(AppRun.views(view, CameraPreview.class).get(0));
		Camera.Parameters parameters = preview.getCamera().getParameters();
		// The view angles are set as string parameters on the preview's camera, 60 degrees across
		// and 45 degrees up and down.
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		ArFragment.OverlayView overlay = AppRun.views(view, ArFragment.OverlayView.class).get(0);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Gravity lies along the device's y axis only, which is the upright hold the comment above
		// describes.
		overlay.onSensorChanged(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 9.81f, 0 }).build());
		overlay.onSensorChanged(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { -20, -40, 0 }).build());
		Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(picture));
		overlay.draw(new Canvas(picture));
		long now = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms apart at the overlay's centre make a tap where the
		// middle label is drawn.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 0));
		AppRun.settle();
		// The tapped place opens as a second page in the content pager.
		assertEquals(2, main.getContentPagerAdapter().getCount());
		assertTrue(AppRun.texts(main.getContentPagerAdapter().fragments.get(1).getView()).contains("About this app"));
		assertEquals(View.VISIBLE, view.findViewById(R.id.continueButtonLayout).getVisibility());

		// Back on the page: continue, then the button near the castle offers both places.
		main.onBackPressed();
		// Settles after going back, so the continue button can be clicked on the AR page.
		AppRun.settle();
		view.findViewById(R.id.continueButtonLayout).performClick();
		AppRun.settle();
		view.findViewById(R.id.arButtonLayout).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser title shows the location rounded to three decimals.
		assertEquals("Lat 52.516, Lng 13.378", shadowOf(chooser).getTitle().toString());
		String first = shadowOf(chooser).getAdapter().getItem(0).toString();
		// The two places may come in either order, so the second item is checked against whichever
		// place the first item is not.
		assertEquals(first.equals("Old castle") ? "Castle gate" : "Old castle", shadowOf(chooser).getAdapter().getItem(1).toString());
		// Whichever place comes second, the page it opens is expected to show the same castle
		// text.
		shadowOf(chooser).clickOnItem(1);
		AppRun.settle();
		assertTrue(AppRun.texts(main.getContentPagerAdapter().fragments.get(1).getView()).contains("The old castle stands above the town. The gate is open all day."));
	}

	@Test
	public void placesWithin25MetresAndTheAccuracyAreNearOnlyThoseWithin15KmAreShown() {

		View view = openAr().getView();
		ArFragment.OverlayView overlay = AppRun.views(view, ArFragment.OverlayView.class).get(0);
		// 40 m north of the castle and 32 m from its gate: with 20 m accuracy both are near.
		overlay.onLocationChanged(MapFragmentEffTest.at(52.51666, 13.3777, 20));
		// The near limit is 25 m plus the accuracy, which is 45 m here. That takes in the castle
		// at 40 m and the gate at 32 m.
		assertTrue(AppRun.texts(view).contains("Nearby: 2"));
		// A better fix at the same place: only the gate is within 25 m + 10 m.
		overlay.onLocationChanged(MapFragmentEffTest.at(52.51666, 13.3777, 10));
		// With a 35 m limit only the gate is near, and with a single near place the label names it
		// instead of giving a count.
		assertTrue(AppRun.texts(view).contains("Nearby: Castle gate"));
		// 20 km away: nothing near, no label.
		overlay.onLocationChanged(MapFragmentEffTest.at(52.7, 13.3777, 5));
		// At about 20 km, beyond the 15 km range in the test name, the near button is gone and the
		// note reports the accuracy instead of a count.
		assertEquals(View.GONE, view.findViewById(R.id.arButtonLayout).getVisibility());
		assertTrue(AppRun.texts(view).contains("No points nearby (accuracy 5.0 m)"));
	}
}
