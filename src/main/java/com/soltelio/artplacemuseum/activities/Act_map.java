/*
 * Shows one place on a map, using the id, name, address, category image, coordinates and type
 * passed in the launching intent. onCreate reads the extras and starts loading the map
 * asynchronously; onMapReady stores the map and calls addMuseumMarker, which places the marker,
 * centres the camera and wires taps on the marker and its info window. The MapView is handed the
 * activity's lifecycle calls, and the my-location layer is switched on in onResume and off in
 * onPause once the map exists.
 */
package com.soltelio.artplacemuseum.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.MarkerInfoWindow;

public class Act_map extends AppCompatActivity implements OnMapReadyCallback{

    private MapView mapView;
    private GoogleMap googleMap;
    private long museumId;
    private String museumName;
    private String museumAddress;
    private String categoryImage;
    private double latitude;
    private double longitude;
    private String type;
    private Toolbar toolbar;
    private TextView titleView;
    private MixpanelAPI analyticsSession;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_map);
        mapView = findViewById(R.id.map_map);
        // With no extras the method returns right after finding the map view, so the map is never
        // set up and analyticsSession stays null.
        if (getIntent().getExtras() == null){
            return;
        }
        // Missing id or coordinates fall back to -1.
        museumId = getIntent().getLongExtra("museum_id", -1);
        museumName = getIntent().getStringExtra("museum_name");
        museumAddress = getIntent().getStringExtra("museum_address");
        categoryImage = getIntent().getStringExtra("museum_category_img");
        latitude = getIntent().getDoubleExtra("lat", -1);
        longitude = getIntent().getDoubleExtra("lng", -1);
        type = getIntent().getStringExtra("type");
        toolbar = findViewById(R.id.map_toolbar);
        titleView = findViewById(R.id.map_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // MapView needs the saved state forwarded; getMapAsync later calls onMapReady on this
        // activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // The session label joins the museum string, id, name and map string; for example id 42
        // and name Louvre give "<mixpanel_museum> 42_ Louvre - <mixpanel_map>".
        analyticsSession = AppUtils.initMixpanel(this, getString(R.string.mixpanel_museum) + " " + Long.toString(museumId)+"_ " + museumName + " - "+ getString(R.string.mixpanel_map));
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        if (analyticsSession !=null){
            analyticsSession.flush();
        }
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    //this method sets the google map marker
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the marker is added because addMuseumMarker and the pause and
        // resume handlers use this field.
        this.googleMap = googleMap;
        addMuseumMarker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //checks if home button was clicked
        if (item.getItemId() == android.R.id.home) {
            //closes activity
            finish();
        }
        // Unlike the login screen, this passes the superclass result through rather than always
        // returning true.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onPause() {
        mapView.onPause();
        // googleMap stays null until onMapReady, so the location layer is toggled only after the
        // map has loaded; @SuppressLint hides the permission lint warning, and no permission is
        // requested here.
        if (googleMap != null){
            googleMap.setMyLocationEnabled(false);
        }
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        mapView.onResume();
        if (googleMap != null){
            googleMap.setMyLocationEnabled(true);
        }

        AppUtils.logScreenView(this, getString(R.string.analytics_act_map));
        super.onResume();
    }

    //this method adds the marker to google maps
    public void addMuseumMarker(){

        //normal marker
        LatLng latLng = new LatLng(latitude, longitude);
        final Marker museumMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(museumName));

        // museum and museum_lite both use the museum icon; every other type gets the establishment
        // icon.
        if (type.equals("museum")){
            museumMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_museum));

        }else if(type.equals("museum_lite")){
            museumMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_museum));

        }else{
            museumMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_estabilishment));
        }

        //sets camera and zoom
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // Opens at zoom 15.5; tapping the marker zooms in further to 17.5.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));

        //marker adjustments
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The marker is recognised by its title; returning true consumes the tap, so only
                // this animation and the info window run, while other markers fall through with
                // false.
                if (marker.getTitle().equals(museumMarker.getTitle()))
                {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.5f));
                    marker.showInfoWindow();
                    return true;
                }
                return false;
            }
        });

        // MarkerInfoWindow receives the name and address that were read from the intent in
        // onCreate.
        googleMap.setInfoWindowAdapter(new MarkerInfoWindow(getApplicationContext(), museumName, museumAddress));

        //if click in a infowindow, calls native app for directions
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens an ACTION_VIEW maps URI whose destination is "latitude,longitude", for
                // example daddr=41.1,-8.6, in whichever app handles it.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="+Double.toString(latitude) + ","+Double.toString(longitude)));
                startActivity(intent);
            }
        });

        // The toolbar title is set last, after the marker and its listeners.
        titleView.setText(museumName);

    }
}
