/*
 * Describes how a list is ordered, wrapping one non-null ListOptionSort value and turning it into
 * what a list needs: a Comparator over ListItem, a list of SortFlag instructions and a localized
 * label. The three outputs come from separate switches over the same value, so a new ordering must
 * be added to each switch. The _ALL orderings differ from their plain counterparts only through
 * the flags.
 */
package com.tallera.android.lib.fragments.list;

import com.tallera.android.lib.strings.StringManager;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class Sort {

	private ListOptionSort listOptionSort;

	public Sort(ListOptionSort listOptionSort) {
		super();
		setListOptionSort(listOptionSort);
	}

	public ListOptionSort getListOptionSort() {
		return listOptionSort;
	}

	/**
	 * Rejecting null here keeps the switches below from throwing NullPointerException, which a
	 * switch on a null enum would do.
	 */
	public void setListOptionSort(ListOptionSort listOptionSort) {
		if (listOptionSort == null) {
			throw new IllegalArgumentException(
					"List option sort must not be null.");
		}
		this.listOptionSort = listOptionSort;
	}

	/**
	 * AZ and AZ_ALL share one comparator, as do DISTANCE and DISTANCE_ALL, and ZA and ZA_ALL. A
	 * value without a case here returns null.
	 */
	public Comparator<ListItem> getComparator() {
		Comparator<ListItem> comparator = null;
		switch (getListOptionSort()) {
		case AZ_ALL:
		case AZ:
			comparator = new ListItemAZComparator();
			break;
		case DATE:
			comparator = new ListItemDateComparator();
			break;
		case DEFAULT:
			comparator = new ListItemDefaultComparator();
			break;
		case DISTANCE_ALL:
		case DISTANCE:
			comparator = new ListItemDistanceComparator();
			break;
		case ZA_ALL:
		case ZA:
			comparator = new ListItemZAComparator();
			break;
		}
		return comparator;
	}

	/**
	 * Each call builds a new list. The three _ALL orderings add REMOVE_CATEGORIES; every other
	 * ordering returns an empty list, never null.
	 */
	public List<SortFlag> getFlags() {
		List<SortFlag> list = new LinkedList<SortFlag>();
		switch (getListOptionSort()) {
		case AZ_ALL:
			list.add(SortFlag.REMOVE_CATEGORIES);
			break;
		case DISTANCE_ALL:
			list.add(SortFlag.REMOVE_CATEGORIES);
			break;
		case ZA_ALL:
			list.add(SortFlag.REMOVE_CATEGORIES);
			break;
		}
		return list;
	}

	/**
	 * Returns the StringManager text for the matching list_sort_ key, so for example AZ_ALL maps
	 * to list_sort_az_all.
	 */
	@Override
	public String toString() {
		String s = null;
		StringManager sm = StringManager.getInstance();
		switch (getListOptionSort()) {
		case AZ:
			s = sm.getString("list_sort_az");
			break;
		case AZ_ALL:
			s = sm.getString("list_sort_az_all");
			break;
		case DATE:
			s = sm.getString("list_sort_date");
			break;
		case DEFAULT:
			s = sm.getString("list_sort_default");
			break;
		case DISTANCE:
			s = sm.getString("list_sort_distance");
			break;
		case DISTANCE_ALL:
			s = sm.getString("list_sort_distance_all");
			break;
		case ZA:
			s = sm.getString("list_sort_za");
			break;
		case ZA_ALL:
			s = sm.getString("list_sort_za_all");
			break;
		}
		return s;
	}

}
