/*
 * Shows museums on a map inside a fragment, fetching them for the visible region and letting the
 * user open one from a sliding info panel. Once the map is ready, setUpMap places the camera on
 * the user's last known location, a city passed in the arguments, or a fixed default point. Then
 * loadMuseumsInView starts a GetAroundMuseumsTask for the visible bounds. Results come back as a
 * broadcast, and the receiver registered in onResume hands it to handleMuseumsResult, which grows
 * the museums list and adds cluster markers. Tapping a marker maps its position back to a Route,
 * fills the panel and slides it in, and tapping the panel opens a detail screen.
 */
package app.museum.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.pnikosis.materialishprogress.ProgressWheel;

import app.model.Route;
import app.model.Venue;
import app.museum.task.GetAroundMuseumsTask;

import java.util.ArrayList;

public class MuseumMapFragment2 extends Fragment implements OnMapReadyCallback {

    /**
     * -1 marks "no city given": the factories leave both keys out for -1, so onCreateView reads
     * the -1 default back, and setUpMap tests only the latitude against it.
     */
    private double cityLatitude = -1, cityLongitude = -1;
    private GoogleMap googleMap;
    private MapView mapView;
    private BroadcastReceiver aroundMuseumsReceiver;
    private ProgressWheel progressWheel;
    /**
     * The most recently started fetch; refreshMuseums cancels it before starting another and does
     * nothing while it is still null.
     */
    private AsyncTask<Void, Void, Void> museumsTask;
    /**
     * Every Route already drawn as a marker, in the order fetched; findSelectedMuseum searches it
     * and each GetAroundMuseumsTask is handed it.
     */
    private ArrayList<Route> museums;
    private ArrayList<Venue> establishments;
    /**
     * Stays -1 until onConnected gets a last known location; each task receives whatever values
     * are current when it starts.
     */
    private double userLatitude = -1, userLongitude = -1;
    private RelativeLayout infoWindow;
    private Animation slideInAnimation, slideOutAnimation, fadeInAnimation, fadeOutAnimation;
    private LinearLayout infoWindowLayout;
    private ImageView infoWindowImage, infoWindowBadge;
    private TextView infoWindowName, infoWindowCity, infoWindowDistance;
    /**
     * Wrapping the slide animations in sets gives them listeners that switch the panel's
     * visibility: VISIBLE when sliding in starts, GONE when sliding out ends.
     */
    private AnimationSet slideInSet, slideOutSet;
    private GoogleApiClient apiClient;
    private ClusterManager<MuseumClusterItem> clusterManager;
    /**
     * The marker item last tapped; findSelectedMuseum turns it into selectedMuseum.
     */
    private ClusterItem selectedItem;
    /**
     * True only when built by newInstanceWithLists: the progress wheel starts hidden and camera
     * moves recluster without fetching again.
     */
    private boolean unsetScrollListener = false;
    /**
     * The Route the panel shows and both click handlers open; null until the first successful
     * lookup, so showInfoWindow and the click handlers do nothing before then.
     */
    private Route selectedMuseum;

    public MuseumMapFragment2() {
        // Required empty public constructor
    }

    /**
     * Latitude -1 leaves out both city keys, so the map falls back to the user's location or the
     * default point, and camera moves fetch museums for each new view.
     */
    public static MuseumMapFragment2 newInstance(double latitude, double longitude, boolean onMuseum) {
        MuseumMapFragment2 fragment = new MuseumMapFragment2();
        Bundle args = new Bundle();
        if (latitude != -1) {
            args.putDouble("citylatitude", latitude);
            args.putDouble("citylongitude", longitude);
        }
        args.putBoolean("onMuseum", onMuseum);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like newInstance, but also stores the given lists as Serializable arguments and sets
     * unsetScrollListener, so those museums are drawn at once and panning never triggers
     * refreshMuseums.
     */
    public static MuseumMapFragment2 newInstanceWithLists(double latitude, double longitude, boolean onMuseum, ArrayList<Route> museums, ArrayList<Venue> establishments) {
        MuseumMapFragment2 fragment = new MuseumMapFragment2();
        Bundle args = new Bundle();
        if (latitude != -1) {
            args.putDouble("citylatitude", latitude);
            args.putDouble("citylongitude", longitude);
        }
        args.putBoolean("onMuseum", onMuseum);
        args.putSerializable("museums", museums);
        args.putSerializable("establishments", establishments);
        args.putBoolean("unsetScrollListener", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after onMapReady has stored googleMap, since both the manager and the renderer are
     * built on it. Marker taps are routed to the manager, which calls the item or cluster listener
     * below, and a tap on empty map hides the panel.
     */
    public void setupClusterManager() {
        clusterManager = new ClusterManager<MuseumClusterItem>(getActivity(), googleMap);

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
            @Override
            public boolean onClusterItemClick(ClusterItem clusterItem) {
                selectedItem = clusterItem;
                findSelectedMuseum();
                showInfoWindow();
                // Returning false leaves the tap unconsumed, so the map still applies its default
                // marker handling.
                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MuseumClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<MuseumClusterItem> cluster) {
                LatLng position = cluster.getPosition();
                // Zooms in two levels on the cluster's centre, e.g. from 12 to 14, so the grouped
                // markers spread apart; returning true stops any default handling.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, googleMap.getCameraPosition().zoom + 2));
                return true;
            }
        });
        clusterManager.setRenderer(new MuseumMarkerRenderer());

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideInfoWindow();
            }
        });


        // Without this the cluster manager never sees marker taps, so neither click listener above
        // would fire.
        googleMap.setOnMarkerClickListener(clusterManager);
    }

    /**
     * A hidden panel is filled and slides in; an open panel stays in place and only its inner
     * layout fades out, so switching between markers does not slide it again.
     */
    public void showInfoWindow() {
        if (selectedMuseum != null) {
            if (infoWindow.getVisibility() == View.GONE) {
                infoWindow.startAnimation(slideInSet);
                updateInfoWindow();
            } else {
                // the fade-out listener refreshes the content and fades it back in
                infoWindowLayout.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * Adds one cluster item per Route and reclusters once after the loop rather than per item. It
     * takes only new routes, so handleMuseumsResult passes just the fetched batch.
     */
    public void addMarkers(ArrayList<Route> museums) {
        for (int i = 0; i < museums.size(); i++) {
            Route museum = museums.get(i);
            // The item stores getLatitude() and getLongitude().
            // findSelectedMuseum relies on this same pairing to map a clicked item back to its
            // Route.
            MuseumClusterItem museumClusterItem = new MuseumClusterItem(museum.getLatitude(), museum.getLongitude());
            clusterManager.addItem(museumClusterItem);
        }
        clusterManager.cluster();
    }

    /**
     * Called from onMapReady when fine location is granted and from onRequestPermissionsResult
     * either way, so it checks the permission again. Each branch moves the camera before
     * loadMuseumsInView, which reads the visible bounds; with permission that move waits for the
     * location client to connect, while cluster setup and preloaded markers happen straight away.
     */
    @SuppressLint("MissingPermission")
    public void setUpMap() {
        if (DisplayUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
            apiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    if (location != null) {
                        userLatitude = location.getLatitude();
                        userLongitude = location.getLongitude();
                    }

                    // -1 is the sentinel for "no city given". Without a city, the map centres on
                    // the user at zoom 13, or on the fixed default point at zoom 10 without a fix.
                    // With a city, it uses zoom 12.
                    if (cityLatitude == -1) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location != null ? new LatLng(userLatitude, userLongitude) : new LatLng(44.6470798, 10.92522), location != null ? 13 : 10));
                        loadMuseumsInView();
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cityLatitude, cityLongitude), 12));
                        loadMuseumsInView();
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // When the location client fails to connect, the camera uses zoom 10 for both
                    // the default point and a given city, unlike the zoom 12 used for a city after
                    // a successful connection.
                    if (cityLatitude == -1) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6470798, 10.92522), 10));
                        loadMuseumsInView();
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cityLatitude, cityLongitude), 10));
                        loadMuseumsInView();
                    }
                }
            }).addApi(LocationServices.API).build();

            apiClient.connect();
        } else {
            // Without the permission no location client is created; the camera goes straight to
            // the city or the default point at zoom 10, and the fetch starts at once.
            if (cityLatitude == -1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6470798, 10.92522), 10));
                loadMuseumsInView();
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cityLatitude, cityLongitude), 10));
                loadMuseumsInView();
            }
        }

        setupClusterManager();

        // Same routing as the panel's click handler: paid museums open Act_museum_lite, others
        // Act_museum, both receiving the id and name as extras.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (selectedMuseum != null) {
                    if (selectedMuseum.isPaid()) {
                        Intent i = new Intent(getActivity(), Act_museum_lite.class);
                        i.putExtra("museum_id", selectedMuseum.getId());
                        i.putExtra("museum_name", selectedMuseum.getName());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity(), Act_museum.class);
                        i.putExtra("museum_id", selectedMuseum.getId());
                        i.putExtra("museum_name", selectedMuseum.getName());
                        startActivity(i);
                    }
                }
            }
        });
        // Preloaded museums from newInstanceWithLists are drawn here, after setupClusterManager
        // has created the manager that addMarkers needs.
        if (museums != null || establishments != null) {
            if (museums != null) {
                addMarkers(museums);
            }
        }
    }

    /**
     * Reads the city and preloaded lists from the arguments, inflates the layout and prepares the
     * panel before asking for the map asynchronously. On a fresh instance googleMap is still null
     * at this point, because getMapAsync delivers it later through onMapReady, so the location
     * layer is actually enabled in setUpMap.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getDouble falls back to -1 when the factory left the keys out, which keeps the
            // no-city sentinel.
            cityLatitude = getArguments().getDouble("citylatitude", -1);
            cityLongitude = getArguments().getDouble("citylongitude", -1);
        }
        unsetScrollListener = getArguments().getBoolean("unsetScrollListener", false);
        museums = (ArrayList<Route>) getArguments().getSerializable("museums");
        establishments= (ArrayList<Venue>) getArguments().getSerializable("establishments");
        View rootView = inflater.inflate(R.layout.frag_museums_map, null);
        mapView = (MapView) rootView.findViewById(R.id.museums_map_map);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.museums_map_pbar);
        // The wheel starts hidden when lists were passed in; only refreshMuseums shows it again,
        // and camera moves never call it in that mode.
        if (unsetScrollListener) {
            progressWheel.setVisibility(View.GONE);
        }

        bindInfoWindowViews(rootView);
        initAnimations();

        // MapView needs the fragment's lifecycle forwarded by hand: onCreate here, then onResume,
        // onPause, onLowMemory and onDestroy below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        if (googleMap != null) {
            if (DisplayUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                googleMap.setMyLocationEnabled(true);
            }
        }

        return rootView;
    }

    /**
     * The location client exists only if setUpMap ran with fine location granted, hence the null
     * check before disconnecting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Every use of googleMap starts from here. Without fine location it requests both location
     * permissions with code 212, and setUpMap then waits for onRequestPermissionsResult.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (DisplayUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            setUpMap();
        } else {
            DisplayUtils.requestFragmentPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 212);
        }
    }

    /**
     * Turns off the location layer while hidden and unregisters the receiver created in onResume,
     * so results that arrive while paused are not handled.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
        getActivity().unregisterReceiver(aroundMuseumsReceiver);
    }

    /**
     * setUpMap runs whether or not the request was granted; it checks the permission itself and
     * places the camera without location when it was refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 212) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpMap();
            } else {
                setUpMap();
            }
        }
    }

    /**
     * A new receiver is created on each resume and registered as not exported, so only this app's
     * broadcasts with this action reach handleMuseumsResult.
     */
    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_AROUND_MUSEUMS");
        aroundMuseumsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleMuseumsResult(intent);
            }
        };

        try {
            ContextCompat.registerReceiver(getActivity(), aroundMuseumsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException ex) {
        }
        mapView.onResume();
        // Restores the location layer that onPause turned off.
        if (googleMap != null && DisplayUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Caches the panel views and sizes the panel from the screen width: a 1080-pixel-wide screen
     * gives 1080 / 4.3 ≈ 251.2, truncated to 251 pixels of height.
     */
    public void bindInfoWindowViews(View view) {
        infoWindow = (RelativeLayout) view.findViewById(R.id.museums_map_info_window);
        infoWindowLayout = (LinearLayout) view.findViewById(R.id.museums_map_info_window_layout_inside);
        infoWindowImage = (ImageView) view.findViewById(R.id.museums_map_info_window_img);
        infoWindowBadge = (ImageView) view.findViewById(R.id.museums_map_info_window_img_badge);
        infoWindowName = (TextView) view.findViewById(R.id.museums_map_info_window_txt_name);
        infoWindowCity = (TextView) view.findViewById(R.id.museums_map_info_window_txt_city);
        infoWindowDistance = (TextView) view.findViewById(R.id.museums_map_info_window_txt_distance);

        int height = (int) (DisplayUtils.getScreenWidth(getActivity()) / 4.3);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
        layoutParams.height = height;
        infoWindow.setLayoutParams(layoutParams);

        // A TextView has to be selected for a marquee ellipsis to scroll, which lets long museum
        // names move across the panel.
        infoWindowName.setSelected(true);

        // Opens the same detail screens as the info-window click set in setUpMap, choosing by
        // isPaid.
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMuseum != null) {
                    if (selectedMuseum.isPaid()) {
                        Intent i = new Intent(getActivity(), Act_museum_lite.class);
                        i.putExtra("museum_id", selectedMuseum.getId());
                        i.putExtra("museum_name", selectedMuseum.getName());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity(), Act_museum.class);
                        i.putExtra("museum_id", selectedMuseum.getId());
                        i.putExtra("museum_name", selectedMuseum.getName());
                        startActivity(i);
                    }
                }
            }
        });

    }

    /**
     * Scans museums in order and stops at the first Route at exactly the tapped position, so two
     * routes with identical coordinates always resolve to the earlier one.
     */
    public void findSelectedMuseum() {
        for (int i = 0; i < museums.size(); i++) {
            Route museum = museums.get(i);
            // Matching is by exact double equality against the values the cluster item was built
            // from, so it only works because addMarkers passes getLatitude() and getLongitude()
            // straight through as latitude and longitude. If that mapping changes in one place,
            // the lookup finds nothing and selectedMuseum keeps its previous value.
            if (selectedItem.getPosition().latitude == museum.getLatitude() && selectedItem.getPosition().longitude == museum.getLongitude()) {
                selectedMuseum = museum;
                break;
            }
        }
    }

    /**
     * Plays the slide-out even if the panel is already gone; the end listener sets GONE, which
     * showInfoWindow later checks to choose between sliding and fading.
     */
    public void hideInfoWindow() {
        infoWindow.startAnimation(slideOutSet);
    }

    /**
     * Must run before any show or hide call, since those use these sets and animations;
     * onCreateView calls it right after binding the panel views.
     */
    public void initAnimations() {
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);

        slideInSet = new AnimationSet(true);
        slideInSet.addAnimation(slideInAnimation);
        slideInSet.setInterpolator(new DecelerateInterpolator());
        slideInSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoWindow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slideOutSet = new AnimationSet(true);
        slideOutSet.addAnimation(slideOutAnimation);
        slideOutSet.setInterpolator(new AccelerateDecelerateInterpolator());
        slideOutSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                infoWindow.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Chains a content swap between fade-out and fade-in, so the text and image change while
        // the layout is invisible rather than partway through a fade.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateInfoWindow();
                infoWindowLayout.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Missing extras are treated as a network error. A non-null dialog from showErrorDialog
     * means the result code reports a failure, so that dialog is shown instead of updating
     * markers. The progress wheel is hidden on every path except a broadcast with a different
     * action.
     */
    public void handleMuseumsResult(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int result = extras.getInt("result");
            String error = extras.getString("error");
            Dialog resultDialog = DialogHelper.showErrorDialog(getActivity(), result, error);
            if (resultDialog == null) {
                if (intent.getAction().equals("com.soltelio.artplacemuseum.ACTION_GET_AROUND_MUSEUMS")) {
                    // The first result becomes the museums list itself; later ones are appended
                    // and only the new batch gets markers, so markers already drawn are not added
                    // again.
                    if (museums == null) {
                        museums = (ArrayList<Route>) intent.getSerializableExtra("items");
                        addMarkers(museums);
                    } else {
                        ArrayList<Route> tempMuseums = (ArrayList<Route>) intent.getSerializableExtra("items");
                        if (tempMuseums != null) {
                            museums.addAll(tempMuseums);
                            addMarkers(tempMuseums);
                        }
                    }
                    progressWheel.setVisibility(View.INVISIBLE);

                }
            } else {
                resultDialog.show();
                progressWheel.setVisibility(View.INVISIBLE);
            }
        } else {
            DialogHelper.showGenericErrorDialog(getActivity()).show();
            progressWheel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until loadMuseumsInView has started the first task. After that, each call
     * cancels the running fetch, shows the wheel and starts a new one for the current visible
     * bounds, passing the user's position and the museums gathered so far.
     */
    public void refreshMuseums() {
        if (museumsTask != null) {
            museumsTask.cancel(true);
            progressWheel.setVisibility(View.VISIBLE);
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            museumsTask = new GetAroundMuseumsTask(getActivity(), getActivity().getApplication(), userLatitude, userLongitude, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, museums);
            museumsTask.execute();
        }
    }

    /**
     * Needs the camera already placed, since the fetch covers the current visible region. The
     * camera listener is installed only here, so reclustering on pan and zoom begins with the
     * first fetch, and clusterManager must exist before the camera first changes.
     */
    public void loadMuseumsInView() {
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        if (getActivity() != null) {
            museumsTask = new GetAroundMuseumsTask(getActivity(), getActivity().getApplication(), userLatitude, userLongitude, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, museums);
            museumsTask.execute();
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The map reports camera changes only to this one listener, so they are passed
                    // on to the cluster manager before any fetch.
                    clusterManager.onCameraChange(cameraPosition);
                    if (!unsetScrollListener) {
                        refreshMuseums();
                    }
                }
            });
        }
    }

    /**
     * Distances are in metres: above 1000 they show as kilometres with one decimal, e.g. 2345
     * becomes 2.3 km, and above 1,000,000 the kilometre value is formatted by
     * AppUtils.formatNumber. A distance of 1000 or less shows whole metres, e.g. 850 m, and
     * exactly -1 hides the line.
     */
    public void updateInfoWindow() {
        infoWindowName.setText(selectedMuseum.getName());
        infoWindowCity.setText(selectedMuseum.getSubtitle());
        StringBuilder sbDistance = new StringBuilder();
        if (selectedMuseum.getDistance() > 1000) {
            infoWindowDistance.setVisibility(View.VISIBLE);
            float distance = (float) (selectedMuseum.getDistance() / 1000);
            if (distance > 1000) {
                sbDistance.append(AppUtils.formatNumber(distance));
            } else {
                sbDistance.append(String.format("%.1f", distance));
            }
            sbDistance.append(" km");
            infoWindowDistance.setText(sbDistance);
        } else if (selectedMuseum.getDistance() != -1) {
            infoWindowDistance.setVisibility(View.VISIBLE);
            sbDistance.append(String.format("%.0f", selectedMuseum.getDistance()));
            sbDistance.append(" m");
            infoWindowDistance.setText(sbDistance);
        } else {
            infoWindowDistance.setVisibility(View.GONE);
        }
        ((MuseumSingleton) getActivity().getApplication()).loadRoundedImage(getActivity(), selectedMuseum.getImageUrl(), infoWindowImage);
        // The badge shows only for museums that are not paid, the same flag that picks between the
        // two detail screens.
        if (selectedMuseum.isPaid()) {
            infoWindowBadge.setVisibility(View.INVISIBLE);
        } else {
            infoWindowBadge.setVisibility(View.VISIBLE);
        }
        // Sets the panel visible directly, since this can run from the fade-out listener without
        // any slide-in.
        infoWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Holds nothing but a position, which is the only link from a tapped marker back to its Route
     * through findSelectedMuseum.
     */
    public class MuseumClusterItem implements ClusterItem {
        private final LatLng position;

        public MuseumClusterItem(double latitude, double longitude) {
            position = new LatLng(latitude, longitude);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Keeps the default look for clusters and, after default rendering, swaps each single item's
     * icon for the same museum drawable.
     */
    private class MuseumMarkerRenderer extends DefaultClusterRenderer<MuseumClusterItem> {
        private final IconGenerator iconGenerator = new IconGenerator(getActivity());
        private final ImageView iconView = new ImageView(getActivity());

        public MuseumMarkerRenderer() {
            // Constructed inside setupClusterManager after clusterManager is assigned, so the
            // manager passed here is the one the map's marker clicks go to.
            super(getActivity(), googleMap, clusterManager);
            iconGenerator.setContentView(iconView);
        }

        @Override
        protected void onClusterItemRendered(MuseumClusterItem item, Marker marker) {
            super.onClusterItemRendered(item, marker);
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_museum));
        }
    }

}
