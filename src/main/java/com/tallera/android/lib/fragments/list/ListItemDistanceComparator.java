package com.tallera.android.lib.fragments.list;

import android.content.Context;

import com.tallera.android.lib.TalleraApplication;

import java.util.Comparator;

public class ListItemDistanceComparator implements Comparator<ListItem> {

    /**
     * Items without a description sort after those with one. Two DISTANCE items sort nearer first
     * by whole metres from the last known location. Without a location both are -1, giving 0.
     * Other pairs where both have a description compare equal.
     */
    public int compare(ListItem lhs, ListItem rhs) {
        int result = -1;
        if (lhs == null && rhs == null || lhs.getDescription() == null && rhs.getDescription() == null) {
            result = 0;
        } else if (lhs == null || lhs.getDescription() == null) {
            result = 1;
        } else if (rhs != null && rhs.getDescription() != null && ListItemDescriptionType.DISTANCE == lhs.getDescription().getType() && ListItemDescriptionType.DISTANCE == rhs.getDescription().getType()) {
            Context context = TalleraApplication.getInstance().getApplicationContext();
            int distance1 = ListItem.getLastKnownLocation(context) != null ? (int) lhs.getLocation().distanceTo(ListItem.getLastKnownLocation(context)) : -1;
            int distance2 = ListItem.getLastKnownLocation(context) != null ? (int) rhs.getLocation().distanceTo(ListItem.getLastKnownLocation(context)) : -1;
            result = distance1 - distance2;
        } else if (rhs != null && rhs.getDescription() != null) {
            result = 0;
        }
        return result;
    }

}
