/*
 * Museums of one city, from a city card (HomeAdapter, SearchAdapter). Extras: "id" (city id),
 * "title", "image", "citylatitude", "citylongitude", "latitude", "longitude" (the user's place).
 * The first page comes from GetCityMuseumsTask and is shown in a MuseumsFragment. The fragment
 * asks for further pages with the same task; each one is appended to the list the fragment holds
 * and passed on to it as ACTION_SEND_MUSEUMS.
 */
package com.soltelio.artplacemuseum.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.model.Route;
import app.museum.map.MuseumsFragment;
import app.museum.task.GetCityMuseumsTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

public class Act_museums_cards extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleText;
    private ImageView headerImage;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    /**
     * Null until the first page arrives; then the same list object is shared with the fragment.
     */
    private ArrayList<Route> museums;
    private long cityId;
    private double latitude, longitude, cityLatitude, cityLongitude;
    /**
     * Same page size as MuseumsFragment: a shorter page means there are no more museums.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_museums_cards);

        if (getIntent().getExtras() == null)
            return;

        cityId = getIntent().getLongExtra("id", -1);
        latitude = getIntent().getDoubleExtra("latitude", -1);
        longitude = getIntent().getDoubleExtra("longitude", -1);
        cityLatitude = getIntent().getDoubleExtra("citylatitude", -1);
        cityLongitude = getIntent().getDoubleExtra("citylongitude", -1);

        toolbar = (Toolbar) findViewById(R.id.museums_cards_toolbar);
        titleText = (TextView) findViewById(R.id.museums_cards_toolbar_title);
        headerImage = (ImageView) findViewById(R.id.museums_cards_img);
        progressBar = (ProgressBar) findViewById(R.id.museums_cards_pbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleText.setText(getIntent().getStringExtra("title"));
        ((MuseumSingleton) getApplication()).loadImageNoCache(this, getIntent().getStringExtra("image"), headerImage);

        // Registered for the whole life of the screen, so a page that arrives while it is in the
        // background is not lost.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };
        ContextCompat.registerReceiver(this, receiver,
                new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_CITY_MUSEUMS"), ContextCompat.RECEIVER_NOT_EXPORTED);

        new GetCityMuseumsTask(this, getApplication(), cityId, 0, pageSize, latitude, longitude).execute();
    }

    public void handleBroadcast(Intent intent) {
        progressBar.setVisibility(View.GONE);
        int result = intent.getIntExtra("result", -1003);
        String error = intent.getStringExtra("error");
        ArrayList<Route> page = (ArrayList<Route>) intent.getSerializableExtra("museums");

        if (museums == null) {
            // First page
            Dialog dialog = DialogHelper.showErrorDialog(this, result, error);
            if (dialog != null) {
                dialog.show();
                return;
            }
            museums = (page != null) ? page : new ArrayList<Route>();
            getSupportFragmentManager().beginTransaction().add(R.id.museums_cards_container,
                    MuseumsFragment.newInstance(museums, null, cityId, cityId, latitude, longitude,
                            cityLatitude, cityLongitude, true, false)).commit();
        } else {
            // A further page asked for by the fragment
            if (page != null)
                museums.addAll(page);
            Intent sendIntent = new Intent("com.soltelio.artplacemuseum.ACTION_SEND_MUSEUMS");
            sendIntent.setPackage(getPackageName());
            sendIntent.putExtra("result", result);
            sendIntent.putExtra("error", error);
            sendIntent.putExtra("noMoreLoading", page == null || page.size() < pageSize);
            sendBroadcast(sendIntent);
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
