/*
 * Shows a configured set of points of interest and path traces on a Google map, lets the user
 * filter which lists are drawn, and lets the user switch the map type from action-bar buttons.
 * setArguments builds the page model from the "config" bundle entry and works out which lists
 * start selected, using the default flags and an optional "command" string. refreshMarkers redraws
 * everything from those selection arrays: it clears the map, adds markers and polylines on the UI
 * thread, and then fits the camera to the drawn points. Tapping a marker loads its photo into an
 * LRU bitmap cache before the info window opens, and tapping the window opens the POI's target
 * page. The final lifecycle overrides wrap the overridable lifecycle hooks in try/catch so that a
 * failing hook is printed rather than thrown.
 */
package com.tallera.android.lib.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.LooperPreparedAsyncTask;
import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.SeparatedListAdapter;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.activity.actionbar.MainActivityActionBarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.fragments.face.TalleraFragmentInterface;
import com.tallera.android.lib.fragments.face.MainActivityFragmentInterface;
import com.tallera.android.lib.pages.map.MapPage;
import com.tallera.android.lib.pages.map.Path;
import com.tallera.android.lib.pages.map.PathList;
import com.tallera.android.lib.pages.map.PathListGroup;
import com.tallera.android.lib.pages.map.Poi;
import com.tallera.android.lib.pages.map.PoiList;
import com.tallera.android.lib.pages.map.PoiListGroup;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;

/**
 * The map fragment also acts as the page fragment that MainActivity hosts, so it owns its own
 * action bar, the inline texts it registers, and the caches for marker and info-window icons.
 */
public class MapFragmentEff extends SupportMapFragment implements MainActivityFragmentInterface {

    /**
     * String-manager key for the text shown in an info window when the device location is unknown,
     * so that no distance can be computed.
     */
    private static final String SYSTEM_TEXT_DISTANCE_UNAVAILABLE = "distance_unavailable";
    /**
     * Divisor that turns the metre distance from Location.distanceTo into kilometres before
     * formatting. For example, 1500 m becomes 1.5.
     */
    private static final int METERS_TO_KILOMETERS = 1000;

    /**
     * Static, so a single pool is shared by every instance and every info-window icon load. It is
     * created lazily by getTaskExecutor.
     */
    private static Executor taskExecutor = null;

    private MainActivityActionBarHelper actionbarHelper;
    /**
     * A random UUID per instance keys this fragment's inline texts in StringManager. onCreate
     * registers them under this key and onDestroy removes them, so two map pages open at once do
     * not overwrite each other's texts.
     */
    private final String inlineTextsID = UUID.randomUUID().toString();

    @Override
    public String getInlineTextsID() {
        return inlineTextsID;
    }

    /**
     * Page model parsed from the "config" JSON in setArguments. It supplies the list groups,
     * title, inline texts and precache list.
     */
    private MapPage mapPage;

    /**
     * Keys accepted in the "command" argument. They are matched against the upper-cased command
     * name, so "group", "Group" and "GROUP" all select GROUP.
     */
    public enum Commands {
        GROUP, TRACE, BUBBLE
    }

    /**
     * Maps an upper-cased command name to the ids listed after its "=". For example,
     * "group=a|b;bubble=p1" yields GROUP→[a, b] and BUBBLE→[p1].
     */
    private Map<String, List<String>> cmdMap = new HashMap<>();

    /**
     * Each boolean[] in poiListsSelections is parallel to its group's getPoiLists(), so index i
     * says whether list i is drawn. The filter popup and refreshMarkers both read the same arrays.
     */
    List<PoiListGroup> poiListGroups = null;
    /**
     * Keyed by the group objects from mapPage. Lookups therefore rely on refreshMarkers and the
     * filter popup iterating those same instances.
     */
    Map<PoiListGroup, boolean[]> poiListsSelections = new HashMap<>();
    List<PathListGroup> pathListGroups = null;
    Map<PathListGroup, boolean[]> pathListsSelections = new HashMap<>();

    /**
     * Links each marker on the map back to its Poi for the info-window adapter and the click
     * listeners. refreshMarkers clears it before it re-adds markers.
     */
    Map<Marker, Poi> markersMap = new HashMap<>();
    /**
     * Map type chosen from the map-type popup. It is applied in onActivityCreatedTallera and again
     * whenever the user picks a type.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Keyed by Marker, so photos cached for markers that refreshMarkers has removed are not looked
     * up again and drop out as the LRU evicts them.
     */
    private LruCache<Marker, Bitmap> infoViewIconCache;
    /**
     * Keyed by the resolved icon string, so lists that share a marker icon share a single decoded
     * bitmap.
     */
    private LruCache<String, Bitmap> markerIconCache;

    /**
     * Runs before the view exists. Everything the map later needs (page model, command map,
     * selection arrays) is derived here, so refreshMarkers depends on it having run first.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // The bundle must hold a "config" JSONObject. Without it the cast or the MapPage
        // constructor receives null.
        mapPage = new MapPage((JSONObject) args.getSerializable("config"));

        // Entries are separated by ";", a name and its values by "=", and values by "|". Names are
        // upper-cased and trimmed; values are trimmed.
        String command = args.getString("command");
        // Reset on every call, so arguments set again do not accumulate commands from an earlier
        // bundle.
        cmdMap = new HashMap<>();

        if (command != null) {
            // For example, "trace=t1 | t2;bubble=p9" splits into "trace=t1 | t2" and "bubble=p9".
            String[] cmds = command.split(";");

            for (String cmdEntry : cmds) {
                // An entry without "=" gives a one-element array. Its command is still recorded
                // with an empty value list.
                String[] cmdSplit = cmdEntry.split("=");
                String cmd = cmdSplit[0];
                // Repeated names merge. "group=a;group=b" ends with GROUP→[a, b] because the
                // existing list is fetched and extended.
                List<String> vals = cmdMap.get(cmd.toUpperCase(Locale.getDefault()).trim());
                if (vals == null) vals = new ArrayList<>();
                // Only the part after the first "=" is read, and any further "=" sections are
                // ignored. "bubble=p1|p2" adds both p1 and p2.
                if (cmdSplit.length>  1) {
                    String[] val = cmdSplit[1].split("\\|");
                    for (String v : val) {
                        vals.add(v.trim());
                    }
                }
                cmdMap.put(cmd.toUpperCase(Locale.getDefault()).trim(), vals);
            }
        }

        poiListGroups = mapPage.getPoiListGroups();
        pathListGroups = mapPage.getPathListGroups();

        // With no commands, every list starts from its own isDefault flag.
        if (cmdMap.isEmpty()) {

            for (PoiListGroup group : poiListGroups) {
                boolean[] selections = new boolean[group.getPoiLists().size()];
                for (int i = 0; i < selections.length; i++) {
                    selections[i] = group.getPoiLists().get(i).isDefault();
                }
                poiListsSelections.put(group, selections);
            }

            for (PathListGroup group : pathListGroups) {
                boolean[] selections = new boolean[group.getPathLists().size()];
                for (int i = 0; i < selections.length; i++) {
                    selections[i] = group.getPathLists().get(i).isDefault();
                }
                pathListsSelections.put(group, selections);
            }

        } else {
            // With commands present, GROUP and TRACE override the defaults. A command map that
            // holds only BUBBLE still leaves both helpers returning null, so the defaults apply.
            for (PoiListGroup group : poiListGroups) {
                boolean[] selections = new boolean[group.getPoiLists().size()];
                for (int i = 0; i < selections.length; i++) {
                    PoiList poiList = group.getPoiLists().get(i);
                    // The value is null when no GROUP command exists, which falls back to the
                    // default. It is true when this list's id is named, and false otherwise. So
                    // "group=a" turns on list a and turns off every other POI list.
                    Boolean cmdOn = isGroupCmdOn(poiList.getId());
                    if (cmdOn == null) {
                        selections[i] = poiList.isDefault();
                    } else {
                        selections[i] = cmdOn;
                    }
                }
                poiListsSelections.put(group, selections);
            }

            for (PathListGroup group : pathListGroups) {
                boolean[] selections = new boolean[group.getPathLists().size()];
                for (int i = 0; i < selections.length; i++) {
                    PathList pathList = group.getPathLists().get(i);
                    Boolean cmdOn = isTraceCmdOn(pathList.getId());
                    if (cmdOn == null) {
                        selections[i] = pathList.isDefault();
                    } else {
                        selections[i] = cmdOn;
                    }
                }
                pathListsSelections.put(group, selections);
            }

        }
    }

    /**
     * Nests the SupportMapFragment view inside the blank page layout's RelativeLayout, which gives
     * the page a container around the map, whose root view onViewCreated passes to the action-bar
     * helper.
     */
    @Override
    public View onCreateViewTallera(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.fragmentLayout);
        // The map view comes from the superclass, so the final onCreateView must not call super
        // itself. It delegates here instead.
        layout.addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    /**
     * Configures the map once the activity exists, then draws the first set of markers. If getMap
     * returns null, nothing is set up or drawn.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onActivityCreatedTallera(Bundle savedInstanceState) {
        final GoogleMap map = getMap();
        if (map != null) {
            // setMyLocationEnabled throws when location permission is missing. The catch lets the
            // rest of the map setup go ahead without the location layer.
            try {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
            } catch (Throwable T) {
            }
            // Applies the type stored in mapType, which stays at normal until the map-type popup
            // changes it.
            map.setMapType(mapType);

            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.setInfoWindowAdapter(new EffInfoWindowAdapter());
            map.setOnInfoWindowClickListener(new EffInfoClickListener());

            // Returning true consumes the click, so the map's own centre-and-open behaviour is
            // skipped. showInfoWindow opens the window itself after the photo is cached.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    showInfoWindow(marker);
                    return true;
                }
            });

            // Draws the lists selected in setArguments. Later redraws come from the filter popup.
            refreshMarkers();

        }
    }

    /**
     * Opens a marker's info window and pans the camera to it. When the POI has a photo or icon,
     * the bitmap is loaded into infoViewIconCache first, because the info window is rendered from
     * getInfoContents at the moment it opens.
     */
    private void showInfoWindow(final Marker marker) {
        Poi poi = markersMap.get(marker);
        // Falls back from the photo to the icon. If both are null, the window opens straight away
        // with no image.
        String photo = poi.getPhoto();
        if (photo == null) {
            photo = poi.getIcon();
        }

        if (photo != null) {
            final String icon = StringManager.getInstance().getString(photo);
            // A cache hit skips the background task, so a repeat tap on the same marker opens
            // without delay or a dialog.
            if (infoViewIconCache.get(marker) != null) {
                marker.showInfoWindow();
                getMap().animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            } else {
                // Loads the bitmap off the UI thread and opens the window in onPostExecute, once
                // cacheIcon has finished.
                MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {
                    private Dialog dialog;

                    @Override
                    protected void onProgressUpdate(Object... values) {
                        // FileLoader reports progress through the listener defined in
                        // doInBackground. publishProgress delivers each report here on the UI
                        // thread.
                        if (values[0] instanceof FileLoader.RemoteListener.RemoteInfo) {
                            FileLoader.RemoteListener.RemoteInfo info = (FileLoader.RemoteListener.RemoteInfo) values[0];

                            // The loading dialog appears only when a download actually starts, and
                            // only once, so icons that are already local open without a dialog
                            // flash.
                            if (info == FileLoader.RemoteListener.RemoteInfo.DOWNLOAD_STARTED && dialog == null) {
                                dialog = new Dialog(getActivity(), R.style.Tallera_Theme_LoadingDialog) {
                                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    protected void onCreate(Bundle savedInstanceState) {
                                        // On API 21 and above, the dialog's status bar is tinted
                                        // with the app's dark header colour so it matches the
                                        // activity behind it.
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                            this.getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
                                        }
                                        super.onCreate(savedInstanceState);
                                        // Semi-transparent black backdrop behind the loading
                                        // layout.
                                        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
                                        setContentView(R.layout.dialog_loading);
                                    }
                                };
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Checked again on the worker thread, since another load may have filled
                        // the cache for this marker between the tap and the task starting.
                        if (infoViewIconCache.get(marker) == null) {
                            FileLoader.RemoteListener listener = new FileLoader.RemoteListener() {
                                @Override
                                public void onRemoteInfo(FileLoader.RemoteListener.RemoteInfo remoteInfo) {
                                    {
                                        publishProgress(remoteInfo);
                                    }
                                }
                            };

                            // The listener forwards FileLoader's remote events to onProgressUpdate
                            // so the dialog can react to a download.
                            cacheIcon(marker, listener, icon);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // The dialog is null when no download started. The window opens whether or
                        // not a bitmap was cached; getInfoContents then falls back to loading the
                        // image itself.
                        if (dialog != null) dialog.dismiss();
                        marker.showInfoWindow();
                        getMap().animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                });
            }

        } else {
            marker.showInfoWindow();
            getMap().animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /**
     * Blocking load: it reads the icon through FileLoader, decodes it, closes the stream and
     * caches the bitmap under the marker. Callers run it off the UI thread. It caches nothing when
     * the stream or the decoded bitmap is null.
     */
    final void cacheIcon(Marker marker, FileLoader.RemoteListener remoteListener, String icon) {
        InputStream is = FileLoader.getInstance().loadIconAsStream(getActivity(), icon, remoteListener);
        // A null stream means FileLoader could not provide the file, so nothing is cached and the
        // info window later shows its own async load or no photo.
        if (is != null) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (Exception exc) {
            }
            // decodeStream returns null for data it cannot decode, and the LruCache does not
            // accept null values, so only real bitmaps are stored.
            if (bmp != null) {
                infoViewIconCache.put(marker, bmp);
            }
        }
    }


    /**
     * Same load-and-decode flow as cacheIcon, but keyed by the icon string in markerIconCache. It
     * is used for the swatches in the filter popup.
     */
    private void cacheMarkerIcon(FileLoader.RemoteListener remoteListener, String icon) {
        InputStream is = FileLoader.getInstance().loadIconAsStream(getActivity(), icon, remoteListener);
        if (is != null) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (Exception exc) {
            }
            if (bmp != null) {
                markerIconCache.put(icon, bmp);
            }
        }
    }

    /**
     * Rebuilds the map contents from the current selection arrays. The map is cleared and a
     * loading dialog is shown first; the markers, polylines and bounds are built on the worker
     * thread, each map change is posted to the UI thread, and the dialog is dismissed when the
     * task finishes or is cancelled.
     */
    private void refreshMarkers() {
        MiscMethods.startTask(new LooperPreparedAsyncTask<Void, Void, Void>() {

            GoogleMap map;
            Dialog dialog;

            {
                // Built in the instance initializer, so the dialog is created on the thread that
                // calls refreshMarkers, which is the UI thread in every caller here.
                dialog = new Dialog(getActivity(), R.style.Tallera_Theme_LoadingDialog) {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            this.getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
                        }
                        super.onCreate(savedInstanceState);
                        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
                        setContentView(R.layout.dialog_loading);
                    }
                };
            }

            // Captures the map once for the whole task. When getMap returns null, the background
            // step skips all drawing and the dialog is never shown.
            @Override
            protected void onPreExecute() {
                map = getMap();
                if (map != null) {
                    // Clearing removes every previous marker and polyline, so a redraw after a
                    // filter change starts from an empty map.
                    map.clear();
                    // Not cancellable, so the user cannot dismiss it while markers are still being
                    // posted.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            // Runs on a background thread. Icon descriptors and path points are resolved here, but
            // each addMarker and addPolyline call is posted with runOnUiThread because GoogleMap
            // objects must be touched on the main thread.
            @Override
            protected Void doInBackgroundLooperPrepared(Void... unused) {
                // Bounds start as null so that getMin and getMax take the first point as is. They
                // stay null when nothing is drawn, which skips the camera move.
                Double minLat = null, maxLat = null, minLng = null, maxLng = null;

                if (map != null) {
                    // Cleared here, off the UI thread, while the new entries are added later from
                    // the posted runnables as each marker is created.
                    markersMap.clear();
                    for (PoiListGroup listGroup : poiListGroups) {
                        boolean[] listsSelection = poiListsSelections.get(listGroup);
                        for (int i = 0; i < listGroup.getPoiLists().size(); i++) {
                            // listsSelection is parallel to getPoiLists(), so index i decides
                            // whether list i is drawn.
                            if (listsSelection[i]) {
                                final PoiList pl = listGroup.getPoiLists().get(i);
                                final BitmapDescriptor poiIconBitmap;
                                // A list with no custom icon gets the default pin tinted with the
                                // list's hue. Otherwise the icon is resolved through
                                // StringManager, and FileLoader decides whether it comes from
                                // assets or from a file path.
                                if (pl.getPoiMarkerIcon() == null) {
                                    poiIconBitmap = BitmapDescriptorFactory.defaultMarker(pl.getPoiHue());
                                } else {
                                    String icon = StringManager.getInstance().getString(pl.getPoiMarkerIcon());
                                    String poiIcon = FileLoader.getInstance().getPath(getActivity(), icon, null);
                                    // BitmapDescriptorFactory needs fromAsset for files in the
                                    // APK's assets and fromPath for files on storage, so the
                                    // location from FileLoader picks between them.
                                    poiIconBitmap = FileLoader.getInstance().getLocation(getActivity(), icon, null) == com.tallera.android.lib.files.Location.ASSETS ? BitmapDescriptorFactory.fromAsset(poiIcon) : BitmapDescriptorFactory.fromPath(poiIcon);
                                }

                                for (final Poi poi : pl.getPois()) {
                                    // The marker has to exist before it can be stored in
                                    // markersMap or bubbled, so that work is done inside the same
                                    // UI runnable.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LatLng latLng = new LatLng(poi.getLat(), poi.getLng());
                                            final Marker marker = map.addMarker(new MarkerOptions()
                                                    .position(latLng)
                                                    .title(StringManager.getInstance().getString(poi.getTitle()))
                                                    .snippet("")
                                                    .draggable(false)
                                                    .icon(poiIconBitmap));
                                            // Filled in from the UI thread as each posted runnable
                                            // runs. Until then, clicks cannot find this POI.
                                            markersMap.put(marker, poi);
                                            // A POI named in the BUBBLE command has its photo
                                            // cached in the background, and its info window is
                                            // opened automatically once the photo is ready.
                                            if (isBubbleCmdOn(poi.getId())) {
                                                MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {
                                                    @Override
                                                    protected Object doInBackground(Object... objects) {
                                                        String photo = poi.getPhoto();
                                                        if (photo == null) {
                                                            photo = poi.getIcon();
                                                        }
                                                        String icon = StringManager.getInstance().getString(photo);
                                                        cacheIcon(marker, null, icon);
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Object o) {
                                                        marker.showInfoWindow();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // The bounds are extended here on the worker thread,
                                    // independently of when the posted marker is actually added.
                                    minLat = getMin(minLat, poi.getLat());
                                    maxLat = getMax(maxLat, poi.getLat());
                                    minLng = getMin(minLng, poi.getLng());
                                    maxLng = getMax(maxLng, poi.getLng());
                                }
                            }
                        }
                    }

                    // Path lists draw their traces as polylines and then their own POIs. Both the
                    // points and the POIs widen the bounds.
                    for (PathListGroup listGroup : pathListGroups) {
                        boolean[] listsSelection = pathListsSelections.get(listGroup);
                        for (int i = 0; i < listGroup.getPathLists().size(); i++) {
                            if (listsSelection[i]) {
                                PathList pathList = listGroup.getPathLists().get(i);


                                // PathList.getPaths turns the list's trace reference into one or
                                // more Path objects, each drawn as its own polyline.
                                for (Path path : PathList.getPaths(getActivity(), pathList.getTrace())) {
                                    final PolylineOptions pathOptions = new PolylineOptions();
                                    pathOptions.geodesic(true);
                                    // A width of 5 dp is converted to pixels with the display
                                    // density, so lines look equally thick on every screen. For
                                    // example, it is 10 px at density 2.0.
                                    pathOptions.width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                                    pathOptions.color(pathList.getColor());

                                    // Each point extends the bounds and the polyline in the same
                                    // pass, so the camera fit covers every drawn path.
                                    for (LatLng latLng : path.getPoints()) {
                                        minLat = getMin(minLat, latLng.latitude);
                                        maxLat = getMax(maxLat, latLng.latitude);
                                        minLng = getMin(minLng, latLng.longitude);
                                        maxLng = getMax(maxLng, latLng.longitude);
                                        pathOptions.add(latLng);
                                    }

                                    // pathOptions is fully built before posting, and the UI
                                    // runnable only hands it to the map.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            map.addPolyline(pathOptions);
                                        }
                                    });
                                }

                                // Marker icons for path POIs are chosen the same way as for POI
                                // lists: either a hue-tinted default pin or an asset or file icon.
                                final BitmapDescriptor poiIconBitmap;
                                if (pathList.getPoiMarkerIcon() == null) {
                                    poiIconBitmap = BitmapDescriptorFactory.defaultMarker(pathList.getPoiHue());
                                } else {
                                    String icon = StringManager.getInstance().getString(pathList.getPoiMarkerIcon());
                                    String poiIcon = FileLoader.getInstance().getPath(getActivity(), icon, null);
                                    poiIconBitmap = FileLoader.getInstance().getLocation(getActivity(), icon, null) == com.tallera.android.lib.files.Location.ASSETS ? BitmapDescriptorFactory.fromAsset(poiIcon) : BitmapDescriptorFactory.fromPath(poiIcon);
                                }

                                // Same marker creation as in the POI lists, including the BUBBLE
                                // auto-open, for POIs that belong to a path list.
                                for (final Poi poi : pathList.getPois()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LatLng latLng = new LatLng(poi.getLat(), poi.getLng());
                                            final Marker marker = map.addMarker(new MarkerOptions()
                                                    .position(latLng)
                                                    .title(StringManager.getInstance().getString(poi.getTitle()))
                                                    .snippet("")
                                                    .draggable(false)
                                                    .icon(poiIconBitmap));
                                            markersMap.put(marker, poi);
                                            if (isBubbleCmdOn(poi.getId())) {
                                                MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {
                                                    @Override
                                                    protected Object doInBackground(Object... objects) {
                                                        String photo = poi.getPhoto();
                                                        if (photo == null) {
                                                            photo = poi.getIcon();
                                                        }
                                                        String icon = StringManager.getInstance().getString(photo);
                                                        cacheIcon(marker, null, icon);
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Object o) {
                                                        marker.showInfoWindow();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // A bubbled POI restarts the bounds so the camera focuses on it
                                    if (isBubbleCmdOn(poi.getId())) {
                                        // The reset happens before this POI is added, so the
                                        // bounds restart at this POI and then grow again with any
                                        // later points. POI-list markers never reset the bounds;
                                        // only path-list POIs do.
                                        minLat = maxLat = minLng = maxLng = null;
                                    }
                                    minLat = getMin(minLat, poi.getLat());
                                    maxLat = getMax(maxLat, poi.getLat());
                                    minLng = getMin(minLng, poi.getLng());
                                    maxLng = getMax(maxLng, poi.getLng());
                                }

                            }
                        }
                    }

                    // The maximum latitude and longitude go in the variable named SouthWest and
                    // the minimums in NorthEast. The constructor below takes the minimum pair
                    // first, so the bounds run from (minLat, minLng) to (maxLat, maxLng).
                    LatLng SouthWest = null;

                    if (maxLat != null && maxLng != null) {
                        SouthWest = new LatLng(maxLat, maxLng);
                    }

                    LatLng NorthEast = null;

                    if (minLat != null && minLng != null) {
                        NorthEast = new LatLng(minLat, minLng);
                    }

                    // Both corners exist only when at least one POI or path point was added.
                    if (SouthWest != null && NorthEast != null) {
                        // Without a view there is nothing to lay out, and the camera is left where
                        // it is.
                        if (getView() != null) {

                            // For example, POIs at (45.1, 7.6) and (45.3, 7.9) give bounds from
                            // (45.1, 7.6) to (45.3, 7.9).
                            final LatLngBounds bounds = new LatLngBounds(NorthEast, SouthWest);
                            // The action-bar button width is reused as padding around the bounds,
                            // so edge markers are not drawn at the very edge of the map.
                            final int padding = ((int) MapFragmentEff.this.getResources().getDimension(R.dimen.actionbar_button_width));
                            final GoogleMap googleMap = getMap();

                            // newLatLngBounds can only be applied once the map view has been laid
                            // out and has a size, so the camera move waits for the next global
                            // layout.
                            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                @Override
                                public void onGlobalLayout() {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        // The listener removes itself on its first call, so the
                                        // camera fits only once per refresh and not on every later
                                        // layout. The method name changed at API 16, hence the
                                        // version branch.
                                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                    if (googleMap != null) {
                                        googleMap.stopAnimation();
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                    }
                                }
                            });

                            // Requesting a layout forces a layout pass, so the listener above
                            // fires even when nothing else in the view changes.
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    getView().requestLayout();
                                }
                            });

                        }
                    }
                }

                return null;
            }

            // Runs on the UI thread after all map work has been posted. Some posted runnables may
            // still be pending when the dialog closes.
            @Override
            protected void onPostExecute(Void unused) {
                dialog.dismiss();
            }

            // Dismisses the dialog on cancel too, so a cancelled refresh does not leave the
            // non-cancellable dialog on screen.
            @Override
            protected void onCancelled() {
                dialog.dismiss();
                super.onCancelled();
            }
        }, (Void[]) null);
    }

    /**
     * Tri-state lookup against the GROUP command. It returns null when no GROUP command exists,
     * true when the id is listed, and false otherwise. For example, with GROUP→[a, b], id "b"
     * gives true and id "c" gives false.
     */
    private Boolean isGroupCmdOn(String group) {
        List<String> cmdApplies = cmdMap.get(Commands.GROUP.name());
        boolean res = cmdApplies == null;
        if (!res) {
            for (String cmdApply : cmdApplies) {
                if (cmdApply.equals(group)) {
                    res = true;
                    break;
                }
            }
        } else {
            return null;
        }
        return res;
    }

    /**
     * Same tri-state lookup as isGroupCmdOn, but against the TRACE command, and used for path
     * lists.
     */
    private Boolean isTraceCmdOn(String trace) {
        List<String> cmdApplies = cmdMap.get(Commands.TRACE.name());
        boolean res = cmdApplies == null;
        if (!res) {
            for (String cmdApply : cmdApplies) {
                if (cmdApply.equals(trace)) {
                    res = true;
                    break;
                }
            }
        } else {
            return null;
        }
        return res;
    }

    /**
     * Two-state lookup against the BUBBLE command: it returns true only when the POI id is listed,
     * and false when the command is absent or does not name it.
     */
    final boolean isBubbleCmdOn(String bubble) {
        List<String> cmdApplies = cmdMap.get(Commands.BUBBLE.name());
        boolean res = false;
        if (cmdApplies != null) {
            for (String cmdApply : cmdApplies) {
                if (cmdApply.equals(bubble)) {
                    res = true;
                    break;
                }
            }
        } else {
            return false;
        }
        return res;
    }

    /**
     * Null-tolerant minimum used to build bounds from a null starting value. getMin(null, 3.0)
     * gives 3.0, getMin(2.0, 3.0) gives 2.0, and two nulls give null.
     */
    public static Double getMin(Double a, Double b) {
        if (a == null) {
            if (b == null) {
                return null;
            }
            return b;
        } else {
            if (b == null) {
                return a;
            }
            if (a < b) {
                return a;
            }
            return b;
        }
    }

    /**
     * Null-tolerant maximum, the mirror of getMin. getMax(null, 3.0) gives 3.0 and getMax(2.0,
     * 3.0) gives 3.0.
     */
    public static Double getMax(Double a, Double b) {
        if (a == null) {
            if (b == null) {
                return null;
            }
            return b;
        } else {
            if (b == null) {
                return a;
            }
            if (a > b) {
                return a;
            }
            return b;
        }


    }

    /**
     * Lazily creates a single fixed pool of 64 threads (8 × 8), which the static getView uses for
     * LoadIconTask on API 11 and above.
     */
    public static Executor getTaskExecutor() {
        if (taskExecutor == null) {
            taskExecutor = Executors.newFixedThreadPool(8 * 8);
        }
        return taskExecutor;
    }


    /**
     * Supplies the info-window contents from the marker's Poi, the cached photo and the current
     * location.
     */
    private class EffInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Returning null tells the map to keep its default window frame and call getInfoContents
         * for the inner view.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        /**
         * The map renders the returned view as a snapshot when the window opens, so the photo must
         * already be in infoViewIconCache for it to show immediately.
         */
        @Override
        public View getInfoContents(Marker marker) {
            Location location = null;
            try {
                // getMyLocation can throw or return null when the location layer is off. Either
                // case leaves location null, and the view then shows the distance-unavailable
                // text.
                location = getMap() != null ? getMap().getMyLocation() : null;
            } catch (Throwable T) {
            }
            Poi poi = markersMap.get(marker);
            View view = null;
            if (getActivity() != null) {
                Bitmap bmp = infoViewIconCache.get(marker);
                // Reuses the shared row binder with no convertView, so a fresh map_infoview layout
                // is inflated for each window.
                view = MapFragmentEff.getView(MapFragmentEff.this.getActivity(), poi, bmp, location, R.layout.map_infoview, null);
            }
            return view;
        }
    }

    /**
     * Binds a Poi into a row or info view. It sets the photo (from a given bitmap, an async load
     * or hidden), the title marquee, and the distance from the given location. It is static and
     * takes the context explicitly, so views outside this fragment can use it too.
     */
    public static View getView(final Context context, Poi poi, Bitmap bmp, Location location, int resource, View convertView) {
        // A null convertView inflates resource fresh. A reused view is rebound in place and is
        // expected to contain the same child ids.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(resource, null);
        }

        final FrameLayout frlPhoto = (FrameLayout) convertView.findViewById(R.id.list_row_list_item_frlPhoto);
        final ImageView ivwPhoto = (ImageView) convertView.findViewById(R.id.list_row_list_item_ivwPhoto);
        final TextView tvwTitle = (TextView) convertView.findViewById(R.id.list_row_list_item_tvwTitle);
        final RelativeLayout rltDescription = (RelativeLayout) convertView.findViewById(R.id.list_row_list_item_rltDescription);
        final ImageView ivwIcon = (ImageView) convertView.findViewById(R.id.list_row_list_item_ivwIcon);
        final TextView tvwDescription = (TextView) convertView.findViewById(R.id.list_row_list_item_tvwDescription);

        // When there is no photo the icon is used, and it is centred instead of scaled so a small
        // icon is not stretched.
        String photo = poi.getPhoto();
        if (photo == null) {
            photo = poi.getIcon();
            if (photo != null) {
                ivwPhoto.setScaleType(ImageView.ScaleType.CENTER);
            }
        }

        // A cached bitmap is shown synchronously. Otherwise an image path starts a background
        // load, and with neither the photo frame is hidden.
        if (bmp != null) {
            frlPhoto.setVisibility(View.VISIBLE);
            ivwPhoto.setImageBitmap(bmp);
        } else if (photo != null) {
            frlPhoto.setVisibility(View.VISIBLE);

            final String icon = StringManager.getInstance().getString(photo);

            // The frame is shown optimistically and hidden only if the load returns no bitmap.
            LoadIconTask task = new LoadIconTask(context, icon, ivwPhoto, null) {
                @Override
                protected void onPostExecute(Bitmap bmp) {
                    super.onPostExecute(bmp);
                    if (bmp == null) {
                        frlPhoto.setVisibility(View.GONE);
                    }
                }
            };

            // On API 11 and above the task runs on the shared 64-thread pool, so several photo
            // loads can run in parallel.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(getTaskExecutor());
            } else {
                task.execute();
            }
        } else {
            frlPhoto.setVisibility(View.GONE);
        }

        tvwTitle.setText(StringManager.getInstance().getString(poi.getTitle()));
        // The marquee only scrolls while the TextView is selected. The repeat limit of -1 keeps it
        // scrolling with no end.
        tvwTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvwTitle.setMarqueeRepeatLimit(-1);
        tvwTitle.setSelected(true);

        rltDescription.setVisibility(View.VISIBLE);

        tvwDescription.setVisibility(View.VISIBLE);

        // The POI is wrapped in a Location so that Location.distanceTo can compute the distance in
        // metres.
        Location poiLocation = new Location("manual");
        poiLocation.setLatitude(poi.getLat());
        poiLocation.setLongitude(poi.getLng());

        // -1 is the marker for "no location", because a real distance is never negative.
        float distance = -1;

        if (location != null) {
            distance = location.distanceTo(poiLocation);
        }

        // For example, 2350 m becomes 2.35 before formatDistance. With no location, the
        // distance-unavailable string is shown.
        tvwDescription.setText(distance >= 0 ?
                StringCommons.formatDistance(distance / (float) METERS_TO_KILOMETERS) :
                StringManager.getInstance().getString(SYSTEM_TEXT_DISTANCE_UNAVAILABLE));

        ivwIcon.setImageResource(R.drawable.ic_location);

        return convertView;
    }


    /**
     * Opens the POI's target page, with its data, when the user taps an info window.
     */
    private class EffInfoClickListener implements GoogleMap.OnInfoWindowClickListener {
        @Override
        public void onInfoWindowClick(final Marker marker) {
            final Poi poi = markersMap.get(marker);
            // The page switch is posted back to the UI thread from a new thread, so it runs after
            // the current click callback has returned rather than inside it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMainActivity().showPage(poi.getTarget(), poi.getData(), MapFragmentEff.this);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Row adapter for the filter popup. It shows a title, a checkmark and a swatch that is either
     * the list's marker icon or its colour. Subclasses supply the title, colour and icon for each
     * list type.
     */
    private abstract class MapSelectionAdapter<T> extends AbstractActionBarHelper.SelectionAdapter<T> {

        private int colorViewResourceId;

        public MapSelectionAdapter(Context context, int resource, int textViewResourceId, int checkViewResourceId, int colorViewResourceId, List<T> list, boolean[] selections) {
            super(context, resource, textViewResourceId, checkViewResourceId, list, selections, true);
            this.colorViewResourceId = colorViewResourceId;
            // The field is inherited from SelectionAdapter. It is set again here so getView can
            // find the text view.
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The superclass binds the checkmark state. This override only replaces the text and
            // the swatch.
            View view = super.getView(position, convertView, parent);
            final T item = getItem(position);
            if (item != null) {
                TextView textView = (TextView) view.findViewById(textViewResourceId);
                textView.setText(getTitle(item));
            }
            final View markerColorView = view.findViewById(colorViewResourceId);

            // getMarkerIcon may decode a file, so it runs in the background. The swatch falls back
            // to the solid marker colour when no icon is available.
            MiscMethods.startTask(new AsyncTask<Object, Object, Drawable>() {
                @Override
                protected Drawable doInBackground(Object... params) {
                    return getMarkerIcon(position);
                }

                @Override
                protected void onPostExecute(Drawable drawable) {
                    if (drawable == null) {
                        markerColorView.setBackgroundColor(getMarkerColor(position));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            markerColorView.setBackground(drawable);
                        } else {
                            markerColorView.setBackgroundDrawable(drawable);
                        }
                    }
                }
            });

            return view;
        }

        /**
         * Title shown for a list row, resolved by the subclass through StringManager.
         */
        public abstract String getTitle(T t);

        public abstract int getMarkerColor(int position);

        public abstract Drawable getMarkerIcon(int position);
    }

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Adds the filter and map-type buttons to the right side of the action bar. onViewCreated
     * calls it after the helper's buttons exist.
     */
    @Override
    public void onActionBarCreated() {
        // The filter popup is rebuilt on every click from the current groups and selection arrays,
        // so it always reflects what is drawn.
        View filterButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View sender) {
                // Each POI group and each path group becomes one titled section, and the combined
                // adapter routes clicks back to the section's own adapter.
                SeparatedListAdapter covAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_row_list_category, R.id.list_row_list_category_tvwName);

                for (final PoiListGroup group : poiListGroups) {
                    // The adapter is built over the group's stored selection array, the same array
                    // that refreshMarkers reads.
                    covAdapter.addSection(new SeparatedListAdapter.StringId(StringManager.getInstance().getString(group.getTitle())), new MapSelectionAdapter<PoiList>(getActivity(), R.layout.listitem_checkmarked_for_map, android.R.id.text1, R.id.check, R.id.colorView, group.getPoiLists(), poiListsSelections.get(group)) {
                        @Override
                        public int getMarkerColor(int position) {
                            // The swatch uses the list's marker hue with saturation 0.7 and value
                            // 0.9. Empty rows get a transparent colour.
                            return getItem(position) == null ? Color.TRANSPARENT : Color.HSVToColor(new float[]{super.getItem(position).getPoiHue(), 0.7f, 0.9f});
                        }

                        @Override
                        public String getTitle(PoiList item) {
                            return StringManager.getInstance().getString(item.getTitle());
                        }

                        @Override
                        public Drawable getMarkerIcon(int position) {
                            PoiList poiList = getItem(position);
                            if (poiList != null) {
                                String icon = poiList.getPoiMarkerIcon();
                                if (icon != null) {
                                    icon = StringManager.getInstance().getString(icon);
                                    Bitmap bmp = markerIconCache.get(icon);

                                    if (bmp != null) {
                                        return new BitmapDrawable(getResources(), bmp);
                                    } else {
                                        // A miss is filled through cacheMarkerIcon. If loading or
                                        // decoding fails the cache stays empty, and the row falls
                                        // back to the colour.
                                        cacheMarkerIcon(null, icon);
                                        bmp = markerIconCache.get(icon);
                                        if (bmp != null) {
                                            return new BitmapDrawable(getResources(), bmp);
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    });
                }

                // Path groups get the same kind of section, with the swatch coloured by the path's
                // own line colour.
                for (final PathListGroup group : pathListGroups) {
                    covAdapter.addSection(new SeparatedListAdapter.StringId(StringManager.getInstance().getString(group.getTitle())), new MapSelectionAdapter<PathList>(getActivity(), R.layout.listitem_checkmarked_for_map, android.R.id.text1, R.id.check, R.id.colorView, group.getPathLists(), pathListsSelections.get(group)) {
                        @Override
                        public int getMarkerColor(int position) {
                            return getItem(position) == null ? Color.TRANSPARENT : getItem(position).getColor();
                        }

                        @Override
                        public String getTitle(PathList item) {
                            return StringManager.getInstance().getString(item.getTitle());
                        }

                        @Override
                        public Drawable getMarkerIcon(int position) {
                            PathList pathList = getItem(position);
                            if (pathList != null) {
                                String icon = pathList.getPoiMarkerIcon();
                                if (icon != null) {
                                    icon = StringManager.getInstance().getString(icon);
                                    Bitmap bmp = markerIconCache.get(icon);

                                    if (bmp != null) {
                                        return new BitmapDrawable(getResources(), bmp);
                                    } else {
                                        cacheMarkerIcon(null, icon);
                                        bmp = markerIconCache.get(icon);
                                        if (bmp != null) {
                                            return new BitmapDrawable(getResources(), bmp);
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    });
                }

                // After the tapped row's selection changes, refreshMarkers redraws the whole map
                // from the updated arrays.
                AbstractActionBarHelper.showListPopupWindow(getActivity(), sender, covAdapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SeparatedListAdapter ca = (SeparatedListAdapter) parent.getAdapter();
                        AbstractActionBarHelper.SelectionAdapter adapter = (AbstractActionBarHelper.SelectionAdapter) ca.getAdapterForItem(position);
                        // The global list position includes section headers, so it is converted to
                        // the index inside that section's adapter before selecting.
                        adapter.select(ca.convertPositionToInnerAdapter(position));
                        refreshMarkers();
                    }
                }, getResources().getColor(R.color.checkmarked_item_backgroundColor), getResources().getColor(R.color.checkmarked_item_selectedColor));
            }
        });
        getRightBar().addView(filterButton);


        // Popup for choosing among the four map types. The current type is shown checked.
        final View mapButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_map);
        mapButton.setOnClickListener(new View.OnClickListener() {

            // Order of the entries in the popup, which is also the index order of the selection
            // array built in onClick.
            private final Integer[] types = new Integer[]{
                    GoogleMap.MAP_TYPE_NORMAL,
                    GoogleMap.MAP_TYPE_SATELLITE,
                    GoogleMap.MAP_TYPE_TERRAIN,
                    GoogleMap.MAP_TYPE_HYBRID
            };

            // Looks up the display text for a map type through StringManager. Types outside the
            // four cases give null.
            private String mapTypeToString(int mapType) {
                String ret = null;
                StringManager sm = StringManager.getInstance();
                switch (mapType) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        ret = sm.getString("map_type_normal");
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        ret = sm.getString("map_type_satellite");
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        ret = sm.getString("map_type_terrain");
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        ret = sm.getString("map_type_hybrid");
                        break;
                }
                return ret;
            }

            @Override
            public void onClick(View sender) {
                // Marks the entry equal to the current mapType, so the popup opens with the active
                // type checked.
                final boolean[] selection = new boolean[types.length];
                for (int i = 0; i < selection.length; i++) {
                    selection[i] = mapType == types[i];
                }
                // The adapter is created with its final flag set to false, whereas the filter
                // adapters pass true.
                final AbstractActionBarHelper.SelectionAdapter<Integer> ta = new AbstractActionBarHelper.SelectionAdapter<Integer>(getActivity(), R.layout.listitem_checkmarked, android.R.id.text1, R.id.check, types, selection, false) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        Integer t = getItem(position);
                        if (t != null) {
                            TextView tvw = (TextView) view.findViewById(textViewResourceId);
                            tvw.setText(mapTypeToString(t));
                        }
                        return view;
                    }
                };
                AbstractActionBarHelper.showListPopupWindow(getActivity(), mapButton, ta, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // After select, mapType becomes the type at the marked index. If no index
                        // is marked, mapType keeps its previous value.
                        ta.select(position);
                        for (int i = 0; i < selection.length; i++) {
                            if (selection[i]) {
                                mapType = types[i];
                            }
                        }
                        if (getMap() != null) {
                            getMap().setMapType(mapType);
                        }
                    }
                }, getResources().getColor(R.color.checkmarked_item_backgroundColor), getResources().getColor(R.color.checkmarked_item_selectedColor));
            }
        });
        getRightBar().addView(mapButton);
    }

    /**
     * The action-bar helper needs the inflated page view, so the buttons can only be built here. A
     * failure is printed and the map still works without them.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            actionbarHelper = new MainActivityActionBarHelper(view, this);
            actionbarHelper.initButtons();
            onActionBarCreated();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // super.onViewCreated runs after the action-bar setup, whether or not that setup failed.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * These getters delegate to actionbarHelper, so they are only usable after onViewCreated has
     * created it.
     */
    @Override
    public ViewGroup getActionBar() {
        return actionbarHelper.getActionBar();
    }

    @Override
    public LinearLayout getRightBar() {
        return actionbarHelper.getRightBar();
    }

    @Override
    public LinearLayout getLeftBar() {
        return actionbarHelper.getLeftBar();
    }

    @Override
    public RelativeLayout getTitleLayout() {
        return actionbarHelper.getTitleLayout();
    }

    @Override
    public RelativeLayout getCenterBar() {
        return actionbarHelper.getMainABLayout();
    }

    @Override
    public TextView getTitleView() {
        return actionbarHelper.getTitleView();
    }

    @Override
    public ImageView getLogoView() {
        return actionbarHelper.getLogoView();
    }

    /**
     * Forwards rotation and other configuration changes to the action-bar helper. A failure there
     * is printed rather than thrown.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            actionbarHelper.onConfigurationChanged(newConfig);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the hook first so the icon caches exist, then registers this page's inline texts under
     * its UUID and starts precaching the files the page model lists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.onCreateTallera(savedInstanceState);
            StringManager.getInstance().addInlineTexts(getInlineTextsID(), getInlineTexts());
            TalleraFragmentInterface.EffFragmentHelper.precache(getActivity(), getPrecache());
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to onCreateViewTallera. If that throws, the error layout is shown instead of
     * crashing the activity.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            view = this.onCreateViewTallera(inflater, container, savedInstanceState);
        } catch (Error | Exception e) {
            e.printStackTrace();
            view = inflater.inflate(R.layout.fragment_error, container, false);
        }
        return view;
    }

    /**
     * super runs first, so the map is attached before onActivityCreatedTallera configures it.
     */
    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            this.onActivityCreatedTallera(savedInstanceState);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            this.onResumeTallera();
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The hook runs before super.onPause, while the fragment is still resumed.
     */
    @Override
    public final void onPause() {
        try {
            this.onPauseTallera();
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Removes the inline texts registered in onCreate under this instance's UUID before
     * super.onDestroy.
     */
    @Override
    public final void onDestroy() {
        try {
            this.onDestroyTallera();
            StringManager.getInstance().removeInlineTexts(getInlineTextsID());
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateTallera(Bundle savedInstanceState) {
        // An eighth of the available memory, in kilobytes, split evenly between
        // the info window icon cache and the marker icon cache.

        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        // Both caches count size in kilobytes, matching the kilobyte budget. For example, with 256
        // MB of max memory the budget is 32768 KB, so each cache holds 16384 KB.
        infoViewIconCache = new LruCache<Marker, Bitmap>(cacheSize / 2) {
            @Override
            protected int sizeOf(Marker key, Bitmap bitmap) {
                // Bitmap size in KB. A 100 × 100 ARGB_8888 bitmap has 400 row bytes, so it counts
                // as 400 × 100 / 1024 = 39 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        markerIconCache = new LruCache<String, Bitmap>(cacheSize / 2) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    @Override
    public void onResumeTallera() { }

    @Override
    public void onPauseTallera() { }

    @Override
    public void onDestroyTallera() { }

    /**
     * The action-bar title comes straight from the page model parsed in setArguments.
     */
    @Override
    public String getTitle() {
        return mapPage.getTitle();
    }

    @Override
    public Map<String, Map<String, String>> getInlineTexts() {
        return mapPage.getInlineTexts();
    }

    @Override
    public List<String> getPrecache() {
        return mapPage.getPrecache();
    }
}
