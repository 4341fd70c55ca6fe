/*
 * Builds one tab of a page from a JSON object. It reads the title, id, optional page reference,
 * language list, symbol list and device, then turns each entry of the "components" array into a
 * component object, in array order. Each entry's "type" picks the component class through a
 * switch, and every created component receives both its JSON entry and this tab. isEnabled later
 * hands the tab's device, languages, page and symbols to VisibilityFilter, so those fields,
 * whether set here or replaced through setters, decide the result. Setters return the tab for
 * chaining, except setPage.
 */
package com.tallera.android.lib.pages;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.components.CAudio;
import com.tallera.android.lib.components.CButtonGroup;
import com.tallera.android.lib.components.CButtonNavigate;
import com.tallera.android.lib.components.CButtonNearest;
import com.tallera.android.lib.components.CButtonSymbol;
import com.tallera.android.lib.components.CButtonWeb;
import com.tallera.android.lib.components.CBuy;
import com.tallera.android.lib.components.CContact;
import com.tallera.android.lib.components.CGallery;
import com.tallera.android.lib.components.CHr;
import com.tallera.android.lib.components.CHtml;
import com.tallera.android.lib.components.CImage;
import com.tallera.android.lib.components.CInAppPurchase;
import com.tallera.android.lib.components.CLinks;
import com.tallera.android.lib.components.CList;
import com.tallera.android.lib.components.CListNumbered;
import com.tallera.android.lib.components.CMap;
import com.tallera.android.lib.components.CMarks;
import com.tallera.android.lib.components.CRemoteValue;
import com.tallera.android.lib.components.CSubtitle;
import com.tallera.android.lib.components.CTable;
import com.tallera.android.lib.components.CText;
import com.tallera.android.lib.components.CTitle;
import com.tallera.android.lib.components.CTitleBig;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.ComponentType;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.components.form.CFormCheckbox;
import com.tallera.android.lib.components.form.CFormDate;
import com.tallera.android.lib.components.form.CFormGPS;
import com.tallera.android.lib.components.form.CFormSave;
import com.tallera.android.lib.components.form.CFormSeekbar;
import com.tallera.android.lib.components.form.CFormSubmit;
import com.tallera.android.lib.components.form.CFormText;
import com.tallera.android.lib.components.form.CFormTime;
import com.tallera.android.lib.components.form.CFormUpload;
import com.tallera.android.lib.components.form.select.CFormSelect;
import com.tallera.android.lib.components.openings.COpenings;
import com.tallera.android.lib.components.rating.CRating;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Tab {

    /**
     * JSON keys read by the constructor; "components" is the one it cannot do without, since that
     * array is iterated with no null check.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_ID = "id";
    private static final String KEY_LANGS = "langs";
    private static final String KEY_SYMBOLS = "symbols";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_PAGE = "page";
    private static final String KEY_COMPONENTS = "components";
    private static final String KEY_TYPE = "type";

    private String title;
    private String id;
    /**
     * Null here, and in device, symbols and page, means the key was absent from the JSON, while an
     * empty JSON array gives an empty list instead; isEnabled passes these values unchanged to
     * VisibilityFilter.
     */
    private List<String> langs = null;
    private Device device = null;
    private List<Symbol> symbols = null;
    private String page = null;
    /**
     * Holds components in JSON array order, minus entries whose type was missing or unknown; the
     * constructor always creates it, so it is non-null unless setComponents is given null.
     */
    private List<Component> components;

    /**
     * Expects a "components" array, or array.size() throws NullPointerException. Values of the
     * wrong JSON type fail on their casts with ClassCastException. Any exception from Symbol, the
     * Device lookup or a component constructor propagates and aborts the whole tab, since only the
     * type lookup is caught.
     */
    public Tab(JSONObject tabObj) {
        setTitle((String) tabObj.get(KEY_TITLE));
        setId((String) tabObj.get(KEY_ID));

        page = (String) tabObj.get(KEY_PAGE);

        // Copies the language codes into a new list, casting each element to String, so the tab
        // keeps its own list rather than the JSON array.
        JSONArray langs = (JSONArray) tabObj.get(KEY_LANGS);
        if (langs != null) {
            this.langs = new ArrayList<String>();
            for (Object l : langs) {
                this.langs.add((String) l);
            }
        }

        // Each symbol entry must be a JSON object and is parsed by the Symbol constructor, keeping
        // the JSON array order.
        JSONArray symbols = (JSONArray) tabObj.get(KEY_SYMBOLS);
        if (symbols != null) {
            this.symbols = new LinkedList<Symbol>();
            for (Object s : symbols) {
                Symbol symbol = new Symbol((JSONObject) s);
                this.symbols.add(symbol);
            }
        }

        // The value is turned into text with String.valueOf and uppercased with the locale of the
        // application's current configuration, then matched to a Device constant, so a value "abc"
        // is looked up as "ABC". A name with no matching constant throws IllegalArgumentException
        // here, unlike component types below. TalleraApplication's instance must be available when
        // the tab is parsed.
        if (tabObj.containsKey(KEY_DEVICE)) {
            setDevice(Device.valueOf(String.valueOf(tabObj.get(KEY_DEVICE)).toUpperCase(TalleraApplication.getInstance()
                    .getApplicationContext().getResources().getConfiguration().locale)));
        }
        // All other fields are set before this loop, so each component constructor already sees
        // the tab's title, id, page, languages, symbols and device through the reference it
        // receives; only this list is still being filled.
        components = new LinkedList<>();
        JSONArray array = (JSONArray) tabObj.get(KEY_COMPONENTS);
        // Each element must be a JSON object, or the cast throws ClassCastException.
        for (int pos = 0; pos < array.size(); pos++) {
            JSONObject component = (JSONObject) array.get(pos);
            ComponentType type = null;
            // A missing, non-string or unknown "type" leaves type null, so that entry is skipped
            // instead of failing the whole tab. The uppercase conversion uses the root locale,
            // unlike the device lookup above.
            try {
                type = ComponentType.valueOf(((String) component.get(KEY_TYPE)).toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                // ignore errors for valueOf
            }
            if (type != null) {
                // Every case builds the component class matching the type and appends it; a
                // ComponentType constant with no case here adds nothing, the same as an unknown
                // type.
                switch (type) {
                    case TEXT:
                        CText text = new CText(component, this);
                        components.add(text);
                        break;
                    case TITLE:
                        // This local title shadows the field only inside the switch; the tab's
                        // title field is not changed.
                        CTitle title = new CTitle(component, this);
                        components.add(title);
                        break;
                    case TITLE_BIG:
                        CTitleBig titleBig = new CTitleBig(component, this);
                        components.add(titleBig);
                        break;
                    case SUBTITLE:
                        CSubtitle subtitle = new CSubtitle(component, this);
                        components.add(subtitle);
                        break;
                    case HR:
                        CHr hr = new CHr(component, this);
                        components.add(hr);
                        break;
                    case CONTACT:
                        CContact contact = new CContact(component, this);
                        components.add(contact);
                        break;
                    case LIST:
                        CList list = new CList(component, this);
                        components.add(list);
                        break;
                    case LIST_NUMBERED:
                        CListNumbered listn = new CListNumbered(component, this);
                        components.add(listn);
                        break;
                    case LINKS:
                        CLinks links = new CLinks(component, this);
                        components.add(links);
                        break;
                    case HTML:
                        CHtml html = new CHtml(component, this);
                        components.add(html);
                        break;
                    case TABLE:
                        CTable table = new CTable(component, this);
                        components.add(table);
                        break;
                    case BUTTON:
                        CButton button = new CButton(component, this);
                        components.add(button);
                        break;
                    case BUTTON_NAVIGATE:
                        CButtonNavigate buttonNavigate = new CButtonNavigate(component, this);
                        components.add(buttonNavigate);
                        break;
                    case BUTTON_WEB:
                        CButtonWeb buttonWeb = new CButtonWeb(component, this);
                        components.add(buttonWeb);
                        break;
                    case BUTTON_SYMBOL:
                        CButtonSymbol buttonSymbol = new CButtonSymbol(component, this);
                        components.add(buttonSymbol);
                        break;
                    case IMAGE:
                        CImage image = new CImage(component, this);
                        components.add(image);
                        break;
                    case GALLERY:
                        CGallery gallery = new CGallery(component, this);
                        components.add(gallery);
                        break;
                    case AUDIO:
                        CAudio audio = new CAudio(component, this);
                        components.add(audio);
                        break;

                    case OPENINGS:
                        COpenings openings = new COpenings(component, this);
                        components.add(openings);
                        break;
                    case RATING:
                        CRating rating = new CRating(component, this);
                        components.add(rating);
                        break;
                    case BUTTON_GROUP:
                        CButtonGroup buttonGroup = new CButtonGroup(component, this);
                        components.add(buttonGroup);
                        break;
                    case MARKS:
                        CMarks marks = new CMarks(component, this);
                        components.add(marks);
                        break;
                    case MAP:
                        CMap map = new CMap(component, this);
                        components.add(map);
                        break;
                    case FORM_TEXT:
                        CFormText formText = new CFormText(component, this);
                        components.add(formText);
                        break;
                    case FORM_SUBMIT:
                        CFormSubmit formSubmit = new CFormSubmit(component, this);
                        components.add(formSubmit);
                        break;
                    case FORM_CHECKBOX:
                        CFormCheckbox formCheckbox = new CFormCheckbox(component, this);
                        components.add(formCheckbox);
                        break;

                    case FORM_SELECT:
                        CFormSelect formSelect = new CFormSelect(component, this);
                        components.add(formSelect);
                        break;

                    case FORM_SEEKBAR:
                        CFormSeekbar formSeekbar = new CFormSeekbar(component, this);
                        components.add(formSeekbar);
                        break;

                    case FORM_DATE:
                        CFormDate formDate = new CFormDate(component, this);
                        components.add(formDate);
                        break;
                    case FORM_TIME:
                        CFormTime formTime = new CFormTime(component, this);
                        components.add(formTime);
                        break;
                    case FORM_UPLOAD:
                        CFormUpload formUpload = new CFormUpload(component, this);
                        components.add(formUpload);
                        break;
                    case FORM_SAVE:
                        CFormSave formSave = new CFormSave(component, this);
                        components.add(formSave);
                        break;
                    case FORM_GPS:
                        CFormGPS formGPS = new CFormGPS(component, this);
                        components.add(formGPS);
                        break;

                    case REMOTE_VALUE:
                        CRemoteValue remoteValue = new CRemoteValue(component, this);
                        components.add(remoteValue);
                        break;
                    case CART_BUY:
                        CBuy cartBuy = new CBuy(component, this);
                        components.add(cartBuy);
                        break;
                    case IN_APP_PURCHASE:
                        CInAppPurchase inAppPurchase = new CInAppPurchase(component, this);
                        components.add(inAppPurchase);
                        break;
                    case BUTTON_NEAREST:
                        CButtonNearest buttonNearest = new CButtonNearest(component, this);
                        components.add(buttonNearest);
                        break;
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Setters store the given value as is and return this tab, so calls chain, e.g.
     * tab.setTitle(t).setId(i).
     */
    public Tab setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getId() {
        return id;
    }

    public Tab setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect later
     * isEnabled results.
     */
    public List<String> getLangs() {
        return langs;
    }

    public Tab setLangs(List<String> langs) {
        this.langs = langs;
        return this;
    }

    public List<Symbol> getSymbols() {
        return symbols;
    }

    public Tab setSymbols(List<Symbol> symbols) {
        this.symbols = symbols;
        return this;
    }

    public Device getDevice() {
        return device;
    }

    public Tab setDevice(Device device) {
        this.device = device;
        return this;
    }

    public String getPage() {
        return page;
    }

    /**
     * Unlike the other setters this returns void, so it cannot sit inside a setter chain.
     */
    public void setPage(String page) {
        this.page = page;
    }

    public List<Component> getComponents() {
        return components;
    }

    /**
     * Replaces the list built by the constructor; null is stored as is, and getComponents then
     * returns null.
     */
    public Tab setComponents(List<Component> components) {
        this.components = components;
        return this;
    }

    /**
     * Computed on each call from the current device, languages, page and symbols, so setter
     * changes are reflected; the decision itself belongs to VisibilityFilter.filter, which
     * receives null for absent values.
     */
    public boolean isEnabled() {
        return VisibilityFilter.filter(getDevice(), getLangs(), getPage(), getSymbols());
    }

}
