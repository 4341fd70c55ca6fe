/*
 * Sends a form from a button built with CButton.initView. A click checks the form's required
 * inputs through the form manager and, when none are missing, starts SubmitFormTask. The task
 * snapshots the values when it is created, shows a blocking progress dialog, and builds and POSTs
 * the JSON body in the background. Back on the UI thread, it either clears the form through the
 * fragment given to setFragment or shows the not-sent dialog.
 */
package com.tallera.android.lib.components.form;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.SystemTexts;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Component that sends the values and upload files of the current form to a URL as JSON. The
 * server answers {"result": true} when it took the form.
 */
public class CFormSubmit extends FormComponent {

	/**
	 * Component's parameters
	 */
	private static final String COMPONENT_KEY_PHOTO = "photo";
	private static final String COMPONENT_KEY_ICON = "icon";
	private static final String COMPONENT_KEY_DESCRIPTION = "description";
	private static final String COMPONENT_KEY_URL = "url";
	private static final String COMPONENT_KEY_DIALOG = "dialog";

	/**
	 * Supported component version
	 */
	public final static int VERSION = 1;

	/**
	 * Parent fragment, set after the view is built; it clears the form once it is sent.
	 */
	private ComponentPageFragment fragment = null;

	public CFormSubmit(JSONObject jsonObj, Tab parentTab) {
		super(jsonObj, parentTab);
	}

	@Override
	public boolean isCompatible() {
		// Example: a definition asking for compatibility 2 is not compatible with version 1, and
		// getView then returns null.
		return VERSION >= getCompatibility();
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// Commands sent to this component are ignored.
		return null;
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment pageFragment) {
		View layout = null;

		// An invisible or incompatible component gets no view, so null is returned.
		if (isVisible() && isCompatible()) {
			// Absent key gives no description; a present key must hold a JSON object.
			ButtonDescription description = !getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION) ? null :
					new ButtonDescription((JSONObject) getJsonObject().get(COMPONENT_KEY_DESCRIPTION));
			layout = CButton.initView(context, parent, getPreviousSiblingType(), getNextSiblingType(), getLabel(),
					(String) getJsonObject().get(COMPONENT_KEY_PHOTO), (String) getJsonObject().get(COMPONENT_KEY_ICON), description);

			final View overlayLayout = layout.findViewById(R.id.overlayLayout);
			overlayLayout.setTag(this);
			overlayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Missing required inputs show their required marker and nothing is sent.
					if (getFormManager().highlightMissingInputs(getFormID()).isEmpty()) {
						MiscMethods.startTask(new SubmitFormTask(context));
					} else {
						showNotSent(context);
					}
				}
			});
		}

		return layout;
	}

	private void showNotSent(Context context) {
		StringManager sm = StringManager.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(sm.getString("dialog_error"));
		builder.setMessage(sm.getString(SystemTexts.FORM_NOT_SENT_MSG));
		builder.setPositiveButton(sm.getString("dialog_ok"), null);
		builder.show();
	}

	/**
	 * Sets fragment containing the form
	 */
	public void setFragment(ComponentPageFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * POSTs {"form_id", "lang", "values": {inputID: value}, "files": {inputID: {"name", "type",
	 * "data" (Base64)}}}; the values of upload inputs are content URIs, whose files are sent in
	 * "files" instead.
	 */
	private class SubmitFormTask extends AsyncTask<Object, Object, Boolean> {

		private Context context;
		private ProgressDialog progressDialog;
		// Copied, so inputs changed while the request runs do not touch the map being sent.
		private Map<String, Serializable> values = new HashMap<String, Serializable>(getFormManager().getFormValues(getFormID()));
		/**
		 * Taken when the task is constructed on the click; unlike the values, the set itself is
		 * not copied.
		 */
		private Set<String> uploadInputs = getFormManager().getUploadInputs(getFormID());

		public SubmitFormTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The uploading message shows when any upload input holds a value; for example, a form
			// whose only upload input is empty shows the submitting message.
			boolean uploading = false;
			for (String inputID : uploadInputs) {
				if (values.get(inputID) != null) {
					uploading = true;
				}
			}
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(StringManager.getInstance().getString(uploading ? SystemTexts.FORM_SUBMIT_UPLOADING : SystemTexts.FORM_SUBMIT_SUBMITTING));
			progressDialog.setIndeterminate(true);
			// Not cancellable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			try {
				JSONObject jsonValues = new JSONObject();
				JSONObject jsonFiles = new JSONObject();
				// An upload input's value is a content URI string. Its file is read whole into
				// memory and sent as Base64 without line breaks, named by the URI's last path
				// segment and typed by the content resolver.
				for (String inputID : values.keySet()) {
					if (uploadInputs.contains(inputID)) {
						Uri uri = Uri.parse((String) values.get(inputID));
						InputStream inputStream = context.getContentResolver().openInputStream(uri);
						JSONObject jsonFile = new JSONObject();
						jsonFile.put("name", uri.getLastPathSegment());
						jsonFile.put("type", context.getContentResolver().getType(uri));
						jsonFile.put("data", Base64.encodeToString(IOUtils.toByteArray(inputStream), Base64.NO_WRAP));
						inputStream.close();
						jsonFiles.put(inputID, jsonFile);
					} else {
						// Every other value is put under its input id unchanged.
						jsonValues.put(inputID, values.get(inputID));
					}
				}

				JSONObject jsonForm = new JSONObject();
				jsonForm.put("form_id", getFormID());
				jsonForm.put("lang", AppConfig.getInstance().getApplicationLanguage().getCode());
				jsonForm.put("values", jsonValues);
				jsonForm.put("files", jsonFiles);

				BasicHttpParams httpParams = new BasicHttpParams();
				// 30 seconds each for connecting and for waiting on data.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);

				HttpClient httpclient = new DefaultHttpClient(httpParams);

				HttpPost httpPost = new HttpPost((String) getJsonObject().get(COMPONENT_KEY_URL));

				// The body is sent as UTF-8 bytes with a JSON content type.
				ByteArrayEntity requestEntity = new ByteArrayEntity(jsonForm.toJSONString().getBytes("UTF-8"));
				requestEntity.setContentEncoding("UTF-8");
				requestEntity.setContentType("application/json");
				httpPost.setEntity(requestEntity);

				HttpResponse httpResponse = httpclient.execute(httpPost);

				// The whole response body is read as text and must be a JSON object.
				JSONObject responseJson = (JSONObject) new JSONParser().parse(IOUtils.toString(httpResponse.getEntity().getContent()));
				// A missing or false "result" means the form was not taken.
				result = Boolean.TRUE.equals(responseJson.get("result"));
			} catch (Throwable e) {
				// Any failure, whether reading a file, the network, parsing or a cast, leaves
				// result false and ends in the not-sent dialog.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			progressDialog.dismiss();

			if (sent) {
				// Highlighting is cancelled and the form cleared only when the server took it; on
				// failure the inputs keep their values for another try.
				getFormManager().cancelHighlighting();
				fragment.clearForm(getFormID());

				// An optional confirmation, shown only when the component names a dialog string
				// id.
				if (getJsonObject().get(COMPONENT_KEY_DIALOG) != null) {
					StringManager sm = StringManager.getInstance();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(sm.getString((String) getJsonObject().get(COMPONENT_KEY_DIALOG)));
					builder.setPositiveButton(sm.getString("dialog_ok"), null);
					builder.show();
				}
			} else {
				showNotSent(context);
			}
		}
	}

}
