/*
 * Drives the settings, licences and web-page screens under Robolectric through Host, against the
 * local backend the class starts once before its tests. Each test builds a Host first, so the
 * content providers, billing bind, seen tutorials and location fix are in place before any screen
 * starts. Host.drain runs after every test so that background answers still pending land before
 * the next test begins. The web checks go through ShadowWebView, which records loads and history
 * without rendering anything, while fetch reads the served page directly to check its content.
 */
package com.soltelio.artplacemuseum;

import static com.soltelio.artplacemuseum.DownloadTest.app;
import static com.soltelio.artplacemuseum.DownloadTest.openMuseum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltelio.artplacemuseum.activities.Act_licenses;
import com.soltelio.artplacemuseum.activities.Act_settings;
import com.soltelio.artplacemuseum.activities.Act_webview;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.TreeSet;

/** The licences screen lists the licence files the app ships; the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class LicencesAndWebPageTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void licencesListTheShippedLicenceFiles() throws Exception {
        Host host = new Host();
        // The settings screen is started directly with an explicit intent, not reached from the
        // launcher.
        Activity settings = host.show(new Intent(app(), Act_settings.class));
        settings.findViewById(R.id.settings_txt_licenses).performClick();
        // The click only queues the licences activity; this step picks up the next started
        // activity and makes it current, which is what lets the cast below hold.
        host.step();
        Act_licenses licences = (Act_licenses) host.current;
        RecyclerView list = licences.findViewById(R.id.licenses_recyclerView);
        TreeSet<String> shown = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView lays out only the rows that fit, so each position is scrolled into view
            // and stepped before the visible children are read; the TreeSet keeps one copy of a
            // title seen on several passes.
            list.scrollToPosition(i);
            host.step();
            for (int c = 0; c < list.getChildCount(); c++) {
                View item = list.getChildAt(c);
                shown.add(((TextView) item.findViewById(R.id.item_license_txt_title)).getText().toString());
                assertTrue(((TextView) item.findViewById(R.id.item_license_txt_license)).getText().length() > 0);
            }
        }
        TreeSet<String> shipped = new TreeSet<>();
        // A relative path, resolved against the working directory of the test run.
        for (String name : new File("src/main/assets").list()) {
            // Cuts the 8-character "license_" prefix and a 4-character extension, so
            // "license_foo.txt" becomes "foo".
            if (name.startsWith("license_")) shipped.add(name.substring(8, name.length() - 4));
        }
        // Both sets are sorted, so this holds only when each shipped file has a row with exactly
        // that title and no other rows appear.
        assertEquals(shipped, shown);
    }

    @Test
    public void websiteOpensInTheAppWithItsTitleMenuOpensItOutsideBackWalksHistory() throws Exception {
        Host host = new Host();
        openMuseum(host, 1).findViewById(R.id.frag_home_img_website).performClick();
        host.step();
        Act_webview page = (Act_webview) host.current;
        WebView web = page.findViewById(R.id.webview_webview);
        ShadowWebView device = shadowOf(web);
        String url = "http://127.0.0.1:" + TestBackend.PORT + "/pages/museum1.html";
        assertEquals(url, device.getLastLoadedUrl());
        assertTrue(fetch(url).contains("<title>museum1</title>"));
        assertEquals("Website", ((TextView) page.findViewById(R.id.webview_toolbar_title)).getText().toString());
        // ShadowWebView fires no page callbacks itself, so the history entry is pushed and
        // onPageFinished is called by hand; the progress bar then being GONE shows the screen's
        // client reacted to the finish.
        device.pushEntryToHistory(url);
        device.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, page.findViewById(R.id.webview_pb).getVisibility());

        shadowOf(page).clickMenuItem(R.id.action_webview_show);
        // The menu action is expected to hand the URL to another app through an ACTION_VIEW
        // intent.
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(url, outside.getDataString());

        String link = "http://127.0.0.1:" + TestBackend.PORT + "/pages/social.html";
        // True means the screen's client took the link itself and loaded it in the same WebView,
        // which getLastLoadedUrl then reports.
        assertTrue(device.getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, device.getLastLoadedUrl());
        device.pushEntryToHistory(link);
        // With two history entries the first back press returns to the museum page; with one left
        // the second finishes the activity.
        page.onBackPressed();
        assertEquals(url, web.getUrl());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webPageRecreatedOnRotationShowsItsPageAgain() throws Exception {
        new Host();
        String url = "http://127.0.0.1:" + TestBackend.PORT + "/pages/museum1.html";
        ActivityController<Act_webview> page = Robolectric.buildActivity(Act_webview.class,
                new Intent(app(), Act_webview.class).putExtra("url", url).putExtra("title", "Website")).setup();
        shadowOf((WebView) page.get().findViewById(R.id.webview_webview)).pushEntryToHistory(url);
        // Recreate builds a new activity and WebView, so the URL read afterwards shows whether the
        // recreated screen loads its page again.
        page.recreate();
        assertEquals(url, ((WebView) page.get().findViewById(R.id.webview_webview)).getUrl());
    }

    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
