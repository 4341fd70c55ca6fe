/*
 * Runs the QR scanner page on camera frames fed through the shadow. frame renders a real QR code
 * with ZXing into an NV21 buffer, openScanner starts the app with a back camera, and startPreview
 * fires the surface callbacks that the system would. Frames go in through the camera shadow's
 * preview callback; the tests check the torch button, the page opened for a known code and the
 * error for a foreign one. The last test calls resolveBarcode directly with the lists from
 * qr.json.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.pages.qr.QRObject;
import com.tallera.android.lib.pages.qr.QRPage;
import com.tallera.android.lib.view.CameraPreview;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * QRFragment loads the zbar's native iconv library in a static block; Robolectric turns
 * System.loadLibrary into nothing in the classes it instruments.
 */
@RunWith(RobolectricTestRunner.class)
public class QRFragmentTest {

	/** An NV21 preview frame of the camera's preview size showing a QR code of the text on white. */
	private static byte[] frame(Camera camera, String text) throws Exception {

		// The buffer is sized from the preview parameters so it matches the frames the camera
		// delivers.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size luma plane followed by interleaved chroma at quarter size, so a
		// 640×480 preview would need 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma 255 makes the frame white; from width*height onward the chroma is set to 128, the
		// neutral value, so the image has no colour.
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		// The 200×200 code is drawn dark into the luma plane with its top-left corner at (20, 20),
		// so the preview must be at least 220 pixels wide and high.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Module (x, y) lands on row y+20 and column x+20 of the luma plane.
					frame[(y + 20) * size.width + x + 20] = 0;
				}
			}
		}
		return frame;
	}

	/** Starts the app with a back camera and opens the scanner page from the menu. */
	private static QRFragment openScanner() {

		// locate also grants the camera permission and adds the back camera that the scanner
		// opens.
		MapFragmentEffTest.locate(52.5163, 13.3777, 10);
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Scan a code");
		return (QRFragment) main.getContentPagerAdapter().fragments.get(0);
	}

	/** The camera preview with its surface made (as the system does once it shows). */
	static CameraPreview startPreview(CameraPreview preview) {

		// The fake surface holder keeps the preview's callbacks, and calling surfaceCreated on
		// each starts the camera preview the way a shown surface would.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		AppRun.settle();
		return preview;
	}

	@Test
	public void codeInTwoFramesOpensItsPageAndTorchRestartsTheCamera() throws Exception {

		QRFragment qr = openScanner();
		MainActivity main = (MainActivity) qr.getActivity();
		CameraPreview preview = startPreview(qr.getView().findViewById(R.id.cameraPreview));
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());

		// The first frame finds the camera's flash and adds the torch button.
		shadowOf(preview.getCamera()).invokePreviewCallback(frame(preview.getCamera(), "nothing"));
		// The first frame, whatever it shows, makes the page find the flash and add one bar item.
		assertEquals(1, qr.getRightBar().getChildCount());
		qr.getRightBar().getChildAt(0).performClick();
		AppRun.settle();
		assertTrue(preview.isFlashOn());
		// Turning the torch on must reach the camera parameters as FLASH_MODE_ON.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, preview.getCamera().getParameters().getFlashMode());

		byte[] code = frame(preview.getCamera(), "HARBOUR-01");
		shadowOf(preview.getCamera()).invokePreviewCallback(code);
		// One frame with the code is not enough; the page opens only after the same code is read a
		// second time.
		assertEquals(1, main.getContentPagerAdapter().getCount());
		shadowOf(preview.getCamera()).invokePreviewCallback(code);
		AppRun.settle();
		assertEquals(2, main.getContentPagerAdapter().getCount());
		assertTrue(AppRun.texts(main.getContentPagerAdapter().fragments.get(1).getView()).contains("Boats leave the harbour every hour."));
	}

	@Test
	public void unknownCodeShowsTheErrorAndScanningGoesOn() throws Exception {

		CameraPreview preview = startPreview(openScanner().getView().findViewById(R.id.cameraPreview));
		byte[] code = frame(preview.getCamera(), "https://other.example.org/demo/castle");
		// Three frames of the foreign code give the scanner the repeated reads it needs before it
		// reports the error.
		for (int i = 0; i < 3; i++) {
			shadowOf(preview.getCamera()).invokePreviewCallback(code);
		}
		AppRun.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This code is not meant for this app.", shadowOf(dialog).getMessage().toString());
		// Dismissing with the negative button must leave the camera previewing, so scanning goes
		// on.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
	}

	@Test
	public void barcodesResolveToCodesAppUrlsOrErrors() throws Exception {

		QRPage page = new QRPage(MapFragmentEffTest.page("qr.json"));
		List<String> results = new ArrayList<>();
		// Each callback adds the target or an error name, so the results list shows, in order,
		// what each code resolved to.
		QRFragment.ResolveBarcodeCallback callback = new QRFragment.ResolveBarcodeCallback() {

			public void onObjectFound(QRObject object) {
				results.add(object.getTarget());
			}

			public void onDomainError() {
				results.add("domain");
			}

			public void onUrlError() {
				results.add("url");
			}

			public void onAppIdError() {
				results.add("app");
			}

			public void onBarcodeError() {
				results.add("code");
			}
		};
		// Codes must match exactly, so lower case gives code. In a URL, http is accepted as well
		// as https and the domain and app id ignore case, but the target does not, which gives
		// url. Another app id gives app, another domain gives domain, and a URL with no target
		// gives code.
		for (String code : new String[] { "HARBOUR-01", "harbour-01", "https://guide.example.com/demo/castle", "http://GUIDE.example.com/DEMO/castle",
				"https://guide.example.com/demo/Castle", "https://guide.example.com/tour/castle", "https://other.example.org/demo/castle",
				"https://guide.example.com/demo" }) {
			// resolveBarcode is called on the class with the page's domain, app id, URL list and
			// code list, so it runs without any fragment.
			QRFragment.resolveBarcode(code, page.getDomain(), page.getAppID(), page.getUrlList(), page.getCodeList(), callback);
		}
		assertEquals(Arrays.asList("poi_harbour.json", "code", "poi_castle.json", "poi_castle.json", "url", "app", "domain", "code"), results);
	}
}
