package com.tallera.android.lib.strings;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * DateUtils class handle time, date and day-month parsing operations.
 */
public class DateUtils
{
	public static final int BEGINNING_OF_TIMES = 1900;
	public static final int JAVA_CALENDAR_MONTH_OFFSET = -1;
	
	/**
	 * Fixed-length formats: HHMM, DDMMYYYY and DDMM; parseDayMonth accepts longer input and
	 * ignores the extra characters.
	 */
	public static final int TIME_REQUIRED_LENGTH = 4;
	public static final int DATE_REQUIRED_LENGTH = 8;
	public static final int DAY_MONTH_REQUIRED_LENGTH = 4;
	
	/*
	 * Parse time string into GregorianCalendar date format.
	 * Accepted input formats: HHMM - hour (00-23) : minutes (00-59). Year, month and day will be initialized with "0" values.
	 * Return null if parsing fails.
	 */
	public static Calendar parseTime(String timeString)
	{
		if (null == timeString)
		{
			throw new IllegalArgumentException(new StringBuilder("Input date must not be null.").toString());
		}
		else if (DateUtils.TIME_REQUIRED_LENGTH != timeString.length())
		{
			throw new IllegalArgumentException(new StringBuilder("Input date must be exactly ").append(DateUtils.TIME_REQUIRED_LENGTH).append(" long.").toString());
		}
		
		GregorianCalendar date = null;
		int hourOfDay, minute;
		
		try
		{
			hourOfDay = Integer.valueOf(timeString.substring(0, 2));
			minute = Integer.valueOf(timeString.substring(2, 4));
		}
		catch (Exception e)
		{
			// TODO: Log input string
			return date;
		}
		
		// Calendar accepts hour, not as number of day, but as 0-23 format
		date = new GregorianCalendar(0, 0, 0, hourOfDay, minute);

		return date;
	}
	
	/*
	 * Parse date string into GregorianCalendar date format.
	 * Accepted input formats: DDMMYYYY - day (1-31), month (1-12), year. Hour and minutes will be initialized with "0" values.
	 * Month is converted to the Java calendar month: january -> 0, february -> 1, etc.
	 * Return null if parsing fails.
	 */
	public static Calendar parseDate(String dateString)
	{
		if (null == dateString)
		{
			throw new IllegalArgumentException(new StringBuilder("Input date must not be null.").toString());
		}
		else if (DateUtils.DATE_REQUIRED_LENGTH != dateString.length())
		{
			throw new IllegalArgumentException(new StringBuilder("Input date must be exactly ").append(DateUtils.DATE_REQUIRED_LENGTH).append(" long.").toString());
		}
		
		GregorianCalendar date = null;
		int dayOfMonth, month, year;
		
		try
		{
			dayOfMonth = Integer.valueOf(dateString.substring(0, 2));
			month = Integer.valueOf(dateString.substring(2, 4));
			year = Integer.valueOf(dateString.substring(4, 8));
		}
		catch (Exception e)
		{
			// TODO: Log input string
			return date;
		}
		// Example: "15032020" gives day 15, month 3 becomes 2 (March in Calendar), year 2020.
		month += DateUtils.JAVA_CALENDAR_MONTH_OFFSET;

		// GregorianCalendar is lenient, so out-of-range values roll over, e.g. day 32 becomes a
		// day in the next month, instead of returning null.
		date = new GregorianCalendar(year, month, dayOfMonth);

		return date;
	}
	
	/*
	 * Parse day and month string into GregorianCalendar date format.
	 * Accepted input formats: DDMM - day (1-31) . month (1-12). Hour and minutes will be initialized with "0" value.
	 * Year is set to DateUtils.BEGINNING_OF_TIMES (1900).
	 * Return null if parsing fails.
	 */
	public static Calendar parseDayMonth(String dayMonthString)
	{
		if (null == dayMonthString)
		{
			throw new IllegalArgumentException(new StringBuilder("Input date must not be null.").toString());
		}
		else if (dayMonthString.length() < DateUtils.DAY_MONTH_REQUIRED_LENGTH)
		{
			throw new IllegalArgumentException(new StringBuilder("Input date must at least ").append(DateUtils.DAY_MONTH_REQUIRED_LENGTH).append(" long.").toString());
		}
		
		GregorianCalendar date = null;
		int dayOfMonth, month;
		
		try
		{
			dayOfMonth = Integer.valueOf(dayMonthString.substring(0, 2));
			month = Integer.valueOf(dayMonthString.substring(2, 4));
		}
		catch (Exception e)
		{
			// TODO: Log input string
			return date;
		}

		// 1900 is only a placeholder year; callers should use the day and month fields only.
		date = new GregorianCalendar(DateUtils.BEGINNING_OF_TIMES, month + DateUtils.JAVA_CALENDAR_MONTH_OFFSET, dayOfMonth);
		
		return date;
	}
	
	private DateUtils()
	{
		// Just to prevent class initiation
	}
}
