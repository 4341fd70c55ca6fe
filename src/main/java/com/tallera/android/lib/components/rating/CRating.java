/*
 * Shows a rating row whose stars hold either the user's own stored rating or the rating that
 * RatingManager returns for this component's id, and lets the user submit a new rating through a
 * RatingDialog. getView inflates the row, picks its background from the sibling types, wires a
 * click that opens the dialog, and starts LoadRatingTask to fill the bar. When the dialog closes
 * through OK, RateTask posts the value to the JSON "url" and, on success, updates the bar, tints
 * it black and persists the rating. The userRating flag is shared by both tasks and the dismiss
 * listener, and it decides whether a previous value is sent.
 */
package com.tallera.android.lib.components.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.SHA1Simple;
import com.tallera.android.lib.R;
import com.tallera.android.lib.RatingManager;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.Components;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;

public class CRating extends Component {

	// CONSTANTS
	public static final int VERSION = 1;
	private static final String TAG = "TalleraLib CRating";
	
	// JSON KEYS
	private static final String COMPONENT_KEY_URL = "url";
	
	// PROPERTIES
	private boolean userRating = false;
	
	// CONSTRUCTORS
	
	public CRating(JSONObject jsonObject, Tab tabParent) {
		super(jsonObject, tabParent);
	}

	// METHODS
	
	public String getUrl() {
		// Reads the "url" key of the component JSON: null when the key is absent, and a
		// ClassCastException if it holds a non-string.
		return (String)getJsonObject().get(COMPONENT_KEY_URL);
	}
	
	@Override
	public View getView(Context context, ViewGroup root, final ComponentPageFragment fragmentParent) {
		// Assigned in both branches, so a hidden or incompatible component returns null and gets
		// no view.
		final View viewResult;
		final Context c = context;
		
		if (isVisible() && isCompatible()) {
			final LayoutInflater inflater = LayoutInflater.from(Components.getContext());
			viewResult = inflater.inflate(R.layout.crating, root, false);
			
			// Single, first, last or middle?
			if ((Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) &&
				(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())) {
				// NONE and HR both count as a group edge, so edges on both sides give the single
				// background; for example, an HR before and a component after give the first
				// background.
				viewResult.setBackgroundResource(R.drawable.component_background_single_selector);					
			} else if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
				viewResult.setBackgroundResource(R.drawable.component_background_first_selector);	
			} else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
				viewResult.setBackgroundResource(R.drawable.component_background_last_selector);	
			} else {
				viewResult.setBackgroundResource(R.drawable.component_background_middle_selector);	
			}
			
			final RatingBar rbrRating = (RatingBar)viewResult.findViewById(R.id.crating_rbrRating);
			
			viewResult.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// A new dialog is built on every click, so its canceled flag and rating start
					// fresh each time.
					AlertDialog dialogRate = new RatingDialog(c);
					dialogRate.setButton(AlertDialog.BUTTON_POSITIVE, StringManager.getInstance().getString("dialog_ok"), (DialogInterface.OnClickListener)null);
					dialogRate.setButton(AlertDialog.BUTTON_NEGATIVE, StringManager.getInstance().getString("dialog_cancel"), (DialogInterface.OnClickListener)null);
					
					dialogRate.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							RatingDialog ratingDialog = (RatingDialog)dialog;
							// Cancel, back or an outside touch leave canceled at its constructor
							// value of true, so only the OK button leads to a request.
							if (!ratingDialog.isCanceled()) {
								Float oldValue = null;
								// After an earlier rating by this user, the value currently on the
								// bar is sent as the previous rating.
								if (userRating) {
									oldValue = rbrRating.getRating();
								}
								// If the stars were never touched, getRatingValue is still its
								// default of 0, so 0 is submitted.
								MiscMethods.startTask(new RateTask(c, rbrRating, oldValue, ratingDialog.getRatingValue()));
							}
						}
						
					});
					
					dialogRate.setOnShowListener(new DialogInterface.OnShowListener() {
						
						@Override
						public void onShow(final DialogInterface dialog) {
							final RatingDialog ratingDialog = (RatingDialog)dialog;
							Button btnPositive = ratingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							// The OK listener is replaced after show because AlertDialog buttons
							// exist only then, and this one clears canceled before dismissing.
							btnPositive.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ratingDialog.setCanceled(false);
									ratingDialog.dismiss();
								}
							});
						}
					});
					dialogRate.show();
				}
			});
			
			viewResult.setTag(this);	
			
			// The bar is filled asynchronously on every getView call, so it shows its layout
			// default until the task finishes.
			MiscMethods.startTask(new LoadRatingTask(rbrRating, getId()));
		} else {
			viewResult = null;
		}
		
		return viewResult;
	}
	
	@Override
	public boolean isCompatible() {
		// With VERSION at 1, a required compatibility of 1 passes, while 2 fails and makes getView
		// return null.
		return VERSION >= getCompatibility();
	}
	
	@Override
	public String receiveCommand(Context context, String command) {
		// There are no commands for this component
		return null;
	}
	
	/**
	 * Tints only layers 1 and 2 of the progress drawable with SRC_ATOP and leaves layer 0 as it
	 * is; a null bar does nothing.
	 */
	private void paintRatingStars(RatingBar ratingbar, int color) {
		if (ratingbar != null) {
			// Tint the rating stars with the given color
			LayerDrawable stars = (LayerDrawable)ratingbar.getProgressDrawable();
			stars.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			stars.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	// NESTED CLASSES
	
	private class RateTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Prefixed to the string that is hashed for the request signature.
		 */
		private static final String SALT = "SALT_PLACEHOLDER";
		private Float oldValue;
		private float newValue;
		private RatingBar ratingBar;
		private Context context;
		
		/**
		 * Set on the background thread and read in onPostExecute to choose between the error
		 * dialog and the update.
		 */
		private boolean failed = false;
		
		public RateTask(Context context, RatingBar ratingBar, Float oldValue, float newValue) {
			super();
			this.context = context;
			this.ratingBar = ratingBar;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpClient client = new DefaultHttpClient();
				// The current time in milliseconds goes both into the query string and into the
				// hash.
				String sign = "" + System.currentTimeMillis();
				String urlRequest = getUrl() + "?sign=" + sign;
				
				// A float prints with a decimal point, so a body looks like
				// "value=4.0&prev=3.0&hash=…".
				String post = "value=" + newValue;
				if (oldValue != null) {
					post += "&prev=" + ((oldValue != null) ? oldValue.floatValue() : 0);
				}
				// The hash covers SALT, component id, new value and sign, in that order; prev is
				// not part of it.
				post += "&hash=" + SHA1Simple.SHA1(SALT + getId() + newValue + sign);
				Log.d(TAG, urlRequest);
				HttpPost httppost = new HttpPost(urlRequest);
				
				StringEntity postEntity = new StringEntity(post);
				postEntity.setContentType("application/x-www-form-urlencoded");
				httppost.setEntity(postEntity);
				// The response is not read, so only a thrown exception counts as a failure.
				client.execute(httppost);
			} catch (Exception e) {
				failed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On failure the bar keeps its old value and nothing is persisted.
			if (failed) {
				StringManager manager = StringManager.getInstance();
				new AlertDialog.Builder(
						new ContextThemeWrapper(context, R.style.Tallera_Theme_Dialog))
						.setTitle(manager.getString("dialog_connection_unavailable_title"))
						.setMessage(manager.getString("dialog_connection_unavailable_message"))
					    .setPositiveButton(manager.getString("dialog_ok"), null)
					    .create()
					    .show();
			} else {
				ratingBar.setRating(newValue);
				paintRatingStars(ratingBar, Color.BLACK);
				// Stored under the component id, which is the key LoadRatingTask checks first next
				// time.
				RatingManager.getInstance().persistUserRating(ratingBar.getContext(), getId(), newValue);
				// From now on a later submission from this row sends prev.
				userRating = true;
			}
		}
		
	}
	
	private class LoadRatingTask extends AsyncTask<Void, Void, Float> {
		
		private static final String TAG = "TalleraLib LoadRatingTask";
		private RatingBar ratingBar;
		private String key;
		
		public LoadRatingTask(RatingBar ratingBar, String key) {
			// A null bar or key is logged and cancellation is requested.
			if (ratingBar == null) {
				Log.e(TAG, "Invalid view passed to LoadRatingTask: null");
				cancel(true);
			}
			
			if (key == null) {
				Log.e(TAG, "Invalid key passed to LoadRatingTask: null");
				cancel(true);
			}
			
			this.ratingBar = ratingBar;
			this.key = key;
		}
		
		@Override
		protected Float doInBackground(Void... params) {
			Float result;
			// A stored user rating takes precedence over the one from getRating; NO_VALUE marks
			// that none is stored.
			float persistedRating = RatingManager.getInstance().getUserRating(ratingBar.getContext(), key);
			if (persistedRating != RatingManager.NO_VALUE) {
				// User already rated this component. Load his rating
				userRating = true;
				result = Float.valueOf(persistedRating);
			} else {
				// User hasn't rated this item. Load average
				result = RatingManager.getInstance().getRating(key);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Float result) {
			super.onPostExecute(result);
			
			// Black stars mark the user's own rating rather than the one from getRating.
			if (userRating) {
				paintRatingStars(ratingBar, Color.BLACK);
			}
			
			// A null result leaves the bar at its current value.
			if (result != null) {
				Log.d(TAG, "Result: " + result);
				ratingBar.setRating(result);
			}
		}
	}
}
