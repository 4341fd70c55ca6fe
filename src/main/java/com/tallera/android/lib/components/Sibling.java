/*
 * Kind of a component's nearest visible neighbour: none, a CHr, or any other component.
 */
package com.tallera.android.lib.components;

public enum Sibling {
	NONE,
	HR,
	OTHER;
}
