/*
 * Checks the tutorial flows under Robolectric. On first run the four-page tutorial appears,
 * followed by home with its overlay, which shows only once; settings can reopen the tutorial, and
 * the museum overlay shows the first time only. Each test builds its own Host. freshInstall wipes
 * the app's preferences so a test starts as after installing. The app and until helpers come from
 * DownloadTest.
 */
package com.soltelio.artplacemuseum;

import static com.soltelio.artplacemuseum.DownloadTest.app;
import static com.soltelio.artplacemuseum.DownloadTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.soltelio.artplacemuseum.activities.Act_home;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_settings;
import com.soltelio.artplacemuseum.activities.Act_single_tutorial;
import com.soltelio.artplacemuseum.activities.Act_tutorial;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four-page tutorial on first run and from settings, and the one-time overlays on home and museum. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void firstRunShowsTheTutorialThenHomeWithItsOverlayOnce() throws Exception {
        Host host = new Host();
        // Cleared before launch so no tutorial counts as seen.
        freshInstall();
        host.launch();
        Act_tutorial tutorial = host.runUntil(Act_tutorial.class, 15000);
        assertNotNull("no tutorial on first run: " + Host.describe(host.current), tutorial);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        // Four pages; index 3 is the last, whose texts include "Buy the tour".
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(Host.texts(pager).contains("Discover"));
        // Jumps straight to the last page and steps once before reading its texts.
        pager.setCurrentItem(3);
        host.step();
        assertTrue(Host.texts(pager).contains("Buy the tour"));
        Button skip = tutorial.findViewById(R.id.tutorial_btn_skip_4);
        assertEquals("Skip", skip.getText().toString());
        // On first run this last-page button reads "Skip"; opened from settings, the same button
        // reads "Exit".
        skip.performClick();

        Act_single_tutorial overlay = host.runUntil(Act_single_tutorial.class, 15000);
        assertNotNull("no overlay on home: " + Host.describe(host.current), overlay);
        assertTrue(tutorial.isFinishing());
        ImageView image = overlay.findViewById(R.id.single_tutorial_img_tutorial);
        // getCreatedFromResId tells which drawable the overlay shows: tutorial_home here,
        // tutorial_museum on the museum screen.
        assertEquals(R.drawable.tutorial_home, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Tapping the image closes the overlay.
        image.performClick();
        assertTrue(overlay.isFinishing());

        // Next start: straight to home, and no overlay
        host.launch();
        until(host, () -> host.current instanceof Act_home
                && ((Act_home) host.current).getSupportFragmentManager().findFragmentById(R.id.home_container) != null);
        // One more step gives a second overlay the chance to open before home is checked again.
        host.step();
        assertTrue(Host.describe(host.current), host.current instanceof Act_home);
    }

    @Test
    public void settingsShowsTheTutorialAgainAndExitGoesBack() throws Exception {
        Host host = new Host();
        Activity settings = host.show(new Intent(app(), Act_settings.class));
        settings.findViewById(R.id.settings_txt_show_tutorial).performClick();
        host.step();
        Act_tutorial tutorial = (Act_tutorial) host.current;
        Button exit = tutorial.findViewById(R.id.tutorial_btn_skip_4);
        assertEquals("Exit", exit.getText().toString());
        exit.performClick();
        host.step();
        assertTrue(tutorial.isFinishing());
        // Exit leaves the tutorial without going to home.
        assertFalse(host.current instanceof Act_home);
    }

    @Test
    public void museumOverlayShowsTheFirstTimeOnly() throws Exception {
        Host host = new Host();
        freshInstall();
        Intent museum = new Intent(app(), Act_museum.class).putExtra("museum_id", 3L);
        host.show(museum);
        host.step();
        Act_single_tutorial overlay = (Act_single_tutorial) host.current;
        ImageView image = overlay.findViewById(R.id.single_tutorial_img_tutorial);
        assertEquals(R.drawable.tutorial_museum, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();

        // Showing the same intent again leaves the museum screen itself current, so no overlay
        // opened.
        Activity again = host.show(museum);
        host.step();
        assertTrue(host.current == again);
    }

    /** No tutorial seen yet, as after installing. */
    static void freshInstall() {
        // commit writes synchronously, so the cleared preferences hold before the caller goes on.
        DisplayUtils.getPreferences(app()).edit().clear().commit();
    }
}
