/*
 * One news item of a museum, from NewsAdapter (Act_all_news) and MuseumFragment. Extras: "news"
 * (Diary), "museum_id", "museum_name". Shows the title, date, image and text.
 */
package com.soltelio.artplacemuseum.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.Diary;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

public class Act_news extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarSubtitle, titleText, dateText, contentText;
    private ImageView image;
    /**
     * Read from the "news" extra with no null check, and dereferenced for the title, date, image
     * and analytics label, so a started screen needs this extra.
     */
    private Diary news;
    /**
     * -1 when the caller sent no "museum_id"; it is used only in the analytics label.
     */
    private long museumId;
    private String museumName;
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news);
        // With no extras nothing is filled and no analytics is created, so onDestroy finds
        // mixpanel null.
        if (getIntent().getExtras() == null)
            return;

        news = (Diary) getIntent().getSerializableExtra("news");
        museumId = getIntent().getLongExtra("museum_id", -1);
        museumName = getIntent().getStringExtra("museum_name");

        toolbar = (Toolbar) findViewById(R.id.news_detail_toolbar);
        toolbarSubtitle = (TextView) findViewById(R.id.news_detail_toolbar_subtitle);
        titleText = (TextView) findViewById(R.id.news_detail_txt_title);
        dateText = (TextView) findViewById(R.id.news_detail_txt_date);
        contentText = (TextView) findViewById(R.id.news_detail_txt_content);
        image = (ImageView) findViewById(R.id.news_detail_img);

        // setSupportActionBar has to run before getSupportActionBar so the toolbar is the action
        // bar configured below. The default title is hidden because the custom subtitle view shows
        // the museum name.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbarSubtitle.setText(museumName);
        titleText.setText(news.getTitle());
        dateText.setText(news.getDate());
        // HTML content is parsed only when present; with null content the view keeps its layout
        // text.
        if (news.getContent() != null)
            contentText.setText(Html.fromHtml(news.getContent()));
        ((MuseumSingleton) getApplication()).loadImageGlide(this, news.getImage(), image);

        // Label as "<museum> <id>: <name> - <news> <news id>", for example "<museum> 5: Name -
        // <news> 17".
        mixpanel = AppUtils.initMixpanel(this, getString(R.string.mixpanel_museum) + " " +
                Long.toString(museumId) + ": " + museumName + " - " + getString(R.string.mixpanel_news) + " " + news.getId());
    }

    @Override
    public void onDestroy() {
        // Null when onCreate left early because there were no extras.
        if (mixpanel != null)
            mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // Every item is reported as handled; only Up closes the screen.
        return true;
    }
}
