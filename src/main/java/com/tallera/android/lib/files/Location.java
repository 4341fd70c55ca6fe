/*
 * Returned by FileLoader.getLocation, which gives null when the file is in neither place.
 */
package com.tallera.android.lib.files;

/**
 * Where FileLoader found a file: in the assets (the path is the asset name) or on the file system
 * (the path is absolute).
 */
public enum Location {
	ASSETS, FILESYSTEM
}
