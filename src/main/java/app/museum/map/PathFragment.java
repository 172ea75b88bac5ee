/*
 * Shows one path in detail: a header image with parallax, its name, elevation and length,
 * description cards, a row of track tiles, a map with the route, and call, website and info
 * buttons. The path comes from the arguments. When it has no tracks, onCreateView starts a
 * PathTask, and the full path later arrives as an ACTION_GET_PATH broadcast handled in
 * onPathReceived. updateViews runs again whenever the full path or the map becomes ready, and
 * draws tracks and route only when both a map and a track list exist. The host activity must be
 * Act_path, which onAttach casts and onScrolled feeds with a fade value.
 */
package app.museum.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.model.Link;
import app.model.Path2;
import app.model.Track;
import app.model.UserProfile;
import app.museum.task.PathTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_path;
import com.soltelio.artplacemuseum.activities.Act_showImage;
import com.soltelio.artplacemuseum.activities.Act_track;
import com.soltelio.artplacemuseum.activities.Act_webview;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.NotifyingScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathFragment extends Fragment implements NotifyingScrollView.OnScrollChangedListener, View.OnClickListener, OnMapReadyCallback {

    private BroadcastReceiver receiver;

    /**
     * Set by onAttach. onScrolled passes the scroll ratio to it, and loading the user uses it as
     * the context.
     */
    private Act_path activity;
    /**
     * The PathTask started when the path from the arguments has no track list.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    private Path2 path;
    private UserProfile user;
    private Dialog infoDialog;
    private ProgressDialog progressDialog;
    private Animation fadeInAnimation, fadeOutAnimation;

    private NotifyingScrollView scrollView;
    private ImageView blurredBackground, callButton, infoButton, websiteButton;
    private LinearLayout descriptionsLayout, tracksLayout, nameLayout;
    private RelativeLayout rootLayout, mapLayout, imageLayout;
    private View imageSpace;
    private TextView nameText, titleText, distanceText, elevationText, trackCountText;
    private ImageView pathImage;
    private CardView mapCard, descriptionsCard, tracksCard;
    private MapView mapView;
    private GoogleMap googleMap;

    /**
     * parallaxFactor is set in onCreateView to -headerHeight / 1.7, where headerHeight is half the
     * screen height.
     */
    private float parallaxFactor, dashLength = 20;
    private int headerHeight;
    /**
     * Holds only the polyline of the last track drawn.
     */
    private Polyline routeLine;
    private PatternItem dot = new Dot();
    private PatternItem gap = new Gap(dashLength);
    private List<PatternItem> dashPattern = Arrays.asList(gap, dot);
    /**
     * pathLoaded becomes true once the full path is there, from the arguments or from a broadcast.
     * Before that, the track count and the action buttons stay inactive.
     */
    private boolean hasDescriptions = false, pathLoaded = false;

    /**
     * The header effect rests on the ratio of scroll to image height, clamped to 0..1. With an 800
     * px image and t = 200 the ratio is 0.25. With headerHeight 1000, parallaxFactor is about
     * -588, so the image moves up by 147 px and the activity gets 0.25 and an alpha of 63 of 255.
     * Past 800 px the ratio stays 1. The name block moves up by the full scroll amount.
     */
    @Override
    public void onScrolled(ScrollView v, int l, int t, int oldl, int oldt) {
        int measuredHeight = pathImage.getHeight();
        float ratio = Math.min(Math.max(t, 0), measuredHeight) / (float) measuredHeight;

        nameLayout.setTranslationY(-scrollView.getScrollY());
        pathImage.setTranslationY((int) (parallaxFactor * ratio));
        activity.setFadeAlpha(ratio, (int) (255 * ratio));
    }

    /**
     * The path may be partial; onCreateView fetches the rest when its track list is null.
     */
    public static PathFragment newInstance(Path2 path) {
        PathFragment fragment = new PathFragment();
        Bundle args = new Bundle();
        args.putSerializable("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null dialog from DialogHelper counts as success. Only a non-null path from an
     * ACTION_GET_PATH broadcast marks the path as loaded and refreshes the views. On any error, or
     * when there are no extras, the progress dialog is dismissed if it is showing and an error
     * dialog is shown.
     */
    public void onPathReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int result = extras.getInt("result");
            String error = extras.getString("error");
            Dialog errorDialog = DialogHelper.showErrorDialog(getActivity(), result, error);
            if (errorDialog == null) {
                String action = intent.getAction();
                if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_PATH")) {
                    path = (Path2) intent.getSerializableExtra("path");
                    if (path != null) {
                        pathLoaded = true;
                        updateViews();
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                errorDialog.show();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Dialog errorDialog = DialogHelper.showGenericErrorDialog(getActivity());
            errorDialog.show();
        }
    }

    /**
     * Rebuilds the description rows from scratch, adding a row for every entry, even one with no
     * text. hasDescriptions is only ever set to true here, by an entry with a non-empty title or
     * content; updateViews hides the card while it stays false.
     */
    public void addDescriptions() {
        LayoutInflater inflater = getLayoutInflater(null);
        descriptionsLayout.removeAllViews();
        for (int i = 0; i < path.getDescriptions().size(); i++) {
            final Link point = path.getDescriptions().get(i);
            // A null title or URL counts as empty, as the null check on the URL below allows.
            if (!TextUtils.isEmpty(point.getTitle()) || !TextUtils.isEmpty(point.getContent())) {
                hasDescriptions = true;
            }
            View description = inflater.inflate(R.layout.item_description, null);
            TextView descriptionTitle = (TextView) description.findViewById(R.id.description_txt_title);
            TextView descriptionContent = (TextView) description.findViewById(R.id.description_txt_content);
            descriptionTitle.setText(point.getTitle());
            // Content is parsed as HTML; a null content leaves the row with only its title.
            if (point.getContent() != null)
                descriptionContent.setText(Html.fromHtml(point.getContent()));
            descriptionsLayout.addView(description);
        }
    }

    /**
     * Each track becomes a square tile one third of the screen width. The list is cleared first, so
     * a repeated call does not add the tiles again.
     */
    public void addTracks() {
        tracksLayout.removeAllViews();
        if (path.getTracks() != null) {
            if (path.getTracks().size() != 0) {
                // One LayoutParams object is shared by all tiles. On a 1080 px wide screen each
                // tile is 360 by 360 px, with padding_medium as the margin on every side.
                int padding = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
                LinearLayout.LayoutParams trackLP = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()) / 3, DisplayUtils.getScreenWidth(getActivity()) / 3);
                trackLP.setMargins(padding, padding, padding, padding);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                for (int i = 0, iSize = path.getTracks().size(); i < iSize; i++) {
                    final Track track = path.getTracks().get(i);
                    View trackItem = inflater.inflate(R.layout.item_home_artwork, null);
                    TextView trackTitle = (TextView) trackItem.findViewById(R.id.item_home_artwork_txt_name);
                    ImageView trackImage = (ImageView) trackItem.findViewById(R.id.item_home_artwork_img);
                    trackItem.setLayoutParams(trackLP);
                    ((MuseumSingleton) getActivity().getApplication()).loadImageGlideScaled(getActivity(), track.getLogo(), trackImage, 0.6f);
                    trackTitle.setText(track.getName());
                    trackTitle.setSelected(true);
                    // The tile opens the track screen with the track and, under track_name, the
                    // name of the path.
                    trackItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), Act_track.class);
                            intent.putExtra("track", track);
                            intent.putExtra("track_name", path.getName());
                            startActivity(intent);
                        }
                    });
                    tracksLayout.addView(trackItem);
                }
            } else
                tracksCard.setVisibility(View.GONE);
        } else
            tracksCard.setVisibility(View.GONE);
    }

    /**
     * Builds a new dialog on each call, sized to the whole screen with a transparent window. It
     * shows the region's first email, or No info when the list is null or empty. A blurred
     * drawable from DisplayUtils fades in behind the dialog; on dismiss it fades out and is hidden
     * once the fade-out ends.
     */
    public void showInfoDialog() {
        infoDialog = new Dialog(getActivity());
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.dialog_info);
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = infoDialog.getWindow().getAttributes();
        params.height = DisplayUtils.getScreenHeight(getActivity());
        params.width = DisplayUtils.getScreenWidth(getActivity());
        infoDialog.getWindow().setAttributes(params);
        ImageView close = (ImageView) infoDialog.findViewById(R.id.dialog_info_close);
        TextView email = (TextView) infoDialog.findViewById(R.id.dialog_info_email);
        if (path.getRegion().getEmails() != null && path.getRegion().getEmails().size() != 0)
            email.setText(path.getRegion().getEmails().get(0).getEmail());
        else
            email.setText("No info");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blurredBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Drawable d = DisplayUtils.createBlurredBackground(getActivity());
        blurredBackground.setImageDrawable(d);
        blurredBackground.setVisibility(View.VISIBLE);
        blurredBackground.startAnimation(fadeInAnimation);
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                blurredBackground.startAnimation(fadeOutAnimation);
            }
        });
        infoDialog.show();
    }

    /**
     * One random colour is used for every track of the path. Each track gets its own round-capped
     * polyline 10 px wide, plus a dot marker centred on its first point and another on its last,
     * so each track needs at least one point. The camera target does not depend on the loop
     * variable: it is recomputed for each track and moves to the same point every time.
     */
    public void drawRoute(Path2 path) {
        ArrayList<Track> tracks = path.getTracks();
        int color = DisplayUtils.randomColor();
        for (Track track : tracks) {
            ArrayList<LatLng> trackPoints = track.getTrackPoints();
            routeLine = googleMap.addPolyline(new PolylineOptions().addAll(trackPoints));
            routeLine.setEndCap(new RoundCap());
            routeLine.setWidth(10);
            routeLine.setColor(color);
            routeLine.setJointType(JointType.ROUND);
            LatLng startRoute = trackPoints.get(0);
            LatLng endRoute = trackPoints.get(trackPoints.size() - 1);
            googleMap.addMarker(new MarkerOptions().position(startRoute).icon(DisplayUtils.createMarkerIcon(getActivity(), R.drawable.ic_icons8_cerchio_pieno_24, color)).anchor(0.5f, 0.5f));
            googleMap.addMarker(new MarkerOptions().position(endRoute).icon(DisplayUtils.createMarkerIcon(getActivity(), R.drawable.ic_icons8_cerchio_pieno_24, color)).anchor(0.5f, 0.5f));
            LatLng center;
            // With more than two tracks the middle track is used, otherwise the first; the point
            // taken is the middle of that track's list. For 5 tracks this is track 2, and for 41
            // points it is point 20.
            if (tracks.size() > 2) {
                int centerTrackIndex = tracks.size() / 2;
                center = tracks.get(centerTrackIndex).getTrackPoints().get(tracks.get(centerTrackIndex).getTrackPoints().size() / 2);
            } else {
                center = tracks.get(0).getTrackPoints().get(tracks.get(0).getTrackPoints().size() / 2);
            }

            CameraPosition cameraPosition = new CameraPosition.Builder().target(center).zoom(9).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * This can run before the map or the full path is ready: it is called from onCreateView,
     * onMapReady and onPathReceived. Tracks and route lines are added only once the map is ready.
     */
    public void updateViews() {
        // The header layout and the spacer both get the screen width and half the screen height.
        // The fields set next need only the partial path.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()), headerHeight);
        imageLayout.setLayoutParams(params);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()), headerHeight);
        imageSpace.setLayoutParams(params2);
        ((MuseumSingleton) getActivity().getApplication()).loadImageGlide(getActivity(), path.getLogo(), pathImage);
        nameText.setText(path.getName());
        titleText.setText(path.getName());
        elevationText.setText(getString(R.string.elevation) + ": " + path.getElevation() + " m");
        // The length is divided by 1000 and shown in km: 12345 becomes 12.345 km.
        distanceText.setText(getString(R.string.length) + ": " + path.getTotalLength() / 1000.0 + " km");
        // The track count waits for the full path, since a partial path can have a null track
        // list.
        if (pathLoaded)
            trackCountText.setText(path.getTracks().size() + " " + getString(R.string.tracks_number).toLowerCase());

        // The descriptions card is hidden for a null or empty list, and also when no entry has any
        // text.
        if (path.getDescriptions() != null)
            if (path.getDescriptions().size() != 0) addDescriptions();
            else descriptionsCard.setVisibility(View.GONE);
        else descriptionsCard.setVisibility(View.GONE);
        if (!hasDescriptions) descriptionsCard.setVisibility(View.GONE);

        // The name is selected after 500 ms through a Handler on the current thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nameText.setSelected(true);
            }
        }, 500);

        // Tracks and route wait for the map, so they are drawn once.
        if (path.getTracks() != null && googleMap != null) {
            addTracks();
            drawRoute(path);
        }

        rootLayout.setVisibility(View.VISIBLE);
        // Until the full path is loaded the three buttons have no listener, so tapping them does
        // nothing.
        if (pathLoaded) {
            websiteButton.setOnClickListener(this);
            callButton.setOnClickListener(this);
            infoButton.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Act_path, or this cast throws ClassCastException.
        this.activity = (Act_path) activity;
        super.onAttach(activity);
    }

    /**
     * Clicks are told apart by comparing the clicked view's ID with each known view's ID.
     */
    @Override
    public void onClick(View v) {

        // The header spacer opens the path logo in the image screen.
        if (v.getId() == imageSpace.getId()) {
            Intent i = new Intent(getActivity(), Act_showImage.class);
            i.putExtra("image", path.getLogo());
            startActivity(i);
        }

        if (v.getId() == callButton.getId()) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // Opens the dialler with the first region phone number. Nothing happens when the list
            // is empty.
            if (path.getRegion().getPhones().size() != 0) {
                callIntent.setData(Uri.parse("tel:" + path.getRegion().getPhones().get(0).getNumber()));
                startActivity(callIntent);

            }
        }

        if (v.getId() == infoButton.getId()) {
            showInfoDialog();
        }

        // The website opens in the app's web view screen, titled with the website string.
        if (v.getId() == websiteButton.getId()) {
            Intent intent = new Intent(getActivity(), Act_webview.class);
            intent.putExtra("url", path.getWebsite());
            intent.putExtra("title", getString(R.string.website));
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A path is required in the arguments, as it is read below without a null check.
        View view = inflater.inflate(R.layout.frag_path, null);
        if (getArguments() != null)
            path = (Path2) getArguments().getSerializable("path");
        rootLayout = (RelativeLayout) view.findViewById(R.id.frag_path_layout);
        scrollView = (NotifyingScrollView) view.findViewById(R.id.frag_path_sview);
        nameLayout = (LinearLayout) view.findViewById(R.id.frag_path_layout_name);
        imageSpace = view.findViewById(R.id.frag_path_img_space);
        imageLayout = (RelativeLayout) view.findViewById(R.id.frag_path_layout_img);
        tracksLayout = (LinearLayout) view.findViewById(R.id.frag_path_layout_tracks);
        callButton = (ImageView) view.findViewById(R.id.frag_path_img_call);
        infoButton = (ImageView) view.findViewById(R.id.frag_path_img_info);
        websiteButton = (ImageView) view.findViewById(R.id.frag_path_img_website);
        blurredBackground = (ImageView) view.findViewById(R.id.path_img_blurred_bg);
        pathImage = (ImageView) view.findViewById(R.id.frag_path_img);
        nameText = (TextView) view.findViewById(R.id.frag_path_txt_name);
        titleText = (TextView) view.findViewById(R.id.frag_path_txt_title);
        elevationText = (TextView) view.findViewById(R.id.frag_path_elevation);
        distanceText = (TextView) view.findViewById(R.id.frag_path_distance);
        trackCountText = (TextView) view.findViewById(R.id.frag_path_trackNum);
        descriptionsLayout = (LinearLayout) view.findViewById(R.id.frag_path_layout_descriptions);
        descriptionsCard = (CardView) view.findViewById(R.id.frag_path_card_descriptions);
        tracksCard = (CardView) view.findViewById(R.id.frag_path_card_tracks);
        mapCard = (CardView) view.findViewById(R.id.frag_path_card_map);
        mapLayout = (RelativeLayout) view.findViewById(R.id.frag_path_map_layout);
        mapView = (MapView) view.findViewById(R.id.frag_path_map);
        // The header takes half the screen height: 2000 px gives headerHeight 1000 and
        // parallaxFactor about -588.
        headerHeight = (DisplayUtils.getScreenHeight(getActivity()) / 2);
        parallaxFactor = (float) (-headerHeight / 1.7);

        imageSpace.setOnClickListener(this);
        scrollView.setOnScrollChangedListener(this);

        // The user profile is loaded only when an access token is present.
        if (DisplayUtils.hasAccessToken(getActivity()))
            user = AppUtils.loadUser(activity);

        // A null track list marks a partial path and starts the fetch; the reply comes back
        // through the receiver that onResume registers.
        if (path.getTracks() == null) {
            loadTask = new PathTask(getActivity(), getActivity().getApplication(), path.getId(), path, false);
            loadTask.execute();
        } else
            pathLoaded = true;

        // The map area is the screen height divided by 2.2: 2000 px gives 909 px.
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (DisplayUtils.getScreenHeight(getActivity()) / 2.2));
        mapLayout.setLayoutParams(lParams);
        // MapView needs its host's lifecycle calls forwarded: onCreate here, then onResume,
        // onDestroy and onLowMemory below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Fills the views from the path at hand now; onMapReady and onPathReceived call
        // updateViews again later.
        updateViews();
        return view;
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once the map exists, updateViews can add the tracks and the route.
        this.googleMap = googleMap;
        if (path != null) updateViews();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_PATH");
        // A new receiver is made on each resume and kept in the field, so onPause unregisters the
        // same one. An IllegalArgumentException from registering is ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPathReceived(intent);
            }
        };

        try {
            ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {

        }
        // The user profile is reloaded on each resume as well.
        if (DisplayUtils.hasAccessToken(getActivity()))
            user = AppUtils.loadUser(activity);
        mapView.onResume();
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
}
