/*
 * Checks the update server, downloads a content zip, unpacks it into the app's external files
 * directory, deletes files not named in list.tallera, then reloads AppConfig. Work runs in
 * doInBackground, which reports progress as (downloaded, size) pairs; a negative downloaded value
 * switches the dialog to a spinner. A non-null result means the caller must handle the update
 * itself (an engine update or an oversized package) and goes to onUpdateAvailable. A null result,
 * including after a successful apply or a failure, goes to onUpdateFinished.
 */
package com.tallera.android.lib;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.update.Update;
import com.tallera.android.push.TalleraPushReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class LoadApplicationUpdateTask extends AsyncTask<Object, Long, Update> {

	/**
	 * This timestamp is written on a 304 reply, when an update is handed back to the caller, and
	 * after a package is applied.
	 */
	public static final String SHARED_PREFERENCES_KEY_LAST_CHECK = "update_last_checked";
	public static final String SHARED_PREFERENCES_KEY_UUID = "uuid";
	public static final String SHARED_PREFERENCES_NAME_UPDATES = "update_preferences";
	/**
	 * Default byte limit; a package larger than this is not downloaded here but returned to the
	 * caller, and args[0] can override it.
	 */
	private static final long UPDATE_SIZE_LIMIT = 500000L;
	private static final String TAG = "LoadApplicationUpdateTask";
	/**
	 * Created lazily on the first progress report, so a check that publishes no progress never
	 * shows a dialog.
	 */
	ProgressDialog dialog = null;
	String dialogTitle;
	String dialogMessage = null; 
	protected Context context;

	public abstract void onUpdateAvailable(Update update);
	public abstract void onUpdateFinished();

	/**
	 * Dialog strings are resolved here on the calling thread, so StringManager must be ready
	 * before the task is built.
	 */
	public LoadApplicationUpdateTask(Context c) {

		context = c;
		StringManager strings = StringManager.getInstance();
		dialogTitle = strings.getString("update_content_title");
		dialogMessage = strings.getString("update_content_message_downloading");
		TalleraPushReceiver.registerToGCM(c);
	}

	@Override
	protected Update doInBackground(Object... args) {

		// The args contract is that args[0] may be a Long size limit and args[1] may be an Update;
		// anything else is ignored.
		long updateSizeLimit = UPDATE_SIZE_LIMIT;
		Update update = null;
		
		if (args != null) {

			if (args.length >= 1 && args[0] != null && args[0] instanceof Long) {

				updateSizeLimit = (Long) args[0];
			}

			if (args.length >= 2 && args[1] != null && args[1] instanceof Update) {

				update = (Update) args[1];
			}
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		String updateURL = AppConfig.getInstance().getUpdateURL() + 1;
		SharedPreferences prefs = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE);
		// The UUID is generated once and persisted, so every later check sends the same id.
		String uuid = prefs.getString(SHARED_PREFERENCES_KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(SHARED_PREFERENCES_KEY_UUID, uuid).commit();
		}
		try {
			// A URL that already has a query gets "&uuid=…"; otherwise it gets "?uuid=…".
			updateURL += updateURL.contains("?") ? "&" : "?";
			updateURL += "uuid=" + URLEncoder.encode(uuid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpGet httpget = new HttpGet(updateURL);
		System.out.println(updateURL);
		
		try {

			HttpResponse response;

			// A caller-supplied Update skips the server check and goes straight to the size and
			// engine decisions.
			if (update == null) {

				response = httpclient.execute(httpget);
				// Any reply other than 200 with a body ends the task with null; only 304 also
				// counts as a completed check.
				if(200 == response.getStatusLine().getStatusCode() && response.getEntity() != null) {

					HttpEntity entity = response.getEntity();

					String json = IOUtils.toString(entity.getContent());
					JSONParser parser = new JSONParser();
					JSONObject jsonobj = (JSONObject) parser.parse(json);

					update = new Update(jsonobj);

				} else {

					System.out.println(response.getStatusLine());
					if (304 == response.getStatusLine().getStatusCode()) {

						TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();
					}
					return null;
				}
			}

			int length = 0;
			byte[] buffer = new byte[1024];
			long downloaded = 0;

			// An Update without a URL skips downloading and goes straight to pruning and the
			// config reload.
			if (update.getURL() != null) {
				System.out.println(update.getSize());
				// Engine updates and oversized packages are returned untouched for
				// onUpdateAvailable, after the last-check time is recorded.
				if (update.getEngine() != null) {
					TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();
					return update;
				} else if(update.getSize() > updateSizeLimit) {

					TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();
					return update;

				} else {

					httpget = new HttpGet(update.getURL());
					response = httpclient.execute(httpget);
					System.out.println(response.getStatusLine());
					// If the package request does not return 200, nothing is copied, but pruning
					// and the reload still run.
					if(200 == response.getStatusLine().getStatusCode()) {

						HttpEntity resEntity = response.getEntity();
						InputStream responseStream = resEntity.getContent();
						File cacheDir = context.getCacheDir();
						if (!cacheDir.exists()) {
							cacheDir.mkdirs();
						}
						File zipFile = new File(cacheDir.getAbsolutePath(), "update_temppackage.zip");
						if (zipFile.exists()) {
							zipFile.delete();
						}
						FileOutputStream fos = new FileOutputStream(zipFile);
						// Each chunk written publishes the running total against the announced
						// size.
						while((length = responseStream.read(buffer)) > 0) {
							fos.write(buffer, 0, length);
							downloaded += length;
							publishProgress(downloaded, update.getSize());
						}
						fos.close();
						responseStream.close();

						// Long.MIN_VALUE is the negative sentinel that onProgressUpdate takes as
						// the signal to switch to the spinner.
						publishProgress(Long.MIN_VALUE, update.getSize());//update to the indeterminate progress bar
						FileInputStream fis = new FileInputStream(zipFile);
						ZipInputStream zis = new ZipInputStream(fis);
						ZipEntry entry = null;
						Set<File> toCopy = new HashSet<File>();
						File tempDir = new File(cacheDir.getAbsolutePath() + File.separator + "update_tempfiles");
						if (!tempDir.exists()) {
							tempDir.mkdirs();
						}
						//clean temporary directory
						FileUtils.cleanDirectory(tempDir);
						// Extracted files are staged in tempDir, which is emptied before and after
						// the copy, so only this package's entries reach the external directory.
						while ((entry = zis.getNextEntry()) != null) {

							String fileName = entry.getName();
							System.out.println("ZIP " + fileName);
							File extracted = new File(tempDir.getAbsolutePath() + File.separator + fileName);
							// Entries whose canonical path leaves tempDir, such as "../x", are
							// logged and skipped.
							if (!isInsideDirectory(tempDir, extracted)) {
								Log.w(TAG, "Skipping zip entry outside of the target directory: " + fileName);
								continue;
							}
							fos = new FileOutputStream(extracted);
							while ((length = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, length);
								downloaded += length;
								publishProgress(downloaded, update.getSize());
							}
							fos.close();
							toCopy.add(extracted);
						}
						zis.closeEntry();
						zis.close();

						//copy all files from temporary directory
						File externalDir = context.getExternalFilesDir(null);
						if (!externalDir.exists()) {
							externalDir.mkdirs();
						}
						for (File file : toCopy) {
							// copyFileToDirectory places each file in externalDir under its own
							// file name.
							FileUtils.copyFileToDirectory(file, externalDir);
						}
						zipFile.delete();

						//clean temporary directory
						FileUtils.cleanDirectory(tempDir);
					}
				}
			}

			Set<String> talleraFileList = new HashSet<String>();
			// list.tallera names the files to keep; if it is missing, the IOException ends the
			// task before the pruning, the reload and the last-check update.
			talleraFileList.addAll(FileUtils.readLines(new File(context.getExternalFilesDir(null), "list.tallera")));

			//remove files which are not in the list
			Set<String> dirFileList = new HashSet<String>();
			// Only top-level names are compared. For example, with dir {a, b, list.tallera} and a
			// list holding only "a", both b and list.tallera are deleted.
			dirFileList.addAll(Arrays.asList(context.getExternalFilesDir(null).list()));
			dirFileList.removeAll(talleraFileList);
			for (String fileName : dirFileList) {

				File file = new File(context.getExternalFilesDir(null), fileName);
				System.out.println("DELETE " + fileName);
				if (file.exists()) {

					file.delete();
				}
			}

			// Reloaded after the files change, so AppConfig reads the new content.
			AppConfig.reload(context);

			TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();


		} catch (IOException e) {

			// Any I/O failure, including a missing list.tallera, ends the task with null, so
			// onUpdateFinished runs.
			Log.e(TAG, "IO Exception thrown while contacting the update server: " + e.getMessage());
			e.printStackTrace();

		} catch (ParseException e) {

			Log.e(TAG, "Parsing update has failed: " + e.getMessage());
			e.printStackTrace();
		}

		// A successful apply also returns null; a non-null result comes only from the early
		// returns above.
		return null;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {

		// The trailing separator stops a sibling such as update_tempfiles2 from passing the prefix
		// check.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onProgressUpdate(Long... values) {

		// values[0] is bytes processed so far and values[1] is the expected total size.
		long downloaded = values[0];
		long size = values[1];

		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog.setProgressNumberFormat(null);
			}
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		// A negative value marks the extraction phase: the horizontal dialog is dismissed and
		// replaced by a spinner.
		if (downloaded < 0) {

			if (dialog != null) {

				dialog.dismiss();
			}
			
			dialog = new ProgressDialog(context);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
			
		} else {

			// For example, 250000 of 500000 gives 50 on the 0–100 scale set above.
			dialog.setProgress((int) (downloaded / (float) size * 100f));
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Update result) {

		// The dialog is dismissed before either callback runs.
		if (dialog != null) dialog.dismiss();
		if (result == null) {

			onUpdateFinished();

		} else {

			onUpdateAvailable(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {

		// Cancelling only closes the dialog; neither onUpdateAvailable nor onUpdateFinished is
		// called.
		if (dialog != null) dialog.dismiss();
		super.onCancelled();
	}
}
