/*
 * One answer option of a test question, filled from JSON, plus a selection flag that exists only
 * in memory. Equality and hashing use only the id, so TestQuestion.getAnswer and any set or map
 * treat answers with the same id as one answer, whatever their text or correctness.
 */
package com.tallera.android.lib.pages.test;

import org.json.simple.JSONObject;

public class TestAnswer {
	// JSON-Keys
	private static final String KEY_ID = "id";
	private static final String KEY_TEXT = "text";
	private static final String KEY_CORRECT = "correct";
	
	// Daten
	private String id;
	private String text;
	private boolean correct;
	
	// Benutzerdaten
	private boolean selected = false;
	
	public TestAnswer(JSONObject jsonObject) {
		setId((String) jsonObject.get(KEY_ID));
		setText((String) jsonObject.get(KEY_TEXT));
		// The Boolean is unboxed, so a missing "correct" key throws NullPointerException and a
		// non-boolean value throws ClassCastException.
		setCorrect((Boolean) jsonObject.get(KEY_CORRECT));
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
	public boolean isCorrect() {
		return correct;
	}
	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	/**
	 * Only the id contributes, matching equals; a null id gives 31 * 1 + 0 = 31.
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
		if (!(obj instanceof TestAnswer))
			return false;
		
		TestAnswer other = (TestAnswer) obj;
		
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		
		return true;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The selection is never read from JSON and starts as false for every newly parsed answer.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
