package com.tallera.android.lib.fragments.list;

/**
 * Options that change the list's shape while it is sorted, as opposed to the order itself.
 */
public enum SortFlag {

	/**
	 * Removes all categories, so the list does not contain categories anymore.
	 */
	REMOVE_CATEGORIES;

}
