/*
 * Tests the remote value component on "Live info". It fetches a value from a local ContentServer
 * and shows the answer's text in the answer's colour. It serves the same url again from a cache
 * within ttl, and shows an error text in the error colour when nothing answers. waitForText polls
 * because the page and its server request need several settle rounds before the text appears.
 */
package com.tallera.android.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.demo.AppRun;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CRemoteValueTest {

	/** The page shows the server's answer in the text, coloured by the answer's colour key. */
	@Test
	public void remoteValueShowsTheServersAnswer() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			MainActivity main = AppRun.startApp();
			AppRun.openMenu(main, "Live info");
			// Only the start is matched, since the answer text ends with the time it was taken.
			TextView value = waitForText(main, "The visitor centre is open (as of ");
			assertEquals(Color.parseColor("#2E7D32"), value.getCurrentTextColor());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}

	/** Within ttl the page is shown again from the cache; an unreachable server shows the error text. */
	@Test
	public void answerIsCachedForTtlAndFailureShowsErrorText() throws Exception {

		ContentServer server = AppRun.startServer();
		// The server's own visitors endpoint reports how many requests it has had. The test reads
		// it directly, outside the app.
		String probe = "http://127.0.0.1:" + server.getPort() + "/value/visitors";
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Live info");
		TextView first = waitForText(main, "The visitor centre is open");
		AppRun.openMenu(main, "Ratings");
		AppRun.openMenu(main, "Live info");
		// A different TextView proves the page was built again, so a repeated value must have come
		// from the cache.
		assertNotSame("the page is built again", first, waitForText(main, "The visitor centre is open"));
		// A count of 2 including this probe means the app sent one request for two page builds.
		// Spaces are stripped so the JSON layout does not matter.
		assertTrue("one request from the app before this one",
				IOUtils.toString(new URL(probe), StandardCharsets.UTF_8).replace(" ", "").contains("\"count\":\"2\""));
		server.stop();

		// A fresh server port is a url not cached yet; nothing answers on it.
		server = AppRun.startServer();
		server.stop();
		main = AppRun.startApp();
		AppRun.openMenu(main, "Live info");
		TextView error = waitForText(main, "The current status cannot be loaded.");
		// The error text uses the error colour.
		assertEquals(Color.parseColor("#C62828"), error.getCurrentTextColor());
	}

	/** The shown text view starting with the text, waiting for the page and its server request. */
	private static TextView waitForText(MainActivity main, String start) {

		// Up to 40 settle rounds, searching the whole window each round. On failure the message
		// lists all texts shown.
		TextView found = null;
		for (int i = 0; i < 40 && found == null; i++) {
			AppRun.settle();
			found = find(main.getWindow().getDecorView(), start);
		}
		assertNotNull(AppRun.texts(main).toString(), found);
		return found;
	}

	private static TextView find(View view, String start) {

		// Returns the first matching text view in traversal order, or null.
		for (TextView text : AppRun.views(view, TextView.class)) {
			if (text.getText().toString().startsWith(start)) {
				return text;
			}
		}
		return null;
	}
}
