/*
 * Static access point that cannot be instantiated. getContext returns the application context of
 * the TalleraApplication singleton, which the component classes use to obtain a LayoutInflater for
 * their layouts.
 */
package com.tallera.android.lib.components;

import android.content.Context;

import com.tallera.android.lib.TalleraApplication;

public class Components {
	
	/**
	 * Private empty constructor to avoid instantiation.
	 */
	private Components() {
		// Nothing to be done
	}
	
	public static Context getContext() {
		return TalleraApplication.getInstance().getApplicationContext();
	}
	
	public static String getText(String d) {
		throw new UnsupportedOperationException();		
	}
	
	public static void setComponentVisibility(String component, String listVisibilities) {
		throw new UnsupportedOperationException();		
	}
	
	public static void gotoPage(String pageId, String pageData) {
		throw new UnsupportedOperationException();		
	}
	
	public static String sendCommandToComponent(String component, String command) {
		throw new UnsupportedOperationException();		
	}
	
	public static double[] getActualPosition() {
		throw new UnsupportedOperationException();		
	}
}
