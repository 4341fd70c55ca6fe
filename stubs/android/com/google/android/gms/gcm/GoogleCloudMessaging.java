/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM), which
 * no reachable repository serves and whose service is shut down. Written from its one caller,
 * push/RegistrationTask: getInstance and register. The token is made on the device: this app
 * install's own id (a random UUID kept in its preferences) with a name-based UUID of the app's
 * package and the sender id, so one install and sender always get the same token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFERENCES_NAME = "gcm_stand_in";
	private static final String PREFERENCES_KEY_INSTANCE_ID = "instance_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {

		this.context = context;
	}

	/**
	 * All state is in the app's preferences, so each call may give a new object.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {

		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Gives the registration token of this install for the sender.
	 *
	 * @throws IOException INVALID_SENDER when no sender id is given
	 */
	public String register(String senderId) throws IOException {

		if (senderId == null || senderId.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		// The token is made on the device with no network call, unlike GCM, whose register asks
		// the server and can fail with SERVICE_NOT_AVAILABLE.
		return getInstanceId(context) + ":" + UUID.nameUUIDFromBytes((context.getPackageName() + "|" + senderId).getBytes(Charset.forName("UTF-8")));
	}

	private static synchronized String getInstanceId(Context context) {

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String instanceId = preferences.getString(PREFERENCES_KEY_INSTANCE_ID, null);
		if (instanceId == null) {
			instanceId = UUID.randomUUID().toString();
			preferences.edit().putString(PREFERENCES_KEY_INSTANCE_ID, instanceId).commit();
		}
		return instanceId;
	}
}
