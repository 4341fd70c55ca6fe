/*
 * Loads one drawable off the main thread for a list row, preferring the photo and falling back to
 * the icon, then shows whichever view matches. Both IDs are resolved through StringManager to file
 * names and read via FileLoader. The icon field, set in the background, tells onPostExecute which
 * view gets the result.
 */
package com.tallera.android.lib.fragments.list;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.strings.StringManager;

import java.io.IOException;
import java.io.InputStream;

public class LoadImageTask extends AsyncTask<Void, Void, Drawable> {

    private ImageView photoView;

    private ImageView iconView;

    private String photoID;

    private String iconID;

    /**
     * True only when the result came from the icon; written in doInBackground and read in
     * onPostExecute after it.
     */
    private boolean icon = false;

    private FileLoader.RemoteListener remoteListener;

    public LoadImageTask(ImageView photoView, ImageView iconView, String photoID, String iconID, FileLoader.RemoteListener remoteListener) {
        super();
        this.photoView = photoView;
        this.iconView = iconView;
        this.photoID = photoID;
        this.iconID = iconID;
        this.remoteListener = remoteListener;
    }

    /**
     * A photo is returned as soon as its stream is read, even if decoding yields null. The icon is
     * tried only when photoID is null or photo loading throws. Streams are closed in finally
     * blocks.
     */
    protected Drawable doInBackground(Void... params) {
        Drawable result = null;
        InputStream inputStream = null;
        if (photoID != null) {
            try {
                String photoFile = StringManager.getInstance().getString(photoID);
                inputStream = FileLoader.getInstance().loadIconAsStream(photoView.getContext(), photoFile, remoteListener);
                result = Drawable.createFromStream(inputStream, photoFile);
                return result;
            } catch (Exception e) {
                // fall back to the icon
            } finally {
                if (inputStream != null) {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (iconID != null) {
            try {
                String iconFile = StringManager.getInstance().getString(iconID);
                inputStream = FileLoader.getInstance().loadIconAsStream(iconView.getContext(), iconFile, remoteListener);
                // Set before decoding, so a failure while decoding resets it to false in the
                // catch.
                icon = true;
                result = Drawable.createFromStream(inputStream, iconFile);
            } catch (Exception e) {
                icon = false;
            } finally {
                if (inputStream != null) {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Drawable result) {
        // With no drawable, the photo view keeps its space but is invisible and the icon view is
        // removed from the layout.
        if (photoView == null || iconView == null || result == null) {
            photoView.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.GONE);
        } else {
            if (icon) {
                iconView.setImageDrawable(result);
                photoView.setVisibility(View.INVISIBLE);
                iconView.setVisibility(View.VISIBLE);
            } else {
                photoView.setImageDrawable(result);
                photoView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
            }
        }
    }

}
