/*
 * Saves a filled contact form twice and checks that it is listed once under saved forms. It then
 * reopens the form with the values of the last save, deletes it from the page's right bar, and
 * checks that it is gone from the list. The single test drives everything through FormPage and
 * AppRun, so each step depends on the state the previous step left.
 */
package com.tallera.android.lib.components.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormSaveTest {

	@Test
	public void savedFormIsListedReopensWithItsLastValuesAndCanBeDeleted() {

		MainActivity main = AppRun.startApp();
		ComponentPageFragment page = FormPage.open(main);
		FormPage.field(page, "Your name (required)").setText("Anna");
		FormPage.field(page, "E-mail address").setText("anna@example.org");
		((CheckBox) FormPage.input(page, "I accept the terms (required)").findViewById(R.id.checkbox)).setChecked(true);
		((SeekBar) FormPage.input(page, "Number of people").findViewById(R.id.seekBar)).setProgress(4);
		FormPage.press(page, "Save form");
		assertEquals("The form is saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// saved again without the e-mail: the stored form takes the new values only
		FormPage.field(page, "E-mail address").setText("");
		FormPage.press(page, "Save form");

		AppRun.openMenu(main, "Saved forms");
		List<String> listed = AppRun.texts(main);
		assertTrue(listed.toString(), listed.contains("Contact forms"));
		// indexOf equals lastIndexOf only when "Anna" appears at most once. So the second save
		// replaced the first entry instead of adding another.
		assertEquals(listed.toString(), listed.indexOf("Anna"), listed.lastIndexOf("Anna"));

		// Opening the saved entry loads the form page anew, so the old page reference is replaced
		// by the one waitFor returns.
		AppRun.clickRow(main.getWindow().getDecorView(), "Anna");
		page = FormPage.waitFor(main, "Send form");
		assertEquals("Anna", FormPage.field(page, "Your name (required)").getText().toString());
		// The field is empty, not the first e-mail: the stored form holds only the values of the
		// last save.
		assertEquals("", FormPage.field(page, "E-mail address").getText().toString());
		assertTrue(((CheckBox) FormPage.input(page, "I accept the terms (required)").findViewById(R.id.checkbox)).isChecked());
		// The seek bar was set to progress 4, and the reopened input is expected to show 5 among
		// its texts.
		assertTrue(AppRun.texts(FormPage.input(page, "Number of people")).contains("5"));

		// The delete action is taken to be the last child of the page's right bar.
		page.getRightBar().getChildAt(page.getRightBar().getChildCount() - 1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this saved form?", shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		page = FormPage.waitFor(main, "Send form");
		// After the confirmed delete, the page shows an empty form again.
		assertEquals("", FormPage.field(page, "Your name (required)").getText().toString());

		AppRun.openMenu(main, "Saved forms");
		assertFalse(AppRun.texts(main).contains("Anna"));
	}
}
