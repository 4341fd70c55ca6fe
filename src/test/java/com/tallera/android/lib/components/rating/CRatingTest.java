/*
 * Drives the rating component against the stub content server. The first test posts a rating
 * straight to the server before the app starts, so the page's downloaded average can be checked.
 * It then rates through the dialog and reads the server's averages back as JSON. The second test
 * rates twice and cancels once. Each test starts its own server in the field that the @After
 * method stops.
 */
package com.tallera.android.lib.components.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.RatingBar;

import com.ixmevik.miscandroid.SHA1Simple;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.demo.AppRun;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CRatingTest {

	/**
	 * Each test sets this field. stopServer runs after every test, so each test must start a
	 * server.
	 */
	private ContentServer server;

	@After
	public void stopServer() {

		server.stop();
	}

	/** The average comes down at the start; the user's rating goes to the server and shows. */
	@Test
	public void ratingShowsAverageAndSendsTheUsersRating() throws Exception {

		server = AppRun.startServer();
		// The same sign goes into the query string and into the hashed text below.
		String sign = "1";
		HttpURLConnection connection = (HttpURLConnection) new URL(url("/rating/rating_old_town?sign=" + sign)).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The form body holds the value and a SHA-1 over a fixed prefix, the rating id, the
			// value and the sign, joined without separators.
			out.write(("value=2.0&hash=" + SHA1Simple.SHA1("SALT_PLACEHOLDER" + "rating_old_town" + "2.0" + sign)).getBytes(StandardCharsets.UTF_8));
		}
		// The server must accept this pre-rating with 200, or the page would not download 2.0 as
		// the average.
		assertEquals(200, connection.getResponseCode());
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Ratings");

		RatingBar stars = ratingBars(main).get(0);
		assertEquals("the downloaded average shows", 2.0f, stars.getRating(), 0.01f);
		rate(stars, 4, AlertDialog.BUTTON_POSITIVE);
		assertEquals(4.0f, stars.getRating(), 0.01f);
		// The server averages the earlier 2.0 and the new 4.0 to 3.0, while the bar keeps showing
		// the user's own 4.0.
		assertEquals("{\"rating_old_town\":3.0}", averages());
	}

	/** A second rating sends the first as prev, so the server replaces it; Cancel sends nothing. */
	@Test
	public void changedRatingReplacesTheEarlierOneAndCancelSendsNothing() throws Exception {

		server = AppRun.startServer();
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Ratings");
		RatingBar stars = ratingBars(main).get(1);
		rate(stars, 5, AlertDialog.BUTTON_POSITIVE);
		rate(stars, 2, AlertDialog.BUTTON_POSITIVE);
		// Only the second rating counts. Had the 5 been kept as well, the average of 5.0 and 2.0
		// would be 3.5.
		assertEquals("{\"rating_harbour\":2.0}", averages());
		LayerDrawable layers = (LayerDrawable) stars.getProgressDrawable();
		assertNull("the empty stars keep their colour", layers.getDrawable(0).getColorFilter());
		assertNotNull("the filled stars take the colour", layers.getDrawable(2).getColorFilter());

		rate(stars, 3, AlertDialog.BUTTON_NEGATIVE);
		// Cancel leaves both the bar's rating and the server average at 2.0.
		assertEquals(2.0f, stars.getRating(), 0.01f);
		assertEquals("{\"rating_harbour\":2.0}", averages());
	}

	/** Taps the stars, lets the dialog show, chooses the value and presses the button. */
	private static void rate(RatingBar stars, int value, int button) {

		((View) stars.getParent()).performClick();
		// The tap goes to the bar's parent view, and settle lets the dialog show before it is
		// looked up.
		AppRun.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.dialog_crating_rbrRating)).setRating(value);
		// The value is set on the dialog's own rating bar. The bar on the page is expected to
		// change only when the positive button is pressed.
		dialog.getButton(button).performClick();
		AppRun.settle();
	}

	private String url(String path) {

		// Loopback address with the port the current test's server listens on.
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	private String averages() throws Exception {

		// GET /rating returns the averages as JSON. Spaces are removed so the comparisons do not
		// depend on how the server formats its output.
		return IOUtils.toString(new URL(url("/rating")), StandardCharsets.UTF_8).replace(" ", "");
	}

	/** The rating bars of the page, once it has built them. */
	private static List<RatingBar> ratingBars(MainActivity main) {

		List<RatingBar> result = AppRun.views(main.getWindow().getDecorView(), RatingBar.class);
		// Runs up to 20 settle rounds until the page has built at least one bar. The result can
		// still be empty, and then the caller's get fails.
		for (int i = 0; i < 20 && result.isEmpty(); i++) {
			AppRun.settle();
			result = AppRun.views(main.getWindow().getDecorView(), RatingBar.class);
		}
		return result;
	}
}
