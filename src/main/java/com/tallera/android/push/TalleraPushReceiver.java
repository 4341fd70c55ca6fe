/*
 * Forwards incoming GCM broadcasts to TalleraPushService under a wake lock and decides when the
 * device should register again. Registration is throttled by comparing the last-check timestamp
 * that RegistrationTask writes with the configured push interval in seconds. The last-received
 * timestamp that TalleraPushService writes is read back through getLastPushReceivedTime.
 */
package com.tallera.android.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;

/**
 * Receives GCM broadcasts and hands them to TalleraPushService while holding a wake lock, so the
 * device stays awake until the service releases it.
 */
public class TalleraPushReceiver extends WakefulBroadcastReceiver {

    /**
     * Shared with RegistrationTask and TalleraPushService; each stored value is a time in epoch
     * milliseconds.
     */
    public static final String SHARED_PREFERENCES_NAME_PUSH = "push_preferences";
    public static final String SHARED_PREFERENCES_KEY_LAST_RECEIVED = "push_last_received";
    public static final String SHARED_PREFERENCES_KEY_LAST_CHECK = "push_last_checked";

    private static final String TAG = "LWIPushAndroidLib GcmBroadcastReceiver";

    private static final long MILLISECONDS_IN_A_SECOND = 1000L;


    @Override
    public void onReceive (Context context, Intent intent)
    {
        Log.d(TAG, "GCM broadcast received.");

        Intent intentService = new Intent(context, TalleraPushService.class);
        // The GCM payload reaches the service as extras, where push_type and push_text are read.
        intentService.putExtras(intent.getExtras());
        startWakefulService(context, intentService);
    }

    /**
     * @descr Registers device to GCM
     */
    public static void registerToGCM (Context context)
    {
        //Check if registration is fresh enough
        long timeLastCheckInMilliseconds =
                TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_PUSH,
                        Context.MODE_PRIVATE).getLong(
                        SHARED_PREFERENCES_KEY_LAST_CHECK, 0);

        // Example: a 3600-second interval needs 3,600,000 ms since the last successful
        // registration; a missing check defaults to 0, so the first call passes for any interval
        // below the current epoch time.
        long timeSinceLastRegistration = System.currentTimeMillis() - timeLastCheckInMilliseconds;

        Long pushInterval = AppConfig.getInstance().getPushInterval();

        // A null interval turns off registration from here altogether.
        boolean registerToGCM =
                ((pushInterval != null) &&
                        (timeSinceLastRegistration >= (pushInterval * MILLISECONDS_IN_A_SECOND))) ?
                        true :
                        false;

        if (registerToGCM)
        {
            Log.d(TAG, "Push interval has been reached.");

            String pushDataAndroid = AppConfig.getInstance().getPushDataAndroid();

            // Without Android push data there is no sender ID to register with, so no task starts.
            if (pushDataAndroid != null)
            {
                //Registering to GCM
                new RegistrationTask(context, pushDataAndroid).execute();
            }
        }
    }

    /**
     * @descr Returns last push received date time in milliseconds
     */
    public static long getLastPushReceivedTime ()
    {
        // Returns 0 when no receipt time has been stored yet.
        return TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_PUSH,
                Context.MODE_PRIVATE).getLong(
                SHARED_PREFERENCES_KEY_LAST_RECEIVED, 0);
    }
}
