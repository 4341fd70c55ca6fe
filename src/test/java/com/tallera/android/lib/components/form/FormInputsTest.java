/*
 * Tests form components and their FormManager. The first test drives the demo form page through
 * the FormPage helpers. The others build components from JSON with build() against a FormManager
 * made in the test, then read the stored values back with getFormValues. FormManager keeps values
 * per form id ("f") and input id, the required inputs, and the views whose required marks it shows
 * or hides.
 */
package com.tallera.android.lib.components.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FormInputsTest {

	@Test
	public void formPageShowsDefaultsTakesInputsAndMarksMissingRequiredOnes() throws Exception {

		MainActivity main = AppRun.startApp();
		ComponentPageFragment page = FormPage.open(main);
		List<String> shown = AppRun.texts(page.getView());
		// defaults: app text, data (checkbox, radio, seekbar, date, time, position), unset symbol -> min
		for (String text : new String[] { "Vienna", "15/06/2026", "09:30 AM", "48.2082, 16.3738", "2", "0" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		assertTrue(((CheckBox) FormPage.input(page, "Send me the newsletter").findViewById(R.id.checkbox)).isChecked());
		// The radio button with id 0 is the first option, checked by default.
		assertTrue(((RadioButton) FormPage.input(page, "By e-mail").findViewById(0)).isChecked());

		// sending with the required inputs empty marks them and says so
		FormPage.press(page, "Send form");
		assertEquals("The form could not be sent. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(FormPage.marked(page, "Your name (required)"));
		assertTrue(FormPage.marked(page, "I accept the terms (required)"));
		assertTrue(FormPage.marked(page, "Choose a topic (required)"));
		assertFalse(FormPage.marked(page, "E-mail address"));
		// While marked, filling a required input removes its own mark at once.
		FormPage.field(page, "Your name (required)").setText("Anna");
		assertFalse(FormPage.marked(page, "Your name (required)"));

		// slider and -/+ buttons
		((SeekBar) FormPage.input(page, "Number of people").findViewById(R.id.seekBar)).setProgress(4);
		AppRun.settle();
		assertTrue(AppRun.texts(page.getView()).contains("5"));
		EditText budget = FormPage.field(page, "Budget in euros");
		// The plus button moves the budget by one step; the field then reads 50.
		FormPage.input(page, "Budget in euros").findViewById(R.id.plusButtonLayout).performClick();
		assertEquals("50", budget.getText().toString());

		// date picker
		FormPage.tap(page, "15/06/2026");
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 6 selects July, as the shown date confirms.
		datePicker.updateDate(2026, 6, 1);
		datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(page.getView()).contains("01/07/2026"));

		// upload: a file over the browse limit (1 MB) is refused, a small one taken
		File big = new File(main.getCacheDir(), "big.bin");
		// A 2 MiB file is written to the cache directory to exceed the limit.
		FileUtils.writeByteArrayToFile(big, new byte[2 * 1024 * 1024]);
		File note = new File(main.getCacheDir(), "note.txt");
		FileUtils.writeStringToFile(note, "see you", "UTF-8");
		FormPage.attach(main, page, big);
		assertEquals("This file is too big.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After the refusal the input still offers "Attach a file"; the accepted file's name
		// replaces it.
		assertTrue(AppRun.texts(page.getView()).contains("Attach a file"));
		FormPage.attach(main, page, note);
		assertTrue(AppRun.texts(page.getView()).contains("note.txt"));

		// position typed in
		FormPage.tap(page, "48.2082, 16.3738");
		// Item 1 of the position choice opens the dialog for typing coordinates.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) typed.findViewById(R.id.latField)).setText("47,0707");
		((EditText) typed.findViewById(R.id.lngField)).setText("15.4395");
		// A comma as the decimal separator is accepted, and the value is shown with a point.
		typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(page.getView()).contains("47.0707, 15.4395"));
	}

	@Test
	public void requiredInputsAreMissingWhenUnsetOrFalseAndMarkedWhileHighlighting() {

		Context context = RuntimeEnvironment.getApplication();
		View name = LayoutInflater.from(context).inflate(R.layout.cformtext, null);
		View terms = LayoutInflater.from(context).inflate(R.layout.cformcheckbox, null);
		// Bare inflated views, no page: only FormManager's own bookkeeping is under test.
		FormManager manager = new FormManager(1);
		manager.addRequiredInput("f", "name");
		manager.addRequiredInput("f", "terms");
		manager.updateView("f", "name", name);
		manager.updateView("f", "terms", terms);
		// "city" is not required, so it never counts as missing.
		manager.updateValue("f", "terms", false);
		manager.updateValue("f", "city", "Wien");
		// "name" is missing because it was never set, and "terms" because its value is false.
		assertEquals(new HashSet<>(Arrays.asList("name", "terms")), manager.highlightMissingInputs("f"));
		assertEquals(View.VISIBLE, terms.findViewById(R.id.requiredLayout).getVisibility());
		// while marked, a change updates the input's own mark
		manager.updateValue("f", "terms", true);
		assertEquals(View.GONE, terms.findViewById(R.id.requiredLayout).getVisibility());
		assertEquals(View.VISIBLE, name.findViewById(R.id.requiredLayout).getVisibility());
		// After cancelHighlighting, a change no longer shows a mark, yet getMissingInputs still
		// reports "terms" as missing once its value is null.
		manager.cancelHighlighting();
		manager.updateValue("f", "terms", null);
		assertEquals(View.GONE, terms.findViewById(R.id.requiredLayout).getVisibility());
		assertEquals(new HashSet<>(Arrays.asList("name", "terms")), manager.getMissingInputs("f"));
		// the values outlive a rebuild of the page through its Bundle
		assertEquals(manager.getFormValues("f"), new FormManager(1, manager.getBundle()).getFormValues("f"));
	}

	@Test
	public void seekbarValuesSnapToStepsWithinMinAndMax() throws Exception {

		// The slider runs from 0 to 12 in steps of 5. The field is edited by text and buttons,
		// from 10 to 100 in steps of 5.
		FormManager manager = new FormManager(1);
		List<View> views = build(manager,
				"{'type':'form_seekbar','form_id':'f','input_id':'slider','min':0,'max':12,'step':5,'default':{'type':'data','value':12}}",
				"{'type':'form_seekbar','form_id':'f','input_id':'field','seekbar_type':'buttons','min':10,'max':100,'step':5}");
		SeekBar slider = (SeekBar) views.get(0).findViewById(R.id.seekBar);
		// 12 is no step: the slider has a last, shorter step, and the default lands on the step below
		assertEquals(3, slider.getMax());
		assertEquals(10, manager.getFormValues("f").get("slider"));
		slider.setProgress(3);
		AppRun.settle();
		assertEquals(12, manager.getFormValues("f").get("slider"));

		EditText field = (EditText) views.get(1).findViewById(R.id.editText);
		field.setText("17");
		// Typed text is snapped only after a delay, so the loop waits 400 ms per round for about
		// 1.6 s. 17 becomes 15, a multiple of 5 from the minimum 10.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(400);
			AppRun.settle();
		}
		assertEquals("15", field.getText().toString());
		assertEquals(15, manager.getFormValues("f").get("field"));
		field.setText("100");
		// Plus at the maximum keeps 100, and minus on an empty field gives the minimum 10.
		views.get(1).findViewById(R.id.plusButtonLayout).performClick();
		assertEquals("100", field.getText().toString());
		field.setText("");
		views.get(1).findViewById(R.id.minusButtonLayout).performClick();
		assertEquals("10", field.getText().toString());
	}

	@Test
	public void dateAndTimeDefaultsShowAndStoreOnlyValidValues() {

		SymbolManager.getInstance().setSymbol("trip_day", "01012027", false, false);
		FormManager manager = new FormManager(1);
		// A value already stored for "stored" wins over that input's default.
		manager.updateValue("f", "stored", "0700");
		List<View> views = build(manager,
				"{'type':'form_date','form_id':'f','input_id':'day','label':'forms_day','default':{'type':'data','value':'29022028'}}",
				"{'type':'form_date','form_id':'f','input_id':'yearly','label':'forms_day','date_type':'without_year','default':{'type':'data','value':'0503'}}",
				"{'type':'form_date','form_id':'f','input_id':'symbol','label':'forms_day','default':{'type':'symbol','value':'trip_day'}}",
				"{'type':'form_date','form_id':'f','input_id':'bad_day','label':'forms_day','default':{'type':'data','value':'2028'}}",
				"{'type':'form_time','form_id':'f','input_id':'time','label':'forms_time','default':{'type':'data','value':'1805'}}",
				"{'type':'form_time','form_id':'f','input_id':'bad_time','label':'forms_time','default':{'type':'data','value':'7:5'}}",
				"{'type':'form_time','form_id':'f','input_id':'stored','label':'forms_time','default':{'type':'data','value':'1805'}}");
		// Expected texts in build order. Valid day-month-year, day-month and symbol defaults are
		// shown formatted. The malformed date "2028" and time "7:5" show their label instead, and
		// 1805 shows as 06:05 PM.
		String[] shown = { "29/02/2028", "05/03", "01/01/2027", "Day of the visit", "06:05 PM", "Time of the visit", "07:00 AM" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], ((TextView) views.get(i).findViewById(R.id.buttonTitleView)).getText().toString());
		}
		// Only valid values are stored: the two malformed inputs have no entry. The symbol default
		// is stored as the symbol's value.
		Map<String, Object> stored = new HashMap<>();
		stored.put("day", "29022028");
		stored.put("yearly", "0503");
		stored.put("symbol", "01012027");
		stored.put("time", "1805");
		stored.put("stored", "0700");
		assertEquals(stored, manager.getFormValues("f"));
	}

	/** The views of form components given as JSON (single quotes), as a page builds them. */
	private static List<View> build(FormManager manager, String... components) {

		// Single quotes are turned into double quotes so the JSON can be written inside Java
		// strings without escapes.
		Tab tab = new Tab((JSONObject) JSONValue.parse(("{'components':[" + String.join(",", components) + "]}").replace('\'', '"')));
		Context context = RuntimeEnvironment.getApplication();
		List<View> views = new ArrayList<>();
		for (Component component : tab.getComponents()) {
			((FormComponent) component).setFormManager(manager);
			views.add(component.getView(context, new LinearLayout(context), null));
		}
		return views;
	}
}
