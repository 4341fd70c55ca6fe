package com.tallera.android.lib.strings;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/*
 * StringCommons provide static methods for formatting time and date 
 */
public class StringCommons {
	
	private static final String UNITS_KILOMETERS = "km";
	private static final String UNITS_MILES = "mi";
	
	private static final double KILOMETERS_TO_MILES = 1.609344;

	private static final int DISTANCE_MAXIMUM_FRACTION_DIGITS = 2;
	private static final int DISTANCE_MINIMUM_FRACTION_DIGITS = 0;
	
	/**
	 * Values up to 921 keep the current unit, so a number is shown below 1000 and units are scaled
	 * only above that. Example: 921 B stays "921 B", and 922 B becomes 0.9 kB.
	 */
	private static final int PREFIX_LIMIT = 921;
	
	/*
	 * Display time in proper format according to applicaion settings.
	 */
	public static String formatTime(int hour, int minute) {
		return StringCommons.formatTime(new GregorianCalendar(0, 0, 0, hour, minute));
	}

	/*
	 * Display time in proper format according to applicaion settings.
	 * Return null if parsing fails
	 */
	public static String formatTime(String timeString) {
		return StringCommons.formatTime(DateUtils.parseTime(timeString));
	}
	
	/*
	 * Display time in proper format according to applicaion settings.
	 * Return null if input calendar inctance is null 
	 */
	public static String formatTime(Calendar calendar) {
		return null == calendar ? null : StringCommons.formatTime(calendar.getTime());
	}
	
	/*
	 * Display time in proper format according to applicaion settings and current locale.
	 * Return null if input date is null
	 */
	public static String formatTime(Date date) {
		String str = null;
		
		if (null != date) {
			SimpleDateFormat formatter = null;
			Locale locale = TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale;
	
			switch (AppConfig.getInstance().getApplicationTimeFormat()) {
				case TIME_24HOUR:
					formatter = new SimpleDateFormat("HH:mm", locale);
					break;
				case TIME_12HOUR:
					formatter = new SimpleDateFormat("hh:mm aa" , locale);
					break;
			}
			// An unmatched format leaves formatter null, which throws NullPointerException here.
			str = formatter.format(date);
		}
		
		return str;
	}

	/*
	 * Display date in proper format according to applicaion settings.
	 */
	public static String formatDate(int year, int month, int day) {
		// The month is 0-based as in Calendar, unlike the DDMMYYYY strings handled by DateUtils.
		return StringCommons.formatDate(new GregorianCalendar(year, month, day));
	}

	/*
	 * Display date in proper format according to applicaion settings.
	 * Return null if parsing fails
	 */
	public static String formatDate(String dateString) {
		return StringCommons.formatDate(DateUtils.parseDate(dateString));
	}

	/*
	 * Display date in proper format according to applicaion settings.
	 * Return null if input calendar inctance is null 
	 */
	public static String formatDate(Calendar calendar) {
		return null == calendar ? null : StringCommons.formatDate(calendar.getTime());
	}
	
	/*
	 * Display date in proper format according to applicaion settings and current locale.
	 * Return null if input date is null
	 */
	public static String formatDate(Date date) {
		String str = null;
		
		if (null != date) {
			SimpleDateFormat formatter = null;
			Locale locale = TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale;
	
			switch (AppConfig.getInstance().getApplicationDateFormat()) {
				case DATE_DMY_DASH:
					formatter = new SimpleDateFormat("dd-MM-yyyy", locale);
					break;
				case DATE_DMY_DOT:
					formatter = new SimpleDateFormat("dd.MM.yyyy", locale);
					break;
				case DATE_DMY_SLASH:
					formatter = new SimpleDateFormat("dd/MM/yyyy", locale);
					break;
				case DATE_MDY_SLASH:
					formatter = new SimpleDateFormat("MM/dd/yyyy", locale);
					break;
				case DATE_YMD_DASH:
					formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
					break;
				case DATE_YMD_DOT:
					formatter = new SimpleDateFormat("yyyy.MM.dd.", locale);
					break;
				case DATE_YMD_SLASH:
					formatter = new SimpleDateFormat("yyyy/MM/dd", locale);
					break;
			}
			str = formatter.format(date);
		}
		
		return str;
	}

	/*
	 * Display day-month date in proper format according to applicaion settings.
	 * Return null if parsing fails
	 */
	public static String formatDayMonth(String dayMonthString) {
		return StringCommons.formatDayMonth(DateUtils.parseDayMonth(dayMonthString));
	}

	/*
	 * Display date in proper format according to applicaion settings.
	 * Return null if input calendar inctance is null 
	 */
	public static String formatDayMonth(Calendar calendar) {
		return null == calendar ? null : StringCommons.formatDayMonth(calendar.getTime());
	}
	
	/*
	 * Display date in proper format according to applicaion settings and current locale.
	 * Return null if input date is null
	 */
	public static String formatDayMonth(Date date) {
		String str = null;
			
		if (null != date) {
			SimpleDateFormat formatter = null;
			Locale locale = TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale;
	
			switch (AppConfig.getInstance().getApplicationDateFormat()) {
				case DATE_DMY_DASH:
					formatter = new SimpleDateFormat("dd-MM", locale);
					break;
				case DATE_DMY_DOT:
					formatter = new SimpleDateFormat("dd.MM.", locale);
					break;
				case DATE_DMY_SLASH:
					formatter = new SimpleDateFormat("dd/MM", locale);
					break;
				case DATE_MDY_SLASH:
				// The YMD slash format also uses month-first order for day-month values, because
				// the year is left out.
				case DATE_YMD_SLASH:
					formatter = new SimpleDateFormat("MM/dd", locale);
					break;
				case DATE_YMD_DASH:
					formatter = new SimpleDateFormat("MM-dd", locale);
					break;
				case DATE_YMD_DOT:
					formatter = new SimpleDateFormat("MM.dd.", locale);
					break;
			}
			str = formatter.format(date);
		}
			
		return str;
	}
	
	/*
	 * Formats input distance value and adds units suffix according application settings.
	 */
	public static String formatDistance(double value) {
		String str = null;
		
		switch (AppConfig.getInstance().getApplicationUnits()) {
			case METRIC:
				str = StringCommons.formatUnits(value, UNITS_KILOMETERS);
				break;
			case IMPERIAL:
				// The value is taken as kilometers; dividing by 1.609344 gives miles. Example: 10
				// km becomes 6.21 mi.
				str = StringCommons.formatUnits(value / KILOMETERS_TO_MILES, UNITS_MILES);
				break;
		}
		
		return str;
	}
	
	/*
	 * Formats input value and add units suffix.
	 */
	public static String formatUnits(double value, String units) {
		NumberFormat formatter = NumberFormat.getInstance(TalleraApplication.getInstance().getResources().getConfiguration().locale);
    	formatter.setMinimumFractionDigits(DISTANCE_MINIMUM_FRACTION_DIGITS);
    	formatter.setMaximumFractionDigits(DISTANCE_MAXIMUM_FRACTION_DIGITS);
    	
    	StringBuilder builder = new StringBuilder();
    	builder.append(formatter.format(value));
    	builder.append(" ");
    	builder.append(units);
    	
    	return builder.toString();
	}

	/*
	 * Convert input size in bytes to formatted string with alpha characters for units (kB, MB, GB)
	 */
	public static String formatDataSize(long size) {
		double d = Double.valueOf(size);
        String[] s = { "B", "kB", "MB", "GB" };

        int i = 0;
        // The loop stops at GB, so larger sizes are still shown in GB. Example: 1536000 gives 1500
        // kB, then 1.46 MB.
        while (d > PREFIX_LIMIT && (i < s.length -1)) {
            d /= 1024.0;
            i++;
        }

        // Round number to 2 decimal digits
        d = Math.round(d * 100) / 100.0;

        // Uses the default locale, unlike formatUnits, which uses the application configuration
        // locale.
        return NumberFormat.getInstance().format(d) + " " + s[i];
    }

	/*
	 * TODO: StringCommons need to be refactored to have equalent static and non-static methods.
	 */
	private StringCommons() {
		// Class instance is not expected
	}
}
