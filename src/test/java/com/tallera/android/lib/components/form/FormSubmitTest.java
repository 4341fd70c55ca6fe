/*
 * Fills the contact form with a name, the accepted terms, a topic and an attached file, then sends
 * it twice through the stub content server. On the first send the server is stopped, so an error
 * dialog shows and the entries stay. On the second send the server has been restarted on the same
 * port and data, and a thank-you dialog shows. The test then reads the stored JSON and the
 * attachment from the server's data folder to see what was sent, and checks that the page is back
 * to its defaults.
 */
package com.tallera.android.lib.components.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.demo.AppRun;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {

	@Test
	public void filledFormIsSentWithItsFileAndClearedOrKeptWhenNotSent() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			MainActivity main = AppRun.startApp();
			ComponentPageFragment page = FormPage.open(main);
			FormPage.field(page, "Your name (required)").setText("Anna");
			((CheckBox) FormPage.input(page, "I accept the terms (required)").findViewById(R.id.checkbox)).setChecked(true);
			((Spinner) FormPage.input(page, "Choose a topic (required)").findViewById(R.id.spinner)).setSelection(2);
			File note = new File(main.getCacheDir(), "note.txt");
			FileUtils.writeStringToFile(note, "see you", StandardCharsets.UTF_8);
			FormPage.attach(main, page, note);

			// the server is away: nothing is lost
			server.stop();
			FormPage.press(page, "Send form");
			waitForDialog("The form could not be sent. Please try again.");
			assertEquals("Anna", FormPage.field(page, "Your name (required)").getText().toString());

			// The server restarts on the same port and data folder, so the same address answers
			// again and stored forms land where the test reads them.
			server = ContentServer.start(server.getPort(), AppRun.serverData());
			FormPage.press(page, "Send form");
			waitForDialog("Thank you, the form is sent.");

			File forms = new File(AppRun.serverData(), "store/forms");
			// The file name 1.json and the folder 1 hold the first form stored in this data
			// folder.
			JSONObject sent = (JSONObject) JSONValue.parse(FileUtils.readFileToString(new File(forms, "1.json"), StandardCharsets.UTF_8));
			assertEquals("contact", sent.get("form_id"));
			JSONObject values = (JSONObject) sent.get("values");
			assertEquals("Anna", values.get("name"));
			assertEquals(true, values.get("terms"));
			// Spinner position 2 arrives as the topic value booking.
			assertEquals("booking", values.get("topic"));
			// The test never fills city, day, time or place, so these are the values the form
			// sends for inputs left untouched.
			assertEquals("Vienna", values.get("city"));
			assertEquals("15062026", values.get("day"));
			assertEquals("0930", values.get("time"));
			assertEquals("48.2082;16.3738", values.get("place"));
			assertEquals("see you", FileUtils.readFileToString(new File(forms, "1/attachment_note.txt"), StandardCharsets.UTF_8));
			// sent: the form is empty again, the defaults are back
			page = FormPage.waitFor(main, "Send form");
			assertEquals("", FormPage.field(page, "Your name (required)").getText().toString());
			assertTrue(AppRun.texts(page.getView()).contains("Vienna"));
		} finally {
			// Stops whichever server is current, which on the normal path is the restarted one.
			server.stop();
		}
	}

	private static void waitForDialog(String text) {

		// Polls for up to 20 settle rounds until the shown dialog carries the text. The assertion
		// after the loop reports the last text that was seen.
		for (int i = 0; i < 20 && !text.equals(shownText()); i++) {
			AppRun.settle();
		}
		assertEquals(text, shownText());
	}

	private static String shownText() {

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = shadowOf(dialog).getMessage();
		// The dialog's message is preferred. When it is missing or empty, the title is used
		// instead.
		CharSequence text = message != null && message.length() > 0 ? message : shadowOf(dialog).getTitle();
		// Returns null unless the latest dialog is still showing, so a dismissed dialog from an
		// earlier step cannot satisfy the wait.
		return dialog.isShowing() && text != null ? text.toString() : null;
	}
}
