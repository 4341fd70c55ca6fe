/*
 * Builds and shows the status-bar notification for a GCM message that TalleraPushReceiver
 * forwarded. The work runs in two steps on an AsyncTask. The background step loads the configured
 * notification icon as a stream. onPostExecute then records the receipt time, picks the text by
 * push type and posts the notification. The wake lock that the receiver took is released in the
 * finally block, so it ends whether or not the notification was built.
 */
package com.tallera.android.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.activity.SplashActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.strings.StringManager;

import java.io.InputStream;
import java.util.Locale;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code TalleraPushReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class TalleraPushService extends IntentService {

    /**
     * Extra keys read from the GCM payload; push_type decides how push_text is interpreted.
     */
    private static final String EXTRA_KEY_PUSH_TYPE = "push_type";
    private static final String EXTRA_KEY_PUSH_TEXT = "push_text";

    /**
     * The small-icon resource ID doubles as the notification ID, so each new push replaces the
     * previous notification instead of stacking.
     */
    public static final int    NOTIFICATION_ID = R.drawable.ic_stat_file_cloud_download;

    /**
     * CONFIG shows the configured notify text, STRING_ID treats push_text as a StringManager key,
     * and TEXT shows push_text as sent.
     */
    private enum PushType
    {
        CONFIG, STRING_ID, TEXT;
    }

    public TalleraPushService() {
        // The name labels the worker thread of the IntentService.
        super("TalleraPushService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        //Showing push notification
        MiscMethods.startTask(new AsyncTask<Object, Object, InputStream>() {

            @Override
            protected InputStream doInBackground (Object ... params)
            {
                StringManager stringManager = StringManager.getInstance();
                FileLoader    fileLoader    = FileLoader.getInstance();

                //Loading icon if possible
                String pushNotifyIcon = AppConfig.getInstance().getPushNotifyIcon();

                // Without a configured icon the stream is null, and only the small resource icon
                // appears.
                if (pushNotifyIcon != null)
                {
                    // The configured value is resolved through StringManager first, and the result
                    // is what FileLoader loads.
                    return fileLoader.loadIconAsStream(TalleraPushService.this,
                            stringManager.getString(pushNotifyIcon), null);
                }
                else
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute (InputStream iconIS)
            {
                // The receipt time is written at the start, so it is kept even when building the
                // notification fails later.
                try
                {
                    //Filling values
                    StringManager stringManager = StringManager.getInstance();

                    //Saving last receive date time
                    TalleraApplication.getInstance().getSharedPreferences(
                            TalleraPushReceiver.SHARED_PREFERENCES_NAME_PUSH,
                            Context.MODE_PRIVATE).edit().putLong(
                            TalleraPushReceiver.SHARED_PREFERENCES_KEY_LAST_RECEIVED,
                            System.currentTimeMillis()).commit();

                    // The title also goes through StringManager; a null configured title is passed
                    // on as null.
                    String pushNotifyTitle = AppConfig.getInstance().getPushNotifyTitle();

                    if (pushNotifyTitle != null) pushNotifyTitle =
                            stringManager.getString(pushNotifyTitle);

                    //Getting push type
                    PushType pushType = PushType.CONFIG;

                    // Messages without a push_type extra keep the CONFIG default and show the
                    // configured text.
                    Bundle extras = intent.getExtras();
                    if (extras.containsKey(EXTRA_KEY_PUSH_TYPE))
                    {
                        //Push coming from GCM
                        String pushTypeAsString = intent.getStringExtra(EXTRA_KEY_PUSH_TYPE);

                        // valueOf throws for values outside CONFIG, STRING_ID and TEXT, and that
                        // exception ends notification building. The root locale is used for
                        // upper-casing, so device casing rules do not change the name.
                        pushType = PushType.valueOf(pushTypeAsString.toUpperCase(
                                Locale.ROOT));
                    }

                    // A branch can still leave null here, from a missing push_text extra or from
                    // no configured text.
                    String pushText = "";

                    switch (pushType)
                    {
                        case TEXT:
                            pushText = intent.getStringExtra(EXTRA_KEY_PUSH_TEXT);
                            break;

                        // Example: push_type string_id with push_text welcome upper-cases to
                        // STRING_ID, and the shown text is StringManager's value for welcome.
                        case STRING_ID:
                            pushText = intent.getStringExtra(EXTRA_KEY_PUSH_TEXT);
                            if (pushText != null) pushText = stringManager.getString(pushText);
                            break;

                        case CONFIG:
                            pushText = AppConfig.getInstance().getPushNotifyText();
                            if (pushText != null) pushText = stringManager.getString(pushText);
                            break;

                    }

                    // The configured color must be a string that Color.parseColor accepts, such as
                    // #RRGGBB; otherwise it throws, and no notification is shown.
                    int notifyColor = Color.parseColor(
                            AppConfig.getInstance().getDesignColorsHeaderDark());

                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Loading icon if possible
                    Bitmap icon = null;

                    // decodeStream returns null for data it cannot decode, and setLargeIcon then
                    // receives that null.
                    if (iconIS != null) icon = BitmapFactory.decodeStream(iconIS);

                    Intent openAppIntent = new Intent(TalleraPushService.this, SplashActivity.class);
                    // CLEAR_TOP closes any activities above a running SplashActivity instead of
                    // stacking another copy on top.
                    openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The request code is the current time cut to an int, so each notification
                    // gets its own PendingIntent instead of reusing a matching earlier one.
                    PendingIntent contentIntent =
                            PendingIntent.getActivity(
                                    TalleraPushService.this, (int) System.currentTimeMillis(),
                                    openAppIntent,
                                    0);

                    // Auto-cancel removes the notification once the user taps it.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(TalleraPushService.this)
                                    .setContentIntent(contentIntent)
                                    .setSmallIcon(R.drawable.ic_stat_file_cloud_download)
                                    .setContentTitle(pushNotifyTitle)
                                    .setContentText(pushText)
                                    .setLargeIcon(icon)
                                    .setColor(notifyColor)
                                    .setAutoCancel(true);

                    // Sending notification, unless the config turns notifications off
                    if (AppConfig.getInstance().isPushNotifyEnabled()) mNotificationManager.notify(
                            NOTIFICATION_ID,
                            mBuilder.build());

                }
                catch (Exception e)
                {
                    // Any failure, such as an unknown push type or a bad color, is only printed
                    // here; the finally block still runs.
                    e.printStackTrace();
                }
                finally
                {
                    //Releasing wake lock
                    TalleraPushReceiver.completeWakefulIntent(intent);
                }
            }
        });
    }
}
