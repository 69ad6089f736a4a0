/*
 * Stand-in (stubs/) for Google Maps' SupportMapFragment (support-v4): a fragment with a plain view,
 * whose getMap() gives its GoogleMap stand-in once that view exists (null before). A tap on the view
 * goes to the map (markers).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new View(inflater.getContext()) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					map.tap(event.getX(), event.getY());
				}
				return true;
			}
		};
		return map.view;
	}

	public GoogleMap getMap() {
		return getView() == null ? null : map;
	}
}
