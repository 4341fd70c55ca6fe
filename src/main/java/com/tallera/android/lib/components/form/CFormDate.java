/*
 * Renders a date form input as a tappable row whose title shows the chosen date or, when none is
 * set, the label. getView takes the initial value from the form manager, or else from the JSON
 * default as literal data or a looked-up symbol. It parses that value according to getDateType and
 * stores it back. Tapping the row opens a DatePickerDialog through SetDateListener, which stores
 * the pick as a DDMMYYYY or DDMM string. The clear button resets the title, stores null and
 * installs a fresh listener.
 */
package com.tallera.android.lib.components.form;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import org.json.simple.JSONObject;

public class CFormDate extends FormComponent {
	
	/**
	 * The current version of the component.
	 */
	public final static int VERSION = 1;

	/**
	 * The key to get the type of the date.
	 */
	protected final static String COMPONENT_KEY_DATE_TYPE = "date_type";

	/**
	 * Create a new CFormDate.
	 * 
	 * @param jsonObject
	 *            The data set of the CFormDate.
	 * @param tab
	 *            The Tab this component is part of.
	 */
	public CFormDate(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	@Override
	public boolean isCompatible() {
		// Renders only when its own VERSION is at least the value getCompatibility returns.
		return VERSION >= getCompatibility();
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	@Override
	public View getView(final Context context, ViewGroup root, ComponentPageFragment page) {
		// Hidden or incompatible components produce no view, and the caller receives null.
		if (isVisible() && isCompatible()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.cformdate, root, false);

			// Set background
			if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
				// A NONE or HR neighbour counts as absent, and the chosen selector is applied to
				// the whole row rather than to a child view.
				if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
					// No siblings
					view.setBackgroundResource(R.drawable.component_background_single_selector);
				} else {
					// Only next sibling
					view.setBackgroundResource(R.drawable.component_background_first_selector);
				}
			} else {
				if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
					// Only previous sibling
					view.setBackgroundResource(R.drawable.component_background_last_selector);
				} else {
					// Previous and next sibling
					view.setBackgroundResource(R.drawable.component_background_middle_selector);
				}
			}

			final TextView titleView = (TextView) view.findViewById(R.id.buttonTitleView);

			final View clearButton = view.findViewById(R.id.clearButtonLayout);

			clearButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing shows the label again and stores null. It then swaps in a listener
					// whose picker starts at today, so the cleared date is not preselected on the
					// next tap.
					titleView.setText(StringManager.getInstance().getString(getLabel()));
					getFormManager().updateValue(getFormID(), getInputID(), null);
					view.setOnClickListener(new SetDateListener(titleView, clearButton));
					clearButton.setVisibility(View.GONE);
				}
			});

			view.setOnClickListener(new OnClickListener() {

				int y = Calendar.getInstance().get(Calendar.YEAR);
				int m = Calendar.getInstance().get(Calendar.MONTH);
				int d = Calendar.getInstance().get(Calendar.DATE);

				@Override
				public void onClick(View v) {
					DatePickerDialog dialog = new DatePickerDialog(context, new OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Save new date
							y = year;
							m = monthOfYear;
							d = dayOfMonth;

							// The picker's month is zero-based, so it is raised by one before
							// formatting; day 5 with monthOfYear 2 gives "0503".
							monthOfYear++;
							String date = null;

							switch (getDateType()) {
							case WITH_YEAR:
								date = String.format("%02d", dayOfMonth) + String.format("%02d", monthOfYear) + year;
								titleView.setText(StringCommons.formatDate(date));
								break;

							case WITHOUT_YEAR:
								date = String.format("%02d", dayOfMonth) + String.format("%02d", monthOfYear);
								titleView.setText(StringCommons.formatDayMonth(date));
								break;

							default:
								break;
							}

							if (date != null) {
								getFormManager().updateValue(getFormID(), getInputID(), date);
							}
						}
					}, y, m, d);
					dialog.setTitle(StringManager.getInstance().getString(getLabel()));
					dialog.show();
				}
			});

			String date = null;
			Serializable obj = getFormManagerValue();

			// Has formmanager a date (DDMMYYYY)?
			if (obj != null) {
				// A stored value is read as the same DDMMYYYY or DDMM string the picker listeners
				// write.
				date = (String) obj;
			} else {
				// Has json a default?
				FormInputDefault defaultElement = getDefault();
				if (defaultElement != null) {
					switch (defaultElement.getType()) {
					case DATA:
						date = defaultElement.getValue().toString();
						break;
					case SYMBOL:
						// For a symbol default, the symbol's current value is itself the date
						// string.
						date = SymbolManager.getInstance().getSymbol(defaultElement.getValue().toString());
						break;

					default:
						break;
					}
				}
			}

			// Default date
			int y = Calendar.getInstance().get(Calendar.YEAR);
			// m and d are used only when a date parses. For WITHOUT_YEAR, y keeps the current year
			// because the string has no year digits.
			int m = 0;
			int d = 0;

			String txt = null;

			// Parse the date; an unparsable date is discarded
			if (date != null) {
				try {
					// Characters 0-1 are the day and 2-3 the month, lowered by one for the
					// zero-based picker; WITH_YEAR also reads the year from characters 4-7. A
					// string that is too short or not numeric throws and is caught, and the date
					// is dropped, so the label is shown instead.
					switch (getDateType()) {
					case WITH_YEAR:
						txt = StringCommons.formatDate(date);
						d = Integer.valueOf(date.substring(0, 2));
						m = Integer.valueOf(date.substring(2, 4)) - 1;
						y = Integer.valueOf(date.substring(4, 8));
						break;

					case WITHOUT_YEAR:
						txt = StringCommons.formatDayMonth(date);
						d = Integer.valueOf(date.substring(0, 2));
						m = Integer.valueOf(date.substring(2, 4)) - 1;
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					date = null;
				}
			}

			// A parsed date seeds the listener with its day, month and year so the picker opens on
			// it, and the clear button is shown so it can be removed.
			if (date != null) {
				titleView.setText(txt);
				getFormManager().updateValue(getFormID(), getInputID(), date);
				view.setOnClickListener(new SetDateListener(titleView, clearButton, y, m, d));
				getFormManager().updateValue(getFormID(), getInputID(), date);
				clearButton.setVisibility(View.VISIBLE);
			} else {
				// Without a date, the picker starts at today and there is nothing to clear.
				view.setOnClickListener(new SetDateListener(titleView, clearButton));

				titleView.setText(StringManager.getInstance().getString(getLabel()));

				clearButton.setVisibility(View.GONE);
			}

			return view;
		} else {
			return null;
		}
	}

	/**
	 * Get the {@link DateType} of the component.
	 * 
	 * @return the date type, {@link DateType#WITH_YEAR} if none is set
	 */
	public DateType getDateType() {
		// A missing key yields WITH_YEAR. Otherwise the value is upper-cased with Locale.ROOT, so
		// "without_year" matches. A name matching no constant makes Enum.valueOf throw
		// IllegalArgumentException.
		String dateTypeString = (String) getJsonObject().get(COMPONENT_KEY_DATE_TYPE);
		// If no type is set, return default type
		return dateTypeString == null ? DateType.WITH_YEAR : DateType.valueOf(dateTypeString.toUpperCase(Locale.ROOT));
	}

	/**
	 * Enum for the different date types.<br/>
	 * JSON key: date_type
	 */
	public enum DateType {
		/**
		 * A date for a specific day, month and year.
		 */
		WITH_YEAR,
		/**
		 * A recurring date within a month over all years.
		 */
		WITHOUT_YEAR,
	}

	/**
	 * {@link OnClickListener} to set a date.
	 */
	private class SetDateListener implements OnClickListener {

		/**
		 * The row's title and clear button, both updated when a date is picked.
		 */
		TextView titleView;
		View clearButton;

		/**
		 * The picker's start position defaults to today. The second constructor overrides it, and
		 * each pick overwrites it, so reopening the dialog starts from the last choice.
		 */
		int y = Calendar.getInstance().get(Calendar.YEAR);
		int m = Calendar.getInstance().get(Calendar.MONTH);
		int d = Calendar.getInstance().get(Calendar.DATE);

		public SetDateListener(TextView titleView, View clearButton) {
			this.titleView = titleView;
			this.clearButton = clearButton;
		}

		public SetDateListener(TextView titleView, View clearButton, int y, int m, int d) {
			this(titleView, clearButton);

			this.y = y;
			this.m = m;
			this.d = d;
		}

		@Override
		public void onClick(final View v) {
			// The dialog is built from the clicked view's context, since this listener holds no
			// context of its own.
			DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Save new date
					y = year;
					m = monthOfYear;
					d = dayOfMonth;

					// The stored month is one-based, unlike the zero-based m kept above for
					// reopening the picker.
					monthOfYear++;
					String date = null;

					switch (getDateType()) {
					case WITH_YEAR:
						date = String.format("%02d", dayOfMonth) + String.format("%02d", monthOfYear) + year;
						titleView.setText(StringCommons.formatDate(String.valueOf(date)));
						break;
					case WITHOUT_YEAR:
						date = String.format("%02d", dayOfMonth) + String.format("%02d", monthOfYear);
						titleView.setText(StringCommons.formatDayMonth(String.valueOf(date)));
						break;
					default:
						break;
					}

					if (date != null) {
						getFormManager().updateValue(getFormID(), getInputID(), date);
						// Once a date is stored, the clear button appears so the choice can be
						// undone.
						clearButton.setVisibility(View.VISIBLE);
					}
				}
			}, y, m, d);
			dialog.setTitle(StringManager.getInstance().getString(getLabel()));
			dialog.show();
		}
	}
}
