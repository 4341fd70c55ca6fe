/*
 * An AlertDialog holding a RatingBar that records the last chosen value and whether it changed.
 * Every constructor sets canceled to true and only a caller clears it, so any dismissal not
 * preceded by setCanceled(false) reads as a cancel.
 */
package com.tallera.android.lib.components.rating;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.tallera.android.lib.R;

public class RatingDialog extends AlertDialog {
	
	// ATTRIBUTES
	private RatingBar rbrRating;
	private boolean ratingChanged = false;
	/**
	 * Stays 0 until the listener first fires.
	 */
	private float ratingValue;
	private boolean canceled;
	
	// CONSTRUCTORS

	@SuppressLint("InflateParams")
	public RatingDialog(Context context) {
		super(context);
		canceled = true;
		initialize(context);
	}
	
	@SuppressLint("InflateParams")
	public RatingDialog(Context context, int theme) {
		super(context, theme);
		canceled = true;
		initialize(context);
	}

	@SuppressLint("InflateParams")
	public RatingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		canceled = true;
		initialize(context);
	}
	
	// METHODS
	
	public float getRatingValue() {
		return ratingValue;
	}
	
	public boolean isRatingChanged() {
		return ratingChanged;
	}
	
	public boolean isCanceled() {
		return canceled;
	}
	
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	@SuppressLint("InflateParams")
	private void initialize(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent because the dialog supplies its own container through setView.
		View view = inflater.inflate(R.layout.dialog_crating, null, false);
		
		setView(view);
		
		rbrRating = (RatingBar)view.findViewById(R.id.dialog_crating_rbrRating);
		rbrRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Fires for both user and programmatic changes, since fromUser is ignored.
				ratingChanged = true;
				ratingValue = rating;
			}
		});
	}

}
