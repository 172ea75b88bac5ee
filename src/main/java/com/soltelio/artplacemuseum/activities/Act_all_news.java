/*
 * Lists the news entries passed in by the launching intent in a single vertical column. onCreate
 * reads "news", "museum_id" and "museum_name" from the extras, sets up the toolbar and
 * RecyclerView, and builds a NewsAdapter that also receives the museum id and name. It then opens
 * a Mixpanel instance that onDestroy flushes. With no extras, onCreate stops after setContentView,
 * so the list, adapter and mixpanel stay unset.
 */
package com.soltelio.artplacemuseum.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.NewsAdapter;
import app.model.Diary;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;

import java.util.ArrayList;

public class Act_all_news extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private String museumName;
    /**
     * Holds -1 when the intent has no "museum_id" extra; that -1 is also passed to the adapter.
     */
    private long museumId;

    private MixpanelAPI mixpanel;

    private ArrayList<Diary> news;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_all_news);
        // After this return, onResume still logs the screen view and onDestroy finds mixpanel
        // null.
        if(getIntent().getExtras()==null)
            return;

        // Only the ArrayList type is checked by this cast; the Diary element type is not. A
        // missing extra leaves news null for the adapter.
        news = (ArrayList<Diary>) getIntent().getSerializableExtra("news");
        museumId = getIntent().getLongExtra("museum_id", -1);
        museumName = getIntent().getStringExtra("museum_name");

        toolbar = (Toolbar) findViewById(R.id.news_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.news_recyclerView);

        // A plain LinearLayoutManager gives one entry per row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        initAdapter();

        // The label is "<museum string> <id>: <name> - <news string>". Unlike the artworks screen,
        // it has a space after the colon, so id 7 and name Hall give "<museum> 7: Hall - <news>".
        mixpanel = AppUtils.initMixpanel(this, getString(R.string.mixpanel_museum) + " " +
                Long.toString(museumId) +": "+museumName+" - "+getString(R.string.mixpanel_news));
    }

    @Override
    public void onDestroy() {
        // Skips the flush when onCreate returned before creating mixpanel.
        if(mixpanel != null)
            mixpanel.flush();

        super.onDestroy();
    }

    /**
     * Every item is reported as handled; only Up finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }


    @Override
    protected void onResume() {
        // Logging comes before super.onResume, on every resume.
        AppUtils.logScreenView(this, getString(R.string.analytics_act_all_news));
        super.onResume();
    }

    public void initAdapter() {
        // The adapter takes the museum id and name along with the list, unlike ArtworkAdapter,
        // which gets no id.
        NewsAdapter adapter = new NewsAdapter(Act_all_news.this, news, museumId, museumName);
        recyclerView.setAdapter(adapter);
    }
}
