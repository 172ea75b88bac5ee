/*
 * Shows a Google map of museums and paths near the user, with an animated info panel for whatever
 * the user taps. When the map is ready, onMapReady either calls initLocation or asks for location
 * permission. initLocation then places the camera, builds the cluster manager and calls
 * loadAroundData, which starts one museum task and one path task for the visible area. Results
 * arrive as broadcasts while the fragment is resumed; handleAroundResult turns museums into
 * clustered markers and paths into tagged, clickable polylines. Taps set selectedMuseum or
 * selectedPolyline plus selectedMode, and showInfo either slides the panel in or cross-fades its
 * contents.
 */
package app.museum.map;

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

import app.model.Link;
import app.model.Path2;
import app.model.Route;
import app.model.Track;
import app.museum.task.GetAroundMuseumsTask;
import app.museum.task.GetAroundPathsTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_path;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MuseumMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnPolylineClickListener {
  private MapView mapView;
  private RelativeLayout infoWindow;
  private LinearLayout infoWindowLayout;
  private ImageView infoImage;
  private ImageView badgeImage;
  private TextView nameText;
  private TextView cityText;
  private TextView distanceText;
  private TextView pathLengthText;
  private TextView elevationText;
  private ProgressWheel progressWheel;
  /**
   * Holds every museum received so far. The same list is passed to each new museums task, and
   * findSelectedMuseum searches it.
   */
  private ArrayList<Route> museums;
  /**
   * Stays null until loadAroundData runs, and refreshMuseums does nothing while it is null. So
   * camera moves before the first load start no request.
   */
  private AsyncTask<Void, Void, Void> museumsTask;
  private ArrayList<Path2> paths;
  private AsyncTask<Void, Void, Void> pathsTask;
  private GoogleApiClient apiClient;
  /**
   * Both stay at -1 until a last known location arrives. They are passed as-is to both loading
   * tasks whenever no fix is available.
   */
  private double userLat = -1;
  private double userLng = -1;

  private Route selectedMuseum;
  /**
   * 0 means a museum is shown and 1 means a path. The fadeOut end listener reads it to pick which
   * content to fill, and the panel click reads it to pick which screen to open.
   */
  private int selectedMode;

  /**
   * The cluster item clicked last. findSelectedMuseum maps it back to a Route by position.
   */
  private ClusterItem selectedItem;
  private ClusterManager<MuseumItem> clusterManager;
  private BroadcastReceiver aroundReceiver;

  private Animation slideInUp;
  private Animation slideOutUp;
  private AnimationSet showAnimationSet;
  private AnimationSet hideAnimationSet;
  private Animation fadeIn;
  private Animation fadeOut;
  private GoogleMap googleMap;
  /**
   * The polyline clicked last. resetSelection clears its pattern but not this reference, so it
   * survives map taps and museum selections.
   */
  private Polyline selectedPolyline;
  /**
   * Only ever the polyline added most recently in addPathPolylines. Nothing outside that loop
   * reads it.
   */
  private Polyline currentPolyline;
  private float dashLength = 20;
  /**
   * The highlight is a dot after a gap of dashLength pixels. onPolylineClick tests for dotItem to
   * tell whether a polyline is currently highlighted.
   */
  private PatternItem dotItem = new Dot();
  private PatternItem gapItem = new Gap(dashLength);
  private List<PatternItem> dashPattern = Arrays.asList(gapItem, dotItem);

  /**
   * Shows the museum (true) or the path (false) only if that selection is non-null; otherwise
   * nothing changes. A panel that is GONE slides in and is filled at once. A visible panel fades
   * its inner layout out instead, and the fadeOut end listener fills it and fades it back in.
   */
  public void showInfo(Boolean showMuseum) {

    if (selectedMuseum != null && showMuseum) {
      // The mode is set before the fade starts, because the fadeOut end listener reads it to
      // decide which content to show.
      selectedMode = 0;
      if (infoWindow.getVisibility() == View.GONE) {
        infoWindow.startAnimation(showAnimationSet);
        showMuseumInfo();
      } else
        infoWindowLayout.startAnimation(fadeOut);

    }

    if (selectedPolyline != null && !showMuseum) {
      selectedMode = 1;
      if (infoWindow.getVisibility() == View.GONE) {
        infoWindow.startAnimation(showAnimationSet);
        showPathInfo();
      } else
        infoWindowLayout.startAnimation(fadeOut);
    }
  }

  /**
   * Adds every item to the cluster manager, then calls cluster() once after the loop rather than once
   * per item.
   */
  public void addMuseumMarkers(ArrayList<Route> items) {
    for (int i = 0; i < items.size(); i++) {
      Route museum = items.get(i);
      // The position is built from getLatitude() and getLongitude(). findSelectedMuseum matches
      // a clicked item back to its Route by exact equality on these same two values, so both
      // places must read the same fields.
      MuseumItem item = new MuseumItem(museum.getCategory() != null ? museum.getCategory().getTitle() : null, museum.getLatitude(), museum.getLongitude());
      clusterManager.addItem(item);
    }
    clusterManager.cluster();
  }

  /**
   * Each track of a path becomes its own polyline, and all tracks of one path share one random
   * color. The first track with points gets the path pin at its start, later tracks get a colored
   * dot there, and every track with points gets a colored dot at its end. Example: tracks A and B
   * give a pin at A's start and dots at A's end, B's start and B's end.
   */
  public void addPathPolylines(ArrayList<Path2> items) {
    for (int i = 0; i < items.size(); i++) {
      Path2 path = items.get(i);
      ArrayList<Track> trackList = path.getTracks();

      int color = DisplayUtils.randomColor();
      boolean first = true;
      for (Track track : trackList) {
        ArrayList<LatLng> trackPoints = track.getTrackPoints();
        // A polyline is drawn even for an empty track. It gets no tag and stays unclickable, so
        // onPolylineClick never receives it.
        currentPolyline = googleMap.addPolyline(new PolylineOptions().addAll(trackPoints));
        currentPolyline.setEndCap(new RoundCap());
        currentPolyline.setWidth(10);
        currentPolyline.setColor(color);
        currentPolyline.setJointType(JointType.ROUND);

        if (trackPoints.size() > 0) {

          LatLng startpoint = trackPoints.get(0);
          LatLng endpoint = trackPoints.get(trackPoints.size() - 1);

          if (first) {
            googleMap.addMarker(new MarkerOptions()
                .position(startpoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_cammino))
                .anchor(0.5f, 0.5f));

            // first is cleared only inside the non-empty branch, so a leading empty track does not
            // use up the path pin.
            first = false;
          } else {
            googleMap.addMarker(new MarkerOptions()
                .position(startpoint)
                .icon(DisplayUtils.createMarkerIcon(getActivity(),
                    R.drawable.ic_icons8_cerchio_pieno_24, color))
                .anchor(0.5f, 0.5f));
          }

          googleMap.addMarker(new MarkerOptions()
              .position(endpoint)
              .icon(DisplayUtils.createMarkerIcon(getActivity(),
                  R.drawable.ic_icons8_cerchio_pieno_24, color))
              .anchor(0.5f, 0.5f));

          // The keys written here are read back by showPathInfo and by the info window click
          // handler, so any key rename must be made in all three places.
          JSONObject data = new JSONObject();
          try {
            data.put("path_id", path.getId());
            data.put("path_name", path.getName());
            data.put("path_logo", path.getLogo());
            data.put("path_elevation", path.getElevation());
            data.put("path_elevation_min", path.getMinElevation());
            data.put("path_elevation_max", path.getMaxElevation());
            data.put("path_length", path.getTotalLength());
            data.put("track_id", track.getId());
            data.put("track_name", track.getName());
            data.put("track_elevation", track.getElevation());
            data.put("track_length", track.getLength());
            // The description list is stored as the object itself, not as JSON. The click handler casts
            // it back to an ArrayList of Link.
            data.put("description", path.getDescriptions());
            // The middle point is at index size / 2. For 5 points that is index 2, and for 4
            // points also index 2, the later of the two middle points. onPolylineClick centers the
            // camera there.
            data.put("lat", trackPoints.get(trackPoints.size() / 2).latitude);
            data.put("lng", trackPoints.get(trackPoints.size() / 2).longitude);

          } catch (JSONException e) {
            e.printStackTrace();
          }
          currentPolyline.setTag(data);
          currentPolyline.setClickable(true);
        }
      }
    }
  }

  @SuppressLint("MissingPermission")
  public void initLocation() {
    if (DisplayUtils.hasPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      // Only reached with fine location granted. Without a last known location, the camera goes
      // to the fixed center at zoom 11.
      googleMap.setMyLocationEnabled(true);
      apiClient = new GoogleApiClient.Builder(getActivity())
          .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
              // Only the last known fix is read, and no updates are requested. A null location
              // leaves userLat and userLng at -1.
              Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
              if (location != null) {
                userLat = location.getLatitude();
                userLng = location.getLongitude();
              }

              googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location != null ? new LatLng(userLat, userLng) : new LatLng(44.6470798, 10.92522), location != null ? 13 : 11));
              loadAroundData();
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
          })
          .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
              googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6470798, 10.92522), 11));
              loadAroundData();
            }
          })
          .addApi(LocationServices.API)
          .build();
      apiClient.connect();
    } else {
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.6470798, 10.92522), 11));
      loadAroundData();
    }
    // Runs right away on the main thread. Broadcast results are also delivered on the main thread,
    // so no result can reach addMuseumMarkers before the cluster manager exists.
    initClusterManager();
  }

  @Override
  @SuppressLint("NewApi")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View view = inflater.inflate(R.layout.frag_museums_map, null);

    mapView = (MapView) view.findViewById(R.id.museums_map_map);
    progressWheel = (ProgressWheel) view.findViewById(R.id.museums_map_pbar);

    bindViews(view);
    initAnimations();

    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    return view;
  }

  @Override
  public void onDestroy() {
    // The MapView must be told of each lifecycle step. onResume, onPause, onDestroy and
    // onLowMemory each forward theirs.
    mapView.onDestroy();
    // apiClient stays null when fine location was never granted, because only initLocation's
    // permission branch builds it.
    if (apiClient != null)
      apiClient.disconnect();
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    mapView.onLowMemory();
    super.onLowMemory();
  }

  @Override
  public void onMapReady(GoogleMap map) {
    googleMap = map;
    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    googleMap.getUiSettings().setMapToolbarEnabled(false);

    if (DisplayUtils.hasPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION))
      initLocation();
    else {
      DisplayUtils.requestFragmentPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 211);
    }

    // The fragment handles polyline clicks itself. Marker clicks are routed to the cluster manager
    // in initClusterManager.
    map.setOnPolylineClickListener(this);

  }

  @Override
  @SuppressLint("MissingPermission")
  public void onPause() {
    mapView.onPause();
    getActivity().unregisterReceiver(aroundReceiver);

    if (googleMap != null)
      googleMap.setMyLocationEnabled(false);
    super.onPause();
  }

  @Override
  public void onPolylineClick(Polyline polyline) {
    resetSelection();
    selectedPolyline = polyline;
    if (polyline.getPattern() != null && selectedPolyline.getPattern().contains(dotItem))
      polyline.setPattern(null);
    else {
      selectedPolyline.setPattern(dashPattern);
      selectedPolyline.setZIndex(10);

      JSONObject data = (JSONObject) selectedPolyline.getTag();

      // Falls back to latitude 0, longitude 0 if the tag lacks lat or lng. Clickable polylines
      // always get both, because both are written into their tag.
      LatLng latLng = new LatLng(0, 0);
      try {
        latLng = new LatLng(data.getDouble("lat"), data.getDouble("lng"));
      } catch (JSONException e) {
        e.printStackTrace();
      }


      float zoom = googleMap.getCameraPosition().zoom;
      // Keeps the zoom at 8 or more and never zooms out. Example: zoom 5 becomes 8, while zoom 12
      // stays 12.
      zoom = zoom < 8 ? 8 : zoom;
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
          latLng, zoom));
    }
    showInfo(false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Both outcomes call initLocation, which checks the permission again and picks its own branch,
    // so the map loads either way. Other request codes are ignored.
    switch (requestCode) {
      case 211:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          initLocation();
        } else {
          initLocation();
        }
        return;
    }
  }

  @Override
  @SuppressLint("MissingPermission")
  public void onResume() {
    // Registers a new, non-exported receiver for both result actions on each resume. It is
    // unregistered in onPause. An IllegalArgumentException from registration is swallowed.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.soltelio.artplacemuseum.ACTION_GET_AROUND_MUSEUMS");
    intentFilter.addAction("com.soltelio.artplacemuseum.ACTION_GET_AROUND_PATHS");

    aroundReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        handleAroundResult(intent);
      }
    };
    try {
      ContextCompat.registerReceiver(getActivity(), aroundReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    } catch (IllegalArgumentException ignored) {
    }

    // The receiver is registered before the MapView resumes.
    mapView.onResume();

    if (googleMap != null && DisplayUtils.hasPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION))
      googleMap.setMyLocationEnabled(true);

    AppUtils.logScreenView(getActivity(), getString(R.string.analytics_act_museums_map));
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
   * Looks up the panel views, sizes the panel and sets its click handler. It must run before
   * showInfo or the animations touch these fields.
   */
  public void bindViews(View view) {
    infoWindow = (RelativeLayout) view.findViewById(R.id.museums_map_info_window);
    infoWindowLayout = (LinearLayout) view.findViewById(R.id.museums_map_info_window_layout_inside);
    infoImage = (ImageView) view.findViewById(R.id.museums_map_info_window_img);
    badgeImage = (ImageView) view.findViewById(R.id.museums_map_info_window_img_badge);
    nameText = (TextView) view.findViewById(R.id.museums_map_info_window_txt_name);
    cityText = (TextView) view.findViewById(R.id.museums_map_info_window_txt_city);
    pathLengthText = (TextView) view.findViewById(R.id.museums_map_info_window_txt_path_length);
    elevationText = (TextView) view.findViewById(R.id.museums_map_info_window_txt_elevation);
    distanceText = (TextView) view.findViewById(R.id.museums_map_info_window_txt_distance);

    // The panel takes a fixed share of the screen height. Example: 1920 px / 4.3 = 446.5,
    // truncated to 446 px.
    int height = (int) (DisplayUtils.getScreenHeight(getActivity()) / 4.3);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
    layoutParams.height = height;
    infoWindow.setLayoutParams(layoutParams);

    nameText.setSelected(true);

    // In museum mode it opens the museum screen with its id and name. In path mode it rebuilds a
    // Path2 from the polyline tag and passes it on. A JSONException there only prints, and no
    // screen opens.
    infoWindow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectedMode == 0 && selectedMuseum != null) {
          Intent intent = new Intent(getActivity(), Act_museum.class);
          intent.putExtra("museum_id", selectedMuseum.getId());
          intent.putExtra("museum_name", selectedMuseum.getName());
          startActivity(intent);
        } else if (selectedMode == 1 && selectedPolyline != null) {
          JSONObject data = (JSONObject) selectedPolyline.getTag();
          ArrayList<Link> description = null;
          try {
            // org.json removes a key when put is given null, so a path without descriptions
            // reaches Path2 with a null description list.
            if (data.has("description") && !data.isNull("description")) {
              ArrayList list = (ArrayList) data.get("description");
              description = new ArrayList<>();
              for (int i = 0; i < list.size(); i++)
                description.add((Link) list.get(i));
            }
            Path2 path = new Path2(data.getInt("path_id"),
                data.getString("path_name"),
                description,
                data.getInt("path_elevation_max"),
                data.getInt("path_elevation_min"),
                data.getInt("path_length"),
                data.getString("path_logo")
            );

            Intent intent = new Intent(getActivity(), Act_path.class);
            intent.putExtra("path", path);
            startActivity(intent);

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }
      }
    });
  }

  /**
   * Picks the first museum whose coordinates equal the item's exactly, so of two museums at one
   * spot the earlier one wins. If none matches, selectedMuseum keeps its previous value.
   */
  public void findSelectedMuseum() {
    for (int i = 0; i < museums.size(); i++) {
      Route museum = museums.get(i);
      if (selectedItem.getPosition().latitude == museum.getLatitude() && selectedItem.getPosition().longitude == museum.getLongitude()) {
        selectedMuseum = museum;
        break;
      }
    }
  }

  public void hideInfoWindow() {
    // The panel becomes GONE only when this animation ends. A showInfo call during the slide-out
    // sees it still visible and takes the fade path.
    infoWindow.startAnimation(hideAnimationSet);
  }

  /**
   * Loads the four base animations and wraps the slides in sets with listeners. The show set makes
   * the panel visible when it starts, the hide set hides it when it ends, and fadeOut swaps the
   * content while it is invisible.
   */
  public void initAnimations() {
    slideInUp = AnimationUtils.loadAnimation(getActivity(),
        R.anim.slide_in_up);

    slideOutUp = AnimationUtils.loadAnimation(getActivity(),
        R.anim.slide_out_up);

    fadeIn = AnimationUtils.loadAnimation(getActivity(),
        R.anim.abc_fade_in);

    fadeOut = AnimationUtils.loadAnimation(getActivity(),
        R.anim.abc_fade_out);

    // Passing true makes the set's interpolator apply to its child animations.
    showAnimationSet = new AnimationSet(true);
    showAnimationSet.addAnimation(slideInUp);
    showAnimationSet.setInterpolator(new DecelerateInterpolator());
    showAnimationSet.setAnimationListener(new Animation.AnimationListener() {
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


    hideAnimationSet = new AnimationSet(true);
    hideAnimationSet.addAnimation(slideOutUp);
    hideAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
    hideAnimationSet.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        infoWindow.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {

      }
    });

    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      // The content is swapped only after the layout has fully faded out, and then faded back in.
      // The text change is therefore never seen mid-fade.
      @Override
      public void onAnimationEnd(Animation animation) {
        if (selectedMode == 0)
          showMuseumInfo();
        else
          showPathInfo();
        infoWindowLayout.startAnimation(fadeIn);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  /**
   * With no extras it shows the generic error dialog. Otherwise DialogHelper builds an error
   * dialog from result and error, and a null dialog means success. The first batch becomes the
   * stored list itself. Later batches are appended, and only the new items are drawn, so earlier
   * markers and polylines are not drawn twice. Each handled branch hides the progress wheel.
   */
  public void handleAroundResult(Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      int result = bundle.getInt("result");
      String error = bundle.getString("error");
      Dialog dialog = DialogHelper.showErrorDialog(getActivity(), result, error);
      if (dialog == null) {
        String action = intent.getAction();
        if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_AROUND_MUSEUMS")) {
          if (museums == null) {
            museums = (ArrayList<Route>) intent.getSerializableExtra("items");
            addMuseumMarkers(museums);
          } else {
            ArrayList<Route> items = (ArrayList<Route>) intent.getSerializableExtra("items");
            if (items != null) {
              museums.addAll(items);
              addMuseumMarkers(items);
            }
          }
          progressWheel.setVisibility(View.INVISIBLE);
        } else if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_AROUND_PATHS")) {
          if (paths == null) {
            paths = (ArrayList<Path2>) intent.getSerializableExtra("items");
            addPathPolylines(paths);
          } else {
            ArrayList<Path2> items = (ArrayList<Path2>) intent.getSerializableExtra("items");
            if (items != null) {
              paths.addAll(items);
              addPathPolylines(items);
            }
          }
          progressWheel.setVisibility(View.INVISIBLE);
        }
      } else {
        dialog.show();
        progressWheel.setVisibility(View.INVISIBLE);
      }
    } else {
      DialogHelper.showGenericErrorDialog(getActivity()).show();
      progressWheel.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Hides the length and elevation views and clears the previous polyline's highlight.
   * selectedPolyline is kept. For museums, showMuseumInfo makes the elevation view visible again.
   */
  public void resetSelection() {
    if (selectedPolyline != null) {
      elevationText.setVisibility(View.GONE);
      pathLengthText.setVisibility(View.GONE);

      //reimposto il pattern
      selectedPolyline.setPattern(null);
    }
  }

  /**
   * Runs on every camera change. It cancels the pending museums request and starts a new one for
   * the current visible bounds, passing the museums already held. Paths are loaded only once, in
   * loadAroundData.
   */
  public void refreshMuseums() {
    if (museumsTask != null) {
      museumsTask.cancel(true);
      progressWheel.setVisibility(View.VISIBLE);
      LatLngBounds visibleArea = googleMap.getProjection().getVisibleRegion().latLngBounds;
      museumsTask = new GetAroundMuseumsTask(getActivity(), getActivity().getApplication(), userLat, userLng, visibleArea.southwest.latitude, visibleArea.southwest.longitude, visibleArea.northeast.latitude, visibleArea.northeast.longitude, museums);
      museumsTask.execute();
    }
  }

  /**
   * Reads the visible bounds and starts both tasks with the user position, or -1 when none is
   * known, and the southwest and northeast corners. If the activity is gone, no task starts and no
   * camera listener is set.
   */
  public void loadAroundData() {
    LatLngBounds visibleArea = googleMap.getProjection().getVisibleRegion().latLngBounds;

    if (getActivity() != null) {
      museumsTask = new GetAroundMuseumsTask(getActivity(), getActivity().getApplication(), userLat, userLng, visibleArea.southwest.latitude, visibleArea.southwest.longitude, visibleArea.northeast.latitude, visibleArea.northeast.longitude, museums);
      museumsTask.execute();

      pathsTask = new GetAroundPathsTask(getActivity(), getActivity().getApplication(), userLat, userLng, visibleArea.southwest.latitude, visibleArea.southwest.longitude, visibleArea.northeast.latitude, visibleArea.northeast.longitude, paths);
      pathsTask.execute();

      // Replaces any earlier camera listener. It forwards the change to the cluster manager so
      // clusters are rebuilt for the new zoom, then reloads museums.
      googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
          clusterManager.onCameraChange(cameraPosition);
          refreshMuseums();
        }
      });
    }
  }

  /**
   * Fills the panel from selectedMuseum, which must be non-null. The elevation view shows the
   * category title here. Distances are in meters: above 1000 they show in km, -1 hides the row,
   * and any other value shows in whole meters.
   */
  public void showMuseumInfo() {
    nameText.setText(selectedMuseum.getName());
    cityText.setText(selectedMuseum.getSubtitle());
    elevationText.setText(selectedMuseum.getCategory() != null ? selectedMuseum.getCategory().getTitle() : "");
    elevationText.setVisibility(View.VISIBLE);

    StringBuilder distance = new StringBuilder();

    // Examples: 2500 m gives "2.5 km", 1,500,000 m gives 1500 km, which is passed to
    // AppUtils.formatNumber, and 850.4 m gives "850 m". Exactly 1000 m stays "1000 m".
    // String.format uses the default locale for the decimal separator.
    if (selectedMuseum.getDistance() > 1000) {
      distanceText.setVisibility(View.VISIBLE);
      float distanceKm = (float) (selectedMuseum.getDistance() / 1000);
      if (distanceKm > 1000) {
        distance.append(AppUtils.formatNumber(distanceKm));
      } else
        distance.append(String.format("%.1f", distanceKm));

      distance.append(" km");
      distanceText.setText(distance);
    } else if (selectedMuseum.getDistance() != -1) {
      distanceText.setVisibility(View.VISIBLE);
      distance.append(String.format("%.0f", selectedMuseum.getDistance())).append(" m");
      distanceText.setText(distance);
    } else
      distanceText.setVisibility(View.GONE);

    MuseumSingleton application = (MuseumSingleton) getActivity().getApplication();
    application.loadRoundedImage(getActivity(), selectedMuseum.getImageUrl(), infoImage);
    badgeImage.setVisibility(View.VISIBLE);

    infoWindow.setVisibility(View.VISIBLE);
  }

  /**
   * Creates the cluster manager on the ready map and wires its item and cluster clicks, its
   * renderer, and the map's tap and marker listeners. It must run after onMapReady has set
   * googleMap.
   */
  public void initClusterManager() {
    clusterManager = new ClusterManager<>(getActivity(), googleMap);
    clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
      @Override
      public boolean onClusterItemClick(ClusterItem clusterItem) {
        // The order matters. The museum is resolved before showInfo(true) checks selectedMuseum,
        // and any path highlight is cleared first.
        selectedItem = clusterItem;
        findSelectedMuseum();
        resetSelection();
        showInfo(true);
        // Returning false leaves the map's default marker handling in place, which centers the
        // camera on the marker.
        return false;
      }
    });
    clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MuseumItem>() {
      @Override
      public boolean onClusterClick(Cluster<MuseumItem> cluster) {
        // Centers on the cluster and zooms in two levels, then returns true so the default
        // handling is skipped.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
            cluster.getPosition(), googleMap.getCameraPosition().zoom + 2));
        resetSelection();
        return true;
      }
    });

    clusterManager.setRenderer(new MuseumMarkerRenderer());

    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        hideInfoWindow();
        resetSelection();
      }
    });

    // Without this routing the item and cluster click listeners above would never fire.
    googleMap.setOnMarkerClickListener(clusterManager);

  }

  /**
   * Fills the panel from selectedPolyline's tag, which addPathPolylines wrote. The lengths are
   * stored as numbers and read back as text before parsing. Integer division gives whole km, so
   * 12,750 m becomes 12. A JSONException stops filling, but the badge and panel are still shown.
   */
  public void showPathInfo() {
    JSONObject polylineData = (JSONObject) selectedPolyline.getTag();
    try {
      int pathLength = Integer.parseInt(polylineData.getString("path_length")) / 1000;
      int trackLength = Integer.parseInt(polylineData.getString("track_length")) / 1000;
      String length = getString(R.string.length) + ": " + trackLength + "/" + pathLength + " km";

      String elevation = getString(R.string.elevation) + ": " + polylineData.getString("track_elevation") + " m";
      nameText.setText(polylineData.getString("path_name"));
      cityText.setText(polylineData.getString("track_name"));
      // The elevation field is reused for a fixed label here, while the computed length and
      // elevation strings are not displayed.
      elevationText.setText("Cammino");
      elevationText.setVisibility(View.VISIBLE);
      distanceText.setVisibility(View.GONE);

      MuseumSingleton application = (MuseumSingleton) getActivity().getApplication();
      application.loadRoundedImage(getActivity(), polylineData.getString("path_logo"), infoImage);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    badgeImage.setVisibility(View.VISIBLE);
    infoWindow.setVisibility(View.VISIBLE);
  }

  //RENDERER

  private class MuseumMarkerRenderer extends DefaultClusterRenderer<MuseumItem> {
    private final IconGenerator iconGenerator;
    private final ImageView iconView;

    public MuseumMarkerRenderer() {
      // Builds the default renderer on this fragment's map and cluster manager. It relies on
      // initClusterManager having set both before setRenderer.
      super(getActivity(), googleMap, clusterManager);
      iconGenerator = new IconGenerator(getActivity());
      iconView = new ImageView(getActivity());
      iconGenerator.setContentView(iconView);
    }

    @Override
    protected void onClusterItemRendered(MuseumItem item, Marker marker) {
      // The default rendering runs first, then each single item's icon is replaced with the museum
      // pin. Clusters keep the default look.
      super.onClusterItemRendered(item, marker);
      marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_museum));
    }

  }

  //ITEM

  public class MuseumItem implements ClusterItem {
    private String title;

    /**
     * Fixed at construction. The cluster manager groups items by this position, and
     * findSelectedMuseum matches it to a Route.
     */
    private final LatLng position;

    public MuseumItem(String title, double lat, double lng) {
      this.title = title;
      this.position = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
      return position;
    }

    @Override
    public String getSnippet() {
      // Both getSnippet and getTitle return null, so rendered markers carry no title or snippet
      // text.
      return null;
    }

    @Override
    public String getTitle() {
      return null;
    }
  }

}
