/*
 * Parses one test question: id and text as strings, the type as a QuestionType constant, a count,
 * and the list of answers built as TestAnswer objects in array order. Like TestAnswer, equality
 * and hashing depend only on the id. getAnswer searches the parsed answers by id.
 */
package com.tallera.android.lib.pages.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TestQuestion {
	
	public enum QuestionType {
		RADIO, CHECKBOX
	}
	
	// JSON-Keys
	private static final String KEY_ID = "id";
	private static final String KEY_TEXT = "text";
	private static final String KEY_TYPE = "type";
	private static final String KEY_COUNT = "count";
	private static final String KEY_ANSWERS = "answers";
	
	// Daten
	private String id;
	private String text;
	private QuestionType type;
	private int count;
	private List<TestAnswer> answers;
	
	public TestQuestion(JSONObject jsonObject) {
		setId((String) jsonObject.get(KEY_ID));
		setText((String) jsonObject.get(KEY_TEXT));
		// The type string is upper-cased in the root locale and must match RADIO or CHECKBOX; a
		// missing type throws NullPointerException.
		setType(QuestionType.valueOf(((String) jsonObject.get(KEY_TYPE)).toUpperCase(Locale.ROOT)));
		// The count must be present as a JSON integer (a Long). A missing key throws
		// NullPointerException, and values outside int range lose their high bits in intValue.
		setCount(((Long) jsonObject.get(KEY_COUNT)).intValue());
		
		JSONArray jsonArray;
		
		// Without an "answers" key the list stays null rather than empty, so getAnswers returns
		// null and getAnswer throws NullPointerException.
		jsonArray = (JSONArray) jsonObject.get(KEY_ANSWERS);
		if (jsonArray != null) {
			answers = new ArrayList<TestAnswer>();
			
			for (Object object : jsonArray) {
				answers.add(new TestAnswer((JSONObject) object));
			}
		}
	}
	
	// Getter und Setter
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public QuestionType getType() {
		return type;
	}
	public void setType(QuestionType type) {
		this.type = type;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public List<TestAnswer> getAnswers() {
		return answers;
	}
	public void setAnswers(List<TestAnswer> answers) {
		this.answers = answers;
	}

	/**
	 * Only the id contributes, consistent with equals. A question with a null id hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TestQuestion))
			return false;
		
		TestQuestion other = (TestQuestion) obj;
		
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		
		return true;
	}
	
	/**
	 * Returns the first answer with an equal id, or null if none matches. An answer whose own id
	 * is null throws NullPointerException when it is reached.
	 */
	public TestAnswer getAnswer(String id) {
		for (TestAnswer answer : answers) {
			if (answer.getId().equals(id)) {
				return answer;
			}
		}
		
		return null;
	}

}
