/*
 * Builds a list-row button view from the component's JSON and wires its click to one of three
 * targets. Every getter reads the JSON on each call, and getDescription wraps its sub-object in a
 * new ButtonDescription each time, so nothing is cached. getView does the work only when the
 * component is visible and compatible. It calls the static initView for the title, photo or icon,
 * and background shape, and initDescription for the second line. That line is shown as text, as
 * dates, or as a distance from the device's last known location. A click opens a page through
 * MainActivity, sends a command to matching components in the same tab, or opens a file. For a
 * file, an asset is first copied into the cache with a progress dialog and then handed to a viewer
 * through FileProvider.
 */
package com.tallera.android.lib.components.button;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.Components;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.files.Location;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class CButton extends Component {
	/**
	 * isCompatible compares this against getCompatibility(), so a component that asks for a
	 * version above 1 is not rendered.
	 */
	public static final int VERSION=1;
	//distantzia kalkulatzeko komandoa arrakasta ez badu izan
	public static final float DISTANCE_DATA_ERROR=-1.0f;

	//button componenteraren titulua
	private static final String COMPONENT_KEY_TITLE="title";
	//button componenteraren deskribapena
	private static final String COMPONENT_KEY_DESCRIPTION="description";
	//button componenteraren erakutsi beharreko argazkia
	private static final String COMPONENT_KEY_PHOTO="photo";
	//button componenteraren erakutsi beharreko ikonoa
	private static final String COMPONENT_KEY_ICON="icon";
	//button componenteraren komandoa
	private static final String COMPONENT_KEY_TARGET="target";
	//button komandoaren identifikadorea (orri edo osagarri izendatzailea)
	private static final String COMPONENT_KEY_TARGET_ID="target_id";
	//button komandoak daukan informazio gehigarria
	private static final String COMPONENT_KEY_TARGET_DATA="target_data";

	/**
	 * The JSON and tab are kept by Component; the tab is read later, in the COMPONENT click
	 * handler.
	 */
	public CButton(JSONObject jsonObject, Tab tab) {
        super(jsonObject, tab);
	}
	
	/**
	 * Commands sent to a button are ignored, so a button cannot be the target of another button's
	 * COMPONENT command.
	 */
	@Override
	public String receiveCommand(Context context, String command) {
		//button componenteak ez dauka komandorik
		return null;
	}

	/**
	 * Returns null when the component is hidden or incompatible; otherwise returns the inflated
	 * row, with a listener only if "target" is set.
	 */
	@Override
	public View getView(final Context context, ViewGroup root, final ComponentPageFragment fragment) {
		FrameLayout buttonFrameLayout=null;
		if (isVisible() && isCompatible()){
			// The sibling types choose the row's background shape, and getDescription builds a
			// fresh ButtonDescription from the JSON here.
			buttonFrameLayout=initView(context, root, getPreviousSiblingType(), getNextSiblingType(), getTitle(), getPhoto(), getIcon(), getDescription());
			View overlayLayout=buttonFrameLayout.findViewById(R.id.overlayLayout);
			// Clicks are bound to the overlay view, not the frame, and the overlay carries this
			// component as its tag.
			overlayLayout.setTag(this);
			//klick egin ahal izateko horretarako
			if (getTarget()!=null) {
				switch (getTarget()) {
					case PAGE:
						// The context must be a MainActivity, because the cast happens at click
						// time.
						overlayLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity)context).showPage(getTargetId(), getTargetData(), fragment);
							}
						});
						break;
					case COMPONENT:
						overlayLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Every component in the tab whose id matches, ignoring case,
								// receives the target data as a command, so duplicate ids each get
								// it; returned strings are discarded.
								for (Component component : getTab().getComponents()){
									if (getTargetId().equalsIgnoreCase(component.getId())){
										component.receiveCommand(context, getTargetData());
									}
								}
							}
						});
						break;
					case FILE:
						overlayLayout.setOnClickListener(new View.OnClickListener() {
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							@Override
							public void onClick(View v) {
								// The dialog is created lazily, so a file whose path comes back
								// without any publishProgress call never shows a dialog.
								MiscMethods.startTask(new AsyncTask<Object, Integer, String>(){
									ProgressDialog progress=null;
									
									@Override
									protected void onProgressUpdate(Integer... values) {
										// The first progress update creates the dialog: either the
										// 0 published while fetching remotely, or the first chunk
										// of the asset copy.
										if (progress == null){
											progress=new ProgressDialog(context);
											progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
												// Clearing the number format hides the "n/100" text;
												// that setter exists only from Honeycomb on.
												progress.setProgressNumberFormat(null);
											}
											progress.setMax(100);
											progress.setProgress(0);
											progress.setIndeterminate(false);
											progress.setCancelable(false);
											progress.show();
										}
										// values[0] is a percentage from 0 to 100, matching
										// setMax(100).
										progress.setProgress(values[0]);
									}
									
									@Override
									protected String doInBackground(Object... params) {
										String path=null;
										// The target id is a string key, and StringManager maps it
										// to the actual file name.
										String filename=StringManager.getInstance().getString(getTargetId());
										// FileLoader decides where the file lives; its remote
										// callback publishes 0, which brings up the dialog while
										// the file is fetched.
										if (FileLoader.getInstance().getLocation(context, filename, new FileLoader.RemoteListener(){
											@Override
											public void onRemoteInfo(FileLoader.RemoteListener.RemoteInfo taskInfo) {
												publishProgress(0);
											}
										}) == Location.ASSETS){
											try {
												// Any exception during the asset copy lands in the
												// catch below, which leaves path null.
												AssetFileDescriptor inputFileDescriptor=context.getAssets().openFd(filename);
												InputStream inputStream=inputFileDescriptor.createInputStream();
												File cacheDir=context.getCacheDir();
												cacheDir.mkdirs();
												// The copy goes to cacheDir/filename and overwrites
												// any earlier copy with that name.
												path=cacheDir+File.separator+filename;
												File file=new File(path);
												FileOutputStream fileOutputStream = new FileOutputStream(file);
												long length = 0;
												int count;
												byte output[] = new byte[1024];
												while ((count = inputStream.read(output)) != -1) {
													fileOutputStream.write(output, 0, count);
													length += count;
													
													Integer[] progress=new Integer[1];
													// Float division keeps the fraction. For example,
													// 2048 bytes of a 4096-byte asset gives 0.5 × 100 =
													// 50, where integer division would give 0.
													progress[0]=(int)((float)length/inputFileDescriptor.getLength()*100);
													publishProgress(progress);
												}
												inputStream.close();
												fileOutputStream.close();
												// The cached copy is only marked for deletion when
												// the VM exits; it stays available for the viewer
												// app meanwhile.
												file.deleteOnExit();
											} catch (Exception e) {
												e.printStackTrace();
												// A null path makes onPostExecute show the retry
												// error dialog instead of opening anything.
												path=null;
											}
										} else {
											// Files outside the assets are opened in place from
											// the path FileLoader reports.
											path=FileLoader.getInstance().getPath(context, filename, null);
										}
										return path;
									}
									
									@Override
									protected void onPostExecute(String path) {
										// The dialog exists only if some progress was published.
										if (progress != null){
											progress.dismiss();
										}
										StringManager stringManager = StringManager.getInstance();
										if (path == null){
											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											builder.setTitle(stringManager.getString("dialog_error"));
											builder.setMessage(stringManager.getString("dialog_error_retry"));
											builder.setPositiveButton(stringManager.getString("dialog_ok"), null);
											builder.show();
										} else {
											File file = new File(path);
											// The authority is the package name plus
											// ".fileprovider", which must match a provider
											// declared for the app, and the file must lie under
											// one of its configured paths.
											Uri pathUri=FileProvider.getUriForFile(context, context.getPackageName()+ ".fileprovider", file);
											Intent intent = new Intent(Intent.ACTION_VIEW, pathUri);
											// The viewer app gets read access only through this
											// grant on the content URI.
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											// Checks for a handling activity before starting one,
											// so a missing viewer shows the "no app" dialog
											// instead of throwing ActivityNotFoundException.
											if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0){
												context.startActivity(intent);
											} else {
												AlertDialog.Builder builder=new AlertDialog.Builder(context);
												builder.setTitle(stringManager.getString("dialog_error"));
												builder.setMessage(stringManager.getString("no_app_found_message"));
												builder.setPositiveButton(stringManager.getString("dialog_ok"), null);
												builder.show();
											}
										}
									}
								});
							}
						});
						break;
					default:
						break;
				}
			}
		}
		return buttonFrameLayout;
	}

	public String getPhoto(){
		return (String) getJsonObject().get(COMPONENT_KEY_PHOTO);
	}
	
	public String getIcon(){
		return (String) getJsonObject().get(COMPONENT_KEY_ICON);
	}
	
	public String getTitle() {
		return (String) getJsonObject().get(COMPONENT_KEY_TITLE);
	}

	/**
	 * Returns null when "description" is absent; the getDesc* helpers below each call this twice
	 * and so build two wrappers.
	 */
	public ButtonDescription getDescription(){
		return !getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION)?null:new ButtonDescription((JSONObject) getJsonObject().get(COMPONENT_KEY_DESCRIPTION));
	}
	
	public String getDescIcon(){
		return getDescription() == null?null:getDescription().getIcon();
	}
	
	public String getDescColor(){
		return getDescription()==null?null:getDescription().getColor();
	}
	
	public ButtonType getDescType(){
		return getDescription() == null?null:getDescription().getType();
	}
	
	public String getDescData(){
		return getDescription() == null?null:getDescription().getData();
	}
	
	public ButtonTarget getTarget() {
		String targetString = (String) getJsonObject().get(COMPONENT_KEY_TARGET);
		// Upper-casing with Locale.ROOT maps "page" to PAGE on any device locale; an absent key
		// gives null, and getView then binds no click.
		return targetString!=null?ButtonTarget.valueOf(targetString.toUpperCase(Locale.ROOT)):null;
	}
	
	public String getTargetId() {
		return (String) getJsonObject().get(COMPONENT_KEY_TARGET_ID);
	}
	
	public String getTargetData() {
		return (String) getJsonObject().get(COMPONENT_KEY_TARGET_DATA);
	}

    /**
     * Lortu kokamin nagoen posizioa jakiteko
     * @param context testuingurua
     * @return posizioaren objektua
     * */
    @SuppressLint("MissingPermission")
    public static android.location.Location getLocation(Context context){
		// Any Throwable is swallowed, including a SecurityException when location permission is
		// missing, so the result is either a last known fix or null.
		android.location.Location location=null;
		try{
			LocationManager locationManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria=new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// getBestProvider with enabledOnly false may pick a disabled provider, whose last
			// known location can be null or stale.
			location=locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
		} catch(Throwable e) {}
		return location;
	}
	
	@Override
	public boolean isCompatible() {
		// Only components whose compatibility value is at most VERSION are rendered.
		return VERSION>=getCompatibility();
	}

	/**
	 * Uneko posiziotik emandako koordenatuetarainoko distantzia (km) kalkulatu
	 * <br>-1: ezin izan da lortu</br>
	 * */
	public static float processDistance(Context context, String data) {
		// Expects "latitude,longitude". A null data string fails in the trim and split and returns
		// the error value.
		float distance;
		String[] latLongCell;
		double latitudeEnd;
		double longitudeEnd;
		try {
			latLongCell=data.trim().split(",");
		} catch (Exception e) {
			return DISTANCE_DATA_ERROR;
		}
		
		// Expects "latitude,longitude"; a string with no comma also returns the error value.
		try {
			//latitudea lehenengoa eta gero longitude
			latitudeEnd=Double.valueOf(latLongCell[0].trim());
			// Extra comma-separated fields beyond the first two are ignored.
			longitudeEnd=Double.valueOf(latLongCell[1].trim());
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return DISTANCE_DATA_ERROR;
		}

		android.location.Location currentLocation=getLocation(context);
		if (currentLocation != null){
			float[] results=new float[1];
			// results[0] receives the distance in meters; the order of the two points does not
			// change the result.
			android.location.Location.distanceBetween(latitudeEnd, longitudeEnd, currentLocation.getLatitude(), currentLocation.getLongitude(), results);
			//bi hamartarreko zehaztasunera biribildu
			int precision=2;
			float distanceKm=results[0]/1000;
			float scale=(float) Math.pow(10, precision);
			// Rounds to two decimals. For example, 1234.567 m gives 1.234567 km, which becomes
			// 123.4567, rounds to 123, and ends as 1.23.
			distance=Math.round(distanceKm*scale)/scale;
		} else {
			//bestela ezin izan da posizioa lortu
			distance=DISTANCE_DATA_ERROR;
		}
		return distance;
	}
	
	/**
	 * Vista hasieratzeko metodoa.
	 * */
	public static FrameLayout initView(Context context, ViewGroup root, Sibling previousSibling, Sibling nextSibling, String title, String photo, String icon, ButtonDescription description) {
		// The layout is inflated with the shared Components context, not the context argument.
		// attachToRoot is false, so the caller must add the view to its parent.
		FrameLayout buttonFrameLayout=(FrameLayout) LayoutInflater.from(Components.getContext()).inflate(R.layout.cbutton, root, false);
		ImageView ivwImage=(ImageView) buttonFrameLayout.findViewById(R.id.cbutton_ivwImage);
		ImageView ivwIcon=(ImageView) buttonFrameLayout.findViewById(R.id.cbutton_ivwIcon);
		RelativeLayout rltDescription=(RelativeLayout) buttonFrameLayout.findViewById(R.id.cbutton_rltDescription);
		TextView tvwTitle=(TextView) buttonFrameLayout.findViewById(R.id.cbutton_tvwFirstLine);
		View overlayLayout=buttonFrameLayout.findViewById(R.id.overlayLayout);
		// A NONE or HR neighbour counts as an edge of the group. For example, previous NONE with a
		// component next gives the "first" selector, and components on both sides give the
		// "middle" one.
		if ((Sibling.NONE == previousSibling || Sibling.HR == previousSibling) && (Sibling.NONE == nextSibling || Sibling.HR ==nextSibling)){
			overlayLayout.setBackgroundResource(R.drawable.component_overlay_single_selector);
		} else if (Sibling.NONE == previousSibling || Sibling.HR == previousSibling){
			overlayLayout.setBackgroundResource(R.drawable.component_overlay_first_selector);
		} else if (Sibling.NONE == nextSibling || Sibling.HR ==nextSibling){
			overlayLayout.setBackgroundResource(R.drawable.component_overlay_last_abovelined_selector);
		} else {
			overlayLayout.setBackgroundResource(R.drawable.component_overlay_middle_selector);
		}
		// The title is a string key resolved through StringManager.
		tvwTitle.setText(StringManager.getInstance().getString(title));
		if (description != null) {
			initDescription(rltDescription, description, context);
		}
		// A photo takes precedence over an icon; each is a string key resolved and then loaded in
		// a background task.
		if (photo != null){
			//erakusteko argazkia lortu
			String putPhoto=StringManager.getInstance().getString(photo);
			ivwIcon.setVisibility(View.GONE);
			ivwImage.setVisibility(View.VISIBLE);
			MiscMethods.startTask(new LoadIconTask(context, putPhoto, ivwImage, null));
		} else if (icon != null){
			//erakusteko ikonoa lortu
			String putIcon=StringManager.getInstance().getString(icon);
			ivwIcon.setVisibility(View.VISIBLE);
			ivwImage.setVisibility(View.GONE);
			MiscMethods.startTask(new LoadIconTask(context, putIcon, ivwIcon, null));
		} else {
			//argazkia eta ikonoa ez dira existitzen
			ivwIcon.setVisibility(View.GONE);
			ivwImage.setVisibility(View.GONE);
			// With neither a photo nor an icon, the icon container is hidden as well, not just the
			// two image views.
			buttonFrameLayout.findViewById(R.id.icon_lay).setVisibility(View.GONE);
		}
		return buttonFrameLayout;
	}

    /**
     * Hides the description block for null. For a description, it fills the second line by type,
     * then applies an optional color and an optional icon.
     */
    public static void initDescription(RelativeLayout rltDescription, ButtonDescription description, Context context) {
        ImageView ivwDescIcon;
        TextView tvwTitle;
        if (description==null){
            rltDescription.setVisibility(View.GONE);
        } else {
            //deskribapena existitzen da, erakutsi
            rltDescription.setVisibility(View.VISIBLE);

            ivwDescIcon=(ImageView) rltDescription.findViewById(R.id.cbutton_ivwDescriptionIcon);
            tvwTitle=(TextView) rltDescription.findViewById(R.id.cbutton_tvwSecondLine);

            //description section:
            switch (description.getType()) {
                case TEXT:
                    // TEXT treats data as a string key and fills it with any arguments set through
                    // setTextArguments.
                    tvwTitle.setText(StringManager.getInstance().getString(description.getData(), description.getTextArguments()));
                    break;
                case DATE:
                    // Data is split on "-" and each part is formatted separately. For example,
                    // "A-B" shows as formatDate(A) + " - " + formatDate(B).
                    String[] date = description.getData().split("-");
                    for (int i = 0; i < date.length; i++){
                        date[i]= StringCommons.formatDate(date[i]);
                    }
                    tvwTitle.setText(StringUtils.join(date, " - "));
                    break;
                case DISTANCE:
                    // DISTANCE reads data as coordinates and shows the distance from the current
                    // position, or the "distance_unavailable" string when the sentinel comes back.
                    float distance= processDistance(context, description.getData());
                    if (distance!=DISTANCE_DATA_ERROR){
                        //irakurtzeko erosoa izateko formatua esleitu
                        tvwTitle.setText(StringCommons.formatDistance(distance));
                    } else {
                        tvwTitle.setText(StringManager.getInstance().getString("distance_unavailable"));
                    }
                    break;
                // AVAILABILITY reaches this branch and leaves the second line's text unchanged.
                default:
                    break;
            }
            if (description.getColor() != null) {
                // An unparsable color string is ignored, keeping the layout's text color.
                try {
                    //kolore pertsonalizatua, baldin badago
                    tvwTitle.setTextColor(Color.parseColor(description.getColor()));
                } catch(IllegalArgumentException e) { }
            }

            if (description.getIcon() != null){
                // The description icon is a string key resolved first, then loaded in the
                // background into its own image view.
                String iconKey= StringManager.getInstance().getString(description.getIcon());
                ivwDescIcon.setVisibility(View.VISIBLE);
                MiscMethods.startTask(new LoadIconTask(context, iconKey, ivwDescIcon, null));
            } else {
                ivwDescIcon.setVisibility(View.GONE);
            }
        }
    }

}
