package com.tallera.android.lib.application;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Menu section of the config: options and the list of items.
 */
public class AppMenu {
    private static final String CONFIG_JSON_KEY_OPTIONS = "options";
    private static final String CONFIG_JSON_KEY_ITEMS = "items";

    private static final String OPTIONS_KEY_SEARCH = "search";
    private static final String OPTIONS_KEY_CONFIG = "config";
    private static final String OPTIONS_KEY_CONFIG_UNITS = "config_units";
    private static final String OPTIONS_KEY_TALLERA = "tallera";

    private JSONObject jsonObject;

    public AppMenu(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Get menu options
     * @return {@link Map} of option names to their enabled state
     */
    public Map<String, Boolean> getOptions() {
        Map<String, Boolean> options = new HashMap<>();

        // A missing options key makes keySet throw NullPointerException; the option getters below
        // catch this.
        JSONObject jsonOptions = (JSONObject) jsonObject.get(CONFIG_JSON_KEY_OPTIONS);

        Set<String> keys = jsonOptions.keySet();
        for (String key : keys)
            options.put(key, (Boolean) jsonOptions.get(key));

        return options;
    }

    /**
     * Whether option 'Search' is enabled
     * @return {@link Boolean} is option 'Search' enabled
     */
    public Boolean getOptionSearch() {
        try {
            // Returns null both when the option is absent and when reading the options fails.
            return getOptions().get(OPTIONS_KEY_SEARCH);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Whether option 'Config' is enabled
     * @return {@link Boolean} is option 'Config' enabled
     */
    public Boolean getOptionConfig() {
        try {
            return getOptions().get(OPTIONS_KEY_CONFIG);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Whether option 'Units' is enabled
     * @return {@link Boolean} is option 'Units' enabled
     */
    public Boolean getOptionConfigUnits() {
        try {
            return getOptions().get(OPTIONS_KEY_CONFIG_UNITS);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Whether option 'Tallera' is enabled
     * @return {@link Boolean} is option 'Tallera' enabled
     */
    public Boolean getOptionTallera() {
        try {
            return getOptions().get(OPTIONS_KEY_TALLERA);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Get list of menu items
     * @return {@link List} of {@link MenuItem}s
     */
    public List<MenuItem> getItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        JSONArray jsonArray = (JSONArray) jsonObject.get(CONFIG_JSON_KEY_ITEMS);
        // A missing items key throws NullPointerException, unlike the option getters.
        for (Object obj : jsonArray) {
            JSONObject json_menu_item = (JSONObject) obj;

            MenuItem menuItem = new MenuItem(json_menu_item);

            // Hidden items are dropped here, so callers only ever see visible items.
            if (menuItem.isVisible())
                menuItems.add(menuItem);
        }

        return menuItems;
    }

    /**
     * One menu entry; visibility is decided by VisibilityFilter from its device, langs, symbols
     * and page.
     */
    public class MenuItem {
        private static final String CONFIG_JSON_KEY_PAGE = "page";
        private static final String CONFIG_JSON_KEY_LANGS = "langs";
        private static final String CONFIG_JSON_KEY_DEVICE = "device";
        private static final String CONFIG_JSON_KEY_SYMBOLS = "symbols";
        private static final String CONFIG_JSON_KEY_TYPE = "type";
        private static final String CONFIG_JSON_KEY_ICON = "icon";
        private static final String CONFIG_JSON_KEY_TITLE = "title";
        private static final String CONFIG_JSON_KEY_TARGET = "target";
        @SuppressWarnings("CanBeFinal")
        private static final String CONFIG_JSON_KEY_DATA = "data";

        private JSONObject jsonObject;

        public MenuItem(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        protected boolean isVisible() {
            boolean isVisibleByDevice = VisibilityFilter.filterByDevice(getDevice());
            boolean isVisibleByLang = VisibilityFilter.filterByLanguage(getLangs());
            boolean isVisibleBySymbols = VisibilityFilter.filterBySymbols(getSymbols());
            boolean isVisibleByPage = VisibilityFilter.filterByPage(getPage());
            // Every filter is evaluated, and the item is shown only when all four pass.
            return isVisibleByDevice && isVisibleByLang && isVisibleBySymbols && isVisibleByPage;
        }

        /**
         * Item type (button or separator)
         * @return {@link ItemType} Menu type type
         */
        public ItemType getType() {
            // A missing type throws NullPointerException; the value must be BUTTON or SEPARATOR
            // ignoring case.
            return ItemType.valueOf(this.jsonObject.get(CONFIG_JSON_KEY_TYPE).toString().toUpperCase(Locale.getDefault()));
        }

        /**
         * List of languages this item is visible in
         * @return {@link List} of {@link String}s
         */
        public List<String> getLangs() {
            JSONArray jsonArray = (JSONArray) this.jsonObject.get(CONFIG_JSON_KEY_LANGS);

            if (jsonArray != null) {
                List<String> list = new ArrayList<>();
                for (Object obj : jsonArray)
                    list.add((String) obj);
                return list;
            }

            // Null, not an empty list, when the key is absent; an empty array gives an empty list.
            return null;
        }

        /**
         * List of symbols this item is visible with
         * @return {@link List} of {@link Symbol}s
         */
        public List<Symbol> getSymbols() {
            JSONArray jsonArray = (JSONArray) this.jsonObject.get(CONFIG_JSON_KEY_SYMBOLS);

            if (jsonArray != null) {
                List<Symbol> list = new ArrayList<>();
                for (Object obj : jsonArray)
                    list.add(new Symbol((JSONObject) obj));
                return list;
            }

            // Null, not an empty list, when the key is absent.
            return null;
        }

        /**
         * Device this item is visible on
         * @return {@link Device} Device
         */
        public Device getDevice() {
            // The key being present with a null value throws NullPointerException, because only
            // presence is checked.
            return this.jsonObject.containsKey(CONFIG_JSON_KEY_DEVICE) ? Device.valueOf(this.jsonObject.get(CONFIG_JSON_KEY_DEVICE).toString().toUpperCase(Locale.getDefault())) : null;
        }

        /**
         * Icon of item
         * @return {@link String} Name of item's icon
         */
        public String getIcon() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_ICON);
        }

        /**
         * Title of item
         * @return {@link String} Name of item
         */
        public String getTitle() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_TITLE);
        }

        /**
         * Target the item links to
         * @return {@link String} Item's target
         */
        public String getTarget() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_TARGET);
        }

        /**
         * Data this item holds
         * @return {@link String} Item's data
         */
        public String getData() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_DATA);
        }

        public String getPage() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_PAGE);
        }
    }
}
