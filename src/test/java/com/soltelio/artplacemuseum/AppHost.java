package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.soltelio.artplacemuseum.activities.Act_single_tutorial;
import com.soltelio.artplacemuseum.activities.Act_tutorial;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a fresh install of the app under Robolectric as a device would (see Host) and prints each
 * screen it reaches; as its user it only skips the first-run tutorial and closes the home overlay.
 * Not part of the test run: start.sh runs it, with the backend stand-in already listening.
 * -Dhost.seconds=N sets how long the app runs (default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        DisplayUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit(); // a fresh install
        Activity shown = host.launch();
        System.out.println("screen: " + Host.describe(shown));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 20);
        String last = Host.describe(shown);
        while (System.currentTimeMillis() < end) {
            host.step();
            String now = Host.describe(host.current);
            if (host.current != shown || !now.equals(last)) System.out.println("screen: " + now);
            shown = host.current;
            last = now;
            // the user skips the first-run tutorial and closes the home overlay
            if (shown instanceof Act_tutorial) shown.findViewById(R.id.tutorial_btn_skip_4).performClick();
            if (shown instanceof Act_single_tutorial) shown.findViewById(R.id.single_tutorial_img_tutorial).performClick();
        }
        assertNotNull(shown);
    }
}
