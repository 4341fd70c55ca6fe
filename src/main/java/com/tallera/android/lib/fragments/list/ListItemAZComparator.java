/*
 * Orders items by resolved title with case-sensitive String.compareTo, so "Zoo" precedes "apple";
 * null items sort before all others.
 */
package com.tallera.android.lib.fragments.list;

import android.content.Context;

import com.tallera.android.lib.TalleraApplication;

import java.util.Comparator;

public class ListItemAZComparator implements Comparator<ListItem> {

    public int compare(ListItem lhs, ListItem rhs) {
        Context context = TalleraApplication.getInstance().getApplicationContext();
        return lhs == null && rhs == null ? 0 : lhs == null ? -1 : rhs == null ? 1 : lhs.getTitle(context).compareTo(rhs.getTitle(context));
    }

}
