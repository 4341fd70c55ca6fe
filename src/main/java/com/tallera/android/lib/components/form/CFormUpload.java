/*
 * Renders a file-attachment form field whose click lets the user pick or capture a file through up
 * to four input methods configured in JSON: browse, photo, video and audio. The chosen content URI
 * is stored in the form as a string. The click handler counts the methods present; with more than
 * one it lists them in a dialog, otherwise it starts the single method directly. Starting a method
 * records that method's size limit and limit message in fields, which onActivityResult reads when
 * it is called with the launched activity's result. onActivityResult checks the file size against
 * that limit before storing the URI and showing its last path segment.
 */
package com.tallera.android.lib.components.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

public class CFormUpload extends FormComponent {

    protected static final String COMPONENT_KEY_BROWSE                    = "browse";
    protected static final String COMPONENT_KEY_VIDEO                     = "video";
    protected static final String COMPONENT_KEY_PHOTO                     = "photo";
    protected static final String COMPONENT_KEY_AUDIO                     = "audio";


    /**
     * isCompatible compares this with getCompatibility(); components that need more are not
     * rendered.
     */
    public static final int VERSION																				= 1;


    public CFormUpload(JSONObject jsonObject, Tab tab) {
        super(jsonObject, tab);
    }

    @Override
    public boolean isCompatible() {
        return (VERSION >= getCompatibility());

    }

    /**
     * Kept as fields because onActivityResult updates them after the launched activity returns;
     * they refer to the view built most recently by getView.
     */
    private TextView titleView;
    private View clearButton;

    @Override
    public View getView(final Context context, ViewGroup listItemParent,ComponentPageFragment componentPageFragment) {
        View view = null;

        if(isVisible() && isCompatible()) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.cformupload, listItemParent, false);

            if(
                    (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) &&
                            (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
                ) {
                view.setBackgroundResource(R.drawable.component_background_single_selector);
            }
            else if(Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) {
                if(Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()) {
                    view.setBackgroundResource(R.drawable.component_background_middle_selector);
                }
                else {
                    view.setBackgroundResource(R.drawable.component_background_last_selector);
                }
            }
            else {
                view.setBackgroundResource(R.drawable.component_background_first_selector);
            }

            this.titleView = (TextView)view.findViewById(R.id.buttonTitleView);
            titleView.setText(StringManager.getInstance().getString(getLabel()));

            this.clearButton = view.findViewById(R.id.clearButtonLayout);
            clearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    titleView.setText(StringManager.getInstance().getString(getLabel()));
                    getFormManager().updateValue(getFormID(), getInputID(), null);
                    clearButton.setVisibility(View.GONE);
                }
            });
            // Hidden until there is a value. It is shown below when the form manager already holds
            // one, and in onActivityResult after an accepted file.
            clearButton.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Starting an activity for a result needs an Activity, so a click from any
                    // other context does nothing.
                    if(v.getContext() instanceof Activity) {
                        final UploadInputMethod browse = getInputMethod(COMPONENT_KEY_BROWSE);
                        final UploadInputMethod video = getInputMethod(COMPONENT_KEY_VIDEO);
                        final UploadInputMethod photo = getInputMethod(COMPONENT_KEY_PHOTO);
                        final UploadInputMethod audio = getInputMethod(COMPONENT_KEY_AUDIO);
                        int count = 0;
                        if(browse != null) {
                            count++;
                        }
                        if(photo != null) {
                            count++;
                        }
                        if(video != null) {
                            count++;
                        }
                        if(audio != null) {
                            count++;
                        }

                        // The dialog lists the methods in the order browse, photo, video, audio,
                        // skipping absent ones, and records each one's list position. With only
                        // photo and audio, the titles are [photo, audio], cl=0 and al=1, while bl
                        // and vl stay -1 and never match a tapped item.
                        if(count>1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            StringManager strings = StringManager.getInstance();
                            builder.setTitle(strings.getString(getLabel()));
                            int bl = -1, cl = -1, vl = -1, al = -1;
                            CharSequence[] methodTitles = new CharSequence[count];
                            int i = 0;
                            if(browse != null) {
                                // Browse is always listed first when present, so its position is
                                // fixed at 0.
                                methodTitles[0] = strings.getString(browse.getTitle());
                                bl = 0;
                                i++;
                            }
                            if(photo != null) {
                                methodTitles[i] = strings.getString(photo.getTitle());
                                cl = i;
                                i++;
                            }
                            if(video != null) {
                                methodTitles[i] = strings.getString(video.getTitle());
                                vl = i;
                                i++;
                            }
                            if(audio != null) {
                                methodTitles[i] = strings.getString(audio.getTitle());
                                al = i;
                                i++;
                            }

                            final int browseListIndex = bl;
                            final int photoListIndex = cl;
                            final int videoListIndex = vl;
                            final int audioListIndex = al;

                            builder.setItems(methodTitles, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int item) {
                                    boolean success;
                                    if(item == browseListIndex ) {
                                        // The limit and its message are set before the launch so
                                        // that onActivityResult checks the file against the method
                                        // the user actually chose.
                                        uploadLimitMB = browse.getLimit();
                                        uploadLimitStringID = browse.getLimitDialog();
                                        success = MiscMethods.startFileChooser((Activity)v.getContext(), getActivityRequestCode());
                                        showErrorOnFail(success);
                                    }
                                    else if(item == photoListIndex) {
                                        uploadLimitMB = photo.getLimit();
                                        uploadLimitStringID = photo.getLimitDialog();
                                        success = startTakePhotoIntent((Activity) v.getContext());
                                        showErrorOnFail(success);
                                    }
                                    else if(item == videoListIndex) {
                                        uploadLimitMB = video.getLimit();
                                        uploadLimitStringID = video.getLimitDialog();
                                        success = MiscMethods.startTakeVideoIntent((Activity)v.getContext(), getActivityRequestCode());
                                        showErrorOnFail(success);
                                    }
                                    else if(item == audioListIndex) {
                                        uploadLimitMB = audio.getLimit();
                                        uploadLimitStringID = audio.getLimitDialog();
                                        success = MiscMethods.startTakeAudioIntent((Activity)v.getContext(), getActivityRequestCode());
                                        showErrorOnFail(success);
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        else if(count != 0 && browse == null)  {
                            boolean success;
                            if(photo != null) {
                                uploadLimitMB = photo.getLimit();
                                uploadLimitStringID = photo.getLimitDialog();
                                success = startTakePhotoIntent((Activity)v.getContext());
                                showErrorOnFail(success);
                            }
                            else if(video != null) {
                                uploadLimitMB = video.getLimit();
                                uploadLimitStringID = video.getLimitDialog();
                                success = MiscMethods.startTakeVideoIntent((Activity)v.getContext(), getActivityRequestCode());
                                showErrorOnFail(success);
                            }
                            else if(audio != null) {
                                uploadLimitMB = audio.getLimit();
                                uploadLimitStringID = audio.getLimitDialog();
                                success = MiscMethods.startTakeAudioIntent((Activity)v.getContext(), getActivityRequestCode());
                                showErrorOnFail(success);
                            }
                        }
                        else if(browse != null) {
                            // Reached when browse is the only method. When no method is
                            // configured at all, the click does nothing.
                            boolean success;
                            uploadLimitMB = browse.getLimit();
                            uploadLimitStringID = browse.getLimitDialog();
                            success = MiscMethods.startFileChooser((Activity)v.getContext(), getActivityRequestCode());
                            showErrorOnFail(success);
                        }
                    }
                }

                // Each launcher returns false when it cannot start; in that case an error dialog
                // is built on the context passed to getView.
                private void showErrorOnFail(boolean success) {
                    if(!success) {
                        StringManager strings = StringManager.getInstance();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(strings.getString("dialog_error"));
                        builder.setMessage(strings.getString("no_intent_found_message"));
                        builder.setPositiveButton(strings.getString("dialog_ok"), null);
                        builder.show();
                    }
                }

                private boolean startTakePhotoIntent(Activity activity) {
                    boolean success;
                    try {
                        // The name prefix uses the yyyyMMdd_HHmmss form, and createTempFile
                        // appends its own random digits, so repeated captures get distinct files
                        // in the app's external pictures directory.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File publicDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        publicDir.mkdirs();
                        File imageFile = File.createTempFile(timeStamp, ".jpg", publicDir);
                        imageFile.createNewFile();
                        success = MiscMethods.startTakePictureIntent(activity, imageFile, getActivityRequestCode());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    }
                    return success;
                }
            });
            // A stored value is parsed back into a URI and only its last path segment is shown; a
            // URI whose path ends in /files/report.pdf displays "report.pdf".
            Serializable value = getFormManagerValue();
            if(value != null) {
                Uri uri = Uri.parse((String)value);
                titleView.setText(uri.getLastPathSegment());
                clearButton.setVisibility(View.VISIBLE);
            }

        }
        return view;
    }


    @Override
    public String receiveCommand(Context context, String command) {
        return null;
    }

    public int getActivityRequestCode() {
        // The code is derived from formID plus inputID, so the same field always gets the same
        // code and its result can be matched back to it. The hash is made non-negative and reduced
        // modulo 65535, giving 0 to 65534, which fits the 16-bit range Android request codes
        // allow. For example, a hash of -70000 gives 70000 and then 4465.
        int requestID = (getFormID()+getInputID()).hashCode();
        if(requestID < 0) {
            requestID = -requestID;
        }
        requestID %= 65535;
        return requestID;
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves the stored value unchanged. A missing
     * Intent or a missing data URI shows a retry error.
     */
    public void onActivityResult(Context context, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if(data != null) {
                uri = data.getData();
            }
            if(uri == null) {
                StringManager strings = StringManager.getInstance();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(strings.getString("dialog_error"));
                builder.setMessage(strings.getString("dialog_error_retry"));
                builder.setPositiveButton(strings.getString("dialog_ok"), null);
                builder.show();
            }
            else {
                float fileSizeMB;
                try {
                    InputStream fis = context.getContentResolver().openInputStream(uri);
                    // The size is converted from bytes to megabytes, so 3,145,728 bytes gives 3.0.
                    // If the stream cannot be opened or read, the size becomes Integer.MAX_VALUE,
                    // which is rejected under any limit below that value.
                    fileSizeMB = (((float) fis.available())/1024f)/1024f;
                    fis.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                    fileSizeMB = Integer.MAX_VALUE;
                }
                // A file over the limit is refused with the message key of the method that was
                // started, and the previous value stays in the form.
                if(fileSizeMB > uploadLimitMB) {
                    StringManager strings = StringManager.getInstance();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(strings.getString("dialog_error"));
                    builder.setMessage(strings.getString(uploadLimitStringID));
                    builder.setPositiveButton(strings.getString("dialog_ok"), null);
                    builder.show();
                }
                else {
                    getFormManager().updateValue(getFormID(), getInputID(), uri.toString());
                    titleView.setText(uri.getLastPathSegment());
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Each method key holds a nested JSON object. A missing key gives null, which means that
     * method is not offered.
     */
    private UploadInputMethod getInputMethod(String key) {

        final JSONObject jo = (JSONObject)getJsonObject().get(key);
        UploadInputMethod type = null;
        if(jo != null) {
            type = new UploadInputMethod(jo);
        }
        return type;
    }

    /**
     * Parsed settings for one input method: a title string key, an optional limit in megabytes and
     * a limit_dialog string key used when the limit is exceeded.
     */
    public class UploadInputMethod  {
        public static final String COMPONENT_KEY_METHOD_TITLE                   = "title";
        public static final String COMPONENT_KEY_METHOD_LIMIT                   = "limit";
        public static final String COMPONENT_KEY_METHOD_LIMIT_DIALOG            = "limit_dialog";

        private String title;
        private float limit;
        private String limitDialog;

        public UploadInputMethod(JSONObject jo) {
            this.title = (String)jo.get(COMPONENT_KEY_METHOD_TITLE);
            if(jo.containsKey(COMPONENT_KEY_METHOD_LIMIT)) {
                // The limit is read through Number, so both whole values such as 5 and fractional
                // values such as 2.5 are accepted.
                this.limit = ((Number)jo.get(COMPONENT_KEY_METHOD_LIMIT)).floatValue();
            }
            else {
                // Without a limit, a file whose size can be read always passes the check in
                // onActivityResult.
                this.limit = Float.MAX_VALUE;
            }
            this.limitDialog = (String)jo.get(COMPONENT_KEY_METHOD_LIMIT_DIALOG);
        }

        public String getTitle() {
            return title;
        }

        public String getLimitDialog() {
            return limitDialog;
        }

        public float getLimit() {
            return limit;
        }
    }

    @Override
    public void setFormManager(FormManager formManager) {
        // The field is registered with the form manager as an upload input before the base class
        // stores the manager.
        formManager.addUploadInput(getFormID(), getInputID());
        super.setFormManager(formManager);
    }

    //limit and error message of the input method started last,
    //checked in onActivityResult
    private String uploadLimitStringID = null;
    /**
     * Float.MAX_VALUE is the default used if a result arrives before any method start has set a
     * limit.
     */
    private float uploadLimitMB = Float.MAX_VALUE;
}
