/*
 * Displays one tutorial image, given as a drawable resource id in the tutorial extra, and closes
 * when that image is tapped.
 */
package com.soltelio.artplacemuseum.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.soltelio.artplacemuseum.R;

public class Act_single_tutorial extends AppCompatActivity implements View.OnClickListener {

    private ImageView tutorialImage;

    @Override
    public void onClick(View view) {
        // System.gc only asks the runtime to collect; finish closes the screen whether or not a
        // collection happens.
        if(view.getId() == tutorialImage.getId()) {
            System.gc();
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_single_tutorial);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // getInt returns 0 when the tutorial key is missing.
        int res = getIntent().getExtras().getInt("tutorial");

        tutorialImage = findViewById(R.id.single_tutorial_img_tutorial);
        tutorialImage.setImageResource(res);
        tutorialImage.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
