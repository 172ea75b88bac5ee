/*
 * Robolectric test that launches the app at Act_splash, lets it pass the version check against the
 * default server, waits up to 15 seconds for Act_home, and then checks its toolbar and the
 * fragment in home_container.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.soltelio.artplacemuseum.activities.Act_home;
import com.soltelio.artplacemuseum.activities.Act_splash;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    /**
     * Starts the server with default options, or keeps one already running with them.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void splashPassesTheVersionCheckAndOpensHome() throws Exception {
        Host host = new Host();
        assertTrue(host.launch() instanceof Act_splash);
        Act_home home = host.runUntil(Act_home.class, 15000);
        assertNotNull("Act_home not reached from Act_splash", home);
        assertTrue(home.findViewById(R.id.home_toolbar) instanceof Toolbar);
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.home_container));
    }
}
