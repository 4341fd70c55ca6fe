/*
 * Process-wide singleton that locks the app by saving a password in the private file "lock". The
 * lock counts as set exactly when that file exists. lock writes or overwrites the password, and
 * unlock compares it before deleting the file.
 */
package com.tallera.android.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class TalleraAppLock {

	private static final String FILE_NAME_LOCK = "lock";
	private static final String TAG = "TalleraLib TalleraAppLock";
	private static TalleraAppLock instance = null;
	
	public static TalleraAppLock getInstance() {

		if (instance == null) instance = new TalleraAppLock();
		return instance;
	}
	
	private TalleraAppLock() {}

	public boolean lock(Context context, String password) {

		boolean success = false;
		FileOutputStream fos = null;

		try {

			fos = context.openFileOutput(FILE_NAME_LOCK, Context.MODE_PRIVATE);
			// The password is stored as raw UTF-8 bytes; a new lock replaces any earlier password.
			fos.write(password.getBytes(Charset.forName("UTF-8")));
			success = true;

		} catch (IOException e) {

			Log.e(TAG, "Unable to lock the application: " + e.getMessage());
			e.printStackTrace();

		} finally {

			if (fos != null) {

				try {

					fos.close();

				} catch (IOException e) {}
			}
		}
		
		return success;
	}

	public boolean unlock(Context context, String password) {

		boolean success = false;
		FileInputStream fis = null;

		try {

			fis = context.openFileInput(FILE_NAME_LOCK);
			String passwd = IOUtils.toString(fis);
			if (isLocked(context)) {
			
				
				// The supplied password must equal the whole file content exactly; on a match,
				// success reports whether the file was actually deleted.
				if (password.equals(passwd)) {
				
					success = context.deleteFile(FILE_NAME_LOCK);
				
				} else success = false;
			} else success = true;

		} catch (IOException e) {

			Log.e(TAG, "Unable to read the lock file: " + e.getMessage());
			e.printStackTrace();

		} finally {

			if (fis != null) {

				try {

					fis.close();

				} catch (IOException e) {}
			}
		}

		return success;
	}
	
	public boolean isLocked(Context context) {
		
		// Locked state is decided by the file's existence alone, whatever its content.
		return new File(context.getFilesDir(), FILE_NAME_LOCK).exists();
		
	}
}
