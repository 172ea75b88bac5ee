/*
 * Shows the artworks passed in by the launching intent in a two-column grid and reports the screen
 * to analytics. onCreate reads the "pictures" list and museum details from the extras, sets up the
 * toolbar and RecyclerView, and builds the ArtworkAdapter. It then starts a Mixpanel instance
 * labelled with the museum id and name, which onDestroy flushes. With no extras, onCreate returns
 * right after setContentView and leaves the views, adapter and mixpanel unset.
 */
package com.soltelio.artplacemuseum.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ArtworkAdapter;
import app.model.Museum;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;

import java.util.ArrayList;

public class Act_all_artworks extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Holds -1 when the intent has no "museum_id" extra.
     */
    private long museumId;
    private String museumName, beaconName;

    private MixpanelAPI mixpanel;

    private ArrayList<Museum> artworks;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_all_artworks);
        // An early return does not stop later callbacks: onResume still logs the screen view, and
        // onDestroy skips the flush because mixpanel stays null.
        if(getIntent().getExtras()==null)
            return;

        // The cast checks only that the extra is an ArrayList; the Museum element type is not
        // checked at runtime. A missing extra gives null, which is passed on to the adapter.
        artworks = (ArrayList<Museum>) getIntent().getSerializableExtra("pictures");
        museumId = getIntent().getLongExtra("museum_id", -1);
        museumName = getIntent().getStringExtra("museum_name");
        beaconName= getIntent().getStringExtra("beacon_name");


        toolbar = (Toolbar) findViewById(R.id.all_artworks_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.all_artworks_recyclerView);

        // GridLayoutManager extends LinearLayoutManager, so the field type fits. A span count of 2
        // with vertical orientation gives two items per row, with rows stacking downward.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip a
        // full relayout when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        // Must come before the getSupportActionBar calls, which would otherwise return whatever
        // bar the theme provides, possibly null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Runs after the extras are read and the layout manager is set, since the adapter is built
        // from artworks and museumName.
        initAdapter();

        // The label is "<museum string> <id>:<name> - <artworks string>". For example, id 7 and
        // name Hall give "<museum> 7:Hall - <artworks>".
        mixpanel = AppUtils.initMixpanel(this, getString(R.string.mixpanel_museum) + " " +
                museumId+":"+museumName+" - " + getString(R.string.mixpanel_artworks));
    }

    @Override
    public void onDestroy() {
        // Null when onCreate returned early; flush sends any queued events.
        if(mixpanel != null)
            mixpanel.flush();

        super.onDestroy();
    }

    /**
     * Returns true for every item, so any menu selection counts as handled, but only the Up button
     * closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Logs the screen view on every resume, including when returning from a later screen.
        AppUtils.logScreenView(this, getString(R.string.analytics_act_all_artworks));
        super.onResume();
    }

    public void initAdapter() {
        ArtworkAdapter adapter = new ArtworkAdapter(Act_all_artworks.this, artworks, museumName);
        recyclerView.setAdapter(adapter);
    }
}
