/*
 * Drives the app's artwork screen, audio guide screen, video links, galleries and full-screen
 * image viewer under Robolectric against the local TestBackend, which is started once for the
 * class and serves museum, artwork, audio, video and account data over HTTP on 127.0.0.1. Before
 * each test a new Host is built and Robolectric's media player shadow is told to report a fixed
 * duration, while a create listener records the newest MediaPlayer so tests can check it. Screens
 * are opened with the same extras the app puts in its intents, built from museum data fetched
 * through ApiClient and parsed by MuseumLoader. Helpers then poll the UI with host.step() or by
 * idling the main looper until a condition holds, or fail the test after a 20 s deadline.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import app.model.Museum;
import app.model.Route;
import app.museum.task.MuseumLoader;

import com.soltelio.artplacemuseum.activities.Act_artwork;
import com.soltelio.artplacemuseum.activities.Act_audioguide;
import com.soltelio.artplacemuseum.activities.Act_gallery;
import com.soltelio.artplacemuseum.activities.Act_gallery_picture;
import com.soltelio.artplacemuseum.activities.Act_new_gallery;
import com.soltelio.artplacemuseum.activities.Act_showImage;
import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.ZoomLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Artwork screen, audio guide, video, gallery and full-screen image, on the backend stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    /**
     * The Robolectric application that every opened screen shares; broadcasts, file directories
     * and the saved access token all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in device() for every test; open, until and the gallery tests read host.current and
     * call host.step() on it.
     */
    private Host host;
    /**
     * Stays null until the app creates a MediaPlayer, which
     * revealUncoversThePlayerAndStartsTheGuide checks before its tap.
     */
    private MediaPlayer player;

    /**
     * Starts TestBackend once for the class, before any Host exists, so the first museum(...) call
     * and every download can reach TestBackend.PORT.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void device() throws Exception {
        host = new Host();
        // The JVM plays no sound: the player plays any source as a one-minute guide, so the timer
        // stops at 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The listener overwrites player on every creation, so after a replacement the field holds
        // the newest player; tests that count players install their own listener instead.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @Test
    public void artworkShowsItsDataAndReplacesAnEarlierOne() throws Exception {
        // open waits until the loading bar is gone, so the text views already hold artwork 101's
        // data when they are read.
        Act_artwork art = open(1, 101);
        assertEquals("Portrait of a Lady", text(art, R.id.picture_txt_title));
        assertEquals("Oil on canvas, 1620", text(art, R.id.picture_txt_subtitle));
        assertEquals("Civic Picture Gallery", text(art, R.id.picture_toolbar_subtitle));
        assertNotNull(withText(art.getWindow().getDecorView(), "A lady in a red dress looks out of a dark room."));
        ColorDrawable bar = (ColorDrawable) art.findViewById(R.id.picture_toolbar).getBackground();
        // OR-ing 0xFF000000 forces the alpha byte to full before comparing with login_blue, so a
        // toolbar drawn with the same RGB at a lower alpha, say 0x80, still counts as equal.
        assertEquals(app.getResources().getColor(R.color.login_blue), bar.getColor() | 0xFF000000);
        ViewPager header = art.findViewById(R.id.picture_pager_header);
        // Artwork 101 has two header images in the backend data; the first arrives by download, so
        // the next line steps until its ImageView has a drawable.
        assertEquals(2, header.getAdapter().getCount());
        until(() -> ((ImageView) header.getChildAt(0)).getDrawable() != null, 20000);
        // Artwork 101 belongs to a free tour with no video: no unlock button, no video block, and
        // the guide player is shown.
        assertEquals(View.GONE, art.findViewById(R.id.picture_btn_unlock).getVisibility());
        assertEquals(View.GONE, art.findViewById(R.id.picture_layout_video).getVisibility());
        assertTrue(art.findViewById(R.id.audioguide_layout).isShown());

        // Opening a second artwork must finish the first screen rather than stack a second copy on
        // top of it.
        open(1, 102);
        assertTrue("the earlier artwork screen is closed", art.isFinishing());
    }

    @Test
    public void favouriteAsksForLoginThenSetsAndUnsetsTheLikeOnTheBackend() throws Exception {
        Act_artwork art = open(1, 101);
        // With no saved access token, the favourite item shows a login prompt instead of calling
        // the backend.
        shadowOf(art).clickMenuItem(R.id.action_beacon_favourite);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains(app.getString(R.string.login_required_fav)));
        prompt.dismiss();

        // login saves a fresh token on the device, so the next tap reaches the backend; the result
        // is checked through getProfile's liked_artworks list rather than on screen.
        String token = login();
        shadowOf(art).clickMenuItem(R.id.action_beacon_favourite);
        until(() -> likedArtworks(token).equals("[101]"), 20000);
        // The user leaves the screen and comes back before taking the favourite off.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(art);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(art);
        shadowOf(art).clickMenuItem(R.id.action_beacon_favourite);
        until(() -> likedArtworks(token).equals("[]"), 20000);
    }

    @Test
    public void shareOffersTheImageAndTheDownloadedCopyWhenThereIsOne() throws Exception {
        Act_artwork art = open(1, 101);
        // With no downloaded copy the chooser wraps an image/jpeg send of img.jpg, written into
        // the external cache dir; shared waits for that download.
        shadowOf(art).clickMenuItem(R.id.action_beacon_share);
        Intent send = shared(art);
        assertEquals("image/jpeg", send.getType());
        assertEquals("img.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertTrue(new File(art.getExternalCacheDir(), "img.jpg").length() > 0);

        // The downloader keeps the image as <files>/<locale><URL without "/" and ":">.
        String image = picture(art).getImageUrl();
        String name = art.getResources().getConfiguration().locale + image.replace("/", "").replace(":", "");
        // Writing the real image bytes under that name makes the second share point at this file
        // instead of the cache copy.
        Files.write(new File(art.getExternalFilesDir(null), name).toPath(), bytes(image));
        shadowOf(art).clickMenuItem(R.id.action_beacon_share);
        assertEquals(name, ((Uri) shared(art).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void paidTourLocksTheMediaUntilTheAccessCheckSaysValid() throws Exception {
        // The first half runs with a saved session; after clearUserData the second half has none.
        login();
        Act_artwork art = open(2, 111);
        // Museum 2's tour is paid and nothing has been bought, so the unlock button shows and the
        // guide stays hidden.
        assertEquals("the backend sells no tour", View.VISIBLE, art.findViewById(R.id.picture_btn_unlock).getVisibility());
        assertEquals(View.GONE, art.findViewById(R.id.audioguide_layout).getVisibility());
        // The access check's answer for a bought tour, as TourValidityTask broadcasts it.
        Intent valid = new Intent("com.soltelio.artplacemuseum.ACTION_IS_TOUR_VALID").setPackage(app.getPackageName());
        // The intent is aimed at the app's own package; result 200 with isValid true is the answer
        // the screen treats as access granted.
        app.sendBroadcast(valid.putExtra("result", 200).putExtra("isValid", true));
        // One host step lets the screen handle the broadcast before its views are checked.
        host.step();
        assertEquals(View.GONE, art.findViewById(R.id.picture_btn_unlock).getVisibility());
        assertTrue(art.findViewById(R.id.audioguide_layout).isShown());

        // clearUserData drops the saved session, so reopening 111 shows the locked state again and
        // the unlock tap asks for login with the same login_required_fav text.
        AppUtils.clearUserData(app, null);
        art = open(2, 111);
        assertEquals(View.VISIBLE, art.findViewById(R.id.picture_btn_unlock).getVisibility());
        assertEquals(View.GONE, art.findViewById(R.id.audioguide_layout).getVisibility());
        art.findViewById(R.id.picture_btn_unlock).performClick();
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.login_required_fav)));
    }

    @Test
    public void revealUncoversThePlayerAndStartsTheGuide() throws Exception {
        Act_artwork art = open(1, 101);
        View cover = art.findViewById(R.id.audioguide_layout_show);
        // The guide player sits in a RevealFrameLayout under a cover view; 500 ms of looper time
        // after the tap lets the reveal finish and the cover go GONE.
        assertTrue(art.findViewById(R.id.audioguide_layout) instanceof io.codetail.widget.RevealFrameLayout);
        assertTrue(cover.isShown());
        // No player exists before the tap, so the player that is then found playing was created by
        // the tap.
        assertNull(player);
        cover.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(art.findViewById(R.id.audioguide_img_playpause).isShown());
        assertTrue(player.isPlaying());
    }

    @Test
    public void inlineGuideStreamsTheBackendAudioAndItsTimerCountsMinutes() throws Exception {
        Act_artwork art = open(1, 101);
        art.findViewById(R.id.audioguide_layout_show).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The inline guide streams the artwork's first audio URL, compared with the shadow
        // player's data source.
        String url = picture(art).getAudios().get(0).getUrl();
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        HttpURLConnection audio = (HttpURLConnection) new URL(url).openConnection();
        // The audio/wav content type and the RIFF header show the backend serves a real WAV file
        // at that URL.
        assertEquals("audio/wav", audio.getContentType());
        assertEquals("RIFF", new String(bytes(url), 0, 4, "US-ASCII"));

        // The pattern 00:0[1-9] accepts any label from the first ten seconds, since ticks waits on
        // real time.
        ticks(art, R.id.audioguide_txt_time_passed, "00:0[1-9]");
        set(art, "playedSeconds", 59);
        ticks(art, R.id.audioguide_txt_time_passed, "01:00");
        // Tapping play/pause while the guide plays pauses the player.
        art.findViewById(R.id.audioguide_img_playpause).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void playTappedWhileTheGuideIsStillPreparingPlaysOneGuide() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // A 5 s preparation delay means the play tap at 500 ms lands while the first player is
        // still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 5000));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        Act_artwork art = open(1, 101);
        art.findViewById(R.id.audioguide_layout_show).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        art.findViewById(R.id.audioguide_img_playpause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // After 10 s exactly two players exist: the first released (END), the second playing, so
        // only one guide sounds.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void audioGuideScreenPlaysTheDownloadedFileAndCountsMinutes() throws Exception {
        Route museum = museum(1);
        // The first extra of museum 1 is the artwork titled Portrait of a Lady, as the title check
        // below confirms.
        Museum picture = museum.getExtras().get(0);
        String url = picture.getAudios().get(0).getUrl();
        // The downloader keeps the audio as <files>/<museum id><locale>/audio<URL without "/" and ":">.
        File folder = new File(app.getExternalFilesDir(null), "1" + app.getResources().getConfiguration().locale);
        folder.mkdirs();
        Files.write(new File(folder, "audio" + url.replace("/", "").replace(":", "")).toPath(), bytes(url));

        // Nothing in the app opens this screen: it takes the extras the artwork screen takes.
        Intent intent = new Intent(app, Act_audioguide.class).putExtra("picture", picture).putExtra("museum_name", museum.getName());
        // host.show starts the screen from the intent and returns it, like the artwork screen's
        // opening in open.
        Activity guide = host.show(intent);
        assertEquals("Portrait of a Lady", text(guide, R.id.audioguide_txt_title));
        ticks(guide, R.id.audioguide_txt_time, "00:0[1-9]");
        assertTrue(player.isPlaying());
        // A data source other than the stream URL shows the local file was used.
        assertNotEquals("it plays the file, not the stream", DataSource.toDataSource(url), shadowOf(player).getDataSource());
        set(guide, "playedSeconds", 59);
        ticks(guide, R.id.audioguide_txt_time, "01:00");
    }

    @Test
    public void audioGuideScreenPlaysOneGuideWhenPlayIsTappedWhilePreparingAndReleasesThePlayerItReplaces() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 5000));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        Route museum = museum(1);
        Activity guide = host.show(new Intent(app, Act_audioguide.class).putExtra("picture", museum.getExtras().get(0)).putExtra("museum_name", museum.getName()));
        // The tap falls inside the 5 s preparation of the player created on opening, so two
        // players exist afterwards.
        guide.findViewById(R.id.audioguide_img_playpause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // The user leaves and comes back, then plays again: the stopped player is released.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(guide);
        guide.findViewById(R.id.audioguide_img_playpause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
    }

    @Test
    public void videoOpensTheStreamOrTheDownloadedFile() throws Exception {
        Act_artwork art = open(1, 103);
        // Artwork 103 has a video, so its block is shown.
        View video = art.findViewById(R.id.picture_layout_video);
        assertTrue(video.isShown());
        video.performClick();
        // Without a local copy the tap starts ACTION_VIEW on the video page URL;
        // getNextStartedActivity removes it, so the later call sees only the next start.
        Intent view = shadowOf(art).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        assertTrue(url, url.endsWith("/pages/video_103.html"));
        assertTrue(new String(bytes(url), "UTF-8").contains("video_103"));

        // The downloader keeps a video as <files>/<museum id><locale>/video<URL without "/" and ":">.
        File folder = new File(art.getExternalFilesDir(null), "1" + art.getResources().getConfiguration().locale);
        folder.mkdirs();
        String name = "video" + url.replace("/", "").replace(":", "");
        // A one-byte file is enough for the screen to take the local path in this case.
        Files.write(new File(folder, name).toPath(), new byte[] {0});
        video.performClick();
        view = shadowOf(art).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals(name, view.getData().getLastPathSegment());
    }

    @Test
    public void downloadedVideoIsHandedToThePlayerWithReadAccess() throws Exception {
        Act_artwork art = open(1, 103);
        // The path comes from the artwork extras, so the file name is known before any tap.
        String url = picture(art).getVideos().get(0).getPath();
        File folder = new File(art.getExternalFilesDir(null), "1" + art.getResources().getConfiguration().locale);
        folder.mkdirs();
        Files.write(new File(folder, "video" + url.replace("/", "").replace(":", "")).toPath(), new byte[] {0});
        art.findViewById(R.id.picture_layout_video).performClick();
        Intent view = shadowOf(art).getNextStartedActivity();
        // The read grant lets the app that plays the video open the file URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void headerOpensTheGalleryWhichSwipesToAPictureWithoutDescription() throws Exception {
        Act_artwork art = open(1, 101);
        // tap sends real down and up events to the header; runUntil waits up to 20 s for the
        // gallery screen to appear.
        tap(art.findViewById(R.id.picture_img_space));
        Act_new_gallery gallery = host.runUntil(Act_new_gallery.class, 20000);
        assertNotNull(gallery);
        assertEquals("Portrait of a Lady", text(gallery, R.id.new_gallery_toolbar_title));
        // The first picture has a description containing "The hands."; swiping to the second hides
        // the description view.
        assertTrue(text(gallery, R.id.new_gallery_txt_desc).contains("The hands."));
        ViewPager pager = gallery.findViewById(R.id.new_gallery_pager);
        until(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null, 20000);
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, gallery.findViewById(R.id.new_gallery_txt_desc).getVisibility());
    }

    @Test
    public void singleImageOpensFullScreenZoomsAndClosesOnATap() throws Exception {
        Act_artwork art = open(1, 103);
        // Artwork 103's header opens the full-screen viewer, Act_showImage, rather than the
        // gallery.
        tap(art.findViewById(R.id.picture_img_space));
        Act_showImage full = host.runUntil(Act_showImage.class, 20000);
        assertNotNull(full);
        ViewGroup expand = full.findViewById(R.id.expand_layout);
        ZoomLayout zoom = (ZoomLayout) expand.getChildAt(0);
        until(() -> ((ImageView) zoom.getChildAt(0)).getDrawable() != null, 20000);
        // Two taps about 100 ms apart act as a double tap, which zooms the image child to scale 3.
        tap(zoom);
        tap(zoom);
        assertEquals(3f, zoom.getChildAt(0).getScaleX(), 0.01f);
        // 500 ms of idling lets any pending single-tap check run without closing the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(full.isFinishing());
        // A lone tap after that finishes the viewer.
        tap(zoom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(full.isFinishing());
    }

    @Test
    public void galleryGridOpensThePagerWhichShowsAPictureWithoutDescription() throws Exception {
        // Nothing in the app opens the grid: it takes the extras the artwork screen takes.
        Route museum = museum(1);
        // Same extras as the artwork screen; the next step lets the RecyclerView lay out its
        // holders.
        host.show(new Intent(app, Act_gallery.class).putExtra("picture", museum.getExtras().get(0)).putExtra("museum_name", museum.getName()));
        RecyclerView grid = host.current.findViewById(R.id.gallery_recyclerView);
        host.step();
        // Museum 1's first artwork has four gallery thumbnails; position 2 opens the pager screen
        // with two pages.
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_gallery_img).performClick();
        Act_gallery_picture pictures = host.runUntil(Act_gallery_picture.class, 20000);
        assertNotNull(pictures);
        ViewPager pager = pictures.findViewById(R.id.gallery_picture_pager);
        assertEquals(2, pager.getAdapter().getCount());
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // The loop keeps the last laid-out page that lacks "The hands.", which is the picture
        // without a description.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (withText(pager.getChildAt(i), "The hands.") == null) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.gallery_picture_img).performClick();
        // Tapping that page's image shows gallery_picture_sview, and its description layout gets
        // no rows.
        assertEquals(View.VISIBLE, page.findViewById(R.id.gallery_picture_sview).getVisibility());
        assertEquals("no description rows", 0, ((ViewGroup) page.findViewById(R.id.gallery_picture_layout_desc)).getChildCount());
    }

    @Test
    public void galleryGridTakesBeaconNewsFromThisAppOnlyAndOpensBareWithoutAnArtwork() throws Exception {
        Route museum = museum(1);
        host.show(new Intent(app, Act_gallery.class).putExtra("picture", museum.getExtras().get(0)).putExtra("museum_name", museum.getName()));
        int beaconReceivers = 0;
        // Only receivers for the beacon action are counted; exactly one must exist, registered
        // with RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (!receiver.getIntentFilter().hasAction("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND")) continue;
            beaconReceivers++;
            assertTrue("other apps can reach the beacon receiver", (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
        assertEquals(1, beaconReceivers);

        // Without the picture extra the grid gets no adapter.
        host.show(new Intent(app, Act_gallery.class).putExtra("museum_name", museum.getName()));
        assertNull(((RecyclerView) host.current.findViewById(R.id.gallery_recyclerView)).getAdapter());
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The museum as the app reads it from the backend (the static parser the downloader uses). */
    private Route museum(long id) {
        // Builds the getMuseum form the app sends; the response's payload key holds the JSON
        // answer.
        ContentValues values = new ContentValues();
        values.put("os", "android");
        values.put("museum_id", Long.toString(id));
        JSONObject payload = (JSONObject) ApiClient.execute(app, app, "getMuseum", values, -1, false, "", true).get("payload");
        // The stand-in sends null for what a museum lacks (floors, socials), which this parser can't take.
        JSONObject body = payload.optJSONObject("body");
        // Iterating a copy of the keys lets null entries be removed inside the loop, e.g.
        // {"floors": null, "name": "X"} keeps only name.
        for (String key : new java.util.ArrayList<>(body.keySet())) if (body.isNull(key)) body.remove(key);
        return MuseumLoader.parseMuseum(app, payload, id);
    }

    /** Opens an artwork with the extras the museum page's artwork tile puts in its intent. */
    private Act_artwork open(long museumId, long artworkId) throws Exception {
        Route museum = museum(museumId);
        Museum picture = null;
        // The loop keeps the last extra whose id matches; picture stays null if none does.
        for (Museum m : museum.getExtras()) if (m.getId() == artworkId) picture = m;
        Act_artwork art = (Act_artwork) host.show(new Intent(app, Act_artwork.class)
                .putExtra("picture", picture).putExtra("museum_name", museum.getName()));
        // Waits up to 20 s for picture_pbar to go GONE, the sign the screen finished loading.
        until(() -> art.findViewById(R.id.picture_pbar).getVisibility() == View.GONE, 20000);
        return art;
    }

    private static Museum picture(Activity art) {
        // Reads back the Museum extra that open put in the intent.
        return (Museum) art.getIntent().getSerializableExtra("picture");
    }

    private void until(BooleanSupplier condition, long millis) throws Exception {
        // The deadline is checked before each step, so a condition that already holds returns at
        // once; a timeout fails the test through the assert.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            host.step();
        }
    }

    /** Waits for the timer label to match, without moving the app's clock (the player keeps playing). */
    private static void ticks(Activity screen, int id, String label) throws Exception {
        // Runs only tasks already due on the main looper and sleeps 20 ms of real time between
        // checks; the failure message shows the label reached.
        long end = System.currentTimeMillis() + 20000;
        while (!text(screen, id).matches(label)) {
            assertTrue("timer shows " + text(screen, id) + ", not " + label, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The chooser the screen starts to share the image, waiting for the image download. */
    private static Intent shared(Activity art) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Intent chooser;
        while ((chooser = shadowOf(art).getNextStartedActivity()) == null) {
            assertTrue("no share chooser", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms so the download's callbacks can run; the
            // chooser's EXTRA_INTENT is the send intent returned.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void set(Object screen, String field, int value) throws Exception {
        // getDeclaredField searches only the runtime class itself, not superclasses, and setInt
        // needs an int field.
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(screen, value);
    }

    private static String text(Activity screen, int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first view whose text equals the string exactly, or null
     * when none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger's tap in the middle of the view (down, 50 ms, up). */
    private static void tap(View view) {
        // Both events share down time t and sit at the centre, e.g. (540, 300) on a 1080x600 view,
        // with 50 ms of looper time after each.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A finger's swipe from right to left across the pager. */
    private static void swipe(View pager) {
        // Down at 90% of the width, eight moves of 10% every 20 ms, up at 10% after 200 ms; the
        // 600 ms idle lets the pager settle on the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame, so the pager is laid out
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A new account on the backend, logged in on the device as the app keeps a session. */
    private String login() throws Exception {
        // nanoTime makes each email unique, so register never meets an existing account.
        String email = "art" + System.nanoTime() + "@example.org";
        api("register", "email=" + email + "&password=secret123&name=Ada");
        String token = api("authenticate", "email=" + email + "&password=secret123").getJSONObject("body").getString("access_token");
        // Saving the token as the app's session is what makes the screens treat the user as logged
        // in.
        AppUtils.saveAccessToken(app, token);
        return token;
    }

    private static String likedArtworks(String token) {
        // Checked exceptions are wrapped so the method fits BooleanSupplier in until; e.g. liked
        // [{"id":101}] gives "[101]".
        try {
            JSONArray liked = api("getProfile", "access_token=" + token).getJSONObject("body").getJSONArray("liked_artworks");
            JSONArray ids = new JSONArray();
            for (int i = 0; i < liked.length(); i++) ids.put(liked.getJSONObject(i).getLong("id"));
            return ids.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject api(String name, String form) throws Exception {
        // setDoOutput makes the request a POST whose body is the form string; the answer is parsed
        // as one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestBackend.PORT + "/api/" + name).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static byte[] bytes(String url) throws Exception {
        // Reads the whole response into memory, so it is used only for small files.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
