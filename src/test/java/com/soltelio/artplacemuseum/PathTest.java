/*
 * Robolectric tests that drive the walking-path screens against the local test server: a path
 * opened from the home map, a path handed over whole or as a bare summary, one of its tracks, and
 * a path the server lacks. Each test builds a Host and steps it until a screen shows an expected
 * text, using until to poll with a 15-second limit, and reads map contents through map, which
 * pulls the GoogleMap out of a MapView. openPath chains the launcher, the home map, a polyline tap
 * and an info-window click, and the track test builds on it. The server is started once before the
 * class, and Host.drain runs after every test.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.soltelio.artplacemuseum.activities.Act_home;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_path;
import com.soltelio.artplacemuseum.activities.Act_showImage;
import com.soltelio.artplacemuseum.activities.Act_track;
import com.soltelio.artplacemuseum.activities.Act_webview;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.model.Link;
import app.model.Path2;

/** Walking paths (issue 9): the path screen from the home map, a track of it, and a point's museum. */
@RunWith(RobolectricTestRunner.class)
public class PathTest {
    /**
     * Host.drain is called after every test, whether it passed or failed.
     */
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    /**
     * TestBackend.start with no options keeps a server already running with the default options,
     * or restarts it with them, so a class run after one that changed the options gets the
     * defaults back.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** The map a MapView hands to the app. */
    static GoogleMap map(View root, int id) {
        // A one-element array lets the lambda store the map, since a lambda can capture only
        // effectively final locals.
        final GoogleMap[] out = new GoogleMap[1];
        ((MapView) root.findViewById(id)).getMapAsync(m -> out[0] = m);
        // Idling the main looper runs the posted work, including the map callback if it was
        // posted, before out[0] is read; if no callback ran, the method returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /**
     * Checks done, calling host.step between checks, until it holds or 15000 ms of wall time have
     * passed, then returns one final check, so a condition that turns true on the last step still
     * counts.
     */
    static boolean until(Host host, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) host.step();
        return done.getAsBoolean();
    }

    /** From the launcher to the home map, a tap on the path's line and on its window, until the path has loaded. */
    static Act_path openPath(Host host) throws Exception {
        host.launch();
        Act_home home = host.runUntil(Act_home.class, 15000);
        assertNotNull(home);
        // The home map sits in the fragment at home_container, so that fragment's view is the root
        // for finding both the map and its info window.
        View mapScreen = home.getSupportFragmentManager().findFragmentById(R.id.home_container).getView();
        GoogleMap homeMap = map(mapScreen, R.id.museums_map_map);
        // The path line arrives from the server, so the test waits until at least one polyline is
        // drawn before clicking the first one.
        assertTrue("no path line on the home map", until(host, () -> !homeMap.getPolylines().isEmpty()));
        homeMap.clickPolyline(homeMap.getPolylines().get(0));
        // One step lets the app handle the polyline click before the info window is clicked.
        host.step();
        mapScreen.findViewById(R.id.museums_map_info_window).performClick();
        Act_path path = host.runUntil(Act_path.class, 5000);
        assertNotNull("the path window did not open Act_path", path);
        // The text "2 tracks" appears once the path's data has loaded; the whole-path and summary
        // tests wait on the same text.
        assertTrue("path not loaded", until(host, () -> Host.texts(path.getWindow().getDecorView()).contains("2 tracks")));
        return path;
    }

    /**
     * Checks the loaded path's texts, that its map draws 2 polylines and 4 markers and its track
     * list has 2 tiles, that scrolling makes the toolbar title visible, and what each button
     * opens.
     */
    @Test
    public void pathOpensFromTheHomeMapWithItsDataRouteAndButtons() throws Exception {
        Host host = new Host();
        Act_path path = openPath(host);
        View root = path.getSupportFragmentManager().findFragmentById(R.id.path_container).getView();
        List<String> texts = Host.texts(root);
        for (String t : new String[]{"Canal Walk", "Elevation: 20 m", "Length: 4.3 km", "The walk", "Dock to Bridge", "Bridge to Gallery"})
            assertTrue(t + " not in " + texts, texts.contains(t));
        GoogleMap map = map(root, R.id.frag_path_map);
        assertEquals(2, map.getPolylines().size());
        assertEquals(4, map.getMarkers().size());
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.frag_path_layout_tracks)).getChildCount());

        // After a 100 px scroll of the content, the toolbar title's alpha must be above zero; the
        // step lets the scroll be processed first.
        root.findViewById(R.id.frag_path_sview).scrollTo(0, 100);
        host.step();
        assertTrue(path.findViewById(R.id.path_toolbar_title).getAlpha() > 0);

        // Each button starts one activity, read back in turn with getNextStartedActivity: a dial
        // intent with the path's phone number, Act_webview with the page URL, and Act_showImage
        // with the image path.
        root.findViewById(R.id.frag_path_img_call).performClick();
        Intent dial = shadowOf(path).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 02 0000100", dial.getData().toString());
        root.findViewById(R.id.frag_path_img_website).performClick();
        Intent web = shadowOf(path).getNextStartedActivity();
        assertEquals(Act_webview.class.getName(), web.getComponent().getClassName());
        // The expected page URL uses TestBackend.PORT, the port read from the app's API setting.
        assertEquals("http://127.0.0.1:" + TestBackend.PORT + "/pages/path1.html", web.getStringExtra("url"));
        root.findViewById(R.id.frag_path_img_space).performClick();
        Intent image = shadowOf(path).getNextStartedActivity();
        assertEquals(Act_showImage.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("image").endsWith("/media/img/path_1.png"));

        // The info button shows a dialog that contains the contact address, and the blurred
        // background image must then be visible with a drawable set.
        root.findViewById(R.id.frag_path_img_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(Host.texts(info.getWindow().getDecorView()).contains("walks@canal.example"));
        ImageView blurred = root.findViewById(R.id.path_img_blurred_bg);
        assertEquals(View.VISIBLE, blurred.getVisibility());
        assertNotNull(blurred.getDrawable());
    }

    /** A path handed over whole (tracks and all) loads nothing more: its count shows and its buttons work. */
    @Test
    public void aFullPathShowsItsTrackCountAndItsButtonsWork() throws Exception {
        Host host = new Host();
        // The path JSON comes from MuseumTest.api on the same server, and its first body element
        // is parsed with DisplayUtils.parsePath(…, false) into the Path2 extra.
        JSONObject body = new JSONObject(MuseumTest.api("getPath", "id=1")).getJSONArray("body").getJSONObject(0);
        Activity path = host.show(new Intent(RuntimeEnvironment.getApplication(), Act_path.class).putExtra("path", DisplayUtils.parsePath(body, false)));
        assertTrue(until(host, () -> Host.texts(path.getWindow().getDecorView()).contains("2 tracks")));
        path.findViewById(R.id.frag_path_img_call).performClick();
        assertEquals("tel:+39 02 0000100", shadowOf(path).getNextStartedActivity().getData().toString());
        assertEquals(2, ((ViewGroup) path.findViewById(R.id.frag_path_layout_tracks)).getChildCount());
    }

    /**
     * A summary Path2 whose only Link has empty text and a null second argument must still open
     * the screen and load the full path, up to "2 tracks".
     */
    @Test
    public void aPointWithoutTextStillOpensThePath() throws Exception {
        Host host = new Host();
        Path2 summary = new Path2(1, "Canal Walk", new ArrayList<>(List.of(new Link("", null))), 0, 0, 0, "");
        Activity path = host.show(new Intent(RuntimeEnvironment.getApplication(), Act_path.class).putExtra("path", summary));
        assertTrue(until(host, () -> Host.texts(path.getWindow().getDecorView()).contains("2 tracks")));
    }

    /**
     * parsePath with true, given a JSON null description and an empty tracks array, must keep the
     * name and leave getDescriptions null instead of failing.
     */
    @Test
    public void aPathWhoseDescriptionIsNullStillParses() throws Exception {
        Path2 path = com.soltelio.artplacemuseum.cc.DisplayUtils.parsePath(
                new org.json.JSONObject("{\"id\": 7, \"name\": \"Quiet Walk\", \"description\": null, \"tracks\": []}"), true);
        assertEquals("Quiet Walk", path.getName());
        assertNull(path.getDescriptions());
    }

    /**
     * Opens the first track tile and checks Act_track's texts, its single header picture, and a
     * route of 3 points with markers at its two ends; it then taps the first point and follows it
     * to Act_museum for museum 1.
     */
    @Test
    public void trackOpensWithRouteAndPointsAndAPointOpensItsMuseum() throws Exception {
        Host host = new Host();
        Act_path path = openPath(host);
        ViewGroup tiles = path.findViewById(R.id.frag_path_layout_tracks);
        tiles.getChildAt(0).performClick();
        Act_track track = host.runUntil(Act_track.class, 5000);
        assertNotNull(track);
        // One step lets the track screen fill in before its texts are read.
        host.step();
        List<String> texts = Host.texts(track.getWindow().getDecorView());
        for (String t : new String[]{"Dock to Bridge", "Canal Walk", "First leg", "Flat, on the towpath.", "Elevation: 12 m", "Length: 2.5 km", "Civic Picture Gallery"})
            assertTrue(t + " not in " + texts, texts.contains(t));
        assertEquals(1, ((ViewPager) track.findViewById(R.id.picture_pager_header)).getAdapter().getCount());
        GoogleMap map = map(track.getWindow().getDecorView(), R.id.act_artwork_track_map);
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getMarkers().size());
        // Both marker positions are joined into one string, so a single comparison checks all four
        // coordinates; for example, a start of 45.45, 9.17 prints as "45.45,9.17".
        LatLng start = map.getMarkers().get(0).getPosition(), end = map.getMarkers().get(1).getPosition();
        assertEquals("45.45,9.17 45.46,9.18", start.latitude + "," + start.longitude + " " + end.latitude + "," + end.longitude);

        ((ViewGroup) track.findViewById(R.id.frag_track_layout_poi)).getChildAt(0).performClick();
        Act_museum museum = host.runUntil(Act_museum.class, 5000);
        assertNotNull(museum);
        // The point's museum id travels as a long extra; -1 is returned only if the extra is
        // absent, and that fails the check.
        assertEquals(1L, museum.getIntent().getLongExtra("museum_id", -1));
        // The museum's address appears only once its data has loaded.
        assertTrue(until(host, () -> Host.texts(museum.getWindow().getDecorView()).contains("Via Brera 1, Milan")));
    }

    @Test
    public void trackStartedWithoutExtrasKeepsTheBareLayoutThroughItsLifecycle() throws Exception {
        new Host();
        // The activity is built straight through Robolectric with an Intent that carries no
        // extras, and it must go through setup, pause, stop and destroy without throwing.
        Act_track track = Robolectric.buildActivity(Act_track.class, new Intent(RuntimeEnvironment.getApplication(), Act_track.class))
                .setup().pause().stop().destroy().get();
        assertTrue(track.isDestroyed());
    }

    /** A path the server does not have: its warning shows, and the buttons, which wait for the load, do nothing. */
    @Test
    public void pathTheServerLacksShowsTheWarningAndLeavesTheButtonsInert() throws Exception {
        Host host = new Host();
        // A Path2 with id 99 and null links makes the screen ask the server for a path that the
        // server answers with a warning.
        Path2 lost = new Path2(99, "Lost Walk", null, 0, 0, 0, "");
        Activity path = host.show(new Intent(RuntimeEnvironment.getApplication(), Act_path.class).putExtra("path", lost));
        // The test waits for a showing dialog instead of the track count, since this load ends in
        // the warning.
        assertTrue(until(host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(warning.getWindow().getDecorView()).contains("No such path"));
        warning.dismiss();
        // With the load failed, the call, info and website buttons must start nothing and open no
        // new dialog, and no "0 tracks" count may appear.
        for (int id : new int[]{R.id.frag_path_img_call, R.id.frag_path_img_info, R.id.frag_path_img_website})
            path.findViewById(id).performClick();
        assertNull(shadowOf(path).getNextStartedActivity());
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertFalse(Host.texts(path.getWindow().getDecorView()).contains("0 tracks"));
    }
}
