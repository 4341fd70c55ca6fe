/*
 * Orders items by the first date in their description data, parsing the part before any "-". Items
 * with no description or data count as the moment the comparison starts, since both Calendars
 * begin as the same instant.
 */
package com.tallera.android.lib.fragments.list;

import com.tallera.android.lib.strings.DateUtils;

import java.util.Calendar;
import java.util.Comparator;

public class ListItemDateComparator implements Comparator<ListItem> {

    public int compare(ListItem lhs, ListItem rhs) {
        Calendar d1 = Calendar.getInstance();
        Calendar d2 = (Calendar) d1.clone();
        if (lhs.getDescription() != null && lhs.getDescription().getData() != null) {
            d1 = DateUtils.parseDate(lhs.getDescription().getData().split("-")[0].trim());
        }
        if (rhs.getDescription() != null && rhs.getDescription().getData() != null) {
            d2 = DateUtils.parseDate(rhs.getDescription().getData().split("-")[0].trim());
        }
        // Returns 0 for equal dates.
        return d1.compareTo(d2);
    }

}
