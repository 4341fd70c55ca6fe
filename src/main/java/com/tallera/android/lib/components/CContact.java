/*
 * Turns one contact entry read from JSON (title, data, optional icon key, subtype) into a tappable
 * list row whose click opens an action dialog suited to that subtype. The constructor fills the
 * fields. getView inflates the row, picks its background from its neighbours, sets either a
 * background-loaded or a built-in icon, and attaches one of the nested listeners, each of which
 * captures the context and the data string when the row is built. Those listeners show themed
 * single-choice dialogs and hand off to MiscMethods helpers, or to the two static startNavigation
 * methods, which first ask for driving or walking and then launch a google.navigation intent.
 */
package com.tallera.android.lib.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class CContact extends Component {
	/**
	 * Compared against getCompatibility() in isCompatible; a component that requires a version
	 * above 1 is not rendered by getView.
	 */
	public static final int VERSION = 1;
	
	/**
	 * Provider name put on the Location returned by getLatLon when the data string cannot be
	 * parsed, so callers can tell its coordinates were not read from the data.
	 */
	private static final String NO_GPS = "no_gps_data";
	
	/**
	 * JSON keys read once in the constructor; changing them changes which fields of the component
	 * object are picked up.
	 */
	private static final String COMPONENT_KEY_TITLE = "title";
	private static final String COMPONENT_KEY_DATA = "data";
	private static final String COMPONENT_KEY_ICON = "icon";
	private static final String COMPONENT_KEY_SUBTYPE = "subtype";
	
	private String title;
	/**
	 * Raw value the click listeners act on: an address, email, URL, phone number, date text, or
	 * "lat,lon" for GPS; when there is no subtype it is also resolved through StringManager and
	 * shown as the row text.
	 */
	private String data;
	/**
	 * String key that is resolved through StringManager to an icon name before loading; null means
	 * the row gets the built-in icon for its subtype.
	 */
	private String iconID;
	private ContactSubtype subtype;

	public CContact(JSONObject comp, Tab parentScreen) {
		super(comp, parentScreen);
		
		setTitle((String) comp.get(COMPONENT_KEY_TITLE));
		setData((String) comp.get(COMPONENT_KEY_DATA));
		setIconID((String) comp.get(COMPONENT_KEY_ICON));
		// Uppercasing with Locale.ROOT makes "email" map to EMAIL on every device locale,
		// including ones with special casing rules such as Turkish. A missing subtype key throws
		// NullPointerException at toUpperCase, and an unknown name throws IllegalArgumentException
		// from valueOf, so construction fails in both cases.
		setSubtype(ContactSubtype.valueOf((((String) comp.get(COMPONENT_KEY_SUBTYPE)).toUpperCase(Locale.ROOT))));
	}

	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getIconID() {
		return iconID;
	}

	public void setIconID(String iconID) {
		this.iconID = iconID;
	}

	@Override
	public String receiveCommand(Context context, String command) { return null; }

	/**
	 * Returns null when the component is hidden or incompatible, so callers must cope with no
	 * view. Otherwise the row's tag is set to this component.
	 */
	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment fragment) {
		View box = null;
		if(isVisible() && isCompatible()){
			LayoutInflater inflater = LayoutInflater.from(Components.getContext());
			box = inflater.inflate(R.layout.clist_ccontact_item, parent, false);
			TextView contactTitle = ((TextView)box.findViewById(android.R.id.text1));
			ImageView iconView = (ImageView)box.findViewById(R.id.iconView);
			
			// A custom icon is loaded by a background task. The switch below sets a built-in
			// drawable only when iconID is null, so it never overwrites the icon being loaded.
			if(getIconID()!=null) {
				String iconName = StringManager.getInstance().getString(getIconID());
				
				//Start background processing
		    	MiscMethods.startTask(new LoadIconTask(context, iconName, iconView, null));
			}
			
			//Determine which background to use according to the location on the list
			if((getPreviousSiblingType()==Sibling.NONE || getPreviousSiblingType()==Sibling.HR) && 
					(getNextSiblingType()==Sibling.NONE || getNextSiblingType()==Sibling.HR)){
				// Neighbours count as open when they are NONE or HR. Open on both sides gives the
				// single background, open only before gives first, open only after gives last, and
				// a row between two other components gets middle.
				box.setBackgroundResource(R.drawable.component_background_single_selector);
			}else if(getPreviousSiblingType()==Sibling.NONE || getPreviousSiblingType()==Sibling.HR){
				box.setBackgroundResource(R.drawable.component_background_first_selector);
			}else if(getNextSiblingType()==Sibling.NONE || getNextSiblingType()==Sibling.HR){
				box.setBackgroundResource(R.drawable.component_background_last_selector);
			}else{
				box.setBackgroundResource(R.drawable.component_background_middle_selector);
			}
			
			// The title is set before the subtype switch so that the no-subtype branch can replace
			// it with the data text.
			contactTitle.setText(StringManager.getInstance().getString(title));
			contactTitle.setTextColor(context.getResources().getColor(R.color.component_textColor));
			
			// Subtype is null only if setSubtype(null) was called after construction, since
			// valueOf in the constructor never returns null.
			if(getSubtype()!=null){
				switch(getSubtype()){
				case ADDRESS:
					// Each case pairs a default icon with the listener for that kind of data; the
					// listener receives the data value as it was when the row was built.
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_home);
					box.setOnClickListener(new OnAddressClickListener(context, data));
					break;
				case EMAIL:
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_mail);
					box.setOnClickListener(new OnEmailClickListener(context, data));
					break;
				case WEB:
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_globe);
					box.setOnClickListener(new OnWebClickListener(context, data));
					break;
				case PHONE:
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_phone_start);
					box.setOnClickListener(new OnPhoneClickListener(context, data));
					break;
				case DATE:
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_calendar_day);
					box.setOnClickListener(new OnDateClickListener(context, data));
					break;
				case GPS:
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_location);
					box.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Coordinates are parsed on each tap, not when the row is built.
							// getLatLon does not throw on bad data; it returns a Location marked
							// with NO_GPS, and its coordinates are still passed on here.
							Location latLon = getLatLon(data);
							startNavigation((float) latLon.getLatitude(), (float) latLon.getLongitude(), context);
						}
					});
					break;
				// Subtypes without a case of their own get the globe icon and no click listener.
				default:
					if(getIconID()==null) ((ImageView)box.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_globe);
					break;
				}
			}else{
				// Without a subtype the row shows the data value resolved through StringManager
				// instead of the title, and tapping it does nothing.
				contactTitle.setText(StringManager.getInstance().getString(data));
			}
			
			box.setTag(this);
		}
		return box;
	}
	
	/**
	 * Offers copy or navigate for an address. The value and context are fixed when getView builds
	 * the row.
	 */
	public class OnAddressClickListener implements OnClickListener {
		private String value;
		private Context context;
		
		public OnAddressClickListener(Context context, String value){
			this.value = value;
			this.context = context;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Tallera_Theme_Dialog));
			ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, new CharSequence[]{
					StringManager.getInstance().getString("dialog_copy"), 
					StringManager.getInstance().getString("dialog_navigate")
					});
			
			// -1 preselects nothing; tapping an item runs its action at once and then dismisses.
			// The case indices must follow the array order above: 0 copy, 1 navigate.
			builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					
					case 0: //COPY
						// MiscMethods.copy returning false shows the generic error toast;
						// otherwise a confirmation toast appears.
						if(!MiscMethods.copy(context, value)) Toast.makeText(context, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						else Toast.makeText(context, StringManager.getInstance().getString("text_copied_msg"), Toast.LENGTH_LONG).show();
						break;
					case 1: //NAVIGATE
						// Navigation opens a second dialog to choose the travel mode, and this
						// dialog is dismissed right after.
						startNavigation(value, context);
						break;
					}
					
					dialog.dismiss();
				}
			});
			
			builder.setTitle(StringManager.getInstance().getString("dialog_select_action"));
			// Cancelable, so pressing back closes the dialog without running any action.
			builder.setCancelable(true);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * Order here is email then copy, the reverse of the address dialog, so index 0 means a
	 * different action in each listener.
	 */
	public class OnEmailClickListener implements OnClickListener {
		private String value;
		private Context ctx;
		
		public OnEmailClickListener(Context ctx, String value){
			this.value = value;
			this.ctx = ctx;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.Tallera_Theme_Dialog));
			ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_list_item_1, new CharSequence[]{
					StringManager.getInstance().getString("dialog_email"), 
					StringManager.getInstance().getString("dialog_copy")
					});
			
			builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					
					case 0: //EMAIL
						// Only failure is reported; a successful hand-off to email shows no toast.
						if(!MiscMethods.sendEmail(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						break;
					case 1: //COPY
						if(!MiscMethods.copy(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						else Toast.makeText(ctx, StringManager.getInstance().getString("text_copied_msg"), Toast.LENGTH_LONG).show();
						break;
					}
					
					dialog.dismiss();
				}
			});
			
			builder.setTitle(StringManager.getInstance().getString("dialog_select_action"));
			builder.setCancelable(true);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	public class OnWebClickListener implements OnClickListener {
		private String value;
		private Context ctx;
		
		public OnWebClickListener(Context ctx, String value){
			this.value = value;
			this.ctx = ctx;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.Tallera_Theme_Dialog));
			ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_list_item_1, new CharSequence[]{
					StringManager.getInstance().getString("dialog_web"), 
					StringManager.getInstance().getString("dialog_copy")
					});
			
			builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					
					case 0: //BROWSE
						// The result of viewWeb is not checked, so no toast appears in either
						// case.
						MiscMethods.viewWeb(ctx, value);
						break;
					case 1: //COPY
						if(!MiscMethods.copy(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						else Toast.makeText(ctx, StringManager.getInstance().getString("text_copied_msg"), Toast.LENGTH_LONG).show();
						break;
					}
					
					dialog.dismiss();
				}
			});
			
			builder.setTitle(StringManager.getInstance().getString("dialog_select_action"));
			builder.setCancelable(true);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * Three options, in this order: 0 copy, 1 call, 2 SMS. Reordering the array means renumbering
	 * the cases.
	 */
	public class OnPhoneClickListener implements OnClickListener {
		private String value;
		private Context ctx;
		
		public OnPhoneClickListener(Context ctx, String value){
			this.value = value;
			this.ctx = ctx;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.Tallera_Theme_Dialog));
			ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_list_item_1, new CharSequence[]{
					StringManager.getInstance().getString("dialog_copy"),
					StringManager.getInstance().getString("dialog_call"), 
					StringManager.getInstance().getString("dialog_sms")
					});
			
			builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					
					case 0: //COPY
						if(!MiscMethods.copy(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						else Toast.makeText(ctx, StringManager.getInstance().getString("text_copied_msg"), Toast.LENGTH_LONG).show();
						break;
					case 1: //CALL
						// A call failure uses its own message key, unlike the generic error for
						// SMS and copy.
						if(!MiscMethods.callWithoutPermission(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_call_error"), Toast.LENGTH_LONG).show();
						break;
					case 2: //SMS
						if(!MiscMethods.sendSms(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						break;
					}
					
					dialog.dismiss();
				}
			});
			
			builder.setTitle(StringManager.getInstance().getString("dialog_select_action"));
			builder.setCancelable(true);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * Only copy is offered for dates, so the dialog has a single item at index 0.
	 */
	public class OnDateClickListener implements OnClickListener {
		private String value;
		private Context ctx;
		
		public OnDateClickListener(Context ctx, String value){
			this.value = value;
			this.ctx = ctx;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.Tallera_Theme_Dialog));
			ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_list_item_1, new CharSequence[]{
					StringManager.getInstance().getString("dialog_copy")
					});
			
			builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					
					case 0: //COPY
						if(!MiscMethods.copy(ctx, value)) Toast.makeText(ctx, StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
						else Toast.makeText(ctx, StringManager.getInstance().getString("text_copied_msg"), Toast.LENGTH_LONG).show();
						break;
					}
					
					dialog.dismiss();
				}
			});
			
			builder.setTitle(StringManager.getInstance().getString("dialog_select_action"));
			builder.setCancelable(true);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * Static, so it can be used without a component instance. It shows a driving/walking choice
	 * and then views a google.navigation URI built from the address.
	 */
	public static void startNavigation(String address, final Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Tallera_Theme_Dialog));
		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, new CharSequence[]{
				StringManager.getInstance().getString("dialog_driving"), 
				StringManager.getInstance().getString("dialog_walking")
				});
		
		final String finalAddress = address;

		builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Defaults to driving; only indices 0 and 1 exist, so the default is never left
				// unchanged in practice.
				String mode = "d";
				switch(which){
				
				case 0: //DRIVING
					mode = "d";
					break;
				case 1: //WALKING
					mode = "w";
					break;
				}
				
				dialog.dismiss();
				
				try{
					// The address is appended as-is: walking to "Main St 1" gives
					// "google.navigation:mode=w&q=Main St 1".
					Intent navigation = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("google.navigation:mode=" + mode + "&q=" + finalAddress));
					context.startActivity(navigation);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		builder.setTitle(StringManager.getInstance().getString("dialog_navigate"));
		builder.setCancelable(true);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Coordinate version used by the GPS row, which narrows the parsed doubles to float before
	 * calling it.
	 */
	public static void startNavigation(float lat, float lon, final Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Tallera_Theme_Dialog));
		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, new CharSequence[]{
				StringManager.getInstance().getString("dialog_driving"), 
				StringManager.getInstance().getString("dialog_walking")
				});
		
		final float finalLat = lat;
		final float finalLon = lon;

		builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String mode = "d";
				switch(which){
				
				case 0: //DRIVING
					mode = "d";
					break;
				case 1: //WALKING
					mode = "w";
					break;
				}
				
				dialog.dismiss();
				
				try{
					Intent navigation = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("google.navigation:mode=" + mode + "&q=" + finalLat + "," + finalLon));
					context.startActivity(navigation);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		builder.setTitle(StringManager.getInstance().getString("dialog_navigate"));
		builder.setCancelable(true);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Splits on a literal comma and parses each part after trimming: "48.1, 11.5" gives latitude
	 * 48.1 and longitude 11.5. The string is split separately for each coordinate.
	 */
	private Location getLatLon(String data){
        Location loc = new Location("");
        try{
            loc.setLatitude(Double.valueOf(data.split(Pattern.quote(","))[0].trim()));
            loc.setLongitude(Double.valueOf(data.split(Pattern.quote(","))[1].trim()));
        }catch (Exception e){
            // Reached on null data, a missing comma or a part that is not a number. With "48.1"
            // alone the latitude is already set before index 1 fails, so only the provider change
            // marks the result as unparsed.
            loc.setProvider(NO_GPS);
        }
        
        return loc;
    }

	@Override
	public boolean isCompatible() {
		// True when this class's VERSION (1) is at least the version the component declares it
		// needs.
		if (VERSION >= getCompatibility())return true;
		return false;
	}

	public ContactSubtype getSubtype() {
		return subtype;
	}

	public void setSubtype(ContactSubtype subtype) {
		this.subtype = subtype;
	}
}
