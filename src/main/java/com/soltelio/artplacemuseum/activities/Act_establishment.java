/*
 * An establishment, from search. Extras: "establishment_id", "establishment_name".
 * EstablishmentTask (API getEstablishment) answers with the ACTION_GET_ESTABLISHMENT broadcast
 * carrying a Venue: name, image, phone, website and address are shown.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.model.Venue;
import app.museum.task.EstablishmentTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

public class Act_establishment extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleText, nameText, addressText, phoneText, websiteText;
    private ImageView image;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    private long establishmentId;
    private Venue establishment;

    /**
     * Called from the receiver. The progress bar is hidden first, so it also disappears when an
     * error dialog is shown. A non-null dialog ends the method before the venue extra is read.
     */
    public void handleResult(Intent intent) {
        progressBar.setVisibility(View.GONE);
        Dialog dialog = DialogHelper.showErrorDialog(this, intent.getIntExtra("result", -1003), intent.getStringExtra("error"));
        if (dialog != null) {
            dialog.show();
            return;
        }
        // Keeping the venue here is what stops onResume from fetching it again.
        establishment = (Venue) intent.getSerializableExtra("establishment");
        if (establishment == null)
            return;

        titleText.setText(establishment.getName());
        nameText.setText(establishment.getName());
        addressText.setText(establishment.getAddress());
        phoneText.setText(establishment.getPhone());
        websiteText.setText(establishment.getWebsite());
        ((MuseumSingleton) getApplication()).loadImage(this, establishment.getPreview(), image);
        // The content is made visible only after every field is filled, so a null venue leaves it
        // hidden.
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_establishment);
        // Without extras the views and receiver are never set. With receiver null, onResume and
        // onPause skip their work and only the bare layout shows.
        if (getIntent().getExtras() == null)
            return;

        // A missing id gives -1, which is still sent to EstablishmentTask.
        establishmentId = getIntent().getLongExtra("establishment_id", -1);

        toolbar = (Toolbar) findViewById(R.id.establishment_toolbar);
        titleText = (TextView) findViewById(R.id.establishment_toolbar_title);
        image = (ImageView) findViewById(R.id.establishment_img);
        nameText = (TextView) findViewById(R.id.establishment_txt_name);
        addressText = (TextView) findViewById(R.id.establishment_txt_address);
        phoneText = (TextView) findViewById(R.id.establishment_txt_phone);
        websiteText = (TextView) findViewById(R.id.establishment_txt_website);
        scrollView = (ScrollView) findViewById(R.id.establishment_sview);
        progressBar = (ProgressBar) findViewById(R.id.establishment_pbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The name from the caller is shown while the establishment loads.
        titleText.setText(getIntent().getStringExtra("establishment_name"));

        // Created here but registered only between onResume and onPause, so a broadcast that
        // arrives while paused is missed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleResult(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        if (receiver != null) {
            ContextCompat.registerReceiver(this, receiver,
                    new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_ESTABLISHMENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // Each resume fetches again until a venue arrives. After an error dialog,
            // establishment is still null, so leaving and returning retries.
            if (establishment == null)
                new EstablishmentTask(this, getApplication(), establishmentId, false).execute();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Guarded by the same null check as the registration, so unregister is paired with a
        // register from onResume.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // Returns true for every item, so the menu event counts as handled even when it is not
        // home.
        return true;
    }
}
