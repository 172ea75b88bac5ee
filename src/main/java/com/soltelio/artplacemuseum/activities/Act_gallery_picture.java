/*
 * Shows an artwork's gallery pictures one per page in a ViewPager, starting at the picture chosen
 * in the gallery grid. onCreate takes the picture list, grid position, museum name and artwork
 * from the launching intent. It strips the two leading placeholder entries that the grid adds and
 * shifts the position by the same two, so both index the same picture. The inner adapter inflates
 * one page per picture, loads its image through the application object and fills a description
 * overlay that a tap on the page toggles with a short fade. An analytics instance is created in
 * onCreate and flushed in onDestroy.
 */
package com.soltelio.artplacemuseum.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.Group;
import app.model.Link;
import app.model.Museum;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.TouchImageView;

import java.util.ArrayList;

/**
 * Screen that shows the gallery pictures of an artwork in a swipeable pager.
 */
public class Act_gallery_picture extends AppCompatActivity {

    private Toolbar toolbar;
    private ViewPager pager;
    /**
     * This is the gallery list from the intent; after onCreate it holds only real pictures, one
     * per pager page.
     */
    private ArrayList<Group> pictures;
    /**
     * Pager index of the first page shown, already shifted past the two placeholder entries.
     */
    private int startPosition;
    private String museumName;
    private Museum artwork;
    private MixpanelAPI analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery_picture);

        // Without extras the screen stays empty and analytics is never created, which is why
        // onDestroy checks it for null.
        if (getIntent().getExtras() == null) { return; }

        pictures = (ArrayList<Group>) getIntent().getExtras().getSerializable("gallery_pictures");
        // The default of 2 becomes 0 after the shift, so a missing position opens the first real
        // picture, and a grid position of 5 opens page 3.
        startPosition = getIntent().getIntExtra("position", 2);
        startPosition -= 2;
        museumName = getIntent().getStringExtra("museum_name");
        artwork = (Museum) getIntent().getSerializableExtra("artwork");

        toolbar = (Toolbar) findViewById(R.id.gallery_picture_toolbar);
        pager = (ViewPager) findViewById(R.id.gallery_picture_pager);

        // Drop the two leading empty entries
        pictures.remove(0);
        // Both removals take index 0 because the first one shifts the list; the list must hold at
        // least two entries, or remove throws IndexOutOfBoundsException.
        pictures.remove(0);

        pager.setAdapter(new GalleryPagerAdapter(pictures, getLayoutInflater()));
        // This is set after the adapter, since the pager needs the adapter's count to move to this
        // index.
        pager.setCurrentItem(startPosition);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The intent must carry "artwork"; its last-visit value and the page index go into the
        // analytics name.
        analytics = AppUtils.initMixpanel(
                this,
                getString(R.string.mixpanel_museum) + " " + Long.toString(artwork.getLastVisit()) + ": " + museumName + " - " + getString(R.string.mixpanel_gallery) + " " + Integer.toString(startPosition)
        );
    }

    @Override
    public void onDestroy() {
        if (analytics != null) analytics.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no item is passed on to the superclass.
        return true;
    }

    @Override
    protected void onResume() {
        AppUtils.logScreenView(this, getString(R.string.analytics_act_gallery_picture));
        super.onResume();
    }

    /**
     * Custom PagerAdapter to populate the artwork image and details.
     */
    public class GalleryPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<Group> pictures;
        private int lastPosition = -1;
        /**
         * Both animations are built once, last 220 ms each, and are shared by the listeners of
         * every page.
         */
        private Animation fadeIn;
        private Animation fadeOut;

        public GalleryPagerAdapter(ArrayList<Group> pictures, LayoutInflater inflater) {
            this.pictures = pictures;
            this.inflater = inflater;
            this.fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(220);
            this.fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(220);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the root view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Group picture = pictures.get(position);
            View rootView = inflater.inflate(R.layout.item_gallery_pdi, null);

            // Define the views
            View scaleSurfaceView = rootView.findViewById(R.id.gallery_picture_padding);
            ImageView image = (TouchImageView) rootView.findViewById(R.id.gallery_picture_img);
            final LinearLayout layoutDescription = (LinearLayout) rootView.findViewById(R.id.gallery_picture_layout_desc);
            final ScrollView sview = (ScrollView) rootView.findViewById(R.id.gallery_picture_sview);
            final View blackView = rootView.findViewById(R.id.gallery_picture_black_view);

            // The description panel, the image and the padding surface all share the same toggle.
            // When the scroll view is hidden, both it and the black view fade in; otherwise both
            // fade out and are hidden.
            layoutDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if (sview.getVisibility() == View.GONE) {

                    sview.startAnimation(fadeIn);
                    blackView.startAnimation(fadeIn);
                    sview.setVisibility(View.VISIBLE);
                    blackView.setVisibility(View.VISIBLE);

                    } else {
                    sview.startAnimation(fadeOut);
                    blackView.startAnimation(fadeOut);
                    sview.setVisibility(View.GONE);
                    blackView.setVisibility(View.GONE);

                    }
                }
            });
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if (sview.getVisibility() == View.GONE) {

                    sview.startAnimation(fadeIn);
                    blackView.startAnimation(fadeIn);
                    sview.setVisibility(View.VISIBLE);
                    blackView.setVisibility(View.VISIBLE);

                    } else {
                    sview.startAnimation(fadeOut);
                    blackView.startAnimation(fadeOut);
                    sview.setVisibility(View.GONE);
                    blackView.setVisibility(View.GONE);

                    }
                }
            });
            scaleSurfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if (sview.getVisibility() == View.GONE) {

                    sview.startAnimation(fadeIn);
                    blackView.startAnimation(fadeIn);
                    sview.setVisibility(View.VISIBLE);
                    blackView.setVisibility(View.VISIBLE);

                    } else {
                    sview.startAnimation(fadeOut);
                    blackView.startAnimation(fadeOut);
                    sview.setVisibility(View.GONE);
                    blackView.setVisibility(View.GONE);

                    }
                }
            });

            // The padding surface is made as tall as the screen minus two default action bar
            // heights, so a 1920 px screen with a 112 px bar gives 1920 - 224 = 1696 px.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.getScreenHeight(getApplicationContext()) -
                    getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) * 2
            );

            scaleSurfaceView.setLayoutParams(layoutParams);

            populateDescriptions(picture, layoutDescription);

            // Load the picture into the image view

            MuseumSingleton app = (MuseumSingleton) getApplication();
            app.loadImage(
                    Act_gallery_picture.this,
                    picture.getPath(),
                    image
            );

            // The page must be added to the container before it is returned, and destroyItem
            // removes it again later.
            container.addView(rootView, 0);

            return rootView;
        }

        public void populateDescriptions(Group group, LinearLayout layoutDescription) {
            LayoutInflater inflater = getLayoutInflater();
            // The layout is cleared first, so rows are not duplicated if this is called again on
            // the same layout.
            layoutDescription.removeAllViews();

            View view;
            TextView txtTitle;
            TextView txtContent;

            // Each Link becomes one title and content row, with the content taken from getContent; a
            // picture without a description (null items) or an empty item list leaves the panel empty.
            for (int i = 0; group.getItems() != null && i < group.getItems().size(); i++) {
                Link item = group.getItems().get(i);

                // A fresh row is inflated for each item without a parent, so it takes no layout
                // params from layoutDescription until it is added.
                view = inflater.inflate(R.layout.item_description, null);
                txtTitle = (TextView) view.findViewById(R.id.description_txt_title);
                txtContent = (TextView) view.findViewById(R.id.description_txt_content);

                // Rows get a transparent background and white text so they show over the black
                // view that appears with the overlay.
                txtTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                txtContent.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                txtTitle.setTextColor(getResources().getColor(R.color.white));
                txtContent.setTextColor(getResources().getColor(R.color.white));

                txtTitle.setText(item.getTitle());
                txtContent.setText(item.getContent());

                layoutDescription.addView(view);
            }
        }

    }

}
