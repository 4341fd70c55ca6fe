/*
 * A static-only utility; the private constructor blocks instances. in() builds a Locale from the
 * language code and maps Calendar's first day of the week for it onto a WeekStart.
 */
package com.tallera.android.lib.strings;

import android.icu.util.ULocale;
import android.os.Build;

import com.tallera.android.lib.Settings;
import com.tallera.android.lib.application.AppLang;

import java.util.Calendar;
import java.util.Locale;

/**
 * The first day of the week of a language, taken from the locale its code ("xx" or "xx_YY")
 * names. A bare language gets its likely region where Android has it (API 24 on), else "de"
 * would get a default region's Sunday. Monday when the locale starts the week on a day
 * WeekStart does not hold.
 */
public class WeekStarts {

	private WeekStarts() {
	}

	public static WeekStart in(AppLang lang) {

		// "xx_YY" splits into language and region. A code with more parts keeps only the first
		// two, and a bare "xx" gives a one-element array.
		String[] code = lang.getCode().split(Settings.POSIX_LANGUAGE_DELIMITER);
		Locale locale = code.length > 1 ? new Locale(code[0], code[1]) : new Locale(code[0]);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Below API 24 a bare language keeps no region, so Calendar applies its own default
			// for the week start.
			locale = ULocale.addLikelySubtags(ULocale.forLocale(locale)).toLocale();
		}
		switch (Calendar.getInstance(locale).getFirstDayOfWeek()) {
			case Calendar.FRIDAY:
				return WeekStart.FRIDAY;
			case Calendar.SATURDAY:
				return WeekStart.SATURDAY;
			case Calendar.SUNDAY:
				return WeekStart.SUNDAY;
			default:
				return WeekStart.MONDAY;
		}
	}
}
