/*
 * Runs the launch sequence as a chain of callbacks. checkLock, checkUpdate, checkLogin and
 * loadRatings each either wait for a dialog, a task or an activity result, or call the next step
 * directly. The last step starts MainActivity and finishes this activity. A locked app, or a
 * refused login that cannot be cancelled, ends the chain with finish instead. The page resolved
 * from a VIEW intent is kept in fields and passed on as extras at the end.
 */
package com.tallera.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.LoadApplicationUpdateTask;
import com.tallera.android.lib.RatingManager;
import com.tallera.android.lib.Settings;
import com.tallera.android.lib.TalleraAppLock;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.fragments.QRFragment;
import com.tallera.android.lib.pages.IntentUrlsConfig;
import com.tallera.android.lib.pages.qr.QRObject;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.SystemTexts;
import com.tallera.android.lib.update.Update;

import java.util.ArrayList;

/**
 * Launcher: shows the splash, then goes through the app lock, the content update, the login and
 * the ratings download, in this order, before it hands over to MainActivity.
 */
public class SplashActivity extends Activity {

	/**
	 * Page of a VIEW intent's URL, opened in MainActivity after the entry page.
	 */
	private String intentTarget = null;
	/**
	 * Command data that goes with intentTarget; it is only passed on when a target was found.
	 */
	private String intentData = null;

	private class UpdateTask extends LoadApplicationUpdateTask {

		public UpdateTask(Context c) {

			super(c);
		}

		@Override
		public void onUpdateAvailable(final Update update) {

			StringManager strings = StringManager.getInstance();
			AlertDialog.Builder alert = new AlertDialog.Builder(SplashActivity.this);
			alert.setCancelable(false);
			if (update.getEngine() != null) {
				// The content needs a newer engine: only a new version of the app can take it.
				alert.setTitle(strings.getString(SystemTexts.UPDATE_APP_TITLE));
				alert.setMessage(strings.getString(SystemTexts.UPDATE_APP_MSG));
				alert.setPositiveButton(strings.getString(SystemTexts.DIALOG_OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The content stays as it is, and the chain goes on to the login.
						checkLogin();
					}
				});
			} else {
				// Too large to load without asking: loaded again with no size limit on consent.
				alert.setTitle(strings.getString(SystemTexts.UPDATE_CONTENT_TITLE));
				alert.setMessage(strings.getString(SystemTexts.UPDATE_CONTENT_MESSAGE));
				alert.setPositiveButton(strings.getString(SystemTexts.UPDATE_CONTENT_UPDATE_BTNTEXT), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The new task reports through these same callbacks, so a finished load
						// also ends in checkLogin.
						MiscMethods.startTask(new UpdateTask(SplashActivity.this), Long.MAX_VALUE, update);
					}
				});
				alert.setNegativeButton(strings.getString(SystemTexts.UPDATE_CONTENT_QUIT_BTNTEXT), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Declining skips the update for now and goes on with the content already
						// there.
						checkLogin();
					}
				});
			}
			alert.show();
		}

		@Override
		public void onUpdateFinished() {

			// Reached when nothing needs asking or a load is done, so the chain goes on.
			checkLogin();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppConfig appConfig = AppConfig.getInstance();

		FrameLayout layout = new FrameLayout(this);
		// The splash background colour comes straight from config and must be a string that
		// Color.parseColor accepts.
		layout.setBackgroundColor(Color.parseColor(appConfig.getDesignColorsSplash()));
		ImageView imageView = new ImageView(this);
		layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		// The image name is itself a string id, resolved before the icon task loads it into the
		// centred view.
		String splashImage = StringManager.getInstance().getString(appConfig.getDesignImagesSplash());
		MiscMethods.startTask(new LoadIconTask(this, splashImage, imageView, null));

		// The URL is resolved first, before any step of the chain runs.
		resolveIntentUrl();
		checkLock();
	}

	/**
	 * A VIEW intent whose URL intent_urls.json maps (domain/app_id/id) gives the page to open; any
	 * other URL opens the entry page only.
	 */
	private void resolveIntentUrl() {

		Intent intent = getIntent();
		IntentUrlsConfig urlsConfig = TalleraApplication.getInstance().getIntentUrlsConfig();
		// Needs all three: a VIEW action, a URL and a loaded intent URL config; otherwise both
		// fields stay null.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && urlsConfig != null) {
			// Only onObjectFound is used and every error callback is empty, so a URL that does not
			// resolve still leads to the entry page alone.
			QRFragment.resolveBarcode(intent.getData().toString(), urlsConfig.getDomain(), urlsConfig.getAppID(), urlsConfig.getList(),
					new ArrayList<QRObject>(), new QRFragment.ResolveBarcodeCallback() {

				@Override
				public void onObjectFound(QRObject object) {

					intentTarget = object.getTarget();
					intentData = object.getData();
				}

				@Override
				public void onDomainError() {
				}

				@Override
				public void onUrlError() {
				}

				@Override
				public void onAppIdError() {
				}

				@Override
				public void onBarcodeError() {
				}
			});
		}
	}

	private void checkLock() {

		AppConfig appConfig = AppConfig.getInstance();
		TalleraAppLock appLock = TalleraAppLock.getInstance();
		// The lock is applied before the unlock, so when config holds both, the unlock is the last
		// one set before isLocked is asked.
		if (appConfig.getLock() != null) {
			appLock.lock(this, appConfig.getLock());
		}
		if (appConfig.getUnlock() != null) {
			appLock.unlock(this, appConfig.getUnlock());
		}

		if (appLock.isLocked(this)) {
			StringManager strings = StringManager.getInstance();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Not cancellable, so the only way out of a locked app is the button that finishes the
			// activity.
			alert.setCancelable(false);
			alert.setTitle(strings.getString(SystemTexts.APPLICATION_LOCKED_TITLE));
			alert.setMessage(strings.getString(SystemTexts.APPLICATION_LOCKED_MESSAGE));
			alert.setPositiveButton(strings.getString(SystemTexts.DIALOG_OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			});
			alert.show();
		} else {
			checkUpdate();
		}
	}

	private void checkUpdate() {

		AppConfig appConfig = AppConfig.getInstance();
		if (appConfig.getUpdateURL() != null) {
			SharedPreferences prefs = getSharedPreferences(LoadApplicationUpdateTask.SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE);
			// Defaults to 0 when the app has never checked, so the first launch with an update URL
			// always starts the task; for example, an interval of 3600 needs 3,600,000 ms since
			// the last check.
			long lastChecked = prefs.getLong(LoadApplicationUpdateTask.SHARED_PREFERENCES_KEY_LAST_CHECK, 0);
			// The interval is in seconds, as the push interval is.
			if (System.currentTimeMillis() - lastChecked >= appConfig.getUpdateInterval() * 1000L) {
				// Starting the task hands control to UpdateTask's callbacks, which continue the
				// chain.
				MiscMethods.startTask(new UpdateTask(this));
				return;
			}
		}
		checkLogin();
	}

	private void checkLogin() {

		if (LoginActivity.checkLoginNecessary()) {
			// The result comes back through onActivityResult with the same request code.
			startActivityForResult(new Intent(this, LoginActivity.class), Settings.LOGIN_ACTIVITY_REQUEST_CODE);
		} else {
			loadRatings();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == Settings.LOGIN_ACTIVITY_REQUEST_CODE) {
			// A login that config marks cancellable lets the app go on even without RESULT_OK;
			// otherwise the splash finishes.
			if (resultCode == RESULT_OK || AppConfig.getInstance().getLogin().isCancellable()) {
				loadRatings();
			} else {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void loadRatings() {

		final String ratingService = AppConfig.getInstance().getRatingService();
		if (ratingService != null) {
			// loadData reads the network on the calling thread.
			MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {

					RatingManager.getInstance().loadData(SplashActivity.this, ratingService);
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {

					// Runs on the UI thread once loadData has returned, however it went.
					startMainActivity();
				}
			});
		} else {
			startMainActivity();
		}
	}

	private void startMainActivity() {

		Intent intent = new Intent(this, MainActivity.class);
		// A push notification opens the splash while a MainActivity may still be there.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The data is only passed when a target was found, and it may itself be null.
		if (intentTarget != null) {
			intent.putExtra(MainActivity.EXTRA_TARGET, intentTarget);
			intent.putExtra(MainActivity.EXTRA_DATA, intentData);
		}
		startActivity(intent);
		// Finishing keeps the splash out of the back stack, so back in MainActivity does not
		// return to it.
		finish();
	}
}
