/*
 * Copies a test's settings object into typed fields, all at construction. Every number and flag is
 * unboxed, so each of those keys is required: a missing one throws NullPointerException and a
 * wrong JSON type throws ClassCastException. Only the two symbol objects may be absent.
 * TestPage.getOptions builds a fresh instance on every call, so changes made through the setters
 * are not seen by later callers.
 */
package com.tallera.android.lib.pages.test;

import org.json.simple.JSONObject;

public class TestOptions {
	// JSON-Keys
	private static final String KEY_COUNT = "count";
	private static final String KEY_MINIMUM = "minimum";
	private static final String KEY_MAXREPEAT = "max_repeats";
	private static final String KEY_TIMELIMIT = "timelimit";
	private static final String KEY_REPEAT_AFTER_SUCCESS = "repeat_after_success";
	private static final String KEY_SHOW_REVIEW = "show_preview";
	private static final String KEY_SEND_RESULTS = "send_results";
	private static final String KEY_SEND_RESULTS_SUCCESS_ONLY = "send_success_only";
	private static final String KEY_SYMBOLS_SUCCESS = "symbols_success";
	private static final String KEY_SYMBOLS_FAILED = "symbols_failed";
	private static final String KEY_REPORT_BREAKS = "report_breaks";
	private static final String KEY_REPORT_POSITION = "report_position";
	
	// Optionen
	private int count;
	private int minimum;
	private int maxRepeats;
	private long timelimit;
	private boolean repeatAfterSuccess;
	private boolean showReview;
	private boolean sendResults;
	private boolean sendResultsSuccessOnly;
	private JSONObject symbolsSuccess;
	private JSONObject symbolsFail;
	private boolean reportBreaks;
	private boolean reportPosition;
	
	public TestOptions(JSONObject jsonObject) {
		
		// json-simple delivers JSON integers as Long. intValue keeps only the low 32 bits, so for
		// example 4294967297 (2^32 + 1) becomes 1 and 2147483648 becomes -2147483648.
		setCount(((Long) jsonObject.get(KEY_COUNT)).intValue());
		setMinimum(((Long) jsonObject.get(KEY_MINIMUM)).intValue());
		setMaxRepeats(((Long) jsonObject.get(KEY_MAXREPEAT)).intValue());
		// The limit stays a long without narrowing; its unit is not set here.
		setTimelimit((Long) jsonObject.get(KEY_TIMELIMIT));
		
		// From here on the flags are unboxed Booleans. JSON true or false is required; a string
		// such as "true" fails the cast.
		setRepeatAfterSuccess((Boolean) jsonObject.get(KEY_REPEAT_AFTER_SUCCESS));
		setShowReview((Boolean) jsonObject.get(KEY_SHOW_REVIEW));
		
		setSendResults((Boolean) jsonObject.get(KEY_SEND_RESULTS));
		setSendResultsSuccessOnly((Boolean) jsonObject.get(KEY_SEND_RESULTS_SUCCESS_ONLY));
		// The symbol settings are kept as raw JSON objects without parsing. A missing key simply
		// stores null instead of failing.
		setSymbolsFail((JSONObject) jsonObject.get(KEY_SYMBOLS_FAILED));
		setSymbolsSuccess((JSONObject) jsonObject.get(KEY_SYMBOLS_SUCCESS));
		setReportBreaks((Boolean) jsonObject.get(KEY_REPORT_BREAKS));
		setReportPosition((Boolean) jsonObject.get(KEY_REPORT_POSITION));
	}
	
	// Getter und Setter

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}
	
	public int getMinimum() {
		return minimum;
	}

	public int getMaxRepeats() {
		return maxRepeats;
	}

	public void setMaxRepeats(int maxRepeats) {
		this.maxRepeats = maxRepeats;
	}

	public long getTimelimit() {
		return timelimit;
	}

	public void setTimelimit(long timelimit) {
		this.timelimit = timelimit;
	}

	public void setRepeatAfterSuccess(boolean repeatAfterSuccess) {
		this.repeatAfterSuccess = repeatAfterSuccess;
	}

	public boolean getRepeatAfterSuccess() {
		return repeatAfterSuccess;
	}

	public void setShowReview(boolean showReview) {
		this.showReview = showReview;
	}

	public boolean getShowReview() {
		return showReview;
	}

	public void setSendResults(boolean sendResults) {
		this.sendResults = sendResults;
	}

	public boolean getSendResults() {
		return sendResults;
	}

	public void setSendResultsSuccessOnly(boolean sendResultsSuccessOnly) {
		this.sendResultsSuccessOnly = sendResultsSuccessOnly;
	}

	public boolean getSendResultsSuccessOnly() {
		return sendResultsSuccessOnly;
	}

	public JSONObject getSymbolsSuccess() {
		return symbolsSuccess;
	}

	public void setSymbolsSuccess(JSONObject symbolsSuccess) {
		this.symbolsSuccess = symbolsSuccess;
	}

	public JSONObject getSymbolsFail() {
		return symbolsFail;
	}

	public void setSymbolsFail(JSONObject symbolsFail) {
		this.symbolsFail = symbolsFail;
	}

	public void setReportBreaks(boolean reportBreaks) {
		this.reportBreaks = reportBreaks;
	}

	public boolean getReportBreaks() {
		return reportBreaks;
	}

	public void setReportPosition(boolean reportPosition) {
		this.reportPosition = reportPosition;
	}

	public boolean getReportPosition() {
		return reportPosition;
	}

}
