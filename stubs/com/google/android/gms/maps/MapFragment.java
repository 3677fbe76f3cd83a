// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): a framework
// Fragment with a plain view, holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a blank View and records its laid-out size for Projection. getMap never returns null here,
 * unlike the real fragment.
 */
public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = new View(inflater.getContext());
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				map.width = right - left;
				map.height = bottom - top;
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		map.onShown();
	}
}
