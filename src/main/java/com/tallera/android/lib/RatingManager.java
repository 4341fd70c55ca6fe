package com.tallera.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Singleton holding the page ratings fetched from a remote JSON map and cached in the "ratings"
 * preferences; user-given ratings live apart in "ratings-local".
 */
public class RatingManager {
	private static final String TAG = "TalleraLib RatingManager";
	private static final String SHARED_PREFERENCES_RATINGS = "ratings";
	private static final String SHARED_PREFERENCES_RATINGS_LOCAL = "ratings-local";
	/**
	 * Returned when no rating exists; stored ratings equal to -1 cannot be told apart from a
	 * missing one.
	 */
	public static final float NO_VALUE = -1;

	private static RatingManager instance = null;

	private Map<String, Float> ratings = null;

	private RatingManager() {
	}

	/**
	 * Lazy init without synchronization, so two threads calling at once may each build an
	 * instance.
	 */
	public static RatingManager getInstance() {
		if (instance == null) {
			instance = new RatingManager();
		}
		return instance;
	}

	/**
	 * Loads the locally stored ratings, then replaces them with the remote
	 * data when it can be retrieved
	 */
	public void loadData(Context ctx, String url) {
		// Local data goes in first so ratings are available even when the network request fails; a
		// successful remote load then replaces the whole map.
		if (loadLocalData()) {
			Log.d(TAG, "Loaded local data");
		}
		// Runs the HTTP request on the calling thread, so this must not be called from the main
		// thread.
		String remoteData = retrieveRemoteData(url);
		if (remoteData != null && loadRemoteData(ctx, remoteData)) {
			Log.d(TAG, "Loaded remote data");
		}
	}

	/**
	 * Retrieve the rating for the given page id
	 * 
	 * @param pageId
	 * @return the rating for the page
	 */
	public float getRating(String pageId) {
		if (ratings != null) {
			if (ratings.containsKey(pageId)) {
				// A key loaded from local data with value -1 comes back as NO_VALUE.
				return ratings.get(pageId);
			}
		}
		return NO_VALUE;
	}

	/**
	 * Get the user rating for a given page id
	 * 
	 * @param ctx
	 *            context
	 * @param pageId
	 * @return the user rating
	 */
	public float getUserRating(Context ctx, String pageId) {
		SharedPreferences sp = ctx.getSharedPreferences(
				SHARED_PREFERENCES_RATINGS_LOCAL, Context.MODE_PRIVATE);
		return sp.getFloat(pageId, NO_VALUE);
	}

	/**
	 * Store a given user rating
	 * 
	 * @param ctx
	 *            context
	 * @param pageId
	 *            page id
	 * @param rating
	 *            rating
	 * @return if succeed, to commit shared preferences
	 */
	public boolean persistUserRating(Context ctx, String pageId, float rating) {
		SharedPreferences sp = ctx.getSharedPreferences(
				SHARED_PREFERENCES_RATINGS_LOCAL, Context.MODE_PRIVATE);
		// commit() writes synchronously and reports whether the write reached storage.
		return sp.edit().putFloat(pageId, rating).commit();
	}

	/**
	 * Loads local ratings from shared preferences
	 * 
	 * @return true if succeed loading local data
	 */
	private boolean loadLocalData() {
		boolean success = false;
		SharedPreferences sp = TalleraApplication.getInstance()
				.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_RATINGS,
						Context.MODE_PRIVATE);
		Map<String, ?> all = sp.getAll();
		// An empty preferences file leaves any existing map untouched and reports false.
		if (!all.isEmpty()) {
			ratings = new HashMap<String, Float>();
			Iterator<String> keys = all.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// getFloat throws ClassCastException if a key in this file holds a non-float
				// value.
				Float value = sp.getFloat(key, NO_VALUE);
				ratings.put(key, value);
			}
			success = true;
		}
		return success;
	}

	/**
	 * Loads ratings from a JSONObject and stores them as local data
	 * 
	 * @param ctx
	 *            Context
	 * @param data
	 *            Data as JSON in String format
	 * @return true if succeed
	 */
	@SuppressWarnings("unchecked")
	private boolean loadRemoteData(Context ctx, String data) {
		boolean success = false;
		if (data != null) {
			JSONParser parser = new JSONParser();
			try {
				JSONObject j = (JSONObject) parser.parse(data);
				// The map is replaced before parsing entries, so a failure midway leaves a
				// partially filled map with success false.
				ratings = new HashMap<String, Float>();
				Set<String> keys = j.keySet();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					String id = iterator.next();
					float rating;
					try {
						// json-simple parses numbers with a fraction as Double and whole numbers
						// as Long, so both are read through Number.
						rating = ((Number) j.get(id)).floatValue();
					} catch (Exception e) {
						/*
						 * Something wrong about the JSON - Probably broken.
						 * Continue.
						 */
						continue;
					}
					ratings.put(id, rating);
					// Each entry is committed on its own; entries dropped remotely are never
					// removed from the cached file.
					ctx.getSharedPreferences(SHARED_PREFERENCES_RATINGS,
							Context.MODE_PRIVATE).edit()
							.putFloat(id, rating).commit();
					Log.d(TAG, "Adding remote data: (" + id + ", " + rating
							+ ")");
				}
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "Ratings parser has failed: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Retrieve remote data as JSON in String format from a given url
	 * 
	 * @param url
	 *            Remote address to retrieve data
	 * @return Data as JSON in String format
	 */
	private String retrieveRemoteData(String url) {
		String response = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		InputStream is = null;
		HttpResponse getResponse = null;

		try {
			getResponse = client.execute(request);
			int statusCode = getResponse.getStatusLine().getStatusCode();
			// Any status other than 200 yields null, which makes loadData keep the local ratings.
			if (statusCode == HttpStatus.SC_OK) {
				is = getResponse.getEntity().getContent();
				response = IOUtils.toString(is, Settings.ENCODING_UTF_8);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
			if (getResponse != null) {
				try {
					// Releases the connection even when the body was not read, as happens for
					// non-200 responses.
					getResponse.getEntity().consumeContent();
				} catch (IOException e) {

				}
			}
		}

		return response;
	}

}
