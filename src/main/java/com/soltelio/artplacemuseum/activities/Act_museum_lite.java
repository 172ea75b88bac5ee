/*
 * A museum without a guide, from the map window, search, the museum lists and the near items.
 * Extras: "museum_id", "museum_name". MuseumLiteTask (API getMuseumLite) answers with the
 * ACTION_GET_LITE_MUSEUM broadcast carrying a Reservation: name, image, phone, website and
 * address are shown. The button asks for the museum's guide (RequestMuseumTask, API
 * requestMuseum, with the device id); it is off once this device has asked (isInvited).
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.model.Reservation;
import app.museum.task.MuseumLiteTask;
import app.museum.task.RequestMuseumTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

public class Act_museum_lite extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleText, nameText, addressText, phoneText, websiteText;
    private ImageView image;
    private Button requestButton;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    private long museumId;
    private Reservation museum;

    /**
     * Receiver callback: hides the progress bar, shows an error dialog and stops, or stores the
     * museum and fills the views.
     */
    public void handleResult(Intent intent) {
        progressBar.setVisibility(View.GONE);
        Dialog dialog = DialogHelper.showErrorDialog(this, intent.getIntExtra("result", -1003), intent.getStringExtra("error"));
        if (dialog != null) {
            dialog.show();
            return;
        }
        // Once stored, onResume no longer refetches, so the screen keeps this museum until it is
        // recreated.
        museum = (Reservation) intent.getSerializableExtra("museum");
        if (museum == null)
            return;

        titleText.setText(museum.getName());
        nameText.setText(museum.getName());
        addressText.setText(museum.getAddress());
        phoneText.setText(museum.getPhone());
        websiteText.setText(museum.getWebsite());
        ((MuseumSingleton) getApplication()).loadImage(this, museum.getPreview(), image);
        // The button state comes from the server's isInvited flag each time a museum arrives.
        showRequested(museum.isInvited());
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * The single place where the button's enabled state and label change, used by both the click
     * and the loaded data. Passing true, for example, disables it and shows museum_requested.
     */
    private void showRequested(boolean requested) {
        requestButton.setEnabled(!requested);
        requestButton.setText(requested ? R.string.museum_requested : R.string.request_museum);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_museum_lite);
        // Without extras onCreate returns before the button listener and receiver exist, and the
        // lifecycle methods then do nothing.
        if (getIntent().getExtras() == null)
            return;

        // A missing id defaults to -1 and is used both for loading and for the request.
        museumId = getIntent().getLongExtra("museum_id", -1);

        toolbar = (Toolbar) findViewById(R.id.museum_lite_toolbar);
        titleText = (TextView) findViewById(R.id.museum_lite_toolbar_title);
        image = (ImageView) findViewById(R.id.museum_lite_img);
        nameText = (TextView) findViewById(R.id.museum_lite_txt_name);
        addressText = (TextView) findViewById(R.id.museum_lite_txt_address);
        phoneText = (TextView) findViewById(R.id.museum_lite_txt_phone);
        websiteText = (TextView) findViewById(R.id.museum_lite_txt_website);
        scrollView = (ScrollView) findViewById(R.id.museum_lite_sview);
        progressBar = (ProgressBar) findViewById(R.id.museum_lite_pbar);
        requestButton = (Button) findViewById(R.id.museum_lite_btn_request);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No receiver here listens for the request's answer; the button state does not
                // depend on it.
                new RequestMuseumTask(getApplicationContext(), getApplication(), museumId).execute();
                // The button is switched at once, before any answer, so a second tap cannot send
                // another request from this screen.
                showRequested(true);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The name from the caller is shown while the museum loads.
        titleText.setText(getIntent().getStringExtra("museum_name"));

        // Registered in onResume and removed in onPause, so a museum broadcast sent while paused
        // is not received.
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
                    new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_LITE_MUSEUM"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // Refetches on every resume until a museum has arrived, which also retries after an
            // error dialog.
            if (museum == null)
                new MuseumLiteTask(this, getApplication(), museumId, false).execute();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume through the same receiver null check.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // Every menu item is reported as handled; only home closes the screen.
        return true;
    }
}
