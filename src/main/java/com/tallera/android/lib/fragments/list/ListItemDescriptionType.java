/*
 * Description kinds; the adapter shows them as text, distance, dates or raw data.
 */
package com.tallera.android.lib.fragments.list;

public enum ListItemDescriptionType {

    TEXT,

    DISTANCE,

    DATE,

    DATA;

}
