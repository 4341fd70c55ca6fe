/*
 * Renders opening hours as a table component. getView picks the background from the sibling types
 * and hands the inner table to fillTable. fillTable writes a title row with the chosen date, a
 * parity label, seven weekday rows, a timezone note and a change-date link. Each weekday row looks
 * up its own period through getPeriod, so days of one shown week can fall in different periods or
 * parities. The date field is the only changing state: the date picker replaces it and calls
 * fillTable again on the same table.
 */
package com.tallera.android.lib.components.openings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppWeekDay;
import com.tallera.android.lib.application.AppWeekType;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.DateUtils;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.SystemTexts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Opening hours of the week holding the chosen date (today at first): one row per weekday from the
 * language's week start. Each day takes its hours from the first period of "data" that covers the
 * date ("date" DDMMYYYY[-DDMMYYYY], absent = always) and the week's parity ("weeks"
 * all|even|odd, absent = all). In a period's "days" a weekday maps to "HHmm-HHmm" ranges; an
 * empty array means closed and a missing weekday not available.
 */
public class COpenings extends Component {
	/**
	 * Compared with the component's declared compatibility in isCompatible, so JSON that asks for
	 * a higher version is not shown.
	 */
	public static final int VERSION = 1;

	private static final String COMPONENT_KEY_DATA = "data";
	private static final String COMPONENT_KEY_DATE = "date";
	private static final String COMPONENT_KEY_WEEKS = "weeks";
	private static final String COMPONENT_KEY_DAYS = "days";

	/**
	 * The date whose week is shown; the change-date picker sets it.
	 */
	private Calendar date = Calendar.getInstance();

	public COpenings(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// Takes no commands and answers null to every one.
		return null;
	}

	@Override
	public View getView(Context context, ViewGroup parent, ComponentPageFragment fragment) {
		// Stays null when the component is hidden or needs a newer version.
		View result = null;
		if (isVisible() && isCompatible()) {
			result = LayoutInflater.from(context).inflate(R.layout.ctable, parent, false);

			// A component with a non-separator neighbour on either side gets a grouped background;
			// with NONE or HR on both sides it gets the single one. For example, a text before it
			// and an HR after it lead to the last background.
			if ((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) || (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())) {
				if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
					if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
						result.setBackgroundResource(R.drawable.component_background_single);
					} else {
						result.setBackgroundResource(R.drawable.component_background_first);
					}
				} else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
					result.setBackgroundResource(R.drawable.component_background_last);
				} else {
					result.setBackgroundResource(R.drawable.component_background_middle);
				}
			} else {
				result.setBackgroundResource(R.drawable.component_background_single);
			}

			fillTable(context, (TableLayout) result.findViewById(R.id.table));
			// Tags the view with this component so code holding the view can get the component
			// back through getTag.
			result.setTag(this);
		}
		return result;
	}

	/**
	 * Rebuilds every row for the current date.
	 */
	private void fillTable(final Context context, final TableLayout table) {
		StringManager sm = StringManager.getInstance();
		// Cleared first because the date picker calls this again on a table that is already
		// filled.
		table.removeAllViews();

		addRow(context, table, sm.getString(SystemTexts.OPENINGS_TITLE), StringCommons.formatDate(date), true);

		// The parity label follows only the chosen date's period, and no label is added when no
		// period covers that date.
		JSONObject period = getPeriod(date);
		if (period != null) {
			String weeksLabel;
			switch (getWeekType(period)) {
				case EVEN:
					weeksLabel = sm.getString(SystemTexts.OPENINGS_WEEKS_EVEN);
					break;
				case ODD:
					weeksLabel = sm.getString(SystemTexts.OPENINGS_WEEKS_ODD);
					break;
				default:
					// The "empty" label is for hours that never change with the week's parity.
					weeksLabel = sm.getString(hasParityPeriods() ? SystemTexts.OPENINGS_WEEKS_ALL : SystemTexts.OPENINGS_WEEKS_ALL_EMPTY);
					break;
			}
			addText(context, table, weeksLabel);
		}

		// Back from the chosen date to the week's first day, e.g. Wednesday back to Monday.
		Calendar day = (Calendar) date.clone();
		// Adding 7 keeps the remainder non-negative when the day comes before the week start in
		// Calendar numbering. For example, a Monday (2) with a Saturday (7) start gives (2-7+7)%7
		// = 2, so it goes back two days to Saturday.
		day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - getFirstDayOfWeek() + 7) % 7));
		for (int i = 0; i < 7; i++) {
			// Calendar.SUNDAY is 1 and Calendar.MONDAY 2, so (DAY_OF_WEEK + 5) % 7 indexes
			// AppWeekDay from MONDAY.
			AppWeekDay weekDay = AppWeekDay.values()[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7];
			// Day of year alone is enough here, since seven consecutive days never share one, even
			// across New Year.
			boolean chosen = day.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
			// The string ids follow the pattern openings_monday. Each day gets the period for its
			// own date and week parity, not the chosen date's period.
			addRow(context, table, sm.getString("openings_" + weekDay.name().toLowerCase(Locale.ENGLISH)), getHours(getPeriod(day), weekDay), chosen);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		// The note holds {{timezone}}, which StringManager fills with the configured offset.
		addText(context, table, sm.getString(SystemTexts.OPENINGS_TIMEZONE_INFO));

		TextView changeDateView = addText(context, table, sm.getString(SystemTexts.OPENINGS_CHANGE_DATE));
		// Underlined and coloured so the text reads as a link.
		changeDateView.setPaintFlags(changeDateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		changeDateView.setTextColor(Color.parseColor("#000072"));
		changeDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picked day at midnight in the default time zone replaces the field
						// that every later rebuild reads.
						date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						fillTable(context, table);
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private void addRow(Context context, TableLayout table, String label, String value, boolean bold) {
		// Weight 1 on both cells splits the row width evenly between label and value.
		TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
		TableRow row = new TableRow(context);
		TextView labelView = new TextView(context);
		labelView.setTextAppearance(context, R.style.Tallera_TextAppearance_Small);
		labelView.setText(label);
		TextView valueView = new TextView(context);
		valueView.setTextAppearance(context, R.style.Tallera_TextAppearance_Small);
		valueView.setText(value);
		valueView.setGravity(Gravity.RIGHT);
		if (bold) {
			labelView.setTypeface(null, Typeface.BOLD);
			valueView.setTypeface(null, Typeface.BOLD);
		}
		row.addView(labelView, cellParams);
		row.addView(valueView, cellParams);
		table.addView(row);
	}

	/**
	 * A view added straight to the table, not in a row, spans all columns.
	 */
	private TextView addText(Context context, TableLayout table, String text) {
		TextView textView = new TextView(context);
		textView.setTextAppearance(context, R.style.Tallera_TextAppearance_Small);
		textView.setText(text);
		table.addView(textView);
		return textView;
	}

	private String getHours(JSONObject period, AppWeekDay weekDay) {
		StringManager sm = StringManager.getInstance();
		// No period covers this day's date and week parity.
		if (period == null) {
			return sm.getString(SystemTexts.OPENINGS_NOT_AVAILABLE);
		}
		// The weekday's lower-case name, for example "monday", keys the period's days object. A
		// period without days throws NullPointerException here.
		JSONArray ranges = (JSONArray) ((JSONObject) period.get(COMPONENT_KEY_DAYS)).get(weekDay.name().toLowerCase(Locale.ENGLISH));
		if (ranges == null) {
			// The period applies but has no entry for this weekday, which is shown differently
			// from closed.
			return sm.getString(SystemTexts.OPENINGS_NA);
		}
		if (ranges.isEmpty()) {
			return sm.getString(SystemTexts.OPENINGS_CLOSED);
		}
		// "0900-1300" becomes "09:00 - 13:00" in 24-hour format; several ranges go on separate
		// lines.
		List<String> hours = new ArrayList<String>();
		for (Object range : ranges) {
			// Splitting on the dash turns "0900-1300" into two parts; a range without a dash
			// throws ArrayIndexOutOfBoundsException at times[1].
			String[] times = ((String) range).split("-");
			hours.add(StringCommons.formatTime(times[0]) + " - " + StringCommons.formatTime(times[1]));
		}
		return StringUtils.join(hours, "\n");
	}

	/**
	 * The first period covering the day's date and the parity of its week, or null.
	 */
	private JSONObject getPeriod(Calendar day) {
		Calendar week = (Calendar) day.clone();
		// The week start is set on a clone, so WEEK_OF_YEAR follows the configured start without
		// changing the caller's calendar.
		week.setFirstDayOfWeek(getFirstDayOfWeek());
		// For example, week 14 counts as EVEN and week 15 as ODD.
		AppWeekType weekType = week.get(Calendar.WEEK_OF_YEAR) % 2 == 0 ? AppWeekType.EVEN : AppWeekType.ODD;
		// Drops the time of day, so the check against the parsed range ends compares dates.
		Calendar dayStart = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Periods are tried in JSON order and the first match wins; a missing data array throws
		// NullPointerException.
		for (Object o : (JSONArray) getJsonObject().get(COMPONENT_KEY_DATA)) {
			JSONObject period = (JSONObject) o;
			AppWeekType periodWeekType = getWeekType(period);
			if (periodWeekType == AppWeekType.ALL || periodWeekType == weekType) {
				String dates = (String) period.get(COMPONENT_KEY_DATE);
				if (dates == null) {
					return period;
				}
				// "01062024-31082024" covers both ends; a single date covers that day only.
				String[] split = dates.split("-");
				Calendar from = DateUtils.parseDate(split[0]);
				// A single date makes from and to equal, so only that day matches.
				Calendar to = split.length > 1 ? DateUtils.parseDate(split[1]) : from;
				if (!dayStart.before(from) && !dayStart.after(to)) {
					return period;
				}
			}
		}
		return null;
	}

	private AppWeekType getWeekType(JSONObject period) {
		String weeks = (String) period.get(COMPONENT_KEY_WEEKS);
		// The value is upper-cased in English, so "even" gives EVEN; an unknown value throws
		// IllegalArgumentException.
		return weeks == null ? AppWeekType.ALL : AppWeekType.valueOf(weeks.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * True when any period is limited to even or odd weeks; fillTable uses it to choose between
	 * the two all-weeks labels.
	 */
	private boolean hasParityPeriods() {
		for (Object o : (JSONArray) getJsonObject().get(COMPONENT_KEY_DATA)) {
			if (getWeekType((JSONObject) o) != AppWeekType.ALL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The language's week start as a Calendar day constant.
	 */
	private int getFirstDayOfWeek() {
		// Any other configured start, MONDAY included, falls back to Calendar.MONDAY.
		switch (AppConfig.getInstance().getApplicationWeekStart()) {
			case FRIDAY:
				return Calendar.FRIDAY;
			case SATURDAY:
				return Calendar.SATURDAY;
			case SUNDAY:
				return Calendar.SUNDAY;
			default:
				return Calendar.MONDAY;
		}
	}

	@Override
	public boolean isCompatible() {
		// The component shows only when its JSON asks for version 1 or lower.
		return VERSION >= getCompatibility();
	}
}
