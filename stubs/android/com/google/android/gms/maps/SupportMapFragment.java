/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps), which no
 * reachable repository serves. Written from its one caller, MapFragmentEff, which extends it: its
 * view is a MapView (returned by onCreateView, which subclasses call through super), getMap gives
 * that view's map, and the lifecycle methods stay open for the subclass to override.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Fragment arguments are not read here, while the library takes map options from them.
		mapView = new MapView(getActivity());
		mapView.onCreate(savedInstanceState);
		return mapView;
	}

	@Override
	public void onResume() {

		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {

		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {

		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroyView();
	}

	/**
	 * The map of this fragment's view; null while the fragment has no view.
	 */
	public GoogleMap getMap() {

		return mapView != null ? mapView.getMap() : null;
	}
}
