/*
 * Exercises the app's network layer under Robolectric against a local backend: ApiClient is called
 * directly, the AsyncTask subclasses are run as screens run them, and the splash screen is
 * launched through Host. Each test begins with the server running on default options, and tests
 * that pass options or stop it rely on the @After restart. Task results are read from the
 * broadcasts the tasks send, matched by the ACTION_ prefix plus an action name. The splash screen
 * is checked through the dialog it shows.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.soltelio.artplacemuseum.activities.Act_splash;
import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.model.Route;
import app.museum.task.AuthenticationTask;
import app.museum.task.EstablishmentTask;
import app.museum.task.GetAroundMuseumsTask;
import app.museum.task.GetAroundPathsTask;
import app.museum.task.GetCityMuseumsTask;
import app.museum.task.HomeTask;
import app.museum.task.MuseumLiteTask;
import app.museum.task.MuseumLoader;
import app.museum.task.PathTask;
import app.museum.task.ProfileTask;
import app.museum.task.ScanPathTask;
import app.museum.task.SearchMuseumsTask;
import app.museum.task.SetLikeTask;
import app.museum.task.SetVisitedTask;
import app.museum.task.TourValidityTask;
import app.museum.task.VoteTask;

/** ApiClient against the backend stand-in, the codes and shapes the tasks rest on, and the splash's version check. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Prefix of every broadcast action that run() waits for; for example, run(task, "GET_HOME")
     * matches "com.soltelio.artplacemuseum.ACTION_GET_HOME".
     */
    private static final String ACTION = "com.soltelio.artplacemuseum.ACTION_";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Restarts the server before each test so that the test sees the default options, even if the
     * previous test stopped the server or started it with other options.
     */
    @Before
    public void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Runs after every test, including failing ones, so one test's server options or pending Host
     * work cannot leak into the next test.
     */
    @After
    public void defaults() throws Exception {
        TestBackend.start(); // the next tests get the server with its default options back
        Host.drain();
    }

    /**
     * With "--min-version" set to 9.0 the server refuses the app's version, so the splash screen
     * must show the update text and the store button and must not move on to another activity.
     */
    @Test
    public void splashShowsTheUpdatePromptWhenTheServerRejectsTheVersion() throws Exception {
        TestBackend.start("--min-version", "9.0");
        Host host = new Host();
        host.launch();
        List<String> dialog = dialogTexts(host);
        assertTrue(dialog.toString(), dialog.contains("This version of the app is too old: please update it."));
        assertTrue(dialog.contains(app.getString(R.string.go_play_store)));
        assertTrue(host.current instanceof Act_splash);
    }

    /**
     * With the server stopped, the splash screen's version check fails with an I/O error and shows
     * the io_error text while staying on Act_splash.
     */
    @Test
    public void splashShowsTheErrorDialogWhenTheServerIsDown() throws Exception {
        TestBackend.stop();
        Host host = new Host();
        host.launch();
        List<String> dialog = dialogTexts(host);
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.io_error)));
        assertTrue(host.current instanceof Act_splash);
    }

    /**
     * A plain read returns result 200, no error key and a JSONObject payload whose body holds the
     * museum title. The token is unique per run, so a repeated registration cannot collide with an
     * earlier one.
     */
    @Test
    public void apiClientGetsTheServersAnswer() throws Exception {
        Map<String, Object> answer = call("getMuseum", "museum_id", "1");
        assertEquals(200, answer.get("result"));
        assertFalse(answer.containsKey("error"));
        assertEquals("Civic Picture Gallery", ((JSONObject) answer.get("payload")).getJSONObject("body").getString("title"));

        ContentValues token = new ContentValues();
        token.put("token", "push-" + System.nanoTime());
        HttpURLConnection conn = ApiClient.openWithMethod(app, "registerToken", token, "POST");
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void apiClientPassesOnTheServersErrorsAndCodes() throws Exception {
        // A refused login keeps the server's HTTP status, 401, and its error message.
        Map<String, Object> wrong = call("authenticate", "email", "nobody@example.org", "password", "wrong");
        assertEquals(401, wrong.get("result"));
        assertEquals("Wrong e-mail or password", wrong.get("error"));

        Map<String, Object> expired = call("getProfile", "access_token", "expired");
        assertEquals(55, expired.get("result")); // the server's own code wins over the HTTP status
        assertNotNull(expired.get("error"));
    }

    @Test
    public void withoutServerApiClientAnswersFromItsCacheOrWithTheIoError() throws Exception {
        // Museum 3 is fetched once while online so that the second call, made with the server
        // stopped, can only be answered from the cache. Its payload must match the online one
        // exactly.
        Map<String, Object> online = call("getMuseum", "museum_id", "3");
        TestBackend.stop();
        Map<String, Object> cached = call("getMuseum", "museum_id", "3");
        assertEquals(200, cached.get("result"));
        assertEquals(online.get("payload").toString(), cached.get("payload").toString());

        // Museum 4 was never fetched online, so there is nothing cached and the call gives
        // IO_ERROR with a null payload.
        Map<String, Object> none = call("getMuseum", "museum_id", "4");
        assertEquals(ApiClient.IO_ERROR, none.get("result"));
        assertNull(none.get("payload"));
        assertEquals(ApiClient.IO_ERROR, call("setLike", "museum_id", "3").get("result")); // writes are never cached
    }

    @Test
    public void everyReadTaskParsesTheServersAnswer() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        double lat = Host.LATITUDE, lng = Host.LONGITUDE;
        // Each count is the list size the server's data gives for that call; a change in either
        // the parsing or the server data changes it.
        assertEquals(13, listOf(run(new HomeTask(screen, app, lat, lng, 0, 10), "GET_HOME"), "home"));
        assertEquals(2, listOf(run(new GetCityMuseumsTask(screen, app, 1, 0, 10, lat, lng), "GET_CITY_MUSEUMS"), "museums"));
        assertEquals(2, listOf(run(new GetAroundMuseumsTask(screen, app, lat, lng, 45.4, 9.1, 45.5, 9.3, null), "GET_AROUND_MUSEUMS"), "items"));
        assertEquals(1, listOf(run(new GetAroundPathsTask(screen, app, lat, lng, 45.4, 9.1, 45.5, 9.3, null), "GET_AROUND_PATHS"), "items"));
        // museums, the lite museum and the establishment in Milan, and the city itself
        assertEquals(5, listOf(run(new SearchMuseumsTask(screen, app, "milan", 0, 20, lat, lng), "SEARCH_MUSEUMS"), "search_elements"));
        // Single-item reads are checked only for a 200 result and a non-null deserialized extra.
        assertNotNull(ok(run(new PathTask(screen, app, 1, null, false), "GET_PATH")).getSerializableExtra("path"));
        assertNotNull(ok(run(new MuseumLoader(screen, app, 1, false), "GET_MUSEUM")).getSerializableExtra("museum"));
        assertNotNull(ok(run(new MuseumLiteTask(screen, app, 10, false), "GET_LITE_MUSEUM")).getSerializableExtra("museum"));
        assertNotNull(ok(run(new EstablishmentTask(screen, app, 20, false), "GET_ESTABLISHMENT")).getSerializableExtra("establishment"));
    }

    @Test
    public void anEstablishmentFetchedOnceOpensOfflineFromItsCache() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The first run fills the cache. Setting the active network to null then makes the device
        // look offline, so the second run can only succeed from what was cached.
        ok(run(new EstablishmentTask(screen, app, 20, false), "GET_ESTABLISHMENT"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNotNull(ok(run(new EstablishmentTask(screen, app, 20, false), "GET_ESTABLISHMENT")).getSerializableExtra("establishment"));
    }

    @Test
    public void aUsersLikeCheckInAndVoteComeBackInProfileAndMuseum() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A login token made unique with nanoTime gives a fresh user each run, so likes and votes
        // from earlier runs do not count. The test then checks that an access token was stored.
        ok(run(new AuthenticationTask(app, app, "fb-keeper-" + System.nanoTime()), "LOGIN"));
        assertTrue(DisplayUtils.hasAccessToken(app));
        // SetLikeTask and SetVisitedTask are awaited with get() and a 15 second timeout instead of
        // through run(), so no broadcast is required from them.
        new SetLikeTask(screen, app, 2, false, "museum").execute().get(15, TimeUnit.SECONDS);
        new SetVisitedTask(app, app, 2, "museum").execute().get(15, TimeUnit.SECONDS);
        ok(run(new VoteTask(screen, app, 2, "museum", 4f), "VOTE"));

        // The assertions below read the favourite museums through AppUtils after ProfileTask has
        // run, so the like on museum 2 must show up there as the single entry.
        ok(run(new ProfileTask(screen, app), "GET_PROFILE"));
        assertEquals(1, AppUtils.loadFavMuseums(app).size());
        assertEquals(2, AppUtils.loadFavMuseums(app).get(0).getId());
        Route museum = (Route) ok(run(new MuseumLoader(screen, app, 2, false), "GET_MUSEUM")).getSerializableExtra("museum");
        assertTrue("checked in", museum.isVisited());
        assertEquals(4, museum.getVote(), 0); // the user's own vote
        // At least one is expected rather than exactly one, which allows for other votes already
        // on museum 2.
        assertTrue(museum.getVoteCount() >= 1);
    }

    @Test
    public void refusedToursTicketsAndExpiredSessionsGiveTheCodesTheScreensHandle() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ok(run(new AuthenticationTask(app, app, "fb-buyer-" + System.nanoTime()), "LOGIN"));
        // A fresh user has no tour, so isValid must be false (the default passed is true, so a
        // missing extra fails) and no bought2 file may appear.
        Intent tour = ok(run(new TourValidityTask(app, app, 2), "IS_TOUR_VALID"));
        assertFalse(tour.getBooleanExtra("isValid", true));
        assertFalse(new File(app.getFilesDir(), "bought2").exists());

        // A refused ticket comes back as result -1003 with the server's message, and it must not
        // create the bought2 file either.
        Intent ticket = run(new ScanPathTask(screen, app, 2, "TICKET-1", false), "START_TOUR");
        assertEquals(-1003, ticket.getIntExtra("result", 0));
        assertEquals("This ticket is not valid", ticket.getStringExtra("error"));
        assertFalse(new File(app.getFilesDir(), "bought2").exists());

        // commit() writes the token synchronously, so ProfileTask sends "expired" and gets back
        // code 55, the same code apiClientPassesOnTheServersErrorsAndCodes checks.
        DisplayUtils.getPreferences(app).edit().putString("access_token", "expired").commit();
        assertEquals(55, run(new ProfileTask(screen, app), "GET_PROFILE").getIntExtra("result", 0));
    }

    /**
     * Takes alternating key and value strings; an odd count throws ArrayIndexOutOfBoundsException
     * at pairs[i + 1]. The last argument is true for every api except names starting with "set",
     * such as setLike.
     */
    private Map<String, Object> call(String api, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return ApiClient.execute(app, app, api, values, -1, false, DisplayUtils.getSignature(api), !api.startsWith("set"));
    }

    /** Runs the task as its caller does and waits for the broadcast it answers with. */
    private Intent run(AsyncTask<Void, Void, Void> task, String action) throws InterruptedException {
        // Clearing first stops an earlier broadcast with the same action from being taken as this
        // task's answer.
        shadowOf(app).clearBroadcastIntents();
        task.execute();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs onPostExecute and any queued main-thread work, which is
            // where the broadcast is sent. The loop sleeps 20 ms between passes and gives up after
            // 15 seconds with an AssertionError.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ((ACTION + action).equals(sent.getAction())) return sent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static Intent ok(Intent answer) {
        // A missing result extra reads as 0 and fails. The failure message carries the action and
        // the error text to show why.
        assertEquals(answer.getAction() + " " + answer.getStringExtra("error"), 200, answer.getIntExtra("result", 0));
        return answer;
    }

    private static int listOf(Intent answer, String extra) {
        // Fails as in ok() unless the result is 200. A missing extra throws NullPointerException
        // and a non-List extra throws ClassCastException.
        return ((List<?>) ok(answer).getSerializableExtra(extra)).size();
    }

    private static List<String> dialogTexts(Host host) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Host.step() advances the app between polls until a showing dialog appears. On
            // timeout, the failure names the current activity.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) return Host.texts(dialog.getWindow().getDecorView());
            host.step();
        }
        throw new AssertionError("no dialog on " + Host.describe(host.current));
    }
}
