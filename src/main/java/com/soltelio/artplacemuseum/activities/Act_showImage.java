/*
 * Shows one image full screen inside a zoomable container built in code, and closes on a tap. The
 * image location arrives as the image extra and is handed to the application object for loading.
 */
package com.soltelio.artplacemuseum.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.ZoomLayout;

public class Act_showImage extends AppCompatActivity {

    private RelativeLayout expandLayout;
    private ZoomLayout zoomLayout;

    private Context appContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_expand_img);

        Bundle extras = getIntent().getExtras();
        // Without extras the screen keeps an empty layout; no zoom view is added and no image is
        // loaded.
        if (extras == null) {
            return;
        }

        String uri = extras.getString("image");
        expandLayout = findViewById(R.id.expand_layout);
        appContext = getApplicationContext();

        // The ZoomLayout is sized to fill its parent and given a single ImageView, with maximum
        // zoom capped at 7; a tap on it finishes the activity.
        zoomLayout = new ZoomLayout(this);

        zoomLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        zoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        zoomLayout.addView(imageView);
        zoomLayout.setMaxZoom(7);
        expandLayout.addView(zoomLayout);

        // The cast requires the application class to be MuseumSingleton, otherwise it throws
        // ClassCastException.
        MuseumSingleton museumSingleton = (MuseumSingleton) getApplication();
        museumSingleton.loadImageNoCache(this, uri, imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no item reaches the superclass handler.
        return true;
    }
}
