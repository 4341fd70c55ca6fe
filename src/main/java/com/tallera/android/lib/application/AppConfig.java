package com.tallera.android.lib.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.pages.IntentUrlsConfig;
import com.tallera.android.lib.strings.TalleraStringManager;
import com.tallera.android.lib.strings.WeekStart;
import com.tallera.android.lib.strings.WeekStarts;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * This class loads and parses the application configuration file.<br>
 * Use this class to specify configuration values to your application rather than hardcode.<br>
 * Additionally, this class allows the specification of extra variables in the "extras" section of the configuration file.
 */
public class AppConfig {
	
	/*
	 * Application State Variables
	 */
	private static final String TAG = "TalleraLib AppConfig";    // application configuration related log tag
    /**
     * Lazily created and never synchronized, so getInstance and reload are expected to run on one
     * thread; reload drops this reference so every field is rebuilt from scratch.
     */
    private static AppConfig instance = null;                      // application config instance
    private Device device = null;                                  // main device configuration
    private JSONObject configObject = null;                        // application configuration object
    private AppDateFormat dateFormat = null;                       // language's main date format, as loaded in the app's combined development configuration file
    private AppTimeFormat timeFormat = null;                       // language's main time format, as loaded in the app's combined development configuration file
    private AppUnits units = null;                                 // language's main units (measuring system), as loaded in the app's combined development configuration file
	                                                              // loaded from the latest loaded language from within the combined App CP development configuration file
	
	/*
	 * File Names
	 */
	private static final String FILE_NAME_APPLICATION_CONFIG = "config.json";
	private static final String FILE_NAME_URLS_CONFIG = "intent_urls.json";
	
	/*
	 * Engine Version Variables
	 */
	public static final int ENGINE_VERSION = 1;                    // Version of the engine
	
	/*
	 * Config File Keys
	 */
	private static final String CONFIG_JSON_KEY_ENTRY = "entry";
	private static final String CONFIG_JSON_KEY_VERSION = "version";
	private static final String CONFIG_JSON_KEY_FORMAT = "format";
	private static final String CONFIG_JSON_KEY_LOCK = "lock";
	private static final String CONFIG_JSON_KEY_UNLOCK = "unlock";
	private static final String CONFIG_JSON_KEY_APPNAME = "appname";
	private static final String CONFIG_JSON_KEY_APPID = "appid";
	private static final String CONFIG_JSON_KEY_SERVICES = "services";
	private static final String CONFIG_JSON_KEY_PUSH = "push";
	private static final String CONFIG_JSON_KEY_GPS = "gps";
	private static final String CONFIG_JSON_KEY_TIMEZONE = "timezone";
	private static final String CONFIG_JSON_KEY_DESIGN = "design";
	private static final String CONFIG_JSON_KEY_LANGS = "langs";
	private static final String CONFIG_JSON_KEY_MENU = "menu";
	private static final String CONFIG_JSON_KEY_REMOTE = "remote";
	private static final String CONFIG_JSON_KEY_LOGIN = "login";
	private static final String CONFIG_JSON_KEY_UPDATE = "update";
	private static final String CONFIG_JSON_KEY_EXTRAS = "extras";
	private static final String CONFIG_JSON_KEY_IN_APP_PRODUCTS = "in_app_products";
	private static final String CONFIG_JSON_KEY_LANGS_PARENTS = "lang_parents";
	private static final String CONFIG_JSON_KEY_CURRENCIES = "currencies";
	public static final String EXTRAS_HAS_GPS = "has_gps";
	public static final String EXTRAS_SEND_GPS_ON_START = "send_gps_on_start";
	public static final String EXTRAS_NON_MODAL_AUDIO = "non_modal_audio_player";
	
	/**
	 * Preference identifier for the shared preferences file
	 */
	public static final String SHARED_PREFERENCES_OVERRIDE = "shared_preferences_override";
	
    /**
     * Preference identifier for language override
     */
	public static final String SHARED_PREFERENCES_KEY_LANGUAGE_OVERRIDE = "language_override";
	
	/**
	 * Preference identifier for units override
	 */
	public static final String SHARED_PREFERENCES_KEY_UNITS_OVERRIDE = "units_override";
	
	/**
	 * Preference identifier for date format override
	 */
	public static final String SHARED_PREFERENCES_KEY_DATE_OVERRIDE = "date_override";
	
	/**
	 * Preference identifier for time format override
	 */
	public static final String SHARED_PREFERENCES_KEY_TIME_OVERRIDE = "time_override";
	
	/**
	 * Preference identifier for currency override
	 */
	public static final String SHARED_PREFERENCES_KEY_CURRENCY_OVERRIDE = "currency_override";

	/**
     * Singleton Constructor
     */
    private AppConfig(){ 
    	// private constructor
    }
    
    /**
     * Returns the instance of the app configuration singleton.
     */
    public static AppConfig getInstance(){
		if(instance == null) instance = new AppConfig();
		return AppConfig.instance;
    }
    
    /**
     * Reloads config from the JSON source file.
     */
    public static void reload(Context c) {
    	
    	// destroy and recreate the config retained object
    	instance = null;
		
		// The streams are declared outside the try so the finally block can close whichever of
		// them was opened, even when parsing throws.
		InputStream fis = null;
		InputStreamReader isr= null;
		
		try {
			
			// Fetch the configuration file through the file loader
			fis = FileLoader.getInstance().loadPage(c, FILE_NAME_APPLICATION_CONFIG, null);
			// A missing config file leaves configObject null; every getter that reads configObject
			// without a null check will then throw, so later steps guard on getConfigObject()
			// before touching languages.
			if(fis != null){
				isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
				JSONObject parsedApplicationConfigurationObject = (JSONObject)(new JSONParser()).parse(isr);
				AppConfig.getInstance().setConfigObject(parsedApplicationConfigurationObject);
			}
			
			// Sets the app device configuration (resolution)
			if(c.getResources().getBoolean(R.bool.sw600dp)){
				AppConfig.getInstance().setDevice(Device.TABLET);
			} else {
				AppConfig.getInstance().setDevice(Device.PHONE);
			}
			
		} catch (IOException e) {
			// Errors are logged and swallowed, so reload always goes on to the intent URL and
			// symbol steps even after a failed parse.
			Log.e(TAG, "Fatal error occured while parsing the application configuration file: "+ e.getMessage() );
			e.printStackTrace();
		} catch (ParseException e) {
			Log.e(TAG, "Fatal error occured while parsing the application configuration file: "+ e.getMessage() );
			e.printStackTrace();
		} finally {
			// close file connections
			if(isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	
		InputStream iuls = null;
		InputStreamReader iulr = null;
		
		try {
			
			// The intent URL file is read independently of config.json, so one failing does not
			// stop the other from loading.
			iuls = FileLoader.getInstance().loadPage(c, FILE_NAME_URLS_CONFIG, null);
			if(iuls != null){
				iulr = new InputStreamReader(iuls, Charset.forName("UTF-8"));
				JSONObject parsedIntentUrlsConfigurationObject = (JSONObject)(new JSONParser()).parse(iulr);
				TalleraApplication.getInstance().setIntentUrlsConfig(new IntentUrlsConfig(parsedIntentUrlsConfigurationObject));
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Fatal error occured while parsing the intent-urls configuration file: "+ e.getMessage() );
			e.printStackTrace();
			TalleraApplication.getInstance().setIntentUrlsConfig(null);
		} finally {
			// close file connections
			if(iulr != null) {
				try {
					iulr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(iuls != null) {
				try {
					iuls.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		/*
		 * Loading Symbols
		 */
		// reset symbols to load new values
		TalleraStringManager.resetInstance();
		
		// convert all languages
		if(AppConfig.getInstance().getConfigObject() != null && AppConfig.getInstance().getLangs() != null){
			// Every configured language is converted, not only the active one, after the string
			// manager reset above discards previously loaded symbols.
			for (AppLang appLang : AppConfig.getInstance().getLangs()) {
				TalleraStringManager.init(c, appLang.getCode());
			}
		}
		
		// set / reset currency symbol from the selected default currency
		AppCurrency applicationCurrency = AppConfig.getInstance().getApplicationCurrency();
		if(applicationCurrency != null){
			SymbolManager.getInstance().setSymbol("CURRENCY", applicationCurrency.getID(), true, false);
		}else{
			// Without a selected or default currency the CURRENCY symbol is removed so a value
			// from an earlier load cannot survive the reload.
			SymbolManager.getInstance().removeSymbol("CURRENCY", false);
		}
    }

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		if(device == null) throw new IllegalArgumentException("Device must not be null");
		this.device = device;
	}

	public JSONObject getConfigObject() {
		return this.configObject;
	}

	public void setConfigObject(JSONObject object) {
		if(object == null) 
			throw new IllegalArgumentException("Application configuration object must not be null.");
		this.configObject = object;
	}
	
	public String getEntry() {
		return (String) configObject.get(CONFIG_JSON_KEY_ENTRY);
	}
	
	public int getVersion() {
		// JSON numbers are parsed as Long, so the value is unboxed as Long and narrowed; a version
		// above Integer.MAX_VALUE would wrap.
		return ((Long)configObject.get(CONFIG_JSON_KEY_VERSION)).intValue();
	}
	
	public int getFormat() {
		// As in getVersion, the JSON parser yields Long for integral numbers, so the value is read
		// as a Number and narrowed to int.
		return ((Number) configObject.get(CONFIG_JSON_KEY_FORMAT)).intValue();
	}
	
	public String getLock() {
		return (String) configObject.get(CONFIG_JSON_KEY_LOCK);
	}
	
	public String getUnlock() {
		return (String) configObject.get(CONFIG_JSON_KEY_UNLOCK);
	}
	
	public String getAppName() {
		return (String) configObject.get(CONFIG_JSON_KEY_APPNAME);
	}
	
	public String getAppID() {
		return (String) configObject.get(CONFIG_JSON_KEY_APPID);
	}
	
	/**
	 * Only string values count: "true", "on", "yes" or "1", case-insensitive and trimmed, give
	 * true. A JSON boolean true, a number or a missing key all give false.
	 */
	public boolean getExtraBoolean(String extraID) {
		Object extras = configObject.get(CONFIG_JSON_KEY_EXTRAS);
		if(extras instanceof JSONObject) {
			Object returned = ((JSONObject)extras).get(extraID);
			if(returned instanceof String) {
				String temp = ((String)returned).toLowerCase().trim();
				if(temp.equals("true") || temp.equals("on") || temp.equals("yes") || temp.equals("1")) return true;
			}
		}
		return false;
	}
	
	/**
	 * Non-string values are treated as absent and yield the default, as does a missing or
	 * non-object extras section.
	 */
	public String getExtraString(String extraID, String defaultValue) {
		Object extras = configObject.get(CONFIG_JSON_KEY_EXTRAS);
		if(extras instanceof JSONObject) {
			Object returned = ((JSONObject)extras).get(extraID);
			if(returned instanceof String) return (String)returned;
		}
		return defaultValue;
	}
	
	public AppServices getServices() {
		JSONObject obj = (JSONObject)configObject.get(CONFIG_JSON_KEY_SERVICES);
		return obj != null ? new AppServices(obj) : null;
		
	}
	
	public String getRatingService(){
		AppServices appServices = this.getServices();
		return (appServices != null ? appServices.getRating() : null);
	}
	
	public AppUpdate getUpdate() {
		return configObject.containsKey(CONFIG_JSON_KEY_UPDATE) ? new AppUpdate((JSONObject) configObject.get(CONFIG_JSON_KEY_UPDATE)) : null;
		
	}
	
	public String getUpdateURL() {
		AppUpdate update = this.getUpdate();
		return update != null ? update.getUrl() : null;
	}
	
	public long getUpdateInterval() {
		// getUpdate builds a new AppUpdate on each call, so this constructs two; -1 marks that no
		// update section exists.
		return getUpdate() != null ? getUpdate().getInterval() : -1;
	}
	
	public AppPush getPush() {
		return !configObject.containsKey(CONFIG_JSON_KEY_PUSH) ? null : new AppPush((JSONObject) configObject.get(CONFIG_JSON_KEY_PUSH));
	}
	
	/**
	 * Getting Push URL
	 * @return Push URL
	 */
	public String getPushURL() {
		AppPush push = this.getPush();
		return push == null ? null : push.getURL();
	}
	
	/**
	 * Getting Push Interval
	 * @return Push Interval
	 */
	public Long getPushInterval() {
		AppPush push = this.getPush();
		return push == null ? null : push.getInterval();
	}

	/**
	 * Getting Push Data
	 * @return iOS Push Data
	 */
	public String getPushDataIos() {
		// These push accessors assume the push section exists; getPush returns null when it is
		// absent, so they then throw NullPointerException, unlike getPushURL and getPushInterval.
		return this.getPush().getData().getIos();
	}
	
	/**
	 * Getting Push Data
	 * @return Android Push Data
	 */
	public String getPushDataAndroid() {
		return this.getPush().getData().getAndroid();
	}
	
	/**
	 * Getting Push Notification Enabled/Disabled Flag
	 * @return Push Notification Enabled/Disabled Flag
	 */
	public boolean isPushNotifyEnabled() {
		return this.getPush().getNotify().isEnabled();
	}
	
	/**
	 * Getting Push Notification Title
	 * @return Push Notification Title
	 */
	public String getPushNotifyTitle() {
		return this.getPush().getNotify().getTitle();
	}
	
	/**
	 * Getting Push Notification Text
	 * @return Push Notification Text
	 */
	public String getPushNotifyText() {
		return this.getPush().getNotify().getText();
	}
	
	/**
	 * Getting Push Notification Icon
	 * @return Push Notification Icon
	 */
	public String getPushNotifyIcon() {
		return this.getPush().getNotify().getIcon();
	}
	
	public AppGps getGps() {
		// Enum valueOf requires the exact constant name; an unknown string throws
		// IllegalArgumentException and a missing key throws NullPointerException.
		return AppGps.valueOf((String)configObject.get(CONFIG_JSON_KEY_GPS));
	}
	
	public long getTimeZone() {
		// Throws NullPointerException when the timezone key is missing, because the null Long is
		// unboxed to long.
		return (Long)configObject.get(CONFIG_JSON_KEY_TIMEZONE);
	}
	
	public AppDesign getDesign() {
		return new AppDesign((JSONObject) configObject.get(CONFIG_JSON_KEY_DESIGN));
	}
	
	public String getDesignImagesLogo() {
		return this.getDesign().getImages().getLogo();
	}
	
	public String getDesignImagesSplash() {
		return this.getDesign().getImages().getSplash();
	}
	
	public String getDesignColorsSplash() {
		return this.getDesign().getColors().getSplash();
	}
	
	public String getDesignColorsHeaderLight() {
		return this.getDesign().getColors().getHeaderLight();
	}
	
	public String getDesignColorsHeaderDark() {
		return this.getDesign().getColors().getHeaderDark();
	}
	
	/**
	 * A fresh list is built on every call from the JSON array; a missing "langs" key makes the
	 * loop throw NullPointerException.
	 */
	public List<AppLang> getLangs() {
		List<AppLang> returned = new ArrayList<AppLang>();
		JSONArray array = (JSONArray)configObject.get(CONFIG_JSON_KEY_LANGS);
		for(Object obj : array) returned.add(new AppLang((JSONObject)obj));
		return returned;
	}
	
	/**
	 * Unlike getLangs, a null configObject or missing "currencies" key yields an empty list rather
	 * than an exception.
	 */
	public List<AppCurrency> getCurrencies() {
		List<AppCurrency> returned = new ArrayList<AppCurrency>();
		if(configObject != null && configObject.containsKey(CONFIG_JSON_KEY_CURRENCIES)){
			JSONArray array = (JSONArray)configObject.get(CONFIG_JSON_KEY_CURRENCIES);
			for(Object obj : array) {
				returned.add(new AppCurrency((JSONObject)obj));
			}	
		}
		return returned;
	}
	
	public AppLang getLanguage(String code) {
		for(AppLang appLang : getLangs()){
			// Codes are compared exactly, so "en_US" and "en" are different languages; the first
			// match in file order wins.
			if(appLang.getCode().equals(code)) return appLang; 
		}
		return null;
	}
	
	public Map<String, String> getLangParents() {
		Map<String, String> returned = new HashMap<String, String>();
		JSONObject obj = (JSONObject)configObject.get(CONFIG_JSON_KEY_LANGS_PARENTS);
		// A missing "lang_parents" section throws here, which getApplicationLanguage reaches
		// whenever neither the override nor the full locale matches.
		for(Object key : obj.keySet()) {
			returned.put((String)key, (String)obj.get(key));
		}
		return returned;
	}
	
	public AppMenu getMenu() {
		JSONObject obj = (JSONObject)configObject.get(CONFIG_JSON_KEY_MENU);
		return new AppMenu(obj);
	}
	
	
	/*
	 * Application Standard Formatting Routines
	 */
	
	/**
	 * Retrieves the language override from the application's shared preferences
	 * @return Override language or NULL if there is none
	 */
	private String getLanguageOverride(){
	    // checks for specified preferences
		SharedPreferences settings = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_OVERRIDE, 0);
	    return settings.getString(SHARED_PREFERENCES_KEY_LANGUAGE_OVERRIDE, null);
	}
	
	/**
     * Retrieves the application language from the device installed language
     * @return application language
     */
    public AppLang getApplicationLanguage(){
    	
    	AppLang appLang = null;
    	
    	// check for specified preferences
    	String overrideLanguage = this.getLanguageOverride();
    	
    	// use overriden language if it is valid for the application
    	if(overrideLanguage != null){
    		appLang = getLanguage(overrideLanguage);
    		if(appLang != null) {
    			
    			// store language attributes to the application's object
    			this.setLanguageAttributes(appLang);
    			
    			return appLang;
    		}
    	}
    	
    	// use precise matching language
    	appLang = getLanguage(Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
    	if(appLang != null) {
    		
    		// store language attributes to the application's object
        	this.setLanguageAttributes(appLang);
        	
        	// return language from precise match
    		return appLang;
    	}
    	
    	// no precise match, use language matching
    	String appLangCode = Locale.getDefault().getLanguage();
    	String parentLangCode = getLangParents().get(appLangCode);
    	if(parentLangCode==null) {
    		// no language match, use the first default language
    		for(AppLang lang : getLangs()) if(lang.isDefault()) {
    			
    			// store language attributes to the application's object
    			this.setLanguageAttributes(lang);
    			
    			// return default language
    			return lang;
    		}
    		
    		// no default language, use the first language
    		appLang = getLangs().get(0);
    		
    		// store language attributes to the application's object
			this.setLanguageAttributes(appLang);
    	} else {
    		// language matching success
    		appLang = getLanguage(parentLangCode);
    		
    		// store language attributes to the application's object
			this.setLanguageAttributes(appLang);
    	}
    	
    	return appLang;
    }
    
    /**
     * Stores the units, date and time formats of the specified language
     * and saves the language as the preferred one
     */
    private void setLanguageAttributes(AppLang appLang){
    	
		// sets units from the specified language
        if(appLang.getUnits() != null){
        	units = appLang.getUnits();
        }
        
        // sets date format from the specified language
        if(appLang.getAppDateFromString() != null){
        	dateFormat = appLang.getAppDateFromString();
        }
        
        // sets time format from the specified language
        if(appLang.getAppTimeFromString() != null){
        	timeFormat = appLang.getAppTimeFromString();
        }
       
        // store specified language to the preferences
        this.saveLanguageToPreferences(appLang.getCode());
    }
    
    /**
     * Saves the specified language code as the language override
     */
    private void saveLanguageToPreferences(String langCode){
		// retrieves stored preference
		SharedPreferences sharedPreferences = TalleraApplication.getInstance().getSharedPreferences(AppConfig.SHARED_PREFERENCES_OVERRIDE, 0);
		SharedPreferences.Editor editableSharedPreferences = sharedPreferences.edit();
    	editableSharedPreferences.putString(AppConfig.SHARED_PREFERENCES_KEY_LANGUAGE_OVERRIDE, langCode);
    	// commit writes synchronously, blocking the calling thread until the preference is stored.
    	editableSharedPreferences.commit();
    }
    
    /**
     * Retrieves the Units Override 
     * @return Units Preference Override (see {@link AppUnits})
     */
	public AppUnits getUnitsOverride() {
		// returning specified preference
		SharedPreferences settings = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_OVERRIDE, 0);
    	AppUnits preferredUnits = null;
    	String overrideValue = settings.getString(SHARED_PREFERENCES_KEY_UNITS_OVERRIDE, null);
    	if(overrideValue != null){
    		// An unrecognised stored name is ignored and treated as no override.
    		try{
    			preferredUnits = AppUnits.valueOf(overrideValue);
    		}catch(Exception e){ }
    	}
	    return preferredUnits;
	}
    
    /**
     * Retrieves the Application Units
     * @return Application Units (see {@link AppUnits})
     */
	public AppUnits getApplicationUnits() {
    	AppUnits returningUnits = null;
		
	    // getting preference override
	    returningUnits = getUnitsOverride();
	    
	    // units are not overriden by the user
	    if(returningUnits == null) {
	    	
	    	// first priority: units specified through the combined development application configuration file, for each language
	    	if(units != null) {
	    		returningUnits = units;
	    		
	    	}else{
	    		// then, get the units from the system device configuration, for the 'US' Locale, that specifies imperial system only
	    		if(Locale.US.equals(TalleraApplication.getInstance().getResources().getConfiguration().locale)) {
					returningUnits = AppUnits.IMPERIAL;
				} else {
					// fallback for any other locale: metric system
					returningUnits = AppUnits.METRIC;
				}
	    	}
	    }
	    
	    return returningUnits;
	}
	
	/**
	 * Get User Preference Override for Date Format
	 * @return User Preference Override for Date Format (see {@link AppDateFormat})
	 */
	private AppDateFormat getDateFormatOverride() {
		// getting preferences
		SharedPreferences settings = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_OVERRIDE, 0);
	    AppDateFormat dateFormat = null;
    	String stringDateFormat = settings.getString(SHARED_PREFERENCES_KEY_DATE_OVERRIDE, null);
    	if(stringDateFormat != null){
    		try{
    			dateFormat = AppDateFormat.valueOf(stringDateFormat);
    		}catch(Exception e){ }
    	}
	    return dateFormat;
	}
	
	/**
     * Retrieves the application date format
     * @return application date format (see {@link AppDateFormat})
     */
	public AppDateFormat getApplicationDateFormat() {
		AppDateFormat returningdateFormat = null;
		
	    // getting preference override
	    returningdateFormat = getDateFormatOverride();
	    if(returningdateFormat == null) {
	    	// getting date format from the combined development application configuration file
	    	if(dateFormat != null) {
	    		returningdateFormat = dateFormat;
	    	}else{
				// getting DateFormat from phone settings
				Locale currentLocale = TalleraApplication.getInstance().getResources().getConfiguration().locale;
				// Checks run in order, so Canada (en_CA) matches month/day/year before the
				// Canadian French branch is reached. Several branches call getApplicationLanguage,
				// which also rewrites the stored language override.
				if(Locale.US.equals(currentLocale) || Locale.CANADA.equals(currentLocale)) {
					// month / day / year
					returningdateFormat = AppDateFormat.DATE_MDY_SLASH;
				} else if( Locale.UK.equals(currentLocale) 
						|| Locale.ENGLISH.equals(currentLocale)
						|| this.getApplicationLanguage().getCode().startsWith("en")){ 
					// day / month / year
					returningdateFormat = AppDateFormat.DATE_DMY_SLASH;
				} else if(Locale.CANADA_FRENCH.equals(currentLocale)){
					// year-month-day
					returningdateFormat = AppDateFormat.DATE_YMD_DASH;
				} else if(this.getApplicationLanguage().getCode().startsWith("es") 
						|| this.getApplicationLanguage().getCode().startsWith("pt")){
					// day/month/year
					returningdateFormat = AppDateFormat.DATE_DMY_SLASH;
					
				} else if(Locale.CHINA.equals(currentLocale)
						|| Locale.CHINESE.equals(currentLocale)
						|| Locale.TRADITIONAL_CHINESE.equals(currentLocale)
						|| Locale.SIMPLIFIED_CHINESE.equals(currentLocale)
						|| Locale.PRC.equals(currentLocale)
						|| Locale.TAIWAN.equals(currentLocale)
						|| Locale.KOREA.equals(currentLocale)
						|| Locale.KOREAN.equals(currentLocale)) {
					// year-month-day
					returningdateFormat = AppDateFormat.DATE_YMD_DASH;
					
				} else if(Locale.JAPAN.equals(currentLocale) || Locale.JAPANESE.equals(currentLocale)) {
					// year/month/day
					returningdateFormat = AppDateFormat.DATE_YMD_SLASH;
					
				} else {
					// day.month.year
					returningdateFormat = AppDateFormat.DATE_DMY_DOT;
				}
			}
	    }
	    return returningdateFormat;
	}
	
	/**
	 * Get User Preference Override for Time Format
	 * @return User Preference Override for Time Format (see {@link AppTimeFormat})
	 */
	private AppTimeFormat getTimeFormatOverride(){
		// getting preferences
		SharedPreferences settings = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_OVERRIDE, 0);
		AppTimeFormat timeFormat = null;
    	String stringTimeFormat = settings.getString(SHARED_PREFERENCES_KEY_TIME_OVERRIDE, null);
    	if(stringTimeFormat != null){
    		try{
    			timeFormat = AppTimeFormat.valueOf(stringTimeFormat);
    		}catch(Exception e){ }
    	}
	    return timeFormat;
	}
	
	/**
     * Retrieves the application time format
     * @return application time format (see {@link AppTimeFormat})
     */
	public AppTimeFormat getApplicationTimeFormat() {
		AppTimeFormat returningtimeFormat = null;
		
	    // getting preference override
	    returningtimeFormat = getTimeFormatOverride();
	    if(returningtimeFormat == null) {
	    	// getting time format from the combined development application configuration file
	    	if(timeFormat != null) {
	    		returningtimeFormat = timeFormat;
	    	}else{
				// getting TimeFormat from phone settings
				String langCode = this.getApplicationLanguage().getCode();
				if(langCode.startsWith("en")){ 
					returningtimeFormat = AppTimeFormat.TIME_12HOUR;
				} else {
					// the 24 hour time format is the (configuration) application's default fallback
					returningtimeFormat = AppTimeFormat.TIME_24HOUR;
				}
			}
	    }
	    return returningtimeFormat;
	}
	
	/**
	 * Retrieves the application specified first week day
	 * from the language configuration
	 * @return week start
	 */
	public WeekStart getApplicationWeekStart() {
		return WeekStarts.in(this.getApplicationLanguage());
	}
	
	/**
	 * Retrieves the Currency Override 
	 * @return Currency Preference Override
	 */
	private String getCurrencyOverride() {
		// returning the specified preference
		SharedPreferences settings = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_OVERRIDE, 0);
	    return settings.getString(SHARED_PREFERENCES_KEY_CURRENCY_OVERRIDE, null);
	}
	
	/**
	 * Return the currency by it's ID in the configuration file, or null (if not found)
	 * @param id Currency ID
	 * @return Currency from the specified ID, or null if not found
	 */
	public AppCurrency getCurrency(String id) {
		for(AppCurrency appCurrency : getCurrencies()){
			if(appCurrency.getID().equals(id)) return appCurrency; 
		}
		return null;
	}
	
	/**
	 * Retrieves the currently selected application currency
	 * @return currently selected application currency
	 */
	public AppCurrency getApplicationCurrency(){
		
		AppCurrency appCurrency = null;
		
		// check for specified preferences
    	String overrideCurrency = this.getCurrencyOverride();
    	
    	// use overriden currency if it is valid for the application
    	if(overrideCurrency != null){
    		appCurrency = getCurrency(overrideCurrency);
    		if(appCurrency != null) {
    			return appCurrency;
    		}
    	}
    	
		for(AppCurrency currency : getCurrencies()){
			if(currency.isDefault()) {
				return currency;
			}
		}
    	
    	return null;
	}
	
	
	public AppRemote getRemote(){
		JSONObject obj = (JSONObject)configObject.get(CONFIG_JSON_KEY_REMOTE);
        // A missing "remote" section passes null into AppRemote rather than yielding null here.
        return new AppRemote(obj);
	}

	public AppLogin getLogin(){
		return configObject.containsKey(CONFIG_JSON_KEY_LOGIN) ? new AppLogin((JSONObject) configObject.get(CONFIG_JSON_KEY_LOGIN)) : null;
	}
	
	public InAppProduct getInAppProduct(String productID) {
		// A present but null "in_app_products" value throws on containsKey below, whereas
		// getInAppProducts checks for null.
		if(configObject.containsKey(CONFIG_JSON_KEY_IN_APP_PRODUCTS)){
			
			JSONObject inappproducts = (JSONObject)configObject.get(CONFIG_JSON_KEY_IN_APP_PRODUCTS);
			if(inappproducts.containsKey(productID) ){ 
				JSONObject inAppProduct = (JSONObject) inappproducts.get(productID);
				return new InAppProduct(productID, inAppProduct);
			}			
		}
		return null;
	}
	
	public Collection<InAppProduct> getInAppProducts() {
		List<InAppProduct> products = new ArrayList<InAppProduct>();
		if(configObject.containsKey(CONFIG_JSON_KEY_IN_APP_PRODUCTS)){
			
			JSONObject inappproducts = (JSONObject)configObject.get(CONFIG_JSON_KEY_IN_APP_PRODUCTS);
			if(inappproducts != null){
				// Products appear in the JSON object's key iteration order, which the parser does
				// not guarantee to match the file.
				for(Object name : inappproducts.keySet()) {
					JSONObject inAppProduct = (JSONObject) inappproducts.get(name);
					products.add(new InAppProduct(name.toString(), inAppProduct));
				}
			}	
		}
		return products;
	}
	

}
