/*
 * Displays one Track passed as the serializable "track" extra: a header image pager, a title, HTML
 * descriptions, elevation and length, a row of tappable segment thumbnails and a map with the
 * track drawn on it. onCreate binds the views, makes the toolbar transparent, starts the
 * asynchronous map load and calls showContent, which rebuilds the content views from the track.
 * onMapReady later centres the camera on the first track point and draws the route. Vertical
 * scrolling shifts the header for a parallax effect and fades in the toolbar, the status-bar strip
 * and the title. Between onResume and onPause a receiver listens for two app actions, and
 * handleBroadcast either shows an error dialog or, for the museum action, rebuilds the content
 * again.
 */
package com.soltelio.artplacemuseum.activities;

import androidx.core.view.MotionEventCompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.model.Link;
import app.model.Route;
import app.model.Track;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.LoadingDialog;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.NotifyingScrollView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the scroll listener for the header effects and as the map callback; all map work waits
 * for onMapReady, because googleMap stays null until then.
 */
public class Act_track extends AppCompatActivity implements NotifyingScrollView.OnScrollChangedListener, OnMapReadyCallback {

    /**
     * Static reference, set to the instance in onCreate, that other screens can read without
     * holding a reference to this one.
     */
    public static Activity currentActivity;
    private boolean adapterSet = false;
    private ColorDrawable toolbarBackground;
    private Route selectedMuseum;
    private BroadcastReceiver receiver;
    private GoogleMap googleMap;
    private Polyline routePolyline;
    /**
     * Fallback registered in setupToolbar for platforms below API 17. Each time the toolbar
     * drawable is invalidated, for example by setAlpha in onScrolled, it is set again as the
     * toolbar background so that the new alpha is drawn. Nothing here schedules frames on these
     * drawables, so the scheduling methods are empty.
     */
    private Drawable.Callback toolbarCallback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable(Drawable who) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                toolbar.setBackground(who);
            } else {
                toolbar.setBackgroundDrawable(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    };
    /**
     * The same fallback, applied to the status-bar strip behind the toolbar.
     */
    private Drawable.Callback statusBarCallback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable(Drawable who) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                statusPaddingView.setBackground(who);
            } else {
                statusPaddingView.setBackgroundDrawable(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    };
    private ColorDrawable statusBarBackground;
    private ViewPager headerPager;
    private Button unlockButton;
    private Track track;
    private String trackName;
    private CoordinatorLayout coordinatorLayout;
    private TextView subtitleText;
    private TextView titleText;
    private View statusPaddingView;
    private LinearLayout titleLayout;
    private Toolbar toolbar;
    private TextView toolbarTitle, toolbarSubtitle;
    private NotifyingScrollView scrollView;
    private RelativeLayout imageLayout;
    private View imageSpace;
    private TextView timePassedText;
    private TextView timeRemainedText;
    private LinearLayout nameLayout;
    private LinearLayout descriptionLayout;
    private LinearLayout poiLayout;
    private LinearLayout trackLayout;
    private TextView elevationText, distanceText;
    private CardView tracksCard;
    private ProgressBar progressBar;
    /**
     * Negative vertical offset the header reaches at full scroll. On a 1920 px tall screen,
     * headerHeight is 960 and this value is -(960 / 1.7) ≈ -564.7.
     */
    private float parallaxFactor;
    /**
     * Height of the header and of its spacer: half the screen height. It is set in onCreate before
     * showContent reads it.
     */
    private int headerHeight;
    private CardView mapCard;
    private LoadingDialog loadingDialog;
    private LinearLayout elevationInfoLayout, distanceInfoLayout;
    /**
     * Index of the header page selected last, kept up to date by the pager listener.
     */
    private int currentPage = 0;
    private MapView mapView;
    private LinearLayout videoLayout;
    /**
     * Becomes true at the end of showContent.
     */
    private boolean loaded = false;

    /**
     * Rebuilds the description list from scratch. Existing views are removed first, so a second
     * call does not duplicate items. A null description list hides the section, while an empty
     * list leaves it visible with no items. Each Link becomes one inflated item holding its title
     * and, when present, its content rendered from HTML.
     */
    public void fillDescriptions() {
        //riempi info
        LayoutInflater inflater = getLayoutInflater();
        descriptionLayout.removeAllViews();

        if (track.getDescriptions() == null) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < track.getDescriptions().size(); i++) {
                Link link = track.getDescriptions().get(i);
                View descItem = inflater.inflate(R.layout.item_description, null);
                TextView titleTxt = descItem.findViewById(R.id.description_txt_title);
                TextView contentTxt = descItem.findViewById(R.id.description_txt_content);
                titleTxt.setText(link.getTitle());
                // When content is null, the content view keeps whatever it had when inflated.
                if (link.getContent() != null)
                    contentTxt.setText(Html.fromHtml(link.getContent()));
                descriptionLayout.addView(descItem);
            }
        }

        //riempi lunghezza altitudine
        elevationText.setText(getString(R.string.elevation) + ": " + track.getElevation() + " m");
        // getLength is in metres, e.g. 2500 shows as 2.5 km.
        distanceText.setText(getString(R.string.length) + ": " + track.getLength() / 1000.0 + " km");
        elevationText.setVisibility(View.VISIBLE);
        distanceText.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the toolbar the action bar with an up arrow, which onOptionsItemSelected handles, and
     * with no title. It then gives the toolbar and the status strip backgrounds of the same colour
     * at alpha 0, so both stay fully transparent until onScrolled raises the alpha.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbarBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
        statusBarBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
        toolbarBackground.setAlpha( 0 );
        statusBarBackground.setAlpha( 0 );

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(toolbarBackground);
            statusPaddingView.setBackground(statusBarBackground);
        } else {
            toolbar.setBackgroundDrawable(toolbarBackground);
            statusPaddingView.setBackgroundDrawable(statusBarBackground);
        }

        // Below API 17 the backgrounds are re-applied whenever the drawables are invalidated
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbarBackground.setCallback( toolbarCallback );
            statusBarBackground.setCallback( statusBarCallback );
        }
    }

    /**
     * Adds one square thumbnail per track segment to poiLayout. Each tile is a third of the screen
     * width on a side with padding_medium margins all round; on a 1080 px wide screen, for
     * example, each tile is 360 × 360 px. A tap opens Act_museum with the segment's Route under
     * "museum" and its id under "museum_id". The caller clears poiLayout first.
     */
    public void populateArtworks() {
        int px = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
        // A single params object is shared by every tile.
        LinearLayout.LayoutParams child_params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(this) / 3, DisplayUtils.getScreenWidth(this) / 3);
        child_params.setMargins(px, px, px, px);

        LayoutInflater inflater = getLayoutInflater();
        int listsize = track.getSegments().size();
        for (int i = 0; i < listsize; i++) {
            // Declared final so that the click listener below captures this iteration's route.
            final Route artwork = track.getSegments().get(i);
            View subView = inflater.inflate(R.layout.item_home_artwork, null);
            TextView nameText = subView.findViewById(R.id.item_home_artwork_txt_name);
            ImageView artworkImage = subView.findViewById(R.id.item_home_artwork_img);

            subView.setLayoutParams(child_params);

            ((MuseumSingleton) getApplication()).loadImageGlideScaled(this, artwork.getImageUrl(), artworkImage, .6f);
            nameText.setText(artwork.getLabel());
            // A TextView with marquee ellipsizing scrolls only while it is selected.
            nameText.setSelected(true);

            subView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), Act_museum.class);
                    intent.putExtra("museum", artwork);
                    intent.putExtra("museum_id", artwork.getId());
                    startActivity(intent);
                }
            });

            setupArtworkPager();
            poiLayout.addView(subView);
        }
    }

    /**
     * Requires onMapReady to have set googleMap, and requires at least one track point, because
     * the first and last points are read; with a single point, both markers sit on it. One random
     * colour is picked and used for the line and both end markers so they match. The line is 10 px
     * wide, with round joints and a round end cap.
     */
    public void drawRoute() {

        int lineColor = DisplayUtils.randomColor();

        ArrayList<LatLng> points = track.getTrackPoints();

        routePolyline = googleMap.addPolyline(new PolylineOptions()
                .addAll(points));

        routePolyline.setEndCap(new RoundCap());
        routePolyline.setWidth(10);
        routePolyline.setColor(lineColor);
        routePolyline.setJointType(JointType.ROUND);

        LatLng departure = points.get(0);
        LatLng arrival = points.get(points.size() - 1);

        // An anchor of (0.5, 0.5) centres the circle icon on the point instead of placing its
        // bottom edge there.
        googleMap.addMarker(new MarkerOptions()
                .position(departure)
                .icon(DisplayUtils.createMarkerIcon(this, R.drawable.ic_icons8_cerchio_pieno_24, lineColor))
                .anchor(0.5f, 0.5f));
        googleMap.addMarker(new MarkerOptions()
                .position(arrival)
                .icon(DisplayUtils.createMarkerIcon(this, R.drawable.ic_icons8_cerchio_pieno_24, lineColor))
                .anchor(0.5f, 0.5f));
    }

    /**
     * Can run more than once (also from the museum broadcast); poiLayout is cleared first, so the
     * thumbnails are not added again.
     */
    public void showContent() {
        // The header container and the pager are sized to screen width × headerHeight. The spacer
        // below gets the same size, so the scrolling content starts underneath the header.
        RelativeLayout.LayoutParams imageparams = new RelativeLayout.LayoutParams(DisplayUtils.getScreenWidth(this),
                headerHeight);
        imageLayout.setLayoutParams(imageparams);
        headerPager.setLayoutParams(imageparams);

        LinearLayout.LayoutParams imagespaceparams = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(this),
                headerHeight);
        imageSpace.setLayoutParams(imagespaceparams);

        // Resets the optional views to hidden; the tracks card becomes visible again only when the
        // track has segments.
        titleText.setText(track.getName());
        subtitleText.setVisibility(View.GONE);
        unlockButton.setVisibility(View.GONE);
        tracksCard.setVisibility(View.GONE);
        poiLayout.removeAllViews();

        if (track.getSegments().size() != 0) {
            tracksCard.setVisibility(View.VISIBLE);
            populateArtworks();
        }

        // setupTrackPager runs after populateArtworks, so the header pager ends up showing only
        // the track logo.
        fillDescriptions();
        setupTrackPager();

        // The content appears and the progress bar is hidden only after everything has been
        // filled.
        scrollView.setVisibility(View.VISIBLE);
        imageLayout.setVisibility(View.VISIBLE);
        poiLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        loaded = true;
    }

    /**
     * Adapter with a single page holding the track logo URL; the list has exactly one entry even
     * when getLogo returns null.
     */
    public void setupTrackPager() {
        ArrayList<String> ls = new ArrayList<>();
        ls.add(track.getLogo());
        ImagePagerAdapter adapter = new ImagePagerAdapter(this, ls);
        headerPager.setAdapter(adapter);
        adapterSet = true;
    }

    /**
     * One page per segment image URL, in segment order.
     */
    public void setupArtworkPager() {
        ArrayList<String> ls = new ArrayList<>();
        for (int i = 0; i < track.getSegments().size(); i++) {
            ls.add(track.getSegments().get(i).getImageUrl());
        }
        ImagePagerAdapter adapter = new ImagePagerAdapter(this, ls);
        headerPager.setAdapter(adapter);
        adapterSet = true;
    }

    /**
     * Maps the scroll position to a ratio between 0 and 1 over the measured pager height; a pager
     * height of 1000 and y of 250, for example, give a ratio of 0.25. That ratio sets the header
     * translation (parallaxFactor × 0.25), the title alpha (0.25) and the toolbar and status-strip
     * alpha ((int)(0.25 × 255) = 63). Beyond the pager height, all three stay at their maximum.
     * The local headerHeight is the pager's measured height and shadows the field.
     */
    @Override
    public void onScrolled(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Header Behaviour here
            final int headerHeight = headerPager.getHeight();
            final float ratio = (float) Math.min(Math.max(y, 0), headerHeight) / headerHeight;
            final int newTop = (int) (parallaxFactor * ratio);

            // Shifts the name block by the negative current scroll of the notifying scroll view,
            // so it moves exactly with the scroll.
            nameLayout.setTranslationY(-this.scrollView.getScrollY());
            headerPager.setTranslationY(newTop);
            titleLayout.setAlpha(ratio);
            int alpha = (int) (ratio * 255.0f);
            toolbarBackground.setAlpha(alpha);
            statusBarBackground.setAlpha( alpha );
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
    }

    /**
     * Without extras it returns right after setting the layout and finding the map view, and
     * everything else stays unbound. Otherwise it reads the track, binds all views and listeners,
     * computes the header sizes, sets up the toolbar and map, and finally calls showContent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_artwork);
        mapView = (MapView) findViewById(R.id.act_artwork_track_map);

        if (getIntent().getExtras() == null) {
            return;
        }

        // Finishes any open artwork screen or beacon-pictures screen, found through their static
        // references.
        if (Act_artwork.runningInstance != null) {
            Act_artwork.runningInstance.finish();
        }

        if (Act_beacon_pictures.currentInstance != null) {
            Act_beacon_pictures.currentInstance.finish();
        }

        // The Track must be in the extras under "track"; "track_name" becomes the toolbar
        // subtitle.
        track = (Track) getIntent().getExtras().getSerializable("track");
        trackName = getIntent().getStringExtra("track_name");
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.picture_coordinator_layout);
        toolbar = (Toolbar) findViewById(R.id.picture_toolbar);
        statusPaddingView = findViewById(R.id.picture_padding_status);
        titleLayout = (LinearLayout) findViewById(R.id.toolbar_layout_txt);
        scrollView = (NotifyingScrollView) findViewById(R.id.picture_scrollview);
        progressBar = (ProgressBar) findViewById(R.id.picture_pbar);
        toolbarTitle = (TextView) findViewById(R.id.picture_toolbar_title);
        toolbarSubtitle = (TextView) findViewById(R.id.picture_toolbar_subtitle);


        nameLayout = (LinearLayout) findViewById(R.id.picture_layout_name);
        imageLayout = (RelativeLayout) findViewById(R.id.picture_layout_img);
        imageSpace = findViewById(R.id.picture_img_space);

        subtitleText = (TextView) findViewById(R.id.picture_txt_subtitle);
        titleText = (TextView) findViewById(R.id.picture_txt_title);
        descriptionLayout = (LinearLayout) findViewById(R.id.picture_layout_desc);
        trackLayout = (LinearLayout) findViewById(R.id.act_track_layout);
        poiLayout = (LinearLayout) findViewById(R.id.frag_track_layout_poi);
        tracksCard = (CardView) findViewById(R.id.frag_track_card_tracks);
        distanceText = (TextView) findViewById(R.id.act_artwork_distance);
        elevationText = (TextView) findViewById(R.id.act_artwork_elevation);
        elevationInfoLayout = (LinearLayout) findViewById(R.id.act_artwork_elevation_info);
        distanceInfoLayout = (LinearLayout) findViewById(R.id.act_artwork_distance_info);
        mapCard = (CardView) findViewById(R.id.frag_track_card_map);
        unlockButton = (Button) findViewById(R.id.picture_btn_unlock);
        timePassedText = (TextView) findViewById(R.id.audioguide_txt_time_passed);
        timeRemainedText = (TextView) findViewById(R.id.audioguide_txt_time_remained);
        headerPager = (ViewPager) findViewById(R.id.picture_pager_header);

        videoLayout = (LinearLayout) findViewById(R.id.picture_layout_video);
        // The video section is always hidden on this screen.
        videoLayout.setVisibility(View.GONE);

        scrollView.setOnScrollChangedListener( this );

        // The click handler opens Act_showImage, passing the track logo under "image".
        imageSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Act_showImage.class);
                intent.putExtra("image", track.getLogo());
                startActivity(intent);
            }
        });

        // headerHeight and parallaxFactor must be set before showContent, which sizes the header
        // from headerHeight.
        headerHeight = DisplayUtils.getScreenHeight(this) / 2;
        parallaxFactor = (float) - (headerHeight / 1.7);
        loadingDialog = new LoadingDialog(this);

        setupToolbar();

        toolbarTitle.setText(track.getName());
        toolbarSubtitle.setText(trackName);

        // From KitKat on, the padding view is made visible and given the status bar's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusPaddingView.setVisibility(View.VISIBLE);
            statusPaddingView.getLayoutParams().height = DisplayUtils.getStatusBarHeight(getApplicationContext());
        }

        currentActivity = this;

        headerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });

        // Handles every touch on the spacer over the header by stopping the parent scroll view
        // from intercepting and passing the event to the header pager. As a result, horizontal
        // swipes over the header page through the images instead of being taken by the vertical
        // scroll. Returning true consumes each event.
        imageSpace.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            float touchSlop = 40;
            boolean moved = false;
            private float downX;
            private boolean pressed = false;
            private float lastX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Raw X is measured in screen coordinates, so it does not shift when the spacer
                // itself moves.
                float x = event.getRawX();
                int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;
                        downX = x;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!pressed)
                            break;

                        // A move less than 40 px from the down point is not counted as a drag.
                        if (Math.abs(downX - x) < touchSlop) {
                            break;
                        }
                        moved = true;
                        break;
                }

                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                headerPager.onTouchEvent(event);
                return true;
            }
        });

        // MapView needs the activity's lifecycle calls forwarded to it: onCreate here, and
        // onResume, onPause and onDestroy in the matching methods.
        mapView.onCreate(savedInstanceState);
        // Returns at once; onMapReady is called later with the map.
        mapView.getMapAsync(this);

        showContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_path, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // The map is torn down before super.onDestroy.
        mapView.onDestroy();

        super.onDestroy();
    }

    /**
     * Stores the map for drawRoute, hides the map toolbar and moves the camera to the first track
     * point at zoom 10.5 before drawing. An empty point list fails at get(0).
     */
    @Override
    public void onMapReady(@NotNull GoogleMap googleMap) {

        this.googleMap = googleMap;

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        LatLng departure = track.getTrackPoints().get(0);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(departure, 10.5f));

        drawRoute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen; every item still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver created in the most recent onResume, so broadcasts are handled
        // only while the screen is in the foreground.
        unregisterReceiver(receiver);
        mapView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {

        // A new receiver is built on each resume for the path and museum actions. It is registered
        // as not exported, so other apps cannot deliver broadcasts to it. An
        // IllegalArgumentException from registration is swallowed.
        IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_PATH");
        intentFilter.addAction("com.soltelio.artplacemuseum.ACTION_GET_MUSEUM");

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                handleBroadcast(intent);
            }
        };

        try {
            ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException ignored) {
        }

        AppUtils.logScreenView(this, getString(R.string.analytics_act_track));
        mapView.onResume();

        super.onResume();
    }

    /**
     * If the intent has no extras, a generic error dialog is shown. Otherwise DialogHelper builds
     * a dialog from the "result" int (0 when missing) and the "error" string. A non-null dialog is
     * shown; only a null one lets the action be handled. The path action does nothing, while the
     * museum action stores the Route from "museum" in selectedMuseum and runs showContent again.
     */
    public void handleBroadcast(Intent i) {

        Bundle bundle = i.getExtras();

        if (bundle != null) {
            Dialog dialog;
            final int result = bundle.getInt("result");
            final String error = bundle.getString("error");

            dialog = DialogHelper.showErrorDialog(this, result, error);

            if (dialog == null) {
                String action = i.getAction();
                if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_PATH")) {

                }
                else if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_MUSEUM")) {
                    selectedMuseum = (Route) bundle.get("museum");

                    showContent();
                }
            } else {
                dialog.show();
            }

        } else {
            final Dialog dialog = DialogHelper.showGenericErrorDialog(this);
            dialog.show();
        }
    }

    /**
     * Pager adapter that creates one centre-cropped ImageView per URL when a page is needed and
     * loads it through the application's loadImage. The page object returned is the view itself,
     * which is why isViewFromObject compares identity and destroyItem removes it as an ImageView.
     */
    class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private Context context;
        private ArrayList<String> imageUrls;

        public ImagePagerAdapter(Context ctx, ArrayList<String> ls) {
            context = ctx;
            imageUrls = ls;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            // One page per URL; an empty list gives no pages.
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView img = new ImageView(getApplicationContext());

            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((MuseumSingleton) getApplication()).loadImage(getApplicationContext(), imageUrls.get(position), img);

            container.addView(img);
            return img;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
