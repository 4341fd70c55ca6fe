/*
 * Returns 1 for every pair, whatever the two items are.
 */
package com.tallera.android.lib.fragments.list;

import java.util.Comparator;

public class ListItemDefaultComparator implements Comparator<ListItem> {

    public int compare(ListItem lhs, ListItem rhs) {
        return 1;
    }

}
