/*
 * Scans barcodes from a live camera preview with ZBar and turns each accepted code into either a
 * page to open or an alert dialog. setArguments reads the page config into QRPage and copies its
 * domain, app id and two lookup lists into fields, and onCreateTallera builds the scanner.
 * onActionBarCreated installs a one-shot preview callback that adds a flash button when the camera
 * supports it, then swaps in the scanning callback. That callback counts each decoded string
 * across frames and hands any string seen twice to onBarcodeScannded, which stops the preview and
 * calls the static resolveBarcode. pauseQR and resumeQR stop or start the preview together with
 * the continue overlay.
 */
package com.tallera.android.lib.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.fragments.face.AbstractMainActivityFragment;
import com.tallera.android.lib.pages.qr.QRObject;
import com.tallera.android.lib.pages.qr.QRPage;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.view.CameraPreview;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.simple.JSONObject;

public class QRFragment extends AbstractMainActivityFragment {

    static {
        // A static initializer runs once, when the class is first loaded, so the native library is
        // loaded before any instance builds its ImageScanner.
        System.loadLibrary( "iconv" );
    }

    /**
     * resolveBarcode reports its outcome through these methods: a matching object, a host that is
     * not the configured domain, an unknown node id, a wrong app id, or an unusable or unknown
     * code.
     */
    public interface ResolveBarcodeCallback {

        void onObjectFound(QRObject object);
        void onDomainError();
        void onUrlError();
        void onAppIdError();
        void onBarcodeError();
    }

    /**
     * These four fields stay null until setArguments copies them from the QRPage config;
     * resolveBarcode reads them on each scanned code.
     */
    private String appID = null;
    private String domain = null;
    private List<QRObject> urls = null;
    private List<QRObject> codes = null;
    private CameraPreview cameraPreview;
    private View continueButton;
    private View flashButton = null;
    private QRPage qrPage;
    private ImageScanner scanner;

    /**
     * A decoded string must be counted this many times before it is acted on. A string read in one
     * frame has count 1; a second read brings it to 2 and triggers resolution.
     */
    private final int THRESHOLD_COUNT = 2;

    /**
     * Per-string read counts, shared across preview frames. The whole map is cleared once any
     * string reaches the threshold, so counts for other strings are dropped too.
     */
    private Map<String,Integer> codeCountsMap = new HashMap<String,Integer>();

    /**
     * A string never seen before counts as 0.
     */
    private int getCount(String code) {

        return codeCountsMap.containsKey( code ) ? codeCountsMap.get( code ) : 0;
    }

    private void addCount(String code) {

        codeCountsMap.put( code , getCount( code ) + 1 );
    }

    @Override
    public void onCreateTallera(Bundle savedInstanceState) {

        scanner = new ImageScanner();
        // Density 1 on both axes makes ZBar scan every column and every row of the frame.
        scanner.setConfig(0, Config.X_DENSITY, 1);
        scanner.setConfig(0, Config.Y_DENSITY, 1);
    }

    @Override
    public void setArguments(Bundle args) {

        super.setArguments(args);

        // The arguments must hold a JSONObject under "config". Everything the fragment later reads
        // (lists, title, texts, precache) comes from the QRPage built here.
        qrPage = new QRPage( (JSONObject) args.getSerializable( "config" ) );
        appID = qrPage.getAppID();
        domain = qrPage.getDomain();
        urls = qrPage.getUrlList();
        codes = qrPage.getCodeList();
    }

    private View fragmentView = null;

    @Override
    public View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The camera permission is requested only on Android M and later, and only if not yet
        // granted. The view is inflated either way, without waiting for the user's answer.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {

            ActivityCompat.requestPermissions(getActivity(),new String[]{ Manifest.permission.CAMERA },1733);
        }

        // The view is inflated once and reused; on later calls it is detached from its old parent
        // first, if it still has one, since a view can have only one parent.
        if ( fragmentView != null ) {

            if ( fragmentView.getParent() != null ) {

                ((ViewGroup)fragmentView.getParent()).removeView( fragmentView );
            }
        } else {

            // attachToRoot is false, so the caller attaches the view. The preview, continue button
            // and listener are set up only on this first inflation and reused afterwards.
            fragmentView = inflater.inflate(R.layout.fragment_qr, container, false);

            cameraPreview = (CameraPreview)fragmentView.findViewById(R.id.cameraPreview);

            continueButton = fragmentView.findViewById(R.id.continueButtonLayout);
            // Tapping the continue overlay restarts scanning through resumeQR.
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeQR();
                }
            });
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreatedTallera(Bundle savedInstanceState) {
    }

    private void pauseQR() {

        // Stopping the preview also shows the continue button's parent layout, so the user has to
        // tap to scan again.
        cameraPreview.stopPreview();
        ((ViewGroup)continueButton.getParent()).setVisibility( View.VISIBLE );
    }

    private void resumeQR() {

        // Restarting the preview hides that same layout again.
        cameraPreview.startPreview();
        ((ViewGroup)continueButton.getParent()).setVisibility( View.GONE );
    }

    /**
     * Set on the first resume so that only the first onResume starts the camera by itself.
     */
    private boolean resumedAfterCreate = false;

    @Override
    public void onPauseTallera() {

        // Leaving the fragment stops the preview and shows the continue overlay.
        pauseQR();
    }

    @Override
    public void onResumeTallera() {

        // Later resumes leave the preview stopped with the overlay shown by onPauseTallera, so
        // scanning restarts only when the user taps continue.
        if ( ! resumedAfterCreate ) {

            resumedAfterCreate = true;
            resumeQR();
        }
    }

    @Override
    public void onDestroyTallera() {

    }

    @Override
    public void onActionBarCreated() {

        // This first callback handles only one frame. It checks flash support using the live
        // Camera handle, then replaces itself with the scanning callback. It needs cameraPreview,
        // so onCreateViewTallera must already have run.
        cameraPreview.setPreviewCallback(new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

                // Torch mode wins and ends the loop. "on" is kept only if torch does not follow.
                // For [off, on, torch] flashMode becomes "on", then "torch". Only whether
                // flashMode is null is used afterwards.
                List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                String flashMode = null;
                if(flashModes != null) {
                    for (String currentFlashMode : flashModes) {
                        if (currentFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashMode = currentFlashMode;
                            break;
                        }
                        if (currentFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
                            flashMode = currentFlashMode;
                        }
                    }
                }

                if(flashMode != null) {
                    // The flash button is created and added only when torch or on mode is
                    // supported.
                    flashButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_flash);
                    flashButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button's selected state is toggled and passed to the preview as
                            // the flash on/off flag, so the two stay in step.
                            flashButton.setSelected(!flashButton.isSelected());
                            cameraPreview.setFlashOn(flashButton.isSelected());
                        }
                    });
                    getRightBar().addView(flashButton);
                }

                // From here on, every preview frame goes through this scanning callback.
                cameraPreview.setPreviewCallback( new Camera.PreviewCallback() {

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {

                        try {

                            Camera.Parameters parameters = camera.getParameters();
                            Camera.Size size = parameters.getPreviewSize();

                            // "Y800" is 8-bit grayscale. ZBar reads width*height bytes, which in
                            // the default NV21 preview format are the luminance plane at the start
                            // of the buffer.
                            Image barcode = new Image(size.width, size.height, "Y800");
                            barcode.setData(data);

                            // scanImage returns the number of symbols found, so 0 means the frame
                            // held no readable code.
                            int result = scanner.scanImage(barcode);

                            if (result != 0) {

                                SymbolSet symbols = scanner.getResults();
                                // Only the first symbol of a frame is counted, so several codes in
                                // one frame add just one count.
                                for (Symbol sym : symbols) {

                                    addCount( sym.getData() );
                                    break;
                                }

                                List<String> doneCodes = new ArrayList<String>();
                                for ( String barcodeString : codeCountsMap.keySet() ) {

                                    if ( getCount( barcodeString ) >= THRESHOLD_COUNT ) {

                                        doneCodes.add( barcodeString );
                                    }
                                }

                                // Each string at the threshold is passed on to be resolved.
                                for ( String barcodeString : doneCodes ) {

                                    onBarcodeScannded( barcodeString );
                                }

                                // Clearing after a hit means the same code needs two fresh reads
                                // before it is resolved again.
                                if ( ! doneCodes.isEmpty() ) {

                                    codeCountsMap.clear();
                                }
                            }

                        }catch(Exception e){

                            // A failure in one frame is printed and that frame is skipped; the
                            // next frame is scanned normally.
                            e.printStackTrace();
                        }
                    }
                }

                );
            }
        });
    }

    /**
     * Stopping the preview first keeps further frames, and so further hits, from arriving while
     * the result or dialog is shown. Each outcome below either restarts the preview or leaves it
     * stopped.
     */
    private void onBarcodeScannded( final String barcode ) {

        cameraPreview.stopPreview();

        resolveBarcode( barcode , domain , appID , urls , codes , new ResolveBarcodeCallback() {

            @Override
            public void onObjectFound( QRObject qrObject ) {

                // pauseQR runs before the page opens, so coming back shows the continue overlay
                // instead of scanning at once.
                pauseQR();
                getMainActivity().showPage( qrObject.getTarget() , qrObject.getData() , QRFragment.this );
            }

            @Override
            public void onDomainError() {

                // Host differs from the configured domain. OK passes the raw barcode to
                // MiscMethods.viewWeb and leaves scanning paused. Cancel restarts the preview
                // directly.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(barcode);
                alertDialogBuilder.setMessage( StringManager.getInstance().getString( "barcode_effdomain_not_found_msg" ) );
                // The dialog cannot be dismissed without a button, because only the buttons
                // restart the preview or pause it.
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton( StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int i) {

                        pauseQR();
                        MiscMethods.viewWeb(getActivity(), barcode);
                    }
                });

                alertDialogBuilder.setNegativeButton( StringManager.getInstance().getString("dialog_cancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {

                        cameraPreview.startPreview();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

            @Override
            public void onBarcodeError() {

                // Unknown plain code, or a URL that could not be parsed. The single button resumes
                // scanning.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(barcode);
                alertDialogBuilder.setMessage( StringManager.getInstance().getString("barcode_error_msg") );
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton( StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {

                        cameraPreview.startPreview();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

            @Override
            public void onAppIdError() {

                // Right domain but wrong app id segment. Handled like the domain error: open the
                // barcode on the web, or resume scanning.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(barcode);
                alertDialogBuilder.setMessage( StringManager.getInstance().getString( "barcode_appid_not_found_msg" ) );
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton( StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int i) {

                        pauseQR();
                        MiscMethods.viewWeb(getActivity(), barcode);
                    }
                });

                alertDialogBuilder.setNegativeButton( StringManager.getInstance().getString("dialog_cancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {

                        cameraPreview.startPreview();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

            @Override
            public void onUrlError() {

                // Right domain and app id, but no urlList entry has the node id. OK resumes
                // scanning.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(barcode);
                alertDialogBuilder.setMessage( StringManager.getInstance().getString("barcode_nodeid_not_found_msg") );
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton( StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {

                        cameraPreview.startPreview();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });
    }

    /**
     * Static and free of fragment state, so callers can resolve a string with their own lists.
     * Plain codes are matched to codeList ids by exact, case-sensitive equality.
     */
    public static void resolveBarcode( String barcode, String domain, String appID, List<QRObject> urlList, List<QRObject> codeList, ResolveBarcodeCallback callback ) {

        UrlValidator urlValidator = new UrlValidator();
        // The default UrlValidator accepts only http, https and ftp URLs. Any other string is
        // treated as a plain code.
        if ( ! urlValidator.isValid( barcode ) ) {

            QRObject target = null;
            for ( QRObject code : codeList ) {

                if ( code.getId().equals( barcode ) ) {

                    target = code;
                    break;
                }
            }

            if ( target != null ) {

                callback.onObjectFound( target );
            } else {

                callback.onBarcodeError();
            }

            return;
        }

        URL url = null;
        try {

            url = new URL( barcode );

            // A string that passes UrlValidator is expected to be http(s)://domain/appID/nodeID.
            // The path "/a/b" splits into ["", "a", "b"], so index 1 is the app id and index 2 the
            // node id. A path with fewer than two segments is a code that cannot be read.
            if ( url.getHost().equalsIgnoreCase( domain ) ) {

                // A trailing slash adds no segment. "/app1/" splits into ["", "app1"], so reading
                // paths[2] throws and the code is reported as a barcode error.
                String paths[] = url.getPath().split( "/" );

                String id = paths[ 1 ];
                String nodeId = paths[ 2 ];

                // The host and app id are compared ignoring case, but the node id must match an
                // urlList id exactly.
                if ( id.equalsIgnoreCase( appID ) ) {

                    List<QRObject> list = urlList;
                    QRObject target = null;
                    for ( QRObject obj : list ) {

                        if ( obj.getId().equals( nodeId ) ) {

                            target = obj;
                            break;
                        }
                    }

                    if ( target != null ) {

                        callback.onObjectFound( target );
                    } else {

                        callback.onUrlError();
                    }
                } else {

                    callback.onAppIdError();
                }
            } else {

                callback.onDomainError();
            }
        } catch ( MalformedURLException | ArrayIndexOutOfBoundsException e1 ) {

            // A URL the URL class rejects, or a path too short, ends in onBarcodeError.
            e1.printStackTrace();

            callback.onBarcodeError();
        }
    }

    @Override
    public String getTitle() {

        // These overrides delegate to qrPage, so they need setArguments to have run first.
        return qrPage.getTitle();
    }

    @Override
    public Map<String, Map<String, String>> getInlineTexts() {

        return qrPage.getInlineTexts();
    }

    @Override
    public List<String> getPrecache() {

        return qrPage.getPrecache();
    }
}
