/*
 * Supplies the contents of a map marker's info window from a title and address fixed at
 * construction; the layout is inflated once and the same view is filled and returned for every
 * marker.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.soltelio.artplacemuseum.R;

public class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter {
    private View view;
    private String title;
    private String address;

    public MarkerInfoWindow(Context context, String title, String address) {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.info_window, null);
        this.title = title;
        this.address = address;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map keep its default window frame and ask getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        ((TextView) view.findViewById(R.id.info_window_title)).setText(title);
        ((TextView) view.findViewById(R.id.info_window_address)).setText(address);
        return view;
    }
}
