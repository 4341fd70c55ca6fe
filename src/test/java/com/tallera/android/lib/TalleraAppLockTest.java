/*
 * Tests the app lock. A config "lock" value locks the app, which then stays at the splash with a
 * dialog until a config "unlock" value matches the password. A second lock call replaces the first
 * password.
 */
package com.tallera.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.SplashActivity;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TalleraAppLockTest {

	@Test
	public void lockedAppStopsAtTheSplashUntilTheMatchingUnlock() throws Exception {

		// The value is raw JSON, hence the quotes inside the string.
		AppRun.installConfigWith("lock", "\"s3cret\"");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(AppRun.nextStarted(splash));
		AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This app has been locked by its provider.", shadowOf(locked).getMessage().toString());
		locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		// Pressing the dialog's button finishes the splash instead of going on.
		assertTrue(splash.isFinishing());

		AppRun.installConfigWith("lock", "null");
		assertNull("the lock stays without the config's lock", AppRun.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
		// Each config is applied by a new splash. A lock of null keeps the stored lock, and a
		// wrong unlock keeps it too; only the password used to lock opens the app.
		AppRun.installConfigWith("unlock", "\"guess\"");
		assertNull(AppRun.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
		AppRun.installConfigWith("unlock", "\"s3cret\"");
		MainActivity main = AppRun.startApp();
		assertTrue(AppRun.texts(main).contains("Home"));
	}

	@Test
	public void aNewLockReplacesTheOldPassword() {

		Context context = RuntimeEnvironment.getApplication();
		// A single shared lock whose state is read and written through the Context passed to each
		// call.
		TalleraAppLock lock = TalleraAppLock.getInstance();
		lock.lock(context, "first");
		lock.lock(context, "second");
		// A failed unlock with the replaced password leaves the app locked.
		assertFalse(lock.unlock(context, "first"));
		assertTrue(lock.isLocked(context));
		assertTrue(lock.unlock(context, "second"));
		assertFalse(lock.isLocked(context));
	}
}
