/*
 * Reads a list's options from JSON: three required flags, a default sort and the list of supported
 * sorts. Sort names are matched to ListOptionSort ignoring case.
 */
package com.tallera.android.lib.fragments.list;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ListOptions {

    public static final String ATTRIBUTE_NAME_KEY_SEARCH = "search";

    public static final String ATTRIBUTE_NAME_KEY_FILTER = "filter";

    public static final String ATTRIBUTE_NAME_KEY_SORT = "sort";

    public static final String ATTRIBUTE_NAME_KEY_SUPPORTED_SORTS = "supported_sorts";

    public static final String ATTRIBUTE_NAME_KEY_DEFAULT_SORT = "default_sort";

    private static final String TAG = "TalleraLib ListOptions";

    private JSONObject jsonObject;

    public ListOptions(JSONObject jsonObject) {
        super();
        this.jsonObject = jsonObject;
    }

    /**
     * The key must be present, because unboxing a missing value throws NullPointerException; the
     * same holds for getFilter and getSort.
     */
    public boolean getSearch() {
        return (Boolean) jsonObject.get(ListOptions.ATTRIBUTE_NAME_KEY_SEARCH);
    }

    public boolean getFilter() {
        return (Boolean) jsonObject.get(ListOptions.ATTRIBUTE_NAME_KEY_FILTER);
    }

    public boolean getSort() {
        return (Boolean) jsonObject.get(ListOptions.ATTRIBUTE_NAME_KEY_SORT);
    }

    /**
     * Any missing, non-string or unknown name falls back to DEFAULT, e.g. "za" gives ZA and "zz"
     * gives DEFAULT.
     */
    public Sort getDefaultSort() {
        Sort result;
        try {
            result = new Sort(ListOptionSort.valueOf(((String) jsonObject.get(ListOptions.ATTRIBUTE_NAME_KEY_DEFAULT_SORT)).toUpperCase(Locale.ROOT)));
        } catch (Exception e) {
            result = new Sort(ListOptionSort.DEFAULT);
        }
        return result;
    }

    /**
     * Returns null when the key is absent. Unknown names are logged and skipped, and if none
     * remain the list holds only DEFAULT: ["az", "x"] gives [AZ], while ["x"] or [] gives
     * [DEFAULT].
     */
    public List<Sort> getSupportedSorts() {
        List<Sort> result = new LinkedList<Sort>();
        JSONArray jsonSupportedSorts = (JSONArray) jsonObject.get(ListOptions.ATTRIBUTE_NAME_KEY_SUPPORTED_SORTS);
        if (jsonSupportedSorts == null) {
            result = null;
        } else {
            for (String supportedSort : (Iterable<String>) jsonSupportedSorts) {
                Sort sort;
                try {
                    sort = new Sort(ListOptionSort.valueOf(supportedSort.toUpperCase(Locale.ROOT)));
                    result.add(sort);
                } catch (Exception e) {
                    Log.e(TAG, "Unknown supported sort: " + supportedSort);
                    e.printStackTrace();
                }
            }
            if (result.isEmpty()) {
                result.add(new Sort(ListOptionSort.DEFAULT));
            }
        }
        return result;
    }

}
