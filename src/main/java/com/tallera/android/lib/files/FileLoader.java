/*
 * Every public lookup runs getFile and then the asset check, so loadFileAsStream, getPath and
 * getLocation all follow the same search order, and each of them may start a remote download. The
 * singleton's only shared state is the remote cache on disk and its records in RemoteManager,
 * which getRemoteFile guards by being synchronized. loadPage adds optional decoding on top of
 * loadFileAsStream. Returned streams are not closed here, so the caller must close them.
 */
package com.tallera.android.lib.files;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.Settings;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppRemote;
import com.tallera.android.lib.encryption.TalleraEncryption;
import com.tallera.android.lib.remote.RemoteFile;
import com.tallera.android.lib.remote.RemoteManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Finds the content files of the application. A plain name is looked for in the external files
 * directory (where content updates land), then in the files directory, then at the root of the
 * assets. A "rem://path" name is served from the remote cache, and downloaded from the configured
 * remote base URL when it is not cached yet. A file that cannot be found or loaded gives null.
 */
public class FileLoader {

	private static final String TAG = "Tallera FileLoader";

	/**
	 * Folder below the external files directory holding the downloaded remote files, next to the
	 * "effortixdbs" folder that holds their records.
	 */
	private static final String REMOTE_CACHE_FOLDER = "effremotefiles";

	/**
	 * Created eagerly; with the private constructor, getInstance is the only way to reach it.
	 */
	private static final FileLoader instance = new FileLoader();

	public static FileLoader getInstance() {
		return instance;
	}

	private FileLoader() {
	}

	/**
	 * Hears what happens to a remote file while it is looked up.
	 */
	public interface RemoteListener {

		/**
		 * Called on the thread running the lookup, for example a background task, before the
		 * download request is sent.
		 */
		void onRemoteInfo(RemoteInfo info);

		enum RemoteInfo {
			DOWNLOAD_STARTED
		}
	}

	/**
	 * Opens a page file (config, pages, countries, customers, traces). With encrypted page data the
	 * stream is decoded with the application key; a file that cannot be decoded gives null.
	 */
	public InputStream loadPage(Context context, String fileName, RemoteListener remoteListener) {

		InputStream inputStream = loadFileAsStream(context, fileName, remoteListener);
		// Decoded only when a stream was found and the build sets ENCRYPTED_PAGE_DATA.
		if (inputStream != null && Settings.ENCRYPTED_PAGE_DATA) {
			try {
				inputStream = TalleraEncryption.decodeStream(TalleraApplication.getInstance().getKey(), inputStream);
			} catch (IOException e) {
				Log.e(TAG, "Cannot decode page " + fileName + ": " + e.getMessage());
				// The failed decode leaves the raw stream in inputStream, and it is closed here so
				// the failed page holds no open file.
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				inputStream = null;
			}
		}
		return inputStream;
	}

	public InputStream loadFileAsStream(Context context, String fileName, RemoteListener remoteListener) {

		InputStream inputStream = null;
		// A file on the file system wins over an asset with the same name.
		File file = getFile(context, fileName, remoteListener);
		try {
			if (file != null) {
				inputStream = new FileInputStream(file);
			} else if (isAsset(context, fileName)) {
				inputStream = context.getAssets().open(fileName);
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot open " + fileName + ": " + e.getMessage());
			inputStream = null;
		}
		return inputStream;
	}

	/**
	 * Uses the same lookup as any other file; decoding the image is up to the caller.
	 */
	public InputStream loadIconAsStream(Context context, String fileName, RemoteListener remoteListener) {

		return loadFileAsStream(context, fileName, remoteListener);
	}

	/**
	 * The absolute path for a file on the file system, the asset name for an asset, null when the
	 * file is nowhere.
	 */
	public String getPath(Context context, String fileName, RemoteListener remoteListener) {

		File file = getFile(context, fileName, remoteListener);
		if (file != null) {
			return file.getAbsolutePath();
		} else if (isAsset(context, fileName)) {
			return fileName;
		}
		return null;
	}

	public Location getLocation(Context context, String fileName, RemoteListener remoteListener) {

		// Runs the full lookup, so a remote name may be downloaded just to report where it is.
		if (getFile(context, fileName, remoteListener) != null) {
			return Location.FILESYSTEM;
		} else if (isAsset(context, fileName)) {
			return Location.ASSETS;
		}
		return null;
	}

	public AssetFileDescriptor getAssetsFileDescriptor(Context context, String path) {

		try {
			// Only assets can be opened this way; a file on the file system gives the warning and
			// null.
			return context.getAssets().openFd(path);
		} catch (IOException e) {
			Log.w(TAG, "Cannot open the asset " + path + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The file on the file system for the name: the cached remote file for a remote name, else the
	 * file in the external files directory, else the one in the files directory; null otherwise.
	 */
	private File getFile(Context context, String fileName, RemoteListener remoteListener) {

		if (fileName == null) {
			return null;
		}
		// The prefix is cut off, so the rest is the path below both the cache folder and the
		// remote base URL.
		if (fileName.startsWith(Settings.REMOTE_CONTENT_PREFIX)) {
			return getRemoteFile(context, fileName.substring(Settings.REMOTE_CONTENT_PREFIX.length()), remoteListener);
		}
		// getExternalFilesDir can return null when external storage is unavailable, and then that
		// source is skipped.
		File externalDir = context.getExternalFilesDir(null);
		if (externalDir != null && new File(externalDir, fileName).isFile()) {
			return new File(externalDir, fileName);
		}
		if (new File(context.getFilesDir(), fileName).isFile()) {
			return new File(context.getFilesDir(), fileName);
		}
		return null;
	}

	private boolean isAsset(Context context, String fileName) {

		if (fileName == null) {
			return false;
		}
		try {
			// An asset counts as present when it can be opened; the stream is closed straight
			// away.
			context.getAssets().open(fileName).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Gives the cached copy of a remote file, downloading it first when it is not cached. The least
	 * used files are removed while the cache is bigger than the configured maximum (bytes). One
	 * remote file is handled at a time, so a file is downloaded once even when it is asked for by
	 * several tasks.
	 */
	private synchronized File getRemoteFile(Context context, String path, RemoteListener remoteListener) {

		// Without external storage there is no cache, so nothing is downloaded either.
		File cacheDir = context.getExternalFilesDir(REMOTE_CACHE_FOLDER);
		if (cacheDir == null) {
			return null;
		}
		File cachedFile = new File(cacheDir, path);
		RemoteManager remoteManager = RemoteManager.getInstance();

		RemoteFile remoteFile = remoteManager.getRemoteFile(path);
		// Counted as cached only when the record and the file both exist; either one alone leads
		// to a fresh download that replaces the file and writes a new record.
		if (remoteFile != null && cachedFile.isFile()) {
			// Refreshing lastUsed affects which record the eviction below picks.
			remoteFile.setLastUsed(new Date());
			remoteManager.createOrUpdateRemoteFile(remoteFile);
			return cachedFile;
		}

		if (remoteListener != null) {
			remoteListener.onRemoteInfo(RemoteListener.RemoteInfo.DOWNLOAD_STARTED);
		}

		AppRemote remote = AppConfig.getInstance().getRemote();
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// The path is appended unchanged to the base URL, so any separating slash must already
			// be part of the base.
			HttpResponse response = httpClient.execute(new HttpGet(remote.getBaseUrl() + path));
			// Anything other than 200, or a response without a body, is a failure and nothing is
			// written.
			if (200 != response.getStatusLine().getStatusCode() || response.getEntity() == null) {
				Log.w(TAG, "Remote file " + path + " not loaded: " + response.getStatusLine());
				return null;
			}
			// Written beside the cached file first, so a broken download never looks cached.
			File tempFile = new File(cachedFile.getParentFile(), cachedFile.getName() + ".download");
			// Commons IO creates any missing parent folders, so paths with subfolders work.
			FileUtils.copyInputStreamToFile(response.getEntity().getContent(), tempFile);
			// A failed rename deletes the partial copy and returns null, leaving any earlier
			// cached file untouched.
			if (!tempFile.renameTo(cachedFile)) {
				tempFile.delete();
				return null;
			}
		} catch (IOException e) {
			Log.w(TAG, "Remote file " + path + " not loaded: " + e.getMessage());
			return null;
		}

		// The record is written only after the file is in place.
		Date now = new Date();
		remoteFile = new RemoteFile();
		remoteFile.setPath(path);
		remoteFile.setDownloaded(now);
		remoteFile.setLastUsed(now);
		remoteManager.createOrUpdateRemoteFile(remoteFile);

		long cacheSize = 0;
		// Adds up the length of every file MiscMethods lists for the cache folder.
		for (File file : MiscMethods.listFiles(cacheDir)) {
			cacheSize += file.length();
		}
		// Removes one record at a time, as getMostUnusedRemoteFile gives them, until the size is
		// within the maximum. For example, with a maximum of 10000000, 12000000 cached and a
		// 3000000-byte file removed, the size drops to 9000000 and the loop stops.
		while (cacheSize > remote.getMaxCache()) {
			RemoteFile unusedFile = remoteManager.getMostUnusedRemoteFile();
			// The file just fetched is the last to go: it is kept even when it alone is too big.
			if (unusedFile == null || path.equals(unusedFile.getPath())) {
				break;
			}
			File file = new File(cacheDir, unusedFile.getPath());
			// A missing file has length 0, so its record is dropped without lowering the size.
			cacheSize -= file.length();
			file.delete();
			remoteManager.deleteRemoteFile(unusedFile);
		}

		return cachedFile;
	}
}
