/*
 * Exercises the museum screens end to end under Robolectric: each test builds a Host, opens a
 * screen with the intent shown, then alternates host.step with checks until the UI or the backend
 * reaches the expected state. until polls a condition for up to 30 s and prints the current screen
 * on timeout, while api posts form data straight to the local backend so tests can register users,
 * read server state and confirm what the app sent. logInFromPrompt joins the two: it answers the
 * app's prompt, drives the login screen and hands its result back to the screen that asked.
 * Host.drain after each test lets late background answers land first.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.soltelio.artplacemuseum.activities.Act_all_artworks;
import com.soltelio.artplacemuseum.activities.Act_all_news;
import com.soltelio.artplacemuseum.activities.Act_establishment;
import com.soltelio.artplacemuseum.activities.Act_login;
import com.soltelio.artplacemuseum.activities.Act_map;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.activities.Act_museums_cards;
import com.soltelio.artplacemuseum.activities.Act_news;
import com.soltelio.artplacemuseum.activities.Act_webview;
import com.soltelio.artplacemuseum.cc.AppUtils;

import app.museum.map.MuseumsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Issue 6: the museum screens, from the intents the app's own callers build, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MuseumTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** Runs the app until the condition holds (at most 30 s), failing otherwise. */
    static void until(Host host, String what, BooleanSupplier condition) throws Exception {
        // The condition is checked before each step, so one already true returns without stepping;
        // past 30000 ms the assertion fails with a description of the current screen.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ": " + Host.describe(host.current), System.currentTimeMillis() < end);
            host.step();
        }
    }

    /** Backend call as any client makes it; returns the answer's text. */
    static String api(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestBackend.PORT + "/api/" + name).openConnection();
        // With doOutput set and a body written, HttpURLConnection sends the request as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Codes of 400 and above expose their body only through getErrorStream, where
        // getInputStream would throw, so error answers come back as text too.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    static String token() {
        // Reads the "preferences" file with mode 0 (private); null until a token is stored under
        // "access_token".
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).getString("access_token", null);
    }

    /** Opens a museum as MuseumAdapter does and waits until MuseumFragment has filled it. */
    static Act_museum openMuseum(Host host, long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Act_museum.class);
        intent.putExtra("museum_id", id);
        intent.putExtra("museum_name", "");
        host.show(intent);
        // The type is checked first so findViewById runs on a museum screen; the progress bar
        // turning GONE is taken as the end of loading.
        until(host, "the museum", () -> host.current instanceof Act_museum
                && host.current.findViewById(R.id.museum_pbar).getVisibility() == View.GONE);
        return (Act_museum) host.current;
    }

    static boolean shows(Activity activity, String text) {
        return Host.texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Answers the app's "log in?" prompt with yes, logs in on Act_login and hands the result back. */
    static void logInFromPrompt(Host host, String email) throws Exception {
        // Kept because host.step moves current to the login screen; it is restored below so the
        // result goes back to the screen that asked.
        Activity screen = host.current;
        // Registers the account first so that the login with these credentials can succeed; the
        // answer to this call is not checked.
        api("register", "email=" + email + "&password=secret123");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue("no log-in prompt", prompt instanceof AlertDialog && prompt.isShowing());
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Act_login login = host.runUntil(Act_login.class, 15000);
        assertNotNull(login);
        ((TextView) login.findViewById(R.id.login_edt_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_edt_password)).setText("secret123");
        login.findViewById(R.id.login_btn_login).performClick();
        until(host, "the login", login::isFinishing);
        host.current = screen;
        // receiveResult delivers the login's result code and data to the original screen; passing
        // the login's own starting intent lets the shadow match it to the request the screen
        // started for a result.
        shadowOf(screen).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void museumOpensWithItsData() throws Exception {
        Host host = new Host();
        Act_museum museum = openMuseum(host, 1);
        for (String text : new String[]{"Civic Picture Gallery", "Paintings from five centuries", "Art", "The gallery",
                "Portrait of a Lady", "Late opening on Thursdays", "Via Brera 1, Milan", "Photographer's House"})
            assertTrue(text + " not shown: " + Host.describe(museum), shows(museum, text));
        museum.findViewById(R.id.frag_home_img_call).performClick();
        // The call button is expected to start an intent carrying the museum's phone number as a
        // tel: URI.
        assertEquals("tel:+39 02 0000001", shadowOf(museum).getNextStartedActivity().getData().toString());
        museum.findViewById(R.id.frag_home_img_info).performClick();
        // describe appends the texts of the latest dialog while it shows, so the opening hours are
        // checked there; dismissing it keeps it out of later descriptions.
        assertTrue(Host.describe(museum), Host.describe(museum).contains("[Thursday] [09:00 - 22:00]"));
        ShadowDialog.getLatestDialog().dismiss();
        museum.findViewById(R.id.frag_home_img_socials).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_socials_facebook).performClick();
        // The Facebook entry of the socials dialog is expected to open the in-app web screen on
        // the page URL given by the backend.
        Act_webview web = host.runUntil(Act_webview.class, 15000);
        assertNotNull(web);
        assertEquals("http://127.0.0.1:" + TestBackend.PORT + "/pages/social.html", web.getIntent().getStringExtra("url"));
    }

    /** A GET as any client makes it, polled until the answer contains the text. */
    static void backendShows(Host host, String name, String query, String text) throws Exception {
        until(host, name + " showing " + text, () -> {
            try {
                // api throws checked exceptions, which a BooleanSupplier cannot, so a network
                // failure is rethrown unchecked and ends the test instead of being polled again.
                return api(name, query).contains(text);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static int iconOf(MenuItem item) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void checkInAndFavouriteAskToLogInThenChangeTheBackend() throws Exception {
        Host host = new Host();
        Act_museum museum = openMuseum(host, 1);
        shadowOf(museum).clickMenuItem(R.id.action_museum_add_favourite);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue("favourite did not ask to log in", prompt instanceof AlertDialog && prompt.isShowing());
        // Dismissing this prompt leaves the check-in prompt as the latest dialog, the one
        // logInFromPrompt finds and answers.
        prompt.dismiss();
        museum.findViewById(R.id.museum_btn_check_in).performClick();
        logInFromPrompt(host, "issue6.checkin@example.com");
        // After login a new Act_museum instance is expected, reached when host.step follows the
        // activity the app starts.
        until(host, "the reloaded museum", () -> host.current != museum && host.current instanceof Act_museum
                && host.current.findViewById(R.id.museum_pbar).getVisibility() == View.GONE);
        Act_museum loggedIn = (Act_museum) host.current;
        loggedIn.findViewById(R.id.museum_btn_check_in).performClick();
        // Polling getMuseum confirms the check-in on the server, not only in the icon checked
        // next.
        backendShows(host, "getMuseum", "museum_id=1&access_token=" + token(), "\"visited\": true");
        assertEquals(R.drawable.icon_check_in_full,
                shadowOf(((ImageView) loggedIn.findViewById(R.id.museum_btn_check_in)).getDrawable()).getCreatedFromResId());
        shadowOf(loggedIn).clickMenuItem(R.id.action_museum_add_favourite);
        backendShows(host, "getProfile", "access_token=" + token(), "\"n_liked_museums\": 1");
        Menu menu = ((Toolbar) loggedIn.findViewById(R.id.museum_toolbar)).getMenu();
        assertEquals(R.drawable.t_icon_favourite_full, iconOf(menu.findItem(R.id.action_museum_add_favourite)));
        loggedIn.findViewById(R.id.museum_btn_check_in).performClick();
        // A second tap on check-in is expected to turn the visit off again on the server.
        backendShows(host, "getMuseum", "museum_id=1&access_token=" + token(), "\"visited\": false");
    }

    @Test
    public void favouriteAndFloorTappedWhileTheMuseumLoadsChangeNothing() throws Exception {
        Host host = new Host();
        // nanoTime gives a different email on each run, so registration never meets an account
        // made by an earlier run.
        String email = "issue.loading" + System.nanoTime() + "@example.com";
        api("register", "email=" + email + "&password=secret123");
        // Logs in by saving the token returned by authenticate, without going through the login
        // screen.
        AppUtils.saveAccessToken(RuntimeEnvironment.getApplication(), new JSONObject(api("authenticate",
                "email=" + email + "&password=secret123")).getJSONObject("body").getString("access_token"));
        ActivityController<Act_museum> screen = Robolectric.buildActivity(Act_museum.class, new Intent(RuntimeEnvironment.getApplication(),
                Act_museum.class).putExtra("museum_id", 1L).putExtra("museum_name", "")).create().start().postCreate(null).visible();
        Act_museum museum = screen.get();
        host.current = museum;
        host.step();  // the screen draws its menu; the museum starts loading when it resumes
        shadowOf(museum).clickMenuItem(R.id.action_museum_add_favourite);
        shadowOf(museum).clickMenuItem(R.id.action_museum_floor);
        // Resuming only after the taps makes the data arrive last; the favourite icon still empty
        // once loading ends shows the early tap changed nothing.
        screen.resume().postResume();
        until(host, "the museum", () -> museum.findViewById(R.id.museum_pbar).getVisibility() == View.GONE);
        Menu menu = ((Toolbar) museum.findViewById(R.id.museum_toolbar)).getMenu();
        assertEquals(R.drawable.t_icon_favourite_empty, iconOf(menu.findItem(R.id.action_museum_add_favourite)));
    }

    /** A finger tap on the bar at the given share of its width. */
    static void touch(View bar, float share) {
        // For example, a bar 500 px wide with share 0.9 gets its tap at x = 450, at half its
        // height; in the vote test 0.9 gives a vote of 5.0 and 0.5 gives 3.0.
        float x = bar.getWidth() * share, y = bar.getHeight() / 2f;
        // A DOWN at time 0 and an UP at 10 ms on the same point make a tap; the last argument is a
        // meta state of 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Rates through the rating dialog the bar opens and waits for the thanks. */
    static void vote(Host host, float share) throws Exception {
        touch(host.current.findViewById(R.id.frag_home_vote_ratingbar), share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no rating dialog", dialog.isShowing() && dialog.findViewById(R.id.dialog_rating_txt_confirm) != null);
        dialog.findViewById(R.id.dialog_rating_txt_confirm).performClick();
        // The dialog closing is taken as the vote being sent; callers then poll the backend for
        // the stored value.
        until(host, "the vote", () -> !dialog.isShowing());
    }

    @Test
    public void voteAsksToLogInThenSecondVoteReplacesTheFirst() throws Exception {
        Host host = new Host();
        Act_museum museum = openMuseum(host, 3);
        // This touch is made logged out, so it should raise the log-in prompt rather than the
        // rating dialog.
        touch(museum.findViewById(R.id.frag_home_vote_ratingbar), 0.5f);
        logInFromPrompt(host, "issue6.voter@example.com");
        until(host, "the reloaded museum", () -> host.current != museum && host.current instanceof Act_museum
                && host.current.findViewById(R.id.museum_pbar).getVisibility() == View.GONE);
        vote(host, 0.9f);
        // vote_count staying at 1 while rating and vote move from 5.0 to 3.0 shows that the second
        // vote replaced the first instead of adding to it.
        backendShows(host, "getMuseum", "museum_id=3&access_token=" + token(), "\"vote_count\": 1, \"rating\": 5.0, \"vote\": 5.0");
        assertTrue(Host.describe(host.current), shows(host.current, "(1)") && shows(host.current, "5.0"));
        vote(host, 0.5f);
        backendShows(host, "getMuseum", "museum_id=3&access_token=" + token(), "\"vote_count\": 1, \"rating\": 3.0, \"vote\": 3.0");
        assertTrue(Host.describe(host.current), shows(host.current, "(1)") && shows(host.current, "3.0"));
    }

    static GoogleMap mapOf(Host host, int id) throws Exception {
        // A one-element array lets the callback write the map; one step gives getMapAsync the
        // chance to deliver it, and null is returned if it did not.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) host.current.findViewById(id)).getMapAsync(m -> map[0] = m);
        host.step();
        return map[0];
    }

    @Test
    public void museumMapOpensThePlaceOnAMap() throws Exception {
        Host host = new Host();
        openMuseum(host, 1);
        GoogleMap card = mapOf(host, R.id.frag_home_map);
        assertEquals(45.4719, card.getMarkers().get(0).getPosition().latitude, 1e-9);
        // A click on the small map card is expected to open Act_map with a marker at the museum's
        // coordinates.
        card.clickMap(new LatLng(45.47, 9.18));
        Act_map screen = host.runUntil(Act_map.class, 15000);
        assertNotNull(screen);
        GoogleMap map = mapOf(host, R.id.map_map);
        Marker marker = map.getMarkers().get(0);
        assertEquals(45.4719, marker.getPosition().latitude, 1e-9);
        assertEquals(9.1879, marker.getPosition().longitude, 1e-9);
        map.clickMarker(marker);
        View window = map.getInfoWindowView();
        assertEquals("Civic Picture Gallery", ((TextView) window.findViewById(R.id.info_window_title)).getText().toString());
        assertEquals("Via Brera 1, Milan", ((TextView) window.findViewById(R.id.info_window_address)).getText().toString());
        assertTrue(shows(screen, "Civic Picture Gallery"));
    }

    @Test
    public void mapStartedWithoutExtrasKeepsTheBareLayoutThroughItsLifecycle() throws Exception {
        new Host();
        Act_map map = Robolectric.buildActivity(Act_map.class, new Intent(RuntimeEnvironment.getApplication(), Act_map.class))
                .setup().pause().stop().destroy().get();
        assertTrue(map.isDestroyed());
    }

    @Test
    public void allArtworksAllNewsAndANewsItemOpen() throws Exception {
        Host host = new Host();
        Act_museum museum = openMuseum(host, 1);
        museum.findViewById(R.id.frag_home_txt_all_artworks).performClick();
        Act_all_artworks artworks = host.runUntil(Act_all_artworks.class, 15000);
        assertNotNull(artworks);
        host.step();
        for (String title : new String[]{"Portrait of a Lady", "Harbour at Dusk", "Still Life with Lemons"})
            assertTrue(Host.describe(artworks), shows(artworks, title));
        // runUntil left the artworks screen current; setting the museum back makes later steps
        // follow the news activity the museum starts.
        host.current = museum;
        museum.findViewById(R.id.frag_home_txt_all_news).performClick();
        Act_all_news news = host.runUntil(Act_all_news.class, 15000);
        assertNotNull(news);
        host.step();
        assertTrue(Host.describe(news), shows(news, "Late opening on Thursdays") && shows(news, "New room of portraits"));
        RecyclerView list = news.findViewById(R.id.news_recyclerView);
        // Position 1 is the second news item; findViewHolderForAdapterPosition returns null for
        // rows not laid out, so the row must already be on screen.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_news_layout).performClick();
        Act_news item = host.runUntil(Act_news.class, 15000);
        assertNotNull(item);
        host.step();
        assertTrue(Host.describe(item), shows(item, "New room of portraits") && shows(item, "Twelve portraits back from restoration.")
                && shows(item, "Civic Picture Gallery"));
    }

    /** Taps the near place of the museum screen that shows the name. */
    static void tapNearPlace(Act_museum museum, String name) {
        ViewGroup near = museum.findViewById(R.id.frag_home_near_layout);
        for (int i = 0; i < near.getChildCount(); i++)
            if (Host.texts(near.getChildAt(i)).contains(name)) near.getChildAt(i).performClick();
    }

    @Test
    public void liteMuseumAndEstablishmentOpenWithTheirData() throws Exception {
        Host host = new Host();
        tapNearPlace(openMuseum(host, 1), "Photographer's House");
        Act_museum_lite lite = host.runUntil(Act_museum_lite.class, 15000);
        assertNotNull(lite);
        // The scroll view turning visible is taken as the end of loading for this screen.
        until(host, "the lite museum", () -> lite.findViewById(R.id.museum_lite_sview).isShown());
        for (String text : new String[]{"Photographer's House", "Via Tortona 10, Milan", "+39 02 0000010",
                "http://127.0.0.1:" + TestBackend.PORT + "/pages/lite10.html"})
            assertTrue(Host.describe(lite), shows(lite, text));
        Intent intent = new Intent(lite, Act_establishment.class);
        intent.putExtra("establishment_id", 20L);
        intent.putExtra("establishment_name", "Museum Cafe");
        Act_establishment place = (Act_establishment) host.show(intent);
        until(host, "the establishment", () -> place.findViewById(R.id.establishment_sview).isShown());
        for (String text : new String[]{"Museum Cafe", "Via Brera 3, Milan", "+39 02 0000020",
                "http://127.0.0.1:" + TestBackend.PORT + "/pages/cafe20.html"})
            assertTrue(Host.describe(place), shows(place, text));
    }

    @Test
    public void requestingALiteMuseumIsKeptByTheBackend() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Act_museum_lite.class);
        intent.putExtra("museum_id", 10L);
        intent.putExtra("museum_name", "Photographer's House");
        Act_museum_lite lite = (Act_museum_lite) host.show(intent);
        until(host, "the lite museum", () -> lite.findViewById(R.id.museum_lite_sview).isShown());
        View button = lite.findViewById(R.id.museum_lite_btn_request);
        assertTrue(button.isEnabled());
        button.performClick();
        // Polls until the backend counts one invitation, confirming the request reached the
        // server.
        backendShows(host, "getMuseumLite", "museum_id=10", "\"invitations\": 1");
        Act_museum_lite again = (Act_museum_lite) host.show(intent);
        until(host, "the lite museum", () -> again.findViewById(R.id.museum_lite_sview).isShown());
        // A second screen from the same intent must show the request as already made: the button
        // is disabled and the notice is shown.
        assertTrue(Host.describe(again), !again.findViewById(R.id.museum_lite_btn_request).isEnabled()
                && shows(again, "You asked for a guide to this museum"));
    }

    @Test
    public void cityMuseumListPagesAndOpensAMuseum() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Act_museums_cards.class);
        intent.putExtra("id", 3L);
        intent.putExtra("title", "Florence");
        intent.putExtra("image", "http://127.0.0.1:" + TestBackend.PORT + "/media/img/city_florence.png");
        intent.putExtra("citylatitude", 43.7696);
        intent.putExtra("citylongitude", 11.2558);
        intent.putExtra("latitude", Host.LATITUDE);
        intent.putExtra("longitude", Host.LONGITUDE);
        Act_museums_cards city = (Act_museums_cards) host.show(intent);
        RecyclerView[] list = new RecyclerView[1];
        // list[0] is assigned inside the check because the list may not exist yet; a first page is
        // taken as 10 items.
        until(host, "the first page", () -> (list[0] = city.findViewById(R.id.museums_cards_recyclerView)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 10);
        assertTrue(Host.describe(city), shows(city, "Florence"));
        until(host, "the second page", () -> {
            // Each poll scrolls 20 px further, expecting the next page to bring the count to 12.
            list[0].scrollBy(0, 20);
            return list[0].getAdapter().getItemCount() == 12;
        });
        list[0].scrollToPosition(0);
        host.step();
        // Position 0 was scrolled back and laid out by the step above; its name is read before the
        // click to compare with the museum that opens.
        View card = list[0].findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) card.findViewById(R.id.item_museum_card_txt_name)).getText().toString();
        card.findViewById(R.id.item_museum_card_img).performClick();
        until(host, "the museum", () -> host.current instanceof Act_museum
                && host.current.findViewById(R.id.museum_pbar).getVisibility() == View.GONE);
        assertTrue(Host.describe(host.current), shows(host.current, name));
    }

    @Test
    public void cityMuseumListPagesAfterAJumpAndAListWithoutMuseumsIgnoresAPage() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Act_museums_cards.class);
        intent.putExtra("id", 3L);
        intent.putExtra("title", "Florence");
        intent.putExtra("latitude", Host.LATITUDE);
        intent.putExtra("longitude", Host.LONGITUDE);
        Act_museums_cards city = (Act_museums_cards) host.show(intent);
        RecyclerView[] list = new RecyclerView[1];
        until(host, "the first page", () -> (list[0] = city.findViewById(R.id.museums_cards_recyclerView)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 10);
        list[0].scrollToPosition(9); // past the fourth-from-last row in one jump
        until(host, "the second page", () -> list[0].getAdapter().getItemCount() == 12);

        MuseumsFragment listless = MuseumsFragment.newInstance(null, null, 3, 3, -1, -1, -1, -1, true, false);
        city.getSupportFragmentManager().beginTransaction().add(R.id.museums_cards_container, listless).commitNow();
        // A MuseumsFragment made with null lists is added, then a museums broadcast with result
        // 200 is sent; the city list still holding 12 items after a step shows it took no page
        // from that broadcast.
        city.sendBroadcast(new Intent("com.soltelio.artplacemuseum.ACTION_SEND_MUSEUMS").setPackage(city.getPackageName()).putExtra("result", 200));
        host.step();
        assertEquals(12, list[0].getAdapter().getItemCount());
    }

    @Test
    public void downloadedMuseumOpensOffline() throws Exception {
        Host host = new Host();
        Act_museum museum = openMuseum(host, 2);
        // Museum 2 has no website, so its website button is hidden.
        assertEquals("no website, no button", View.GONE, museum.findViewById(R.id.frag_home_img_website).getVisibility());
        ConnectivityManager net = (ConnectivityManager) museum.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The network is reported as connected and active Wi-Fi before the download is tapped.
        shadowOf(net).setActiveNetworkInfo(wifi);
        museum.findViewById(R.id.frag_home_img_download).performClick();
        until(host, "the download", () -> AppUtils.isMuseumDownloaded(museum, 2));
        // With no active network and Wi-Fi disconnected, the museum opened next has to show its
        // data from the download.
        shadowOf(net).setActiveNetworkInfo(null);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Act_museum offline = openMuseum(host, 2);
        assertTrue(Host.describe(offline), shows(offline, "Design Collection") && shows(offline, "Folding Chair"));
    }
}
