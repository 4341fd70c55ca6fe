/*
 * Opens the Live info page, finds the opening-hours table by the title in its first row, and reads
 * its weekday rows as label and hours pairs. The table's last child is the date-change control.
 * pickDate taps it, sets a date in the date picker and confirms, after which the table shows the
 * week around that date. The tests check the time zone note, the holiday closing, the hours of
 * even and odd weeks, and the language's first weekday.
 */
package com.tallera.android.lib.components.openings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class COpeningsTest {

	/** The week's hours from the language's week start, the time zone note, and a picked holiday closed. */
	@Test
	public void openingsShowTheWeekAndChangeDate() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Live info");
		TableLayout table = openings(main, "Opening hours");
		List<String> shown = AppRun.texts(table);
		assertTrue(shown.toString(), shown.contains("Times are local time (UTC+01:00)."));

		// Christmas 2026 (Friday): the holiday period closes Thursday to Saturday of that week only.
		pickDate(main, table, 2026, 11, 25);
		List<String[]> days = days(table);
		// There are seven weekday rows. In English the week starts on Sunday, so index 1 is Monday
		// and indices 4 to 6 are Thursday to Saturday.
		assertEquals(7, days.size());
		assertEquals("Monday", days.get(1)[0]);
		assertNotEquals("Closed", days.get(1)[1]);
		// subList(4, 7) covers indices 4, 5 and 6. The weekday label is passed as the assertion
		// message, so a failure names the day.
		for (String[] day : days.subList(4, 7)) {
			assertEquals(day[0], "Closed", day[1]);
		}
	}

	/** Even and odd weeks take their own hours; a parity label names the week's kind. */
	@Test
	public void weekParityPicksThePeriod() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Live info");
		TableLayout table = openings(main, "Opening hours");
		// The two dates picked are a week apart, so they fall into weeks of opposite parity.
		pickDate(main, table, 2026, 5, 3);
		List<String[]> odd = days(table);
		assertTrue(AppRun.texts(table).contains("Odd weeks"));
		pickDate(main, table, 2026, 5, 10);
		List<String[]> even = days(table);
		assertTrue(AppRun.texts(table).contains("Even weeks"));

		// Monday: two ranges in odd weeks, one in even weeks; Saturday closed only in odd weeks.
		assertEquals("Monday", odd.get(1)[0]);
		// Hours with two ranges are shown on two lines, so a line break in the hours cell tells
		// two ranges from one.
		assertTrue(odd.get(1)[1].contains("\n"));
		assertTrue(!even.get(1)[1].contains("\n"));
		assertEquals("Closed", odd.get(6)[1]);
		assertNotEquals("Closed", even.get(6)[1]);
		assertEquals("Sunday", even.get(0)[0]);
	}

	/** German weeks start on Monday. */
	@Test
	@Config(qualifiers = "de")
	public void germanWeekStartsOnMonday() {

		// The de qualifier runs the app in German, so the menu entry and the table title are
		// looked up by their German texts.
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Aktuelles");
		List<String[]> days = days(openings(main, "Öffnungszeiten"));
		assertEquals("Montag", days.get(0)[0]);
		assertEquals("Sonntag", days.get(6)[0]);
	}

	private static void pickDate(MainActivity main, TableLayout table, int year, int month, int day) {

		// The date-change control is the table's last child and is used as a TextView.
		TextView change = (TextView) table.getChildAt(table.getChildCount() - 1);
		change.performClick();
		AppRun.settle();
		// The tap is expected to have opened a DatePickerDialog, which is then the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
	}

	/** The weekday rows: label and hours. */
	private static List<String[]> days(TableLayout table) {

		List<String[]> days = new ArrayList<>();
		// Starts at 1 to skip the title row. Only TableRow children are kept, so the last child,
		// which pickDate uses as a TextView, is left out.
		for (int i = 1; i < table.getChildCount(); i++) {
			if (table.getChildAt(i) instanceof TableRow) {
				TableRow row = (TableRow) table.getChildAt(i);
				// A row's first child is the weekday label and its second child is the hours text.
				days.add(new String[] { ((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString() });
			}
		}
		return days;
	}

	/** The openings table of the page (its first row is the title), waiting for the page. */
	private static TableLayout openings(MainActivity main, String title) {

		TableLayout found = null;
		// Polls for up to 40 settle rounds. On failure the assertion message lists every text
		// shown, so the missing title can be spotted.
		for (int i = 0; i < 40 && found == null; i++) {
			AppRun.settle();
			found = find(main.getWindow().getDecorView(), title);
		}
		assertNotNull(AppRun.texts(main).toString(), found);
		return found;
	}

	private static TableLayout find(View view, String title) {

		for (TableLayout table : AppRun.views(view, TableLayout.class)) {
			// A table matches when any text in its first row equals the title. The first match in
			// the order AppRun.views gives is returned.
			if (table.getChildCount() > 0 && AppRun.texts(table.getChildAt(0)).contains(title)) {
				return table;
			}
		}
		return null;
	}
}
