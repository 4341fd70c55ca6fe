/*
 * Shows one image full screen in a zoomable, pannable view, taking its path from the launching
 * intent under IMAGE_PATH_TAG. onCreate sets up the view and starts an AsyncTask. The task
 * resolves the path and its storage location off the main thread and falls back to a bundled
 * missing-image file. onPostExecute then hands the result to the view as a file URI or as an
 * asset. The path is written to the saved state so it survives recreation.
 */
package com.tallera.android.lib.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.ixmevik.miscandroid.MiscMethods;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tallera.android.lib.R;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.Location;

public class ImageActivity extends Activity {

    /**
     * Holds the path passed in the intent. The background task may replace it with the fallback
     * image name, and whichever value is current is the one that gets saved.
     */
    private String fileName;

    public static final String IMAGE_PATH_TAG = "image_path";

    @Override
    protected void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the path from the intent. A recreated instance reads it from saved
        // state and then finishes itself, so the image is only shown on a first launch.
        if (savedInstanceState == null) {
            fileName = getIntent().getStringExtra(IMAGE_PATH_TAG);
        } else {
            fileName = savedInstanceState.getString(IMAGE_PATH_TAG);
            finish();
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.zoomed_image);

        final SubsamplingScaleImageView view = (SubsamplingScaleImageView) findViewById(R.id.fulscreen_image);
        view.setBackgroundColor(getResources().getColor(R.color.image_activity_semi_transparent_background));
        view.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
        view.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);

        final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            Location location;
            String filePath;

            @Override
            protected Object doInBackground(Object... params) {
                // Both lookups run here, off the main thread. A null location is taken to mean the
                // file is unavailable and triggers the fallback below.
                location = FileLoader.getInstance().getLocation(ImageActivity.this, fileName, null);
                filePath = FileLoader.getInstance().getPath(ImageActivity.this, fileName, null);

                if (location == null) {
                    fileName = "__system_image_missing.png";
                    location = FileLoader.getInstance().getLocation(ImageActivity.this, fileName, null);
                    filePath = FileLoader.getInstance().getPath(ImageActivity.this, fileName, null);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // Locations other than FILESYSTEM and ASSETS, or a fallback that also resolved to
                // null, leave the view without an image.
                if (location != null) {
                    switch (location) {
                        case FILESYSTEM:
                            view.setImage(ImageSource.uri(filePath));
                            break;
                        case ASSETS:
                            view.setImage(ImageSource.asset(filePath));
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        MiscMethods.startTask(task);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(IMAGE_PATH_TAG, fileName);
        super.onSaveInstanceState(outState);
    }
}
