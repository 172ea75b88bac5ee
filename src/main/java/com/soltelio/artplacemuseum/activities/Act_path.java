/*
 * Walking path screen: hosts PathFragment for the "path" extra (Path2) under a toolbar that fades
 * in as the fragment scrolls (PathFragment calls setFadeAlpha).
 */
package com.soltelio.artplacemuseum.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.Path2;
import app.museum.map.PathFragment;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

public class Act_path extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleText;
    private View statusBarPadding;
    /**
     * One drawable per view, so each view owns its own background. setFadeAlpha always gives both
     * the same alpha.
     */
    private ColorDrawable toolbarBackground, statusBarBackground;
    private Path2 path;

    // Fading toolbar
    public void setFadeAlpha(float alpha, int barAlpha) {
        // Two scales are used: alpha runs from 0 to 1 for View.setAlpha, and barAlpha from 0 to
        // 255 for Drawable.setAlpha. For example, (0.5f, 128) makes the bar and the title half
        // visible.
        titleText.setAlpha(alpha);
        toolbarBackground.setAlpha(barAlpha);
        statusBarBackground.setAlpha(barAlpha);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_path);

        // Without extras no fragment is added, so nothing calls setFadeAlpha on the views that
        // stay unset.
        if (getIntent().getExtras() == null)
            return;

        // Read without a null check; its name and the fragment both need it.
        path = (Path2) getIntent().getSerializableExtra("path");

        toolbar = (Toolbar) findViewById(R.id.path_toolbar);
        titleText = (TextView) findViewById(R.id.path_toolbar_title);
        // The spacer's height is set to the status bar height so the colour behind the status bar
        // can fade with the toolbar.
        statusBarPadding = findViewById(R.id.path_padding_status);

        // The status-bar spacer sits under the status bar and fades with the toolbar.
        statusBarPadding.getLayoutParams().height = DisplayUtils.getStatusBarHeight(getApplicationContext());

        // The toolbar must become the action bar before getSupportActionBar returns it. The
        // built-in title is off because titleText is the one that fades.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both backgrounds start transparent, like the title.
        toolbarBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
        statusBarBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
        toolbar.setBackground(toolbarBackground);
        statusBarPadding.setBackground(statusBarBackground);
        // Must follow the two setBackground calls, since setFadeAlpha writes to both drawables and
        // the title.
        setFadeAlpha(0, 0);

        titleText.setText(path.getName());

        // After a recreation the fragment manager restores the PathFragment already added, so
        // adding it again would stack a second copy in the container.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.path_container, PathFragment.newInstance(path)).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // Returns true for every item; only Up finishes the screen.
        return true;
    }
}
