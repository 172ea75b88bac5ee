/*
 * Drives Act_home under Robolectric, on a tall screen configuration, against a local backend. It
 * covers the map of museums and paths and its marker clusters, search and its result rows, the
 * paged home feed, the user button before and after login, and the push and rate dialogs, plus two
 * lifecycle checks of Act_splash. Most tests begin with start, which launches the app through
 * Host, waits for Act_home and its first markers, and then waits on queuedTasksDone so earlier
 * background loads have answered before the test acts. until steps the Host within a 15-second
 * budget, while spin idles the main looper directly, leaving permission prompts unanswered. Map
 * checks read the GoogleMap from the current fragment's MapView and find markers by exact
 * coordinates.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Path2;
import app.model.UserProfile;
import app.museum.map.HomeFragment;
import app.museum.map.MuseumMapFragment;
import app.museum.map.MuseumMapFragment2;
import app.museum.map.SearchFragment;
import app.museum.task.AuthenticationTask;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.soltelio.artplacemuseum.Push.RegistrationIntentService;
import com.soltelio.artplacemuseum.activities.Act_establishment;
import com.soltelio.artplacemuseum.activities.Act_home;
import com.soltelio.artplacemuseum.activities.Act_login;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.activities.Act_museums_cards;
import com.soltelio.artplacemuseum.activities.Act_path;
import com.soltelio.artplacemuseum.activities.Act_profile;
import com.soltelio.artplacemuseum.activities.Act_splash;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Act_home: the museum and path map, search, the home feed, the user button, the rate and push prompts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class HomeTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Started once for the class; tests that stop it start it again in a finally block.
        TestBackend.start();
    }

    // ---- job 1: the museum and path map ----

    @After
    public void drain() throws Exception {
        // Runs Host.drain after each test.
        Host.drain();
    }

    @Test
    public void mapShowsMuseumsAndPathsAroundTheFixAndTheirWindowsOpenThem() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        GoogleMap map = map(host, content(home));
        // Waits for both a marker at these exact coordinates and exactly two polylines, the path's
        // two tracks.
        until(host, () -> marker(map, 45.4722, 9.1733) != null && map.getPolylines().size() == 2);
        // With a location fix the map opens at zoom 13.
        assertEquals(13, map.getCameraPosition().zoom, 0);
        // Two museums, and the path's start pin and the ends and start of its two tracks.
        assertEquals(6, map.getMarkers().size());

        // A marker tap fills the shared info window view rather than opening a new screen.
        map.clickMarker(marker(map, 45.4722, 9.1733));
        host.step();
        View window = content(home).getView().findViewById(R.id.museums_map_info_window);
        assertTrue(Host.texts(window).contains("Design Collection"));
        // Tapping the window starts Act_museum for the marker's museum, id 2.
        window.performClick();
        Intent museum = shadowOf(home).getNextStartedActivity();
        assertEquals(Act_museum.class.getName(), museum.getComponent().getClassName());
        assertEquals(2L, museum.getLongExtra("museum_id", -1));

        // The second polyline belongs to the path; its tap refills the same window with the path
        // and track names.
        map.clickPolyline(map.getPolylines().get(1));
        until(host, () -> Host.texts(window).contains("Canal Walk"));
        assertTrue(Host.texts(window).contains("Bridge to Gallery"));
        window.performClick();
        Intent path = shadowOf(home).getNextStartedActivity();
        assertEquals(Act_path.class.getName(), path.getComponent().getClassName());
        // The path travels as a serialized Path2 extra, here with id 1.
        assertEquals(1, ((Path2) path.getSerializableExtra("path")).getId());
    }

    @Test
    public void withoutAFixTheMapUsesItsFallbackPointAndMovingItReloadsAndClusters() throws Exception {
        Host host = new Host();
        // Clearing the last location leaves the app without a fix.
        LocationServices.setLastLocation(null);
        Act_home home = start(host);
        GoogleMap map = map(host, content(home));
        // The fallback point, not (-1,-1); a museum without a category shows there.
        until(host, () -> marker(map, 44.6465, 10.9258) != null);
        // The camera centre is the fallback point, which differs from the nearby museum's marker;
        // the zoom is 11.
        assertEquals(44.6470798, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(11, map.getCameraPosition().zoom, 0);
        map.clickMarker(marker(map, 44.6465, 10.9258));
        host.step();
        View window = content(home).getView().findViewById(R.id.museums_map_info_window);
        // For this museum the window lists exactly its name and its address lines.
        assertEquals("[Ducal Print Room, Piazza Roma 15, Modena]", Host.texts(window).toString());

        // Zooming out loads the other museums, which cluster into one marker; tapping it zooms in by 2.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44, 10), 2));
        host.step();
        // The reload runs as a background task, so the wait is for the queued tasks rather than
        // for the markers.
        until(host, queuedTasksDone());
        assertEquals(1, map.getMarkers().size());
        map.clickMarker(map.getMarkers().get(0));
        // The cluster tap raises the zoom from 2 to 4.
        assertEquals(4, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void zoomingIntoAClusterSplitsItOnTheHomeMapAndOnTheMapAfterSearch() throws Exception {
        Host host = new Host();
        LocationServices.setLastLocation(null);
        Act_home home = start(host);
        // Checked first on the home map, then again on MuseumMapFragment2, the map shown when
        // search is closed.
        assertClusterSplits(host, map(host, content(home)));
        openSearch(host, home);
        home.findViewById(R.id.home_toolbar_search_img_close).performClick();
        until(host, () -> content(home) instanceof MuseumMapFragment2 && content(home).getView() != null);
        assertClusterSplits(host, map(host, content(home)));
    }

    /** Zoomed out all museums are one cluster; its tap zooms in by 2, where it parts without a reload. */
    private static void assertClusterSplits(Host host, GoogleMap map) throws Exception {
        until(host, () -> !map.getMarkers().isEmpty());
        // Earlier loads must answer first, or a late reply could redraw the markers after the
        // zoom.
        until(host, queuedTasksDone());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44, 10), 2));
        host.step();
        until(host, queuedTasksDone());
        assertEquals(1, map.getMarkers().size());
        TestBackend.stop(); // the reload the zoom starts brings nothing new
        // The finally block restarts the backend even when an assertion inside fails, so later
        // tests still have a server.
        try {
            map.clickMarker(map.getMarkers().get(0));
            host.step();
            until(host, queuedTasksDone());
        } finally {
            TestBackend.start();
        }
        // More than one marker after the tap means the cluster parted using the museums already
        // loaded.
        assertTrue(map.getMarkers().size() > 1);
    }

    // ---- job 2: search ----

    @Test
    public void searchListsCitiesAndPlacesThatOpenTheirScreensAndLeavingShowsTheMap() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        SearchFragment search = openSearch(host, home);
        ((EditText) home.findViewById(R.id.home_toolbar_search_edt)).setText("Milan");
        RecyclerView list = search.getView().findViewById(R.id.search_recyclerView);
        until(host, () -> Host.texts(list).contains("Museum Cafe"));
        // Cities come first under their header, then places of interest, each followed by its
        // distance from the fix.
        assertEquals("[Cities, Milan, 2 museums, Places of interest, Civic Picture Gallery, 872m, Design Collection, 1.6km, "
                + "Photographer's House, 2.3km, Museum Cafe, 832m]", Host.texts(list).toString());

        // assertOpens taps the row's image and checks the next started screen and its long extra.
        assertOpens(home, row(list, "Civic Picture Gallery"), Act_museum.class, "museum_id", 1L);
        assertOpens(home, row(list, "Photographer's House"), Act_museum_lite.class, "museum_id", 10L);
        assertOpens(home, row(list, "Museum Cafe"), Act_establishment.class, "establishment_id", 20L);
        View city = list.findViewById(R.id.item_city_layout);
        // The city row opens the museum cards with the city's id and its coordinates.
        Intent cards = assertOpens(home, city, Act_museums_cards.class, "id", 1L);
        assertEquals(45.4642, cards.getDoubleExtra("citylatitude", 0), 1e-9);

        home.findViewById(R.id.home_toolbar_search_img_close).performClick();
        until(host, () -> content(home) instanceof MuseumMapFragment2);
        GoogleMap map = map(host, content(home));
        // Closing search returns to MuseumMapFragment2 centred on Host's location at zoom 13.
        until(host, () -> map.getCameraPosition().zoom == 13);
        assertEquals(Host.LATITUDE, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void leavingSearchWhenLocationIsRefusedShowsTheFallbackMuseumsOnce() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        openSearch(host, home);
        // Permissions are denied only after search is open, so the map shown on leaving has to ask
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home.findViewById(R.id.home_toolbar_search_img_close).performClick();
        // The user refuses the map's prompt (Host.step would grant it, so the looper runs here).
        spin(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // {-1, -1} refuses both location permissions.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) content(home).getView().findViewById(R.id.museums_map_map)).getMapAsync(m -> map[0] = m);
        spin(() -> map[0] != null && marker(map[0], 44.6465, 10.9258) != null);
        spin(queuedTasksDone());
        assertEquals(10, map[0].getCameraPosition().zoom, 0);
        // Zoom 10 and a single marker: the fallback museums appear once, not twice.
        assertEquals(1, map[0].getMarkers().size());
    }

    @Test
    public void searchWithNoMatchSaysNoResultsAndTwoLettersDoNotSearch() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        SearchFragment search = openSearch(host, home);
        EditText field = home.findViewById(R.id.home_toolbar_search_edt);
        field.setText("Mi");
        // Ten steps give a search time to run; the adapter staying null shows that two letters
        // started none.
        for (int i = 0; i < 10; i++) host.step();
        RecyclerView list = search.getView().findViewById(R.id.search_recyclerView);
        assertNull(list.getAdapter());
        field.setText("Zanzibar");
        // IME_ACTION_SEARCH submits the query as the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(host, () -> list.getAdapter() != null && list.getChildCount() > 0);
        // A single "No results" row.
        assertEquals("[No results]", Host.texts(list).toString());
    }

    // ---- job 3: the home feed ----

    @Test
    public void titleOpensTheHomeFeedWhichPagesGoesUpComesBackAfterSearchAndBackShowsTheMap() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        View title = home.findViewById(R.id.home_toolbar_title);
        title.performClick();
        until(host, () -> content(home) instanceof HomeFragment && feedSize(home) > 0);
        RecyclerView feed = content(home).getView().findViewById(R.id.museums_start_recyclerView);
        // The first feed page holds 13 rows.
        assertEquals(13, feedSize(home));
        assertTrue(Host.texts(feed).containsAll(List.of("This week", "Milan", "2 museums")));

        // Scrolling down asks for the next page, which is appended.
        LinearLayoutManager layout = (LinearLayoutManager) feed.getLayoutManager();
        until(host, () -> {
            // Scrolls only while the first page is all there is, so scrolling stops once the next
            // page arrives; the wait ends at 15 rows.
            if (feedSize(home) == 13) feed.scrollBy(0, 40);
            return feedSize(home) == 15;
        });
        // Row 14 is the last appended row, so the second page's content becomes visible.
        feed.scrollToPosition(14);
        host.step();
        assertTrue(Host.texts(feed).contains("Naples"));
        // Tapping the title again while the feed is shown scrolls it back to the top.
        title.performClick();
        until(host, () -> layout.findFirstVisibleItemPosition() == 0);

        // The feed handed its list to Act_home, which shows it again after a search.
        openSearch(host, home);
        home.findViewById(R.id.home_toolbar_search_img_close).performClick();
        until(host, () -> content(home) instanceof HomeFragment);
        // Still 15 rows after search: the list kept by Act_home is shown again without reloading
        // from the first page.
        assertEquals(15, feedSize(home));

        home.onBackPressed();
        // Back from the feed shows MuseumMapFragment.
        until(host, () -> content(home) instanceof MuseumMapFragment);
    }

    @Test
    public void aJumpPastThePageMarkLoadsTheNextPageAndAFailedPageIsAskedForAgain() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        home.findViewById(R.id.home_toolbar_title).performClick();
        until(host, () -> content(home) instanceof HomeFragment && feedSize(home) == 13);
        RecyclerView feed = content(home).getView().findViewById(R.id.museums_start_recyclerView);
        // Remembers the latest dialog, so a new error dialog can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        TestBackend.stop();
        try {
            feed.scrollToPosition(12); // past the fourth-from-last row in one jump
            // A new dialog that is showing means the page request failed while the backend was
            // down.
            until(host, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestBackend.start();
        }
        ShadowDialog.getLatestDialog().dismiss();
        until(host, () -> {
            // Small upward scrolls while the feed is still at 13 rows make it ask for the failed
            // page again, and with the backend back the page brings the feed to 15.
            if (feedSize(home) == 13) feed.scrollBy(0, -10);
            return feedSize(home) == 15;
        });
    }

    // ---- job 4: the user button ----

    @Test
    public void userButtonOpensLoginWhenLoggedOutAndTheLoadedProfileWhenLoggedIn() throws Exception {
        Host host = new Host();
        Act_home home = start(host);
        home.findViewById(R.id.home_toolbar_img_user).performClick();
        // Logged out, the user button opens Act_login.
        assertEquals(Act_login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // nanoTime makes the email unique, so repeated runs do not register the same address
        // twice.
        String email = "home.user." + System.nanoTime() + "@example.com";
        post("register", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret123&name=Ada&surname=Home");
        Application app = RuntimeEnvironment.getApplication();
        new AuthenticationTask(app, app, email, "secret123").execute();
        // Login has succeeded once an access token is stored.
        until(host, () -> com.soltelio.artplacemuseum.cc.DisplayUtils.hasAccessToken(app));

        // Back on the home screen the profile loads on resume.
        final boolean[] profile = {false};
        // Registered before the new Act_home is shown, so the profile broadcast sent on resume is
        // not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                profile[0] = true;
            }
        }, new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_PROFILE"));
        Act_home again = (Act_home) host.show(new Intent(app, Act_home.class));
        until(host, () -> profile[0]);
        again.findViewById(R.id.home_toolbar_img_user).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(Act_profile.class.getName(), next.getComponent().getClassName());
        // The profile screen gets the loaded UserProfile, whose email is the one registered above.
        assertEquals(email, ((UserProfile) next.getSerializableExtra("user")).getEmail());
    }

    // ---- job 5: the push offer and the rate prompt ----

    @Test
    public void pushIsOfferedOnceAndTheRatePromptComesAfterFiveAccesses() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        host.show(new Intent(app, Act_home.class));
        AlertDialog push = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first access shows the push offer with No and Yes.
        assertEquals("[Do you want to enable push notifications?, No, Yes]", dialogTexts(push));
        push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // Yes starts RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        for (int access = 2; access <= 6; access++) {
            host.show(new Intent(app, Act_home.class));
            Dialog latest = ShadowDialog.getLatestDialog();
            // Accesses 2 to 5 raise no new dialog, so the latest is still the push offer; the
            // sixth raises the rate prompt.
            if (access < 6) assertTrue(latest == push);
            else assertTrue(dialogTexts(latest).startsWith("[If you like"));
        }
    }

    // ---- Act_splash: its receiver survives a second stop ----

    @Test
    public void splashCanStopTwice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Passes when no lifecycle call throws; the second pause and stop run the splash teardown
        // a second time.
        Robolectric.buildActivity(Act_splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().pause().stop().restart().start().resume().pause().stop().destroy();
    }

    @Test
    public void splashLeftByBackDuringItsDelayOpensNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and there is no active network, so the splash does not stop to
        // ask for anything.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        org.robolectric.android.controller.ActivityController<Act_splash> splash = Robolectric.buildActivity(Act_splash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Two seconds of looper time run past the splash delay after the activity is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("home opened after the user left", shadowOf(splash.get()).getNextStartedActivity());
    }

    // ---- helpers ----

    private static Act_home start(Host host) throws Exception {
        host.launch();
        // Waits up to 15 seconds for Act_home to become Host's current activity.
        Act_home home = host.runUntil(Act_home.class, 15000);
        assertNotNull(home);
        GoogleMap map = map(host, content(home));
        until(host, () -> !map.getMarkers().isEmpty());
        until(host, queuedTasksDone()); // the map's loading has answered before the user acts
        return home;
    }

    private static Fragment content(Act_home home) {
        // The fragment in home_container changes between the map, search and feed screens, so it
        // is looked up again on each call.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private static GoogleMap map(Host host, Fragment fragment) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.museums_map_map)).getMapAsync(m -> map[0] = m);
        until(host, () -> map[0] != null);
        return map[0];
    }

    private static Marker marker(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers())
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m;
        return null;
    }

    private static void until(Host host, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Fails as soon as the budget is spent, before a further step, with only "timed out"
            // as its message.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.step();
        }
    }

    /** True once the app's background tasks queued so far have delivered (AsyncTask runs them in turn). */
    private static BooleanSupplier queuedTasksDone() {
        boolean[] done = {false};
        // AsyncTask's default executor runs tasks one at a time, so this empty task finishes only
        // after every task queued before it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                // onPostExecute runs on the main looper, so the flag flips only while Host or spin
                // drives the looper.
                done[0] = true;
            }
        }.execute();
        // Each call queues a new task, so every wait needs a fresh queuedTasksDone().
        return () -> done[0];
    }

    /** Runs the app like Host.step, without answering permission prompts. */
    private static void spin(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances 100 ms of looper time per pass; the short real sleep gives background
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static SearchFragment openSearch(Host host, Act_home home) throws Exception {
        until(host, queuedTasksDone()); // the map's own loading answers first
        // Opens search from the toolbar; the wait that follows ends once the SearchFragment has
        // its view.
        home.findViewById(R.id.search_img).performClick();
        until(host, () -> content(home) instanceof SearchFragment && content(home).getView() != null);
        return (SearchFragment) content(home);
    }

    private static View row(RecyclerView list, String name) {
        // Only laid-out children are searched, so a row scrolled out of view gives the
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.item_search_museums_txt_name)).getText().toString()))
                return child.findViewById(R.id.item_search_museums_img);
        }
        throw new AssertionError("no row " + name);
    }

    private static Intent assertOpens(Activity from, View view, Class<?> screen, String extra, long id) {
        view.performClick();
        // getNextStartedActivity removes the intent it returns; with none started, the next line
        // throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // -1 is the default when the extra is missing, so a missing id fails the comparison.
        assertEquals(id, next.getLongExtra(extra, -1));
        return next;
    }

    private static int feedSize(Act_home home) {
        RecyclerView feed = content(home).getView().findViewById(R.id.museums_start_recyclerView);
        // 0 while the feed has no adapter yet.
        return feed.getAdapter() == null ? 0 : feed.getAdapter().getItemCount();
    }

    private static String dialogTexts(Dialog dialog) {
        // The list's toString gives the "[a, b, c]" form the assertions compare.
        return Host.texts(dialog.getWindow().getDecorView()).toString();
    }

    private static void post(String api, String form) throws Exception {
        // The form body is sent as is, so callers must URL-encode its values, as the register call
        // does for the email.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestBackend.PORT + "/api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }
}
