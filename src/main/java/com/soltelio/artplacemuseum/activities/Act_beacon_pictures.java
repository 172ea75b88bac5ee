/*
 * Shows the artworks linked to one beacon in a two-column grid, using the museum id, names and
 * picture list from the launch intent. Opening it finishes the running Act_artwork and any earlier
 * screen of this type. It then stores itself in the static currentInstance, so the next one can do
 * the same. While resumed, a receiver listens for newly found beacons and offers a snackbar for a
 * beacon that shares no artwork with this list. Errors carried in the broadcast are shown as
 * dialogs instead.
 */
package com.soltelio.artplacemuseum.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ArtworkAdapter;

import app.model.Museum;
import app.model.ViewTimeTracker;

import com.google.android.material.snackbar.Snackbar;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.BaseActivityTour;
import com.soltelio.artplacemuseum.cc.DialogHelper;

import java.util.ArrayList;

public class Act_beacon_pictures extends BaseActivityTour {
    /**
     * Latest screen of this type, set at the end of onCreate and finished by the next one that
     * opens.
     */
    public static Activity currentInstance;
    private BroadcastReceiver beaconReceiver;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar beaconSnackbar;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView titleView;
    private ArrayList<Museum> pictures;
    private long museumId;
    private String museumName, beaconName;
    private MixpanelAPI mixpanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_beacon_pictures);
        // Looked up before the extras check, so the snackbar host is found even when the screen
        // returns early.
        coordinatorLayout = findViewById(R.id.beacon_pictures_coordinator_layout);
        if (getIntent().getExtras() == null)
            return;

        // Earlier screens are finished before this one stores itself, so it never finishes itself.
        if (Act_artwork.runningInstance != null)
            Act_artwork.runningInstance.finish();
        if (currentInstance != null)
            currentInstance.finish();

        // A missing museum id reads as -1, which only appears in the analytics label here.
        museumId = getIntent().getLongExtra("museum_id", -1);
        museumName = getIntent().getStringExtra("museum_name");
        beaconName = getIntent().getStringExtra("beacon_name");
        pictures = (ArrayList<Museum>) getIntent().getSerializableExtra("pictures");

        toolbar = (Toolbar) findViewById(R.id.beacon_pictures_toolbar);
        titleView = (TextView) findViewById(R.id.beacon_pictures_toolbar_title);
        recyclerView = (RecyclerView) findViewById(R.id.beacon_pictures_recyclerView);

        // Setup layout manager
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Without a picture list the grid stays empty and no adapter is set.
        if (pictures != null) {
            setupAdapter();
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView.setText(beaconName);
        currentInstance = this;

        // Mixpanel
        String museumStr = getString(R.string.mixpanel_museum);
        String museum = museumStr + " " + Long.toString(museumId) + ": " + museumName;
        String beaconStr = getString(R.string.mixpanel_beacon);
        String artworksStr = getString(R.string.mixpanel_artworks);
        // The label is the museum label with its id and name, then the beacon label with its name,
        // then the artworks label, joined by " - ".
        mixpanel = AppUtils.initMixpanel(this, museum + " - " + beaconStr + " " + beaconName + " - " + artworksStr);
    }

    @Override
    public void onDestroy() {
        // Sends queued analytics events before the screen goes away.
        if (mixpanel != null)
            mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so beacons are handled only while this screen
        // is in front.
        unregisterReceiver(beaconReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Receiver for the beacon
        IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND");
        beaconReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBeaconIntent(intent);
            }
        };
        try {
            // A failed registration is ignored until the next resume.
            ContextCompat.registerReceiver(this, beaconReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
        }

        // Log the screen view
        AppUtils.logScreenView(this, getString(R.string.analytics_act_beacon_pictures));
        super.onResume();
    }

    public void handleBeaconIntent(Intent intent) {
        Bundle b = intent.getExtras();
        // A broadcast without extras only shows a generic error.
        if (b == null) {
            DialogHelper.showGenericErrorDialog(this).show();
            return;
        }

        // A dialog from showErrorDialog means the broadcast carried an error; otherwise it is
        // handled as a beacon report.
        Dialog dialog = DialogHelper.showErrorDialog(this, b.getInt("result"), b.getString("error"));
        if (dialog != null)
            dialog.show();
        else {
            String action = intent.getAction();
            if (action.equals("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND")) {
                ViewTimeTracker beacon = (ViewTimeTracker) intent.getSerializableExtra("beacon");
                if (beaconSnackbar != null)
                    beaconSnackbar.dismiss();
                boolean beaconAvailable = false;
                // Any shared id counts: beacon artworks 3 and 9 against pictures 5 and 9 match on
                // 9, so no snackbar is made.
                for (int i = 0; i < beacon.getMuseums().size(); i++) {
                    Museum beaconArtwork = beacon.getMuseums().get(i);
                    // The break only leaves the inner loop, so the outer loop keeps scanning after
                    // a match. The result is the same, only more work. Without pictures nothing
                    // matches.
                    for (int j = 0; pictures != null && j < pictures.size(); j++) {
                        if (beaconArtwork.getId() == pictures.get(j).getId()) {
                            beaconAvailable = true;
                            break;
                        }
                    }
                }
                if (!beaconAvailable)
                    beaconSnackbar = AppUtils.createBeaconSnackbar(this, coordinatorLayout, beacon, museumName);
            }
        }
    }

    /**
     * Setup the adapter of the recycler view
     */
    public void setupAdapter() {
        // The adapter gets the list and the museum name as passed in the intent.
        ArtworkAdapter adapter = new ArtworkAdapter(this, pictures, museumName);
        recyclerView.setAdapter(adapter);
    }
}
