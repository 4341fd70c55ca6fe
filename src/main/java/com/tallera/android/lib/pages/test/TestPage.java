/*
 * Reads a test page lazily: each getter looks up its key in the inherited jsonObject at call time,
 * and nothing is cached. Questions and options are rebuilt as new objects on every call. A
 * selection set on a TestAnswer from one getQuestions call is therefore absent from the objects
 * the next call returns. The text getters return null when their key is missing and throw
 * ClassCastException when the value is not a string.
 */
package com.tallera.android.lib.pages.test;

import com.tallera.android.lib.pages.AbstractPage;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TestPage extends AbstractPage {
	
	// JSON-Keys
	private static final String KEY_QUESTIONS = "questions";
	private static final String KEY_OPTIONS = "options";
	private static final String KEY_TEST_ID = "id";
	
	private static final String KEY_TEXT_WELCOME = "text_welcome";
	private static final String KEY_TEXT_START = "text_start";
	private static final String KEY_TEXT_PREVIOUS = "text_previous";
	private static final String KEY_TEXT_NEXT = "text_next";
	private static final String KEY_TEXT_SUCCESS_TITLE = "text_success_title";
	private static final String KEY_TEXT_SUCCESS_MSG = "text_success_text";
	private static final String KEY_TEXT_FAILED_TITLE = "text_failed_title";
	private static final String KEY_TEXT_FAILED_MSG = "text_failed_text";
	private static final String KEY_TEXT_REPEAT = "text_repeat";
	private static final String KEY_TEXT_SEND = "text_send";
	private static final String KEY_TEXT_FINISH = "text_dialog_finish";
	private static final String KEY_TEXT_REVIEW ="text_preview";

	public TestPage(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	public List<TestQuestion> getQuestions() {
		List<TestQuestion> list = new ArrayList<TestQuestion>();
		
		// A missing "questions" key yields an empty list. Each element must be a JSON object, and
		// one question that fails to parse (for example a missing count) aborts the whole call.
		JSONArray jsonArray = (JSONArray) jsonObject.get(KEY_QUESTIONS);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject innerJsonObject = (JSONObject) jsonArray.get(i);
				TestQuestion question = new TestQuestion(innerJsonObject);
				
				list.add(question);
			}
		}
		
		return list;
	}
	
	public TestOptions getOptions() {
		// No null check: a missing "options" key passes null to TestOptions, whose first get
		// throws NullPointerException.
		return new TestOptions((JSONObject) jsonObject.get(KEY_OPTIONS));
	}
	
	public String getTextWelcome() {
		return (String) jsonObject.get(KEY_TEXT_WELCOME);
	}
	
	public String getTextStart() {
		return (String) jsonObject.get(KEY_TEXT_START);
	}
	
	public String getTextPrevious() {
		return (String) jsonObject.get(KEY_TEXT_PREVIOUS);
	}
	
	public String getTextNext() {
		return (String) jsonObject.get(KEY_TEXT_NEXT);
	}
	
	public String getTextSuccessTitle() {
		return (String) jsonObject.get(KEY_TEXT_SUCCESS_TITLE);
	}
	
	public String getTextSuccessMsg() {
		return (String) jsonObject.get(KEY_TEXT_SUCCESS_MSG);
	}
	
	public String getTextFailedTitle() {
		return (String) jsonObject.get(KEY_TEXT_FAILED_TITLE);
	}
	
	public String getTextFailedMsg() {
		return (String) jsonObject.get(KEY_TEXT_FAILED_MSG);
	}
	
	public String getTextRepeat() {
		return (String) jsonObject.get(KEY_TEXT_REPEAT);
	}
	
	public String getTextSend() {
		return (String) jsonObject.get(KEY_TEXT_SEND);
	}
	
	public String getTextFinish() {
		return (String) jsonObject.get(KEY_TEXT_FINISH);
	}
	
	public String getTextReview() {
		return (String) jsonObject.get(KEY_TEXT_REVIEW);
	}
	
	/**
	 * The test id comes from the "id" key of the page object itself, not from the options.
	 */
	public String getTestId() {
		return (String) jsonObject.get(KEY_TEST_ID);
	}
	
	/**
	 * Parses all questions again on each call and returns the first whose id equals the argument,
	 * or null if none matches. A question with a null id throws NullPointerException when it is
	 * reached.
	 */
	public TestQuestion getQuestion(String id) {
		for (TestQuestion question : getQuestions()) {
			if (question.getId().equals(id)) {
				return question;
			}
		}
		
		return null;
	}
}
