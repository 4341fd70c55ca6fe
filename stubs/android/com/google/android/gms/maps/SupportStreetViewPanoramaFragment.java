/*
 * Stand-in for com.google.android.gms.maps.SupportStreetViewPanoramaFragment (Google Play services
 * maps), which no reachable repository serves. Written from its one caller, StreetViewFragment,
 * which extends it: onCreateView (called through super) gives the panorama's view, and the
 * lifecycle methods stay open for the subclass to override.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportStreetViewPanoramaFragment extends Fragment {

	private StreetViewPanorama panorama;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		panorama = new StreetViewPanorama(getActivity());
		return panorama.getView();
	}

	@Override
	public void onDestroyView() {

		panorama = null;
		super.onDestroyView();
	}

	/**
	 * The panorama of this fragment's view; null while the fragment has no view.
	 */
	public StreetViewPanorama getStreetViewPanorama() {

		return panorama;
	}
}
