/*
 * Tests push handling under Robolectric. The first test starts the app against the local content
 * server and waits until the server's store/push.json holds the GCM token. The push helper sends
 * the system's RECEIVE broadcast and checks that the receiver started TalleraPushService. It then
 * runs that service by hand and reads back its notification, which must open the splash and carry
 * the title "Town guide".
 */
package com.tallera.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tallera.android.lib.activity.SplashActivity;
import com.tallera.demo.AppRun;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TalleraPushServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startRegistersTheTokenAtThePushUrl() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			// The registration goes with the content update check.
			AppRun.installConfigWith("update", "{\"url\": \"http://127.0.0.1:" + server.getPort() + "/update/2/\", \"interval\": 3600}");
			AppRun.startApp();
			File store = new File(AppRun.serverData(), "store/push.json");
			// Registration runs in the background, so the store file is polled for up to 20 settle
			// rounds, at least 10 s at 25 rounds of 20 ms each.
			for (int i = 0; i < 20 && !store.exists(); i++) {
				AppRun.settle();
			}
			// The test takes the token from a fresh register call with the same sender to be the
			// one the app sent.
			String token = GoogleCloudMessaging.getInstance(app).register("demo-sender");
			assertTrue(FileUtils.readFileToString(store, StandardCharsets.UTF_8).contains(token));
		} finally {
			server.stop();
		}
	}

	/** Delivers a GCM message the way the system does; the text of the notification shown, null for none. */
	private String push(String type, String text) {

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Earlier notifications are cleared, so a null lookup below means this push showed none.
		notifications.cancelAll();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("push_type", type).putExtra("push_text", text));
		AppRun.settle();
		// Robolectric records started services without running them, so the intent is taken from
		// the shadow and handled by a service built here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TalleraPushService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(TalleraPushService.class, started).create().get().onHandleIntent(started);
		AppRun.settle();
		Notification notification = shadowOf(notifications).getNotification(TalleraPushService.NOTIFICATION_ID);
		if (notification == null) {
			return null;
		}
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Town guide", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void eachPushTypeGivesItsTextAndNotificationsCanBeTurnedOff() throws Exception {

		assertEquals("New content is waiting for you.", push("config", null));
		assertEquals("The harbour festival starts today.", push("string_id", "push_news"));
		assertEquals("Doors open at 9.", push("text", "Doors open at 9."));
		assertNull("an unknown type", push("video", "x"));
		AppRun.installConfigWith("push", "{\"interval\": 86400, \"data\": {\"android\": \"demo-sender\"}, \"notify\": {\"enabled\": false, \"text\": \"push_text\"}}");
		// With notify disabled, the same config push that showed a notification above shows none.
		assertNull(push("config", null));
	}
}
