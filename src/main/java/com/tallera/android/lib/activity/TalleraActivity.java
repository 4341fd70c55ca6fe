/*
 * Routes the results of camera, upload and in-app purchase requests back to the components that
 * started them, keyed by request code, and keeps that routing across recreation. Upload components
 * and form managers register themselves with the activity. onSaveInstanceState stores their
 * request codes, pending photo URIs and form bundles, and onRestoreInstanceState brings them back
 * as placeholders and saved bundles until the components register again. A result that arrives
 * before its component has re-registered is held and delivered on registration. A symbol-change
 * receiver, live from onPostCreate to onDestroy, sends the user to SplashActivity on logout or
 * otherwise calls restart(true).
 */
package com.tallera.android.lib.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.ixmevik.miscandroid.actions.Action;
import com.ixmevik.miscandroid.sidebar.FragmentingSideBarActivity;
import com.tallera.android.lib.FragmentItems;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.components.CInAppPurchase;
import com.tallera.android.lib.components.form.CFormUpload;
import com.tallera.android.lib.components.form.FormManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class TalleraActivity extends FragmentingSideBarActivity<Action<FragmentItems>> {
    private static final String SAVED_REQUEST_CODES_TAG = "uploadcomponents";
    private static final String SAVED_URIS_TAG = "upload_uri_";
    /**
     * Values may be null after a restore. The key then marks a request that is still awaiting its
     * result while its component has not registered again.
     */
    private Map<Integer, CFormUpload> uploadComponentsMap = new HashMap<Integer, CFormUpload>();
    private Map<Integer, CInAppPurchase> inAppComponentsMap = new HashMap<Integer, CInAppPurchase>();
    /**
     * Maps each request code to its camera output URI, because the result of a photo capture may
     * not carry the location of the written file.
     */
    private Map<Integer, Uri> photoUrisMap = new HashMap<Integer, Uri>();
    private Map<Integer, ActivityResult> savedActivityResults = new HashMap<Integer, ActivityResult>();

    private static final String FORM_MANAGERS_IDS_TAG = "formmanagers";
    private static final String FORM_MANAGER_BUNDLE_TAG = "formmanager_";
    private Map<Integer, FormManager> formManagersMap = new HashMap<Integer, FormManager>();
    /**
     * Holds form manager bundles taken from saved state, for recreated managers to read through
     * getSavedFormManagersMap.
     */
    private Map<Integer, Bundle> savedFormManagersMap = new HashMap<Integer, Bundle>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar colouring is applied before super.onCreate, and only on Lollipop and later,
        // where these window calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
        }
        super.onCreate(savedInstanceState);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        registerReceiver(symbolsChangedReceiver, new IntentFilter(SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(symbolsChangedReceiver);
        super.onDestroy();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Integer> requestCodes = new ArrayList<Integer>();
        // Each request code's URI is stored under a key such as "upload_uri_7" for code 7. Codes
        // without a URI are saved only in the list.
        for (Integer requestCode : uploadComponentsMap.keySet()) {
            requestCodes.add(requestCode);
            Uri photoUri = photoUrisMap.get(requestCode);
            if (photoUri != null) {
                outState.putParcelable(SAVED_URIS_TAG + requestCode, photoUri);
            }
        }
        outState.putIntegerArrayList(SAVED_REQUEST_CODES_TAG, requestCodes);

        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Integer id : formManagersMap.keySet()) {
            ids.add(id);
            outState.putBundle(FORM_MANAGER_BUNDLE_TAG + id, formManagersMap.get(id).getBundle());
        }
        outState.putIntegerArrayList(FORM_MANAGERS_IDS_TAG, ids);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The codes come back with null components, so onActivityResult still claims their results
        // before the components register again.
        for (Integer requestCode : savedInstanceState.getIntegerArrayList(SAVED_REQUEST_CODES_TAG)) {
            uploadComponentsMap.put(requestCode, null);
            Uri photoUri = savedInstanceState.getParcelable(SAVED_URIS_TAG + requestCode);
            if (photoUri != null) {
                photoUrisMap.put(requestCode, photoUri);
            }
        }

        // The bundles are only held here. Nothing goes back into formManagersMap until the
        // managers register themselves.
        for (Integer id : savedInstanceState.getIntegerArrayList(FORM_MANAGERS_IDS_TAG)) {
            Bundle bundle = savedInstanceState.getBundle(FORM_MANAGER_BUNDLE_TAG + id);
            savedFormManagersMap.put(id, bundle);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Only image-capture intents have their EXTRA_OUTPUT URI remembered, under the same
        // request code that the result will carry.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            Bundle extras = intent.getExtras();
            Uri photoUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            photoUrisMap.put(requestCode, photoUri);
        }
        super.startActivityForResult(intent, requestCode);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (uploadComponentsMap.containsKey(requestCode)) {
            CFormUpload component = uploadComponentsMap.get(requestCode);
            // The URI is removed as it is used, so each capture result consumes it once.
            Uri photoUri = photoUrisMap.remove(requestCode);

            // The stored URI becomes the result data, with a new intent created when the camera
            // returned none. Components therefore read the photo location from getData.
            if (photoUri != null) {
                if (data == null) {
                    data = new Intent();
                }
                data.setData(photoUri);
            }

            if (component != null) {
                component.onActivityResult(this, resultCode, data);
            } else {
                // component not registered again yet (after restore); deliver when it registers
                savedActivityResults.put(requestCode, new ActivityResult(resultCode, data));
            }
        } else if (inAppComponentsMap.containsKey(requestCode)) {
            CInAppPurchase component = inAppComponentsMap.get(requestCode);
            // The component is given its own request code rather than the incoming one. The two
            // match because it was registered under that code.
            component.onActivityResult(component.getRequestCode(), resultCode, data);
        } else {
            // Codes that are not registered here fall through to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void registerUploadComponent(CFormUpload component) {
        // Registering under the same code replaces a restored null placeholder. A result held
        // during restore is delivered immediately and removed, so it is delivered only once.
        uploadComponentsMap.put(component.getActivityRequestCode(), component);

        if (savedActivityResults.containsKey(component.getActivityRequestCode())) {
            ActivityResult result = savedActivityResults.remove(component.getActivityRequestCode());
            component.onActivityResult(this, result.getResult(), result.getData());
        }
    }

    public void unregisterUploadComponent(int requestCode) {
        // The pending photo URI is dropped too, so a later result for this code goes to the base
        // class.
        uploadComponentsMap.remove(requestCode);
        photoUrisMap.remove(requestCode);
    }

    public void registerInAppPurchaseComponent(CInAppPurchase component) {
        inAppComponentsMap.put(component.getRequestCode(), component);
    }

    public void unregisterInAppPurchaseComponent(int requestCode) {
        CInAppPurchase component = inAppComponentsMap.remove(requestCode);
    }

    public void registerFormManager(FormManager manager) {
        formManagersMap.put(manager.getManagerID(), manager);
    }

    public void unregisterFormManager(int id) {
        formManagersMap.remove(id);
    }

    public Map<Integer, Bundle> getSavedFormManagersMap() {
        return savedFormManagersMap;
    }

    private class ActivityResult {
        private int result;
        private Intent data;

        public ActivityResult(int result, Intent data) {
            this.result = result;
            this.data = data;
        }

        public int getResult() {
            return result;
        }

        public Intent getData() {
            return data;
        }
    }

    public abstract void restart(boolean hard);

    private BroadcastReceiver symbolsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A logout broadcast replaces this screen with SplashActivity. Any other symbol change
            // asks the subclass for a hard restart.
            boolean logout = intent.getBooleanExtra("logout", false);
            if (logout) {
                Intent loginIntent = new Intent(TalleraActivity.this, SplashActivity.class);
                startActivity(loginIntent);
                finish();
            } else {
                restart(true);
            }
        }
    };
}
