/*
 * Runs the FileLoader lookup and the BitmapFactory decode in doInBackground, which may download a
 * remote icon. onPostExecute, on the UI thread, then sets the bitmap on the image view.
 */
package com.tallera.android.lib.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an icon file through FileLoader off the UI thread and shows it in the image view. A
 * missing file or a failed decode gives null and leaves the view as it is; callers that care
 * override onPostExecute.
 */
public class LoadIconTask extends AsyncTask<Void, Void, Bitmap> {

	private Context context;

	private String iconName;

	private ImageView imageView;

	/**
	 * Passed to FileLoader, which calls it on the background thread when a download starts.
	 */
	private FileLoader.RemoteListener remoteListener;

	public LoadIconTask(Context context, String iconName, ImageView imageView, FileLoader.RemoteListener remoteListener) {
		super();
		this.context = context;
		this.iconName = iconName;
		this.imageView = imageView;
		this.remoteListener = remoteListener;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {

		InputStream is = FileLoader.getInstance().loadIconAsStream(context, iconName, remoteListener);
		Bitmap bitmap = null;
		if (is != null) {
			// decodeStream gives null for data it cannot decode; the stream is closed in both
			// cases.
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {

		if (bitmap != null) {
			// A null bitmap leaves whatever image the view already shows.
			imageView.setImageBitmap(bitmap);
		}
	}
}
