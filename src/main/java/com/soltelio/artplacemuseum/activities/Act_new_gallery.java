/*
 * Gallery of one artwork, opened from the header of Act_artwork. Extras: "gallery"
 * (ArrayList<Group>: getPath() is the image path, getItems() its description, may be null),
 * "pos" (page to open on), "museum_name", "artwork_title", "artwork_id", "museum_id".
 * Each picture is a zoomable TouchImageView page; the description of the shown picture is
 * written under the pager.
 */
package com.soltelio.artplacemuseum.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.Group;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.TouchImageView;

import java.util.ArrayList;

/**
 * Full-screen gallery for one artwork. A ViewPager shows each entry of the "gallery" extra as a
 * zoomable page, and the description text under it follows the selected page.
 */
public class Act_new_gallery extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleText, subtitleText, descriptionText;
    private ViewPager pager;
    /**
     * Comes only from the "gallery" extra and is read without a null check by both showDescription
     * and the adapter, so once extras are present this extra must be present too.
     */
    private ArrayList<Group> pictures;
    private MixpanelAPI analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_gallery);
        // Without extras the screen keeps its bare layout: no toolbar setup, no adapter and no
        // analytics. That is why onDestroy finds analytics null.
        if (getIntent().getExtras() == null)
            return;

        pictures = (ArrayList<Group>) getIntent().getSerializableExtra("gallery");
        // With no "pos" extra the pager opens on the first picture.
        int startPosition = getIntent().getIntExtra("pos", 0);
        String museumName = getIntent().getStringExtra("museum_name");

        toolbar = (Toolbar) findViewById(R.id.new_gallery_toolbar);
        titleText = (TextView) findViewById(R.id.new_gallery_toolbar_title);
        subtitleText = (TextView) findViewById(R.id.new_gallery_toolbar_subtitle);
        descriptionText = (TextView) findViewById(R.id.new_gallery_txt_desc);
        // Lets a long description scroll inside its own TextView instead of growing past the
        // screen.
        descriptionText.setMovementMethod(new ScrollingMovementMethod());
        pager = (ViewPager) findViewById(R.id.new_gallery_pager);

        // The toolbar must be installed before getSupportActionBar is used, since that call
        // returns the action bar this line sets. The built-in title is hidden because the custom
        // title and subtitle views carry the text.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleText.setText(getIntent().getStringExtra("artwork_title"));
        subtitleText.setText(museumName);

        pager.setAdapter(new GalleryPagerAdapter());
        // The listener rewrites the description on every page change made by a swipe or by
        // setCurrentItem.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDescription(position);
            }
        });
        pager.setCurrentItem(startPosition);
        // Selecting the page that is already current (0 by default) fires no page change, so the
        // opening description is written here directly.
        showDescription(startPosition);

        // Builds the label as "<museum> <id>: <name> - <artwork> <id> - <gallery>" from string
        // resources, for example "<museum> 12: Name - <artwork> 34 - <gallery>". A missing id
        // shows as -1.
        analytics = AppUtils.initMixpanel(this, getString(R.string.mixpanel_museum) + " " +
                getIntent().getLongExtra("museum_id", -1) + ": " + museumName + " - " +
                getString(R.string.mixpanel_artwork) + " " + getIntent().getLongExtra("artwork_id", -1) + " - " +
                getString(R.string.mixpanel_gallery));
    }

    // Writes the description blocks (title and HTML content) of the picture at this position.
    public void showDescription(int position) {
        // Joins every item of the picture into one HTML string. Items (title "A", content "x") and
        // (null title, content "y") give "<b>A</b><br>x<br>y<br>"; null parts are skipped.
        StringBuilder text = new StringBuilder();
        // A position past the end of the list, or a picture with no items, leaves the text empty.
        if (position < pictures.size() && pictures.get(position).getItems() != null) {
            for (int i = 0; i < pictures.get(position).getItems().size(); i++) {
                if (pictures.get(position).getItems().get(i).getTitle() != null)
                    text.append("<b>").append(pictures.get(position).getItems().get(i).getTitle()).append("</b><br>");
                if (pictures.get(position).getItems().get(i).getContent() != null)
                    text.append(pictures.get(position).getItems().get(i).getContent()).append("<br>");
            }
        }
        descriptionText.setText(Html.fromHtml(text.toString()));
        // An empty text hides the view rather than leaving a blank block under the pager.
        descriptionText.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Null when onCreate returned early because there were no extras.
        if (analytics != null)
            analytics.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // Returns true for any item, so every menu item is reported as handled; only Up acts, by
        // closing the screen.
        return true;
    }

    /**
     * One zoomable image per picture.
     */
    class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per picture. The list is read on every call, so it is never null while the
            // adapter is set.
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new TouchImageView is built each time the pager asks for a page. Pages that
            // destroyItem removed are rebuilt and reloaded, starting again unzoomed.
            ImageView image = new TouchImageView(Act_new_gallery.this, null);
            // FIT_CENTER is the base scale type that TouchImageView saves on the first zoom and
            // restores when the zoom returns to 1.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((MuseumSingleton) getApplication()).loadImage(Act_new_gallery.this, pictures.get(position).getPath(), image);
            // The page must be added to the container by the adapter itself; the pager does not
            // add it.
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView of instantiateItem for a page the pager drops.
            container.removeView((View) object);
        }
    }
}
