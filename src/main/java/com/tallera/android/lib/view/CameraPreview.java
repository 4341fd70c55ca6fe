/*
 * Shows a live camera preview in this surface and passes each preview frame to an optional outside
 * callback. Creating the surface starts the preview. Setup shows a loading dialog, then on the
 * main thread and under lockObject opens the first back-facing camera, sets orientation, preview
 * size, flash and a reusable frame buffer, and starts the preview and a repeating autofocus loop.
 * stopPreview releases the camera on a background thread under the same lock. Size and flash
 * changes restart the preview.
 */
package com.tallera.android.lib.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;

import java.util.List;

/**
 * 
 * Preview for the camera view.
 * 
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    //object for synchronizing opening/closing camera
    private static final Object lockObject = new Object();

    //Reference to the camera object
    private Camera  camera  		        = null;

    //Reference to buffer for camera previews
    private byte[] previewBuffer;

    //reference to preview callback
    private Camera.PreviewCallback previewCallback = null;

    //Handler for execution delayed code ing main thread
    private Handler autoFocusHandler 		= new Handler();

    //surface holder
    private SurfaceHolder mHolder;

    //surface size
    private int width, height;

    /**
     * {@inheritDoc}
     */
    public CameraPreview(Context context) {
        super(context);
        init();
    }

    /**
     * {@inheritDoc}
     */
    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * {@inheritDoc}
     */
    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the view.
     */
    private void init() {
        mHolder = getHolder();
        // Registering this view is what starts the camera, because the holder's surfaceCreated
        // call leads to startPreview.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    //auto focus callback for camera object
    private Camera.AutoFocusCallback autoFocusCallback 	= new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules the next focus attempt 999 ms after this one ends, whether or not it
            // succeeded, so focusing repeats while doAutoFocus keeps restarting it.
            autoFocusHandler.postDelayed(doAutoFocus, 999);
        }
    };

    //runnable for focusing the preview
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // The loop ends here once previewOn is false, which stopPreview sets before releasing
            // the camera; if autoFocus throws, no callback fires and the loop ends too.
            if (previewOn==true) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceCreated is only ever set to true, so this starts the preview for the view's first
        // surface only; later surface creations do nothing here.
        if (surfaceCreated==false) {
            surfaceCreated = true;
            startPreview();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void surfaceDestroyed(SurfaceHolder holder) {}

    /**
     * {@inheritDoc}
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        this.width 		= w;
        // The size is stored even while the preview is off, so the next startPreview picks its
        // preview size from the latest surface dimensions.
        this.height 	= h;
        if (mHolder.getSurface() == null || previewOn==false)
            return;
        // Restarting reopens the camera, which recomputes orientation and preview size for the new
        // surface.
        stopPreview();
        startPreview();
    }

    /**
     * Set preview callback.
     * @param previewCallback
     */
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        // Read on every frame in onPreviewFrame; null turns forwarding off.
        this.previewCallback = previewCallback;
    }

    /**
     * Gives a reference to the camera object or null, if the camera cannot be initialized.
     */
    public Camera getCamera() {
        // Null until startPreview has opened a camera, and null again after stopPreview has
        // released it.
        return camera;
    }

    /**
     * Stop displaying the live camera preview in the view.
     */
    public void stopPreview() {
        // The release runs on a background thread and holds lockObject, so it cannot interleave
        // with the camera setup in startPreview.
        AsyncTask<Object, Object, Object> stopPreviewAsyncTask = new AsyncTask<Object, Object, Object>() {

            /* (non-Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Object doInBackground(Object... params) {
                synchronized (lockObject) {
                    if (camera != null) {
                        try {
                            // The frame callback and autofocus are detached before stopping, and
                            // previewOn is cleared before release, so a pending doAutoFocus run
                            // skips the camera.
                            camera.setPreviewCallback(null);
                            camera.cancelAutoFocus();
                            camera.stopPreview();
                            previewOn = false;
                            camera.release();
                            // Clearing the field lets the camera == null check in startPreview
                            // open a new camera later.
                            camera = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }
        };
        stopPreviewAsyncTask.execute();
    }

    private boolean surfaceCreated 			   = false;
    private boolean previewOn 			       = false;

    /**
     * Start displaying the live camera preview in the view.
     */
    public void startPreview() {

        AsyncTask<Object, Object, Object> startPreviewAsyncTask = new AsyncTask<Object, Object, Object>() {

            // A non-cancelable loading dialog is shown from onPreExecute and dismissed when setup
            // finishes or the task is cancelled.
            Dialog dialog = new Dialog(getContext(), R.style.Tallera_Theme_LoadingDialog) {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                protected void onCreate(Bundle savedInstanceState) {
                    // On Lollipop and later the dialog draws the status bar itself, tinted with
                    // the configured dark header color when a configuration object is loaded.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        if (AppConfig.getInstance().getConfigObject() != null)
                            getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
                    }

                    super.onCreate(savedInstanceState);
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
                    setContentView(R.layout.dialog_loading);
                }
            };

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                dialog.setCancelable(false);
                dialog.show();
            }

            /* (non-Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Object doInBackground(Object... params) {
                // Nothing runs in the background, so all camera setup happens in onPostExecute on
                // the main thread, after the dialog is shown.
                return null;
            }

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(Object result) {

                synchronized (lockObject) {
                    // Setup is skipped when a camera is already held or no surface exists yet; the
                    // dialog is still dismissed below.
                    if (camera == null	&& surfaceCreated==true) {
                        try {

                            WindowManager 	wm 		= (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                            final Display 	display = wm.getDefaultDisplay();

                            final int 		rotation 	= display.getRotation();
                            int 			degrees 	= 0;

                            // Maps the display rotation constant to degrees, for example
                            // ROTATION_90 to 90; degrees stays 0 for any other value.
                            switch (rotation) {
                                case    Surface.ROTATION_0:
                                    degrees = 0;
                                    break;
                                case    Surface.ROTATION_90:
                                    degrees = 90;
                                    break;
                                case    Surface.ROTATION_180:
                                    degrees = 180;
                                    break;
                                case    Surface.ROTATION_270:
                                    degrees = 270;
                                    break;
                            }

                            // open the first back facing camera; cameraInfo stays null if there is none
                            Camera.CameraInfo	cameraInfo 		= null;
                            // The search stops at the first back-facing camera, which is opened
                            // right away.
                            for ( int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++ ) {
                                Camera.CameraInfo info = new Camera.CameraInfo();
                                Camera.getCameraInfo( camIdx, info );
                                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                    cameraInfo = info;
                                    camera = Camera.open(camIdx);
                                    break;
                                }
                            }

                            // cameraInfo only ever holds back-facing info, so the second branch
                            // applies: a sensor orientation of 90 gives 90 at ROTATION_0 and (90 -
                            // 90 + 360) % 360 = 0 at ROTATION_90; adding 360 keeps the result
                            // non-negative.
                            int 	orientation 	= (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (cameraInfo.orientation + degrees) % 360 : (cameraInfo.orientation - degrees + 360) % 360;
                            camera.setDisplayOrientation(orientation);

                            Camera.Parameters parameters = camera.getParameters();
                            // width and height come from the last surfaceChanged call, so they are
                            // 0 if none has happened yet.
                            Camera.Size 		previewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), width, height);

                            if (previewSize!=null) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                                parameters.setPreviewSize(previewSize.width, previewSize.height);
                            }

                            //get flash mode
                            String flashMode = null;
                            // Torch is preferred and ends the search, while on is only remembered;
                            // a list of off, on, torch gives torch, and a list of off, on gives
                            // on.
                            List<String> modeList = camera.getParameters().getSupportedFlashModes();
                            if (modeList!=null) {
                                for (String mode : modeList) {
                                    if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
                                        flashMode = mode;
                                        break;
                                    }
                                    if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON))
                                        flashMode = mode;
                                }
                            }
                            // With flashOn false no flash mode is set, and the camera keeps its
                            // own default.
                            if (flashOn) {
                                if (flashMode!=null)
                                    parameters.setFlashMode(flashMode);
                                else
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }

                            // The buffer below is sized from this same parameters object, so it
                            // follows the chosen preview size and format.
                            camera.setParameters(parameters);
                            //prepare buffer for preview frames
                            int bufferSize = (int) (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8.0f * (parameters.getPreviewSize().height * parameters.getPreviewSize().width));
                            // One frame takes bits per pixel / 8 times width times height bytes;
                            // for NV21 at 12 bits and 640x480 that is 1.5 * 307200 = 460800 bytes.
                            previewBuffer = new byte[bufferSize];
                            camera.addCallbackBuffer(previewBuffer);
                            // With buffered callbacks a frame is delivered only while a buffer is
                            // queued, and onPreviewFrame re-queues this single buffer after each
                            // frame.
                            camera.setPreviewCallbackWithBuffer(CameraPreview.this);
                            camera.setPreviewDisplay(mHolder);
                            camera.startPreview();
                            previewOn = true;
                            camera.autoFocus(autoFocusCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                dialog.dismiss();
            }

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onCancelled()
             */
            @Override
            protected void onCancelled() {
                dialog.dismiss();
                super.onCancelled();
            }
        };
        startPreviewAsyncTask.execute();

    }

    /**
     * Get optimal preview size for screen dimensions.
     * @param sizes List of camera sizes
     * @param previewWidth Surface width
     * @param previewHeight Surface height
     * @return Optimal size or null
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int previewWidth, int previewHeight) {
        // Ratios are height / width, and a size matches when its ratio is within 0.25 of the
        // surface's; among matches, the height closest to the surface height wins. For a 1920x1080
        // surface (0.5625), 1280x720 has a height difference of 360 and beats 640x480 (ratio 0.75,
        // difference 600).
        final double 		ASPECT_TOLERANCE 	= 0.25;
        // If width is 0, the ratio is infinite and every size fails the tolerance check; if height
        // is 0 too, it is NaN, the comparison is false and no size is skipped.
        double 				targetRatio 		= (double) previewHeight / previewWidth;
        Camera.Size 		optimalSize 		= null;
        double 				minDiff 			= Double.MAX_VALUE;

        int targetHeight = previewHeight;
        if (sizes==null)
            return null;
        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignoring the requirement
        if (optimalSize == null) {
            // Fallback when no size matched the ratio: the closest height wins, whatever the
            // shape.
            minDiff 	= Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff 	= Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /* (non-Javadoc)
     * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewCallback!=null) {
            previewCallback.onPreviewFrame(data, camera);
        }
        // The same buffer is handed back after the callback returns, so the next frame overwrites
        // data; a callback that keeps a frame must copy it first.
        camera.addCallbackBuffer(previewBuffer);
    }

    private boolean flashOn = false;
    /**
     * Sets whether the flash is on.
     */
    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
        // Restarting applies the new flash setting; with no open camera, the next startPreview
        // picks it up.
        if (camera != null) {
            stopPreview();
            startPreview();
        }
    }

    /**
     * Returns whether the flash is on.
     */
    public boolean isFlashOn() {
        return flashOn;
    }

}
