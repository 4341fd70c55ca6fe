package com.tallera.android.lib.strings;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.symbols.SymbolManager;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides a getString method, so that it is easier to obtain the
 * text of an TalleraString. It also handles inline strings.
 *
 */
public class StringManager {

    /**
     * Separator between unit id and value in a {{unit:ID:VALUE}} tag.
     */
    private static final String UNITS_SEPARATOR = ":";

    // A StringManager with the application's language.
    private static StringManager instance = null;

    // The inline strings, indexed by their id.
    private Map<String, TalleraString> inlineTexts = new HashMap<String, TalleraString>();

    // The ids of the inline texts added by each owner.
    private Map<String, Set<String>> usedInlineTexts = new HashMap<String, Set<String>>();

    // The language of this StringManager. If null, use the default application
    // language.
    private String lang = null;

    private StringManager(String lang) {
        this.lang = lang;
    }

    /**
     * Lazily creates the shared manager with a null language, so lookups go to the default
     * TalleraStringManager. Creation is not synchronized, so two threads calling this first can
     * each build one.
     */
    public static StringManager getInstance() {
        if (instance == null) {
            instance = new StringManager(null);
        }
        return instance;
    }

    /**
     * Returns a new, unshared instance on every call. Inline texts added to it are not seen by
     * getInstance() or by other instances.
     */
    public static StringManager getStringManager(String lang) {
        return new StringManager(lang);
    }

    /**
     * Returns the text associated with the String (using the stringId).
     *
     * @param stringId
     * @param params
     * @return a String with the formatted text.
     */
    public String getString(String stringId, Object... params) {
        String retrievedString = null;

        if (stringId == null) {
            retrievedString = null;
        } else if (stringId.startsWith("rem://")) {
            // Ids with the remove prefix are returned unchanged.
            retrievedString = stringId;
        } else {
            TalleraString string = null;
            if (stringId.startsWith("is://")) {
                string = inlineTexts.get(stringId.replaceFirst("is://", ""));
            } else {
                if (this.lang != null) {
                    string = TalleraStringManager.getManager(this.lang).getString(stringId);
                } else {
                    string = TalleraStringManager.getInstance().getString(stringId);
                }
            }

            // If the string is not found, return the stringId prefixed with @
            // and followed by the params.
            if (string == null) {
                // A missing string never yields null. It gives "@" + id + "_" + each param, e.g.
                // "foo" with params (1, "a") becomes "@foo_1_a".
                retrievedString = "@" + stringId;
                if (params != null) {
                    for (Object param : params) {
                        retrievedString += "_" + param;
                    }
                }
            } else {
                // Tag patterns are replaced before params, so a param value holding "{{date:...}}"
                // or similar is inserted literally and not expanded.
                String value = replacePatterns(string.getValue());
                if (params != null) {
                    // A single Map argument switches to named [[KEY]] placeholders, and any other
                    // arguments use positional [[0]], [[1]] and so on. The cast is unchecked, so
                    // non-String keys are only turned into text through concatenation.
                    if (params.length == 1 && params[0] instanceof Map<?, ?>) {
                        value = replaceMapParamPatterns(value, (Map<String, Object>) params[0]);
                    } else {
                        value = replaceArrayParamPatterns(value, params);
                    }
                }
                // Runs after params are inserted, so trailing dots that come from a param are
                // trimmed too.
                value = trimFullStopsAtTheEnd(value);
                retrievedString = value;
            }
        }
        return retrievedString;
    }

    /**
     * Replaces the parameter patterns in the form of [[INDEX]] with the given
     * params.
     *
     * @param text
     * @param params
     * @return a String with the formatted text.
     */
    private String replaceArrayParamPatterns(String text, Object[] params) {
        // Index i fills [[i]]: params ("x","y") turn "[[1]]-[[0]]" into "y-x".
        for (int i = 0; i < params.length; i++) {
            text = replaceParamPattern(text, i + "", params[i]);
        }
        return text;
    }

    /**
     * Replaces the parameter patterns in the form of [[KEY]] with the given
     * params.
     *
     * @param text
     * @param params
     * @return a String with the formatted text.
     */
    private String replaceMapParamPatterns(String text, Map<String, Object> params) {
        for (String key : params.keySet()) {
            text = replaceParamPattern(text, key, params.get(key));
        }
        return text;
    }

    private String replaceParamPattern(String text, String paramId, Object param) {
        try {
            // paramId goes into the regex unescaped, so map keys holding regex metacharacters
            // match differently or throw. A thrown error is caught below and the text is returned
            // unchanged.
            Pattern pattern = Pattern.compile("\\[\\[" + paramId + "\\]\\]");
            Matcher matcher = pattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // The replacement is appended raw rather than passed to appendReplacement, so '$'
                // and '\' in param values are not read as group references. A null param throws
                // and leaves the text as it was before this key.
                matcher.appendReplacement(sb, "");
                sb.append(param.toString());
            }
            matcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Replaces all the patterns (dates, cash, symbols, etc) in the text.
     *
     * @param text
     * @return a String with the formatted text.
     */
    private String replacePatterns(String text) {
        try {
            // Each step works on the previous step's output. Kilometre tags must be handled before
            // the generic unit pattern, which would otherwise also match "unit:km:...".
            text = replaceDatePatterns(text);
            text = replaceTimePatterns(text);
            text = replaceKilometersPatterns(text);
            text = replaceDistanceUnitsPatterns(text);
            text = replaceTimeZonePatterns(text);
            text = replaceSpacePatterns(text);
            text = replaceCashPatterns(text);
            text = replaceSymbolPatterns(text);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceDatePatterns(String text) {
        try {
            // Replace dates.
            Pattern datePattern = Pattern
                    .compile("\\{\\{date:(\\d{8})\\}\\}");
            Matcher dateMatcher = datePattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (dateMatcher.find()) {
                // The formatted date is used as a replacement string, so any '$' or '\' in it
                // would be read by appendReplacement.
                dateMatcher
                        .appendReplacement(sb, StringCommons.formatDate(dateMatcher.group(1)));
            }
            dateMatcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceTimePatterns(String text) {
        try {
            // Replace times.
            Pattern datePattern = Pattern
                    .compile("\\{\\{time:(\\d{4})\\}\\}");
            Matcher dateMatcher = datePattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (dateMatcher.find()) {
                dateMatcher
                        .appendReplacement(sb, StringCommons.formatTime(dateMatcher.group(1)));
            }
            dateMatcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceKilometersPatterns(String text) {
        try {
            // Replace km values.
            Pattern kmPattern = Pattern.compile(
                    "\\{\\{unit:km:(\\d+\\.?\\d*)\\}\\}");
            Matcher kmMatcher = kmPattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (kmMatcher.find()) {
                // The regex allows "12." and "12.5", and Double.valueOf accepts both.
                double kmValue = Double.valueOf(kmMatcher.group(1));
                kmMatcher.appendReplacement(sb, StringCommons.formatDistance(kmValue));
            }
            kmMatcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceDistanceUnitsPatterns(String text) {
        try {
            // ".+?" is reluctant, so each unit tag on a line is matched on its own. A value that
            // is not a number throws, and every tag in the text is left unreplaced.
            Pattern kmPattern = Pattern.compile(
                    "\\{\\{unit:(.+?:.+?)\\}\\}");
            Matcher kmMatcher = kmPattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (kmMatcher.find()) {
                String groupParts[] = kmMatcher.group(1).split(":");
                String unitId = groupParts[0];
                double value = Double.valueOf(groupParts[1]);
                kmMatcher.appendReplacement(sb, StringCommons.formatUnits(value, unitId));
            }
            kmMatcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceSpacePatterns(String text) {
        try {
            // Replace all the {{space}} tags with a space.
            text = text.replace("{{space}}", " ");
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceCashPatterns(String text) {
        // Replace all the double dashes with an en dash.
        text = text.replace("--", "\u2013");

        return text;
    }

    private String replaceSymbolPatterns(String text) {
        try {
            // Replace all the {{symbol:SYMBOLNAME}} tags with their symbol.
            Pattern symbolPattern = Pattern.compile(
                    "\\{\\{symbol:(.+?)\\}\\}");
            Matcher symbolMatcher = symbolPattern.matcher(text);
            StringBuffer sb = new StringBuffer();

            while (symbolMatcher.find()) {
                String symbolName = symbolMatcher.group(1).trim();
                String symbol = SymbolManager.getInstance().getSymbol(symbolName);
                // If there is no symbol found for the name, add an @ so it can
                // be identified as such.
                if (symbol == null) {
                    symbol = "@" + symbolName;
                }

                symbolMatcher.appendReplacement(sb, Matcher.quoteReplacement(symbol));
            }
            symbolMatcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String replaceTimeZonePatterns(String text) {
        try {
            // Replace all the {{timezone}} tags with the configured timezone offset.
            Pattern tzPattern = Pattern.compile("(\\{\\{timezone\\}\\})");
            Matcher tzMatcher = tzPattern.matcher(text);
            StringBuffer sb = new StringBuffer();

            while (tzMatcher.find()) {
                // The configured offset is in minutes and read once per tag. For example, -90
                // gives "-01:30", and 330 gives "+05:30".
                int timeZoneInMinutes = Long.valueOf(AppConfig.getInstance().getTimeZone()).intValue();
                String timeZoneSign = timeZoneInMinutes >= 0 ? "" : "-";
                if (timeZoneInMinutes >= 0) {
                    timeZoneSign = "+";
                }

                // This calendar is never read, so setting it has no effect on the output.
                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.MINUTE, timeZoneInMinutes);

                // Uses the device locale's digits. Two integer digits pad 5 to "05", and the
                // maximum cuts hours of 100 or more.
                NumberFormat formatter = NumberFormat.getInstance(TalleraApplication.getInstance().getResources().getConfiguration().locale);
                formatter.setMinimumIntegerDigits(2);
                formatter.setMaximumIntegerDigits(2);
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(0);
                int absoluteMinutes = Math.abs(timeZoneInMinutes);
                timeZoneSign += formatter.format(absoluteMinutes / 60) + ":" + formatter.format(absoluteMinutes % 60);
                tzMatcher.appendReplacement(sb, timeZoneSign);
            }
            tzMatcher.appendTail(sb);
            text = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return text;
    }

    private String trimFullStopsAtTheEnd(String text) {
        // Collapses any run of trailing dots to one: "End..." becomes "End.". A single trailing
        // dot stays.
        while (text.endsWith("..")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public void addInlineTexts(String owner, Map<String, Map<String, String>> inlineTextsMap) {
        if (inlineTextsMap != null) {
            // Only texts for this manager's language are added.
            Map<String, String> texts = inlineTextsMap.get(this.lang != null ? this.lang : TalleraStringManager.getInstance().getLangCode());
            TalleraString string;
            if (texts != null) {
                for (String key : texts.keySet()) {
                    string = new TalleraString();
                    string.setId(key);
                    string.setValue(texts.get(key));
                    // Ids are global: a later owner's text with the same id overwrites the earlier
                    // value.
                    inlineTexts.put(key, string);
                }

                // Stores the caller's key set view, not a copy. Calling again with the same owner
                // replaces its previous key set without removing those texts.
                usedInlineTexts.put(owner, texts.keySet());
            }
        }
    }

    /**
     * Removes an id only if no other owner lists it. Shared ids keep whichever value was added
     * last.
     */
    public void removeInlineTexts(String owner) {
        Set<String> usedTexts = usedInlineTexts.get(owner);
        Set<String> toRemove = new HashSet<String>();
        if (usedTexts != null) {
            boolean unusedElsewhere = false;
            for (String key : usedTexts) {
                unusedElsewhere = true;
                // Check if any other object is using it.
                for (String otherKey : usedInlineTexts.keySet()) {
                    // A null value for an owner can't occur here, because put only stores non-null
                    // key sets.
                    if (!otherKey.equals(owner) && usedInlineTexts.get(otherKey).contains(key)) {
                        unusedElsewhere = false;
                    }
                }

                if (unusedElsewhere) {
                    toRemove.add(key);
                }
            }
        }

        for (String key : toRemove) {
            inlineTexts.remove(key);
        }
        usedInlineTexts.remove(owner);
    }
}
