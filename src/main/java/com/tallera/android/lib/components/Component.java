package com.tallera.android.lib.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppDateFormat;
import com.tallera.android.lib.application.AppTimeFormat;
import com.tallera.android.lib.application.AppUnits;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Super class for all components (C*.java).
 * </br>
 * Minimal functionality for a component:
 * - Access to the tab containing the component.
 * - Access to JSONObject that contains info about the component.
 * 
 */
public abstract class Component {
	
	private static final int DEFAULT_COMPATIBILITY = 1;
	
	protected static final String COMPONENT_KEY_TYPE = "type";
	protected static final String COMPONENT_KEY_ID = "id";
	protected static final String COMPONENT_KEY_PAGE = "page";
	protected static final String COMPONENT_KEY_COMPATIBILITY = "compatibility";
	protected static final String COMPONENT_KEY_DEVICE = "device";
	protected static final String COMPONENT_KEY_LANGS = "langs";
	protected static final String COMPONENT_KEY_SYMBOLS = "symbols";

	/**
	 * JSON data for the component.
	 */
	private JSONObject jsonObject;
	
	/**
	 * Tab containing this component.
	 */
	private Tab tab; 
		
	/**
	 * Get view for the component.
	 * 
	 * @param context
	 *            Context for accessing resources and other app-dependant tools.
	 * @param parent
	 *            Parent view group the component view is inflated into.
	 * @param fragment
	 *            Page fragment that is inflating this component.
	 * @return View for the component, or null if it must not be shown.
	 */
	public abstract View getView(final Context context, ViewGroup parent, final ComponentPageFragment fragment);

	/**
	 * A component should be able to receive an action from another component
	 * like a change in the visibility, an update to its value, etc. this method
	 * will provide that functionality.
	 * 
	 * @param context
	 *            Context for accessing resources and other app-dependant tools.
	 * @param data
	 *            String containing the data or the action that needs to be
	 *            performed.
	 * @return String containing the result of the operation.
	 */
	public abstract String receiveCommand(final Context context, String data);
	
	/**
	 * Returns whether the component is supported by the Tallera version running, using the
	 * compatibility field inside the component.
	 * 
	 * @return true whether the compatibility field is lower or equal than the maximum supported version for the Tallera runtime.
	 */
	public abstract boolean isCompatible();
	
	/**
	 * Constructor for a component. It just receives the JSON for it.
	 * 
	 * @param jsonObject
	 *            Raw JSON for the component to be built.
	 * @param tab
	 *            Tab containing this component.
	 *            
	 * @throws IllegalArgumentException if jsonObject is null.
	 * @throws IllegalArgumentException if tab is null.
	 */
	public Component(JSONObject jsonObject, Tab tab) {
		// Both checks run before any field is set, so a constructed component always has a JSON
		// object and a tab.
		if(jsonObject==null) {
			throw new IllegalArgumentException("Invalid JSON for a component: " + jsonObject);
		}
		if(tab==null) {
			throw new IllegalArgumentException("Tab must not be null.");
		}
		
		this.jsonObject = jsonObject;
		this.tab = tab;
	}

	/**
	 * Return the JSON used to build this component.
	 * 
	 * @return JSON for the component.
	 */
	public JSONObject getJsonObject() {
		return this.jsonObject;
	}
	
	/**
	 * Return the tab where the component is contained.
	 * 
	 * @return Tab this component is contained in.
	 */
	public Tab getTab() {
		return tab;
	}

	/**
	 * Helper to get a JSON primitive String indicating the type.
	 * 
	 * @return String indicating the type of component.
	 */
	public String getType() {
		return (String) getJsonObject().get(COMPONENT_KEY_TYPE);
	}
	
	/**
	 * Helper to get a JSON primitive String indicating the page this component
	 * is part of.
	 * 
	 * @return ID of the page this component is contained in.
	 */
	public String getPage() {
		return (String) jsonObject.get(COMPONENT_KEY_PAGE);
	}
	
	/**
	 * Helper to get a JSON primitive String indicating an ID.
	 */
	public String getId() {
		return (String) jsonObject.get(COMPONENT_KEY_ID);
	}
	
	/**
	 * Helper to get a JSON primitive int indicating the compatibility of the
	 * component.
	 * 
	 * @return compatibility of the Tallera runtime version needed to display
	 *         correctly this component.
	 */
	public int getCompatibility() {
		Object compatibility = jsonObject.get(COMPONENT_KEY_COMPATIBILITY);
		// json-simple parses integers as Long. Any other number type throws ClassCastException. A
		// value above the int range is truncated by intValue.
		return (compatibility==null?DEFAULT_COMPATIBILITY:((Long) jsonObject.get(COMPONENT_KEY_COMPATIBILITY)).intValue());
	}
	
	/**
	 * Helper to get a JSON array indicating the languages this component is
	 * enabled for.
	 */
	public List<String> getLangs() {
		// Returns null when there is no "langs" key, and an empty list when the array is empty.
		// Null entries are dropped.
		JSONArray jsonLangs = (JSONArray) jsonObject.get(COMPONENT_KEY_LANGS);
		
		List<String> result = null;
		if(jsonLangs!=null) {
			result = new LinkedList<String>();
			for(Object language: jsonLangs) {
				if(language!=null) {
					result.add((String)language);
				}
			}
		}
		return result;
	}
	
	/**
	 * Helper to get a JSON primitive indicating the supported device for the component.
	 * 
	 * @return Device supported or null if the component is available for all devices.
	 */
	public Device getDevice() {
		Device device = null;
		// String.valueOf turns a missing key into the text "null". No Device constant matches it,
		// so the lookup throws, the exception is caught, and the result is null, meaning all
		// devices.
		String resolvedDeviceName = String.valueOf(jsonObject.get(COMPONENT_KEY_DEVICE));
		if(resolvedDeviceName!=null) {
			try {
				// Any name that is not a Device constant also falls through to null rather than
				// throwing.
				device = Device.valueOf(resolvedDeviceName.toUpperCase(TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale));
			}catch(Exception e) {
				device = null;
			};
		}
		return device;
	}
	
	/**
	 * Helper to get a JSON array indicating the symbols this component is
	 * enabled for.
	 * 
	 * @return List of symbols containing name and value.
	 */
	public List<Symbol> getSymbols() {
		// Returns null when there is no "symbols" key. Each array element must be a JSON object or
		// the loop throws ClassCastException.
		JSONArray jsonSymbols = (JSONArray) jsonObject.get(COMPONENT_KEY_SYMBOLS);
		
		List<Symbol> result = null;
		if(jsonSymbols!=null) {
			result = new LinkedList<Symbol>();
			for(JSONObject symbolJson: (Iterable<JSONObject>)jsonSymbols) {
				Symbol symbol = new Symbol(symbolJson);
				if(symbol!=null) {
					result.add(symbol);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Return a type marking the type for the component visible before this one.
	 * If a HR component is the one before, then HR is returned; if there is no
	 * visible component before, NONE is returned.
	 * 
	 * @return Enum Sibling.NONE if the component is the first of the tab,
	 *         Sibling.HR if preceded by a HR, OTHER otherwise.
	 */
	protected Sibling getPreviousSiblingType() {
		// A component absent from its own tab's list is treated as an invalid state and throws.
		Integer position = this.getPositionWithinTab();
		if(position==null) {
			throw new IllegalStateException("Component (" + jsonObject + " not found in its own tab " + tab.getTitle() + ".");
		}
		Sibling  previousSiblingClass = Sibling.NONE;
		if(position!=null) {
			// The iterator starts at this component's index, so previous() first returns the
			// element just before it.
			ListIterator<Component> componentsIterator = tab.getComponents().listIterator(position);
			Component visibleSibling = null;
			// Hidden components are skipped until a visible one is found or the start of the list
			// is reached.
			while(componentsIterator.hasPrevious() && (visibleSibling == null || !visibleSibling.isVisible())) {
				visibleSibling = componentsIterator.previous();
			}
			// The last component examined may still be hidden when the list runs out, hence the
			// visibility recheck.
			if(visibleSibling != null && visibleSibling.isVisible()) {
				// Only CHr counts as HR. Every other visible type is OTHER.
				previousSiblingClass = (visibleSibling instanceof CHr)?Sibling.HR:Sibling.OTHER; 
			}
		}
		return previousSiblingClass;
	}
	
	/**
	 * Return a type marking the type for the component visible after this one.
	 * If a HR component is the one after, then HR is returned; if there is no
	 * visible component after, NONE is returned.
	 * 
	 * @return Enum Sibling.NONE if the component is the last of the tab,
	 *         Sibling.HR if followed by a HR, OTHER otherwise.
	 */
	public Sibling getNextSiblingType() {
		Integer position = this.getPositionWithinTab();
		if(position==null) {
			throw new IllegalStateException("Component (" + jsonObject + " not found in its own tab " + tab.getTitle() + ".");
		}
		Sibling  nextSiblingClass = Sibling.NONE;
		if(position!=null) {
			// The iterator starts at this component's index, so its first next() returns this
			// component itself.
			ListIterator<Component> componentsIterator = tab.getComponents().listIterator(position);
			Component visibleSibling = null;
			// We need to skip first element
			componentsIterator.next();
			// Hidden components are skipped until a visible one is found or the list ends. The
			// final visibility check guards the case where only hidden components remain.
			while(componentsIterator.hasNext() && (visibleSibling == null || !visibleSibling.isVisible())) {
				visibleSibling = componentsIterator.next();
			}
			if(visibleSibling!=null && visibleSibling.isVisible()) {
				nextSiblingClass = (visibleSibling instanceof CHr)?Sibling.HR:Sibling.OTHER; 
			}
		}
		return nextSiblingClass;
	}
	
	/**
	 * Returns the position of this component within its container tab, using
	 * a linear search.
	 * 
	 * @return The position of the component within the tab that references this component,
	 * 	or null whether the tab doesn't contain this component.
	 */
	protected Integer getPositionWithinTab() {
		// Matching uses equals. Unless a subclass overrides it, that is identity. Each sibling
		// query repeats this scan, so the cost is linear in the tab size.
		Integer position = 0;
		for(Component component: tab.getComponents()) {
			if(component.equals(this)) {
				return position;
			}
			position++;
		}
		return null;
	}
	
	/**
	 * Returns whether this component must be rendered or not, according to visibility filters.
	 * <br/>
	 * Current filters applied are:
	 * <ul>
	 *   <li>Visibility by device</li>
	 *   <li>Visibility by language</li>
	 *   <li>Visibility by symbol</li>
	 *   <li>Visibility by page</li>
	 * </ul>
	 * 
	 * @return True if it must be rendered, false otherwise.
	 */
	protected boolean isVisible() {
		// All four filters are always evaluated, without short-circuit, before being combined.
		boolean visible = false;
		
		// Filters applied are device, language, symbols and pages; all of them are evaluated
		boolean byDevice = VisibilityFilter.filterByDevice(getDevice());
		boolean byLanguage = VisibilityFilter.filterByLanguage(getLangs());
		boolean bySymbols = VisibilityFilter.filterBySymbols(getSymbols());
		boolean byPage = VisibilityFilter.filterByPage(getPage());
		visible = byDevice && byLanguage && bySymbols && byPage;
		
		return visible;
	}
	
	/**
	 * Used by time format needing components to be able to query it. 
	 * @return App time format.
	 */
	public AppTimeFormat getTimeFormat() {
		return AppConfig.getInstance().getApplicationTimeFormat();
	}
	
	/**
	 * Used by date format needing components to be able to query it.
	 * @return App date format.
	 */
	public AppDateFormat getDateFormat() {
		return AppConfig.getInstance().getApplicationDateFormat();
	}
	
	/**
	 * Used by unit system dependent components.
	 * @return App unit system. 
	 */
	public AppUnits getUnitSystem() {
		return AppConfig.getInstance().getApplicationUnits();
	}

	/**
	 * Access the symbol manager to access stored symbols. 
	 * 
	 * @param symbolName Name of the symbol.
	 * @return Value of the symbol. 
	 */
	public String getSymbol(String symbolName) {
		return SymbolManager.getInstance().getSymbol(symbolName);
	}
	
	/**
	 * Sets a symbol through the symbol manager.
	 * 
	 * @param name
	 *            Name of the symbol to set.
	 * @param value
	 *            Value for the symbol.
	 * @param encrypt
	 *            Whether the symbol value must be encrypted or not.
	 */
	public void setSymbol(String name, String value, boolean encrypt) {
		// The fourth argument is always true for symbols set through components.
		SymbolManager.getInstance().setSymbol(name, value, encrypt, true);
	}
	
	/**
	 * Converts the time represented by expressed 'time' according to the
	 * applications conversion.
	 * 
	 * @param time
	 *            Time to convert
	 * @return Converted time
	 */
	public String convertTime(String time) {
		return StringCommons.formatTime(time);
	}

	/**
	 * Converts the date represented by expressed 'date' according to the
	 * applications conversion.
	 * 
	 * @param date
	 *            Date to convert
	 * @return Converted date
	 */
	public String convertDate(String date) {		
		return StringCommons.formatDate(date);
	}

	/**
	 * Converts the day and month represented by expressed 'dayMonth' according to the
	 * applications conversion.
	 * 
	 * @param dayMonth
	 *            Day and month to convert
	 * @return Converted date
	 */
	public String convertDayMonth(String dayMonth) {
		return StringCommons.formatDayMonth(dayMonth);
	}
	
	/**
	 * Converts the distance to the appropriate unit according to the
	 * applications conversion.
	 * 
	 * @param distance
	 *            Distance to convert
	 * @return Converted distance
	 */
	public String convertDistance(double distance) {
		return StringCommons.formatDistance(distance);
	}
	
}
