/*
 * Orders items by title from Z to A using case-sensitive String.compareTo on resolved titles; null
 * items still sort first, as in the A-Z comparator.
 */
package com.tallera.android.lib.fragments.list;

import android.content.Context;

import com.tallera.android.lib.TalleraApplication;

import java.util.Comparator;

public class ListItemZAComparator implements Comparator<ListItem> {

    public int compare(ListItem lhs, ListItem rhs) {
        Context context = TalleraApplication.getInstance().getApplicationContext();
        return lhs == null && rhs == null ? 0 : lhs == null ? -1 : rhs == null ? 1 : rhs.getTitle(context).compareTo(lhs.getTitle(context));
    }

}
