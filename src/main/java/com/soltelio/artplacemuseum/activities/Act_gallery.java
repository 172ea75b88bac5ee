package com.soltelio.artplacemuseum.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.GalleryAdapter;
import app.model.Group;
import app.model.Museum;
import app.model.ViewTimeTracker;

import com.google.android.material.snackbar.Snackbar;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Screen that shows the pictures of an artwork in a two column grid view.
 */
public class Act_gallery extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    private Toolbar toolbar;
    private TextView subtitleText;
    private RecyclerView recyclerView;
    private Museum artwork;
    private String museumName;
    private ArrayList<Group> pictures;
    private ArrayList<Museum> artworks;
    private BroadcastReceiver beaconReceiver;
    private MixpanelAPI analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery);

        // Without extras nothing is set up, so the views, the action bar and analytics stay
        // uninitialised.
        if (getIntent().getExtras() == null) { return; }

        artwork = (Museum) getIntent().getExtras().getSerializable("picture");
        museumName = getIntent().getStringExtra("museum_name");

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.gallery_coordinator_layout);

        toolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        subtitleText = (TextView) findViewById(R.id.gallery_toolbar_subtitle);
        recyclerView = (RecyclerView) findViewById(R.id.gallery_recyclerView);

        artworks = ((MuseumSingleton) getApplication()).getArtworks();
        // An empty list keeps later code free of null checks when the application has no artworks
        // loaded.
        if (artworks == null) { artworks = new ArrayList<>(); }

        // Two spans per row; the adapter receives the list including its two leading placeholders.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 2);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        if (artwork != null) {
            pictures = new ArrayList<>();
            // Two empty entries in front of the pictures
            pictures.add(new Group(null, null));
            pictures.add(new Group(null, null));

            pictures.addAll(artwork.getGallery());
            populateArtwork();
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Analytics, which need the artwork
        if (artwork == null) { return; }
        analytics = AppUtils.initMixpanel(
                this,
                getString(R.string.mixpanel_museum) + " " + Long.toString(artwork.getLastVisit()) + ": " + museumName + " - " + getString(R.string.mixpanel_gallery)
        );
    }

    @Override
    public void onDestroy() {
        // Flushes the analytics instance created in onCreate; it is null if onCreate
        // returned early.
        if (analytics != null) analytics.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Unregister the Beacon scanner broadcast receiver when activity is paused.
     */
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; a new receiver is created on each resume, so
        // the one unregistered is always the latest.
        unregisterReceiver(beaconReceiver);
        super.onPause();

    }

    /**
     * Register the Beacon scanner broadcast receiver when activity is resumed.
     */
    @Override
    protected void onResume() {
        IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND");
        beaconReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleBeaconIntent(intent);
            }

        };

        try {
            // Registration failure is swallowed, leaving beaconReceiver set but unregistered,
            // which onPause will then try to unregister. Not exported, so only this app's
            // broadcasts reach handleBeaconIntent.
            ContextCompat.registerReceiver(this, beaconReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException ignored) { }

        // Track the screen view
        AppUtils.logScreenView(this, getString(R.string.analytics_act_gallery));

        super.onResume();
    }

    /**
     * Handle intent received from Beacon background scanner.
     *
     * @param intent    Intent to be processed
     */
    public void handleBeaconIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // A non-null dialog means the broadcast carried an error result and takes priority
            // over beacon handling.
            Dialog errorDialog = DialogHelper.showErrorDialog(
                    this,
                    bundle.getInt("result"),
                    bundle.getString("error")
            );

            if (errorDialog == null) {
                // The filter registers only this action, but the check keeps other actions from
                // reaching the beacon cast below.
                if (intent.getAction().equals("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND")) {
                    // new Beacon found intent received

                    ViewTimeTracker tracker = (ViewTimeTracker) intent.getSerializableExtra("beacon");

                    // Dismiss the previous beacon snackbar
                    if (snackbar != null) snackbar.dismiss();

                    boolean matchingArtwork = false;

                    // The snackbar is offered only when this artwork's id is absent from the
                    // tracker's museums (always, without an artwork); ids are compared with ==.
                    for (int i=0; i < tracker.getMuseums().size(); i++) {
                        if (artwork != null && tracker.getMuseums().get(i).getId() == artwork.getId()) {
                            matchingArtwork = true;
                            break;
                        }
                    }

                    if (!matchingArtwork) {
                        snackbar = AppUtils.createBeaconSnackbar(
                                this,
                                coordinatorLayout,
                                tracker,
                                artwork != null ? artwork.getMuseumName() : museumName
                        );
                    }
                }
            } else {
                errorDialog.show();
            }
        } else {
            // Illegal intent received
            DialogHelper.showGenericErrorDialog(this).show();
        }
    }

    /**
     * Populates the information of the selected artwork to its according views.
     */
    public void populateArtwork() {
        subtitleText.setText(artwork.getTitle());

        GalleryAdapter adapter = new GalleryAdapter(this, getApplication(), pictures, museumName, artwork);
        recyclerView.setAdapter(adapter);
    }

}
