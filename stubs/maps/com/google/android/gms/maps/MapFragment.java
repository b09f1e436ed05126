package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in (stubs/) for the maps library's MapFragment: no map is drawn, the fragment shows a
 * plain placeholder and getMap() hands out one GoogleMap that keeps camera and markers.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView segnaposto = new TextView(getActivity());
        segnaposto.setText("Mappa");
        segnaposto.setGravity(Gravity.CENTER);
        segnaposto.setTextColor(Color.WHITE);
        segnaposto.setBackgroundColor(Color.rgb(46, 125, 50));
        return segnaposto;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
