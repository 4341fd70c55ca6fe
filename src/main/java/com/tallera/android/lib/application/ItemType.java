/*
 * Menu item kinds; AppMenu.MenuItem.getType upper-cases the JSON type, such as "separator", to
 * match them.
 */
package com.tallera.android.lib.application;

public enum ItemType {
    BUTTON, SEPARATOR
}
