/*
 * Holds the push messaging permission name as a string constant under a nested permission class.
 */
package com.tallera.android.lib;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission to use the Google Cloud Messaging service
		 */
		public final static String C2D_MESSAGE = "com.tallera.app532.permission.C2D_MESSAGE";
	}
}
