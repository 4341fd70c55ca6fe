package com.tallera.android.lib;

import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.pages.PageType;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static checks deciding whether a piece of content is shown on this device; null criteria never
 * hide content.
 */
public class VisibilityFilter {

	public static final String SYMBOL_KEY_TALLERA_PREFIX = "TALLERA:";
	public static final String SYMBOL_KEY_VALID_FROM = "TALLERA:VALID_FROM";
	public static final String SYMBOL_KEY_VALID_TO = "TALLERA:VALID_TO";
	public static final String SYMBOL_KEY_VALID_FROM_TO = "TALLERA:VALID_FROM_TO";
	public static final String SYMBOL_KEY_VALID_PREFIX = "TALLERA:VALID";

	public static boolean filterByDevice(Device deviceMask) {
		Device currentDevice = AppConfig.getInstance().getDevice();
		// Null or ALL means no device restriction.
		if (deviceMask == null || Device.ALL == deviceMask
				|| deviceMask == currentDevice) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean filterByLanguage(List<String> languages) {
		AppLang currentAppLanguage = AppConfig.getInstance()
				.getApplicationLanguage();
		// Null means all languages; an empty list hides the content.
		return languages == null
				|| languages.contains(currentAppLanguage.getCode());
	}

	public static boolean filterBySymbols(List<Symbol> symbols) {
		boolean visible = true;
		if (symbols != null) {
			// Visible as soon as one symbol matches; an empty list hides the
			// content
			visible = false;
			Iterator<Symbol> iterator = symbols.iterator();
			// Symbols are OR-ed: the first matching one stops the loop.
			while (!visible && iterator.hasNext()) {
				Symbol symbol = iterator.next();
				/*
				 * The key TALLERA:VALID is used for date validity. It can be
				 * used as follows: TALLERA:VALID_FROM => [time millis] If the
				 * previous statement is found, the filter will only allow
				 * content after that moment in time. E.g. if the System time is
				 * "[time millis]-1", then the content will be hidden, but if
				 * the System time is "[time millis]+1", then it will be visible.
				 * TALLERA:VALID_TO => [time millis] If the previous statement
				 * is found, the filter will only allow content until that
				 * moment in time. TALLERA:VALID_FROM_TO => [time millis from]_
				 * [time millis to] If the previous statement is found, the
				 * filter will only allow if { time [from] <= current time <=
				 * time [to] }. The first such symbol decides the result.
				 */
				if (symbol.getKey() != null
						&& symbol.getKey().startsWith(SYMBOL_KEY_TALLERA_PREFIX)) {
					try {
						long currentTimeMillis = System.currentTimeMillis();
						// Value has the form "from_to" in epoch milliseconds, e.g. "1000_2000" is
						// visible while 1000 <= now <= 2000, bounds included.
						if (symbol.getKey().equals(SYMBOL_KEY_VALID_FROM_TO)) {
							String value = symbol.getValue();
							String[] dates = value.split(Settings.POSIX_LANGUAGE_DELIMITER);
							
							long fromTimeMillis = Long.valueOf(dates[0]);
							// A value without "_" throws here and the catch makes the content
							// visible.
							long toTimeMillis = Long.valueOf(dates[1]);
							
							return fromTimeMillis <= currentTimeMillis
									&& currentTimeMillis <= toTimeMillis;
						} else if (symbol.getKey().equals(SYMBOL_KEY_VALID_FROM)) {
							String value = symbol.getValue();
							/*
							 * Valid once the current time has reached the
							 * specified time.
							 */
							long fromTimeMillis = Long.valueOf(value);
							return fromTimeMillis <= currentTimeMillis;
						} else if (symbol.getKey().equals(SYMBOL_KEY_VALID_TO)) {
							String value = symbol.getValue();
							/*
							 * If the current time is less than or equal to the
							 * specified time, then it is still valid.
							 */
							long toTimeMillis = Long.valueOf(value);
							return currentTimeMillis <= toTimeMillis;
						} else {
							// Unknown TALLERA keys do not restrict visibility
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Malformed date values fail open: the content is shown.
						return true;
					}
				} else {
					if (symbol.getValue() != null) {
						// Equal to the stored symbol means visible; a missing stored symbol only
						// matches when compared with not_value.
						visible = symbol.getValue().equals(
								getSymbol(symbol.getKey()));
					} else if (symbol.getNotValue() != null) {
						visible = !symbol.getNotValue().equals(
								getSymbol(symbol.getKey()));
					} else {
						// A rule with neither value nor not_value never matches.
						visible = false;
					}
				}
			}
		}
		return visible;
	}

	public static boolean filterByPage(String pageType) {
		if (pageType != null) {
			try {
				// Visible only when the type names a PageType constant, case-insensitively.
				PageType.valueOf(pageType.toUpperCase(Locale.ROOT));
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return true;
		}
	}

	public static boolean filter(Device deviceMask, List<String> languages,
			String pageType, List<Symbol> symbols) {
		// All criteria must pass; evaluation stops at the first failing one.
		return filterByDevice(deviceMask) && filterByLanguage(languages)
				&& filterByPage(pageType) && filterBySymbols(symbols);
	}

	private static String getSymbol(String key) {
		return key == null ? null : SymbolManager.getInstance().getSymbol(key);
	}

	private VisibilityFilter() {

	}

}
