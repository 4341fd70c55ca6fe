/*
 * Registers the device with Google Cloud Messaging on a background thread, then posts the returned
 * registration token to the configured push URL along with a SHA-1 signature. If that succeeds, it
 * stores the current time under the push preferences' last-check key, which
 * TalleraPushReceiver.registerToGCM reads to decide when to register again. Any exception makes
 * the task return null and leaves that timestamp unchanged.
 */
package com.tallera.android.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixmevik.miscandroid.SHA1Simple;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegistrationTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "LWIPushAndroidLib RegistrationTask";

    private static final String PLATFORM = "android";
    /**
     * Placed before the platform name and the trimmed token to form the text hashed into the sign
     * parameter.
     */
    private static final String SALT     = "YOUR_PUSH_SIGNATURE_SALT";

    private Context context;
    /**
     * Sender ID handed to GoogleCloudMessaging.register; TalleraPushReceiver passes the configured
     * Android push data here.
     */
    private String  id;

    /**
     * Constructor
     *
     * @param context Context context
     */
    public RegistrationTask(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    @Override
    protected String doInBackground(Void ... params)
    {
        String msg = null;
        try
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            Log.d(TAG, "Original ID: " + id);

            // A blocking network call, which is why it runs in doInBackground; the returned token
            // is both the signed value and the request body.
            msg = gcm.register(id);

            //Construct url for registration
            String sign = SHA1Simple.SHA1(SALT + PLATFORM + msg.trim());
            // Example: with push URL U and language code en, the request goes to
            // U?platform=android&lang=en&sign=<hash>.
            String url =
                    AppConfig.getInstance().getPushURL() + "?platform=" + PLATFORM + "&lang=" +
                            AppConfig.getInstance().getApplicationLanguage().getCode() + "&sign=" + sign;

            //Send token
            HttpClient client         = new DefaultHttpClient();
            HttpPost   registerDevice = new HttpPost(url);
            registerDevice.setEntity(new StringEntity(msg));

            HttpResponse response = client.execute(registerDevice);
            // The response body is read and discarded; only an exception, not the HTTP status,
            // sends control to the catch block.
            response.getEntity().consumeContent();

            Log.d(TAG, "Registered ID: " + msg);


            //Saving last check
            TalleraApplication.getInstance().getSharedPreferences(
                    TalleraPushReceiver.SHARED_PREFERENCES_NAME_PUSH,
                    Context.MODE_PRIVATE).edit().putLong(
                    TalleraPushReceiver.SHARED_PREFERENCES_KEY_LAST_CHECK,
                    System.currentTimeMillis())
                    .commit();
        }
        catch (Exception e)
        {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            // Null reports failure to onPostExecute; the last-check time stays as it was, so the
            // next registerToGCM call tries again.
            msg = null;
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String msg)
    {
        super.onPostExecute(msg);

        Log.d(TAG, "Result: " + msg);
    }
}
