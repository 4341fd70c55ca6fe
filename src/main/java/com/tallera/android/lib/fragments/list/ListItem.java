/*
 * Wraps one parsed JSON list entry and reads and writes its fields in that object directly, so
 * setters change the JSON the item was built from. Titles are resolved through StringManager
 * unless setTitle turns that off. The nested description is wrapped anew on each call. The static
 * location helper and getLocation supply the two points that the adapter and the distance
 * comparator measure between.
 */
package com.tallera.android.lib.fragments.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.strings.StringManager;

import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ListItem {

    private static final String LIST_ITEM_KEY_DEVICE = "device";

    private static final String LIST_ITEM_KEY_LANGS = "langs";

    private static final String LIST_ITEM_KEY_SYMBOLS = "symbols";

    private static final String LIST_ITEM_KEY_ICON = "icon";

    private static final String LIST_ITEM_KEY_PHOTO = "photo";

    private static final String LIST_ITEM_KEY_TITLE = "title";

    private static final String LIST_ITEM_KEY_DESCRIPTION = "description";

    private static final String LIST_ITEM_KEY_PAGE = "page";

    private static final String LIST_ITEM_KEY_TARGET = "target";

    private static final String LIST_ITEM_KEY_DATA = "data";

    private static final String LOCATION_PROVIDE_MANUAL = "manual";

    private JSONObject jsonObject;

    /**
     * When true, the stored title is a StringManager key rather than display text; only setTitle
     * changes it.
     */
    private boolean titleStringID = true;

    public ListItem(JSONObject jsonObject) {
        super();
        this.jsonObject = jsonObject;
    }

    /**
     * Returns the cached fix of the best enabled fine-accuracy provider. It returns null when the
     * context is null, when no provider is enabled, or when any Throwable is raised, such as a
     * SecurityException without location permission.
     */
    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        if (context != null) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                String providerName = locationManager.getBestProvider(criteria, true);
                return providerName != null ? locationManager.getLastKnownLocation(providerName) : null;
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Null when the key is absent, otherwise a possibly empty list; null entries are skipped, so
     * ["en", null] gives [en].
     */
    public List<String> getLangs() {
        JSONArray jsonLangs = (JSONArray) jsonObject.get(LIST_ITEM_KEY_LANGS);
        if (jsonLangs == null) {
            return null;
        } else {
            List<String> langs = new LinkedList<String>();
            for (Object jsonLang : jsonLangs) {
                String lang = (String) jsonLang;
                if (lang != null) {
                    langs.add(lang);
                }
            }
            return langs;
        }
    }

    /**
     * Same null rules as getLangs; each non-null entry becomes a Symbol built over that JSON
     * object.
     */
    public List<Symbol> getSymbols() {
        JSONArray jsonSymbols = (JSONArray) jsonObject.get(LIST_ITEM_KEY_SYMBOLS);
        if (jsonSymbols == null) {
            return null;
        } else {
            List<Symbol> symbols = new LinkedList<Symbol>();
            for (Object jsonSymbol : jsonSymbols) {
                JSONObject jsonStringSwitchValue = (JSONObject) jsonSymbol;
                if (jsonStringSwitchValue != null) {
                    symbols.add(new Symbol(jsonStringSwitchValue));
                }
            }
            return symbols;
        }
    }

    /**
     * The value is turned to text, upper-cased in the app's locale and matched to a Device
     * constant; any failure yields null. A missing key becomes the text "null" and is matched the
     * same way.
     */
    public Device getDevice() {
        String deviceId = String.valueOf(jsonObject.get(LIST_ITEM_KEY_DEVICE));
        if (deviceId != null) {
            try {
                return Device.valueOf(deviceId.toUpperCase(TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale));
            } catch (final Exception e) {
            }
        }
        return null;
    }

    public String getPage() {
        return (String) jsonObject.get(LIST_ITEM_KEY_PAGE);
    }

    public String getIcon() {
        return (String) jsonObject.get(LIST_ITEM_KEY_ICON);
    }

    public void setIcon(String icon) {
        jsonObject.put(LIST_ITEM_KEY_ICON, icon);
    }

    public String getPhoto() {
        return (String) jsonObject.get(LIST_ITEM_KEY_PHOTO);
    }

    public void setPhoto(String photo) {
        jsonObject.put(LIST_ITEM_KEY_PHOTO, photo);
    }

    /**
     * Resolved through StringManager when titleStringID is true, otherwise returned as stored.
     */
    public String getTitle(Context context) {
        String title = (String) jsonObject.get(LIST_ITEM_KEY_TITLE);
        return titleStringID ? StringManager.getInstance().getString(title) : title;
    }

    public void setTitle(String title, boolean titleStringID) {
        jsonObject.put(LIST_ITEM_KEY_TITLE, title);
        this.titleStringID = titleStringID;
    }

    /**
     * Builds a new wrapper over the nested object on each call, so edits through it land in this
     * item's JSON; null without a description.
     */
    public ListItemDescription getDescription() {
        JSONObject jsonDescription = (JSONObject) jsonObject.get(LIST_ITEM_KEY_DESCRIPTION);
        return jsonDescription == null ? null : new ListItemDescription(jsonDescription);
    }

    public void setDescription(ListItemDescription description) {
        // A null description stores JSON null, after which getDescription returns null.
        jsonObject.put(LIST_ITEM_KEY_DESCRIPTION, description != null ? description.getJsonObject() : description);
    }

    public String getTarget() {
        return (String) jsonObject.get(LIST_ITEM_KEY_TARGET);
    }

    public void setTarget(String pageId) {
        jsonObject.put(LIST_ITEM_KEY_TARGET, pageId);
    }

    public String getData() {
        return (String) jsonObject.get(LIST_ITEM_KEY_DATA);
    }

    public void setData(String data) {
        jsonObject.put(LIST_ITEM_KEY_DATA, data);
    }

    /**
     * Reads the description data as "latitude,longitude": "12.5,-3.25" gives latitude 12.5 and
     * longitude -3.25 on a Location with provider "manual".
     */
    public Location getLocation() {
        String data = getDescription().getData();
        String[] split = data.split(",");
        Location location = new Location(LOCATION_PROVIDE_MANUAL);
        location.setLatitude(Double.valueOf(split[0]));
        location.setLongitude(Double.valueOf(split[1]));
        return location;
    }

}
