// Stand-in for Google Maps (Play services): a support Fragment showing a plain View and holding its GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = new View(inflater.getContext());
		v.setBackgroundColor(Color.rgb(229, 227, 223));
		return v;
	}

	public GoogleMap getMap() {
		// Never null here, even before the view exists, unlike the SDK.
		return map;
	}
}
