package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a device would (see Host) and prints each screen it reaches.
 * Not part of the test run: start.sh runs it, with the backend stand-in already listening.
 * -Dhost.seconds=N sets how long the app runs (default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Host host = new Host();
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
        }
        assertNotNull(shown);
    }
}
