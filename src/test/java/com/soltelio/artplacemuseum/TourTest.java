/*
 * Drives the app's tour flows under Robolectric, from the museum screen through buying, ticket
 * codes and the beacon tour. The constructor resets static state left by earlier tests in the same
 * JVM. It also fakes a device with Bluetooth LE, a camera, media that prepares at once and a
 * billing binder. Helpers then open screens and call host.step() repeatedly until a condition
 * holds, failing after 15 seconds. Beacons are put in range through
 * ProximityManager.setBeaconsInRange, and results are read from views, dialogs, toasts, shadows
 * and the local backend's HTTP API.
 */
package com.soltelio.artplacemuseum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.Proximity;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.soltelio.artplacemuseum.activities.Act_artwork;
import com.soltelio.artplacemuseum.activities.Act_beacon_pictures;
import com.soltelio.artplacemuseum.activities.Act_gallery;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_qr_reader;
import com.soltelio.artplacemuseum.activities.Act_settings;
import com.soltelio.artplacemuseum.activities.Act_tour_kontakt;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Tour access (free, buy, ticket) and the beacon tour, from the museum screen on. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {
    /**
     * Runs after every test, including one that failed an assertion.
     */
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    /**
     * Runs once before the first test of this class, so api has a server from the first test on.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** A beacon the host puts in range. */
    static class Beacon implements IBeaconDevice {
        /**
         * UUID and major are fixed, so the minor is the only thing that tells beacons apart; it
         * also makes the unique id, as minor 2 gives "room2".
         */
        final int minor;
        final double distance;
        Beacon(int minor, double distance) { this.minor = minor; this.distance = distance; }
        public UUID getProximityUUID() { return UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e"); }
        public int getMajor() { return 1; }
        public int getMinor() { return minor; }
        public String getUniqueId() { return "room" + minor; }
        public double getDistance() { return distance; }
        /**
         * Distance below 2 gives IMMEDIATE and anything else NEAR, so Beacon(2, 1) reports
         * IMMEDIATE and Beacon(1, 3) reports NEAR; the analytics checks rely on this split.
         */
        public Proximity getProximity() { return distance < 2 ? Proximity.IMMEDIATE : Proximity.NEAR; }
        /**
         * Equality and hash look only at the minor, so Beacon(1, 0.5) equals Beacon(1, 3) although
         * it reports another distance and proximity.
         */
        public boolean equals(Object o) { return o instanceof Beacon && ((Beacon) o).minor == minor; }
        public int hashCode() { return minor; }
    }

    /** A Play Store that sells: only here, in the tests. */
    static class SellingStore extends IInAppBillingService.Stub {
        /**
         * Record what the app passed in so a test can check it: payload from getBuyIntent,
         * consumed from consumePurchase; each stays null until its call.
         */
        String payload, consumed;
        /**
         * Answers response code 0 with a PendingIntent, so the app has a purchase screen to
         * launch; the test then hands the purchase result back itself.
         */
        public Bundle getBuyIntent(int version, String pkg, String sku, String type, String developerPayload) {
            payload = developerPayload;
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
        /**
         * Reports success for any token.
         */
        public int consumePurchase(int version, String pkg, String token) {
            consumed = token;
            return 0;
        }
    }

    /**
     * The current test's Robolectric application, also cast to MuseumSingleton in freeTour.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Host host;
    /**
     * Shadows of each MediaPlayer created during the test, in creation order, filled by the create
     * listener set in the constructor.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The last museum screen opened, kept so openMuseum can pause and stop it before building the
     * next one.
     */
    ActivityController<Act_museum> museum;

    public TourTest() throws Exception {
        host = new Host();
        // A fresh app process: no Picasso or vibration left from an earlier test in this JVM,
        ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", null);
        ShadowVibrator.reset();
        // nor a scanning beacon manager of an earlier test's tour screen
        ((List<?>) ReflectionHelpers.getStaticField(ProximityManager.class, "scanningManagers")).clear();
        // Each test starts with no beacon in range.
        ProximityManager.setBeaconsInRange(new ArrayList<>());
        // The device: Bluetooth LE switched on, a camera, and a speaker that plays any sound.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every data source reports 500 ms of audio and no preparation delay, so any sound the app
        // loads can be prepared and played at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The default billing binder is BillingServiceStandIn's, whose getBuyIntent answers code 3
        // and no buy intent; a test calls billing again with its own binder to replace it.
        billing(Robolectric.buildService(BillingServiceStandIn.class).create().get().onBind(null));
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole body as
     * one token; an empty body makes next() throw NoSuchElementException. For example,
     * api("getAnalytics", "museum_id=1") fetches /api/getAnalytics?museum_id=1.
     */
    static String api(String name, String query) throws Exception {
        return new Scanner(new URL("http://127.0.0.1:" + TestBackend.PORT + "/api/" + name + "?" + query).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** A signed-in user: an account made on the backend, its token kept where the app keeps it. */
    void login() throws Exception {
        // The nanoTime suffix keeps every call's facebook_token distinct, so no two logins send
        // the same token.
        String json = api("authenticate", "facebook_token=tour" + System.nanoTime());
        // The token must sit at body.access_token in the reply; without it getString throws
        // JSONException.
        AppUtils.saveAccessToken(app, new JSONObject(json).getJSONObject("body").getString("access_token"));
    }

    /** The device's Play Store answers the app's billing bind with this binder. */
    void billing(IBinder binder) {
        // Only a bind with this exact action and package gets the binder; a later call registers
        // another binder for the same intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), binder);
    }

    /**
     * The condition is checked before each step, so one already true returns without stepping. The
     * deadline is fixed once, 15 seconds after the call. A timeout fails with the given name and a
     * description of host.current.
     */
    void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what + " | " + Host.describe(host.current), System.currentTimeMillis() < end);
            host.step();
        }
    }

    /**
     * Joins the latest dialog's texts into one string only while it is showing, otherwise gives
     * "", so tests can match with contains and assertEquals("") means no dialog on screen.
     */
    static String dialog() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString() : "";
    }

    /**
     * Throws NullPointerException if the id is not found, and ClassCastException if the view is
     * not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a museum screen as the museum lists do and waits until it shows the museum. */
    Act_museum openMuseum(long museumId) throws Exception {
        // Pausing and stopping the earlier controller keeps only one museum screen resumed.
        if (museum != null) museum.pause().stop();
        // The id goes in as a long extra "museum_id"; resume is held back until after the first
        // step below.
        museum = Robolectric.buildActivity(Act_museum.class, new Intent(app, Act_museum.class).putExtra("museum_id", museumId))
                .create().start().postCreate(null).visible();
        Act_museum screen = museum.get();
        // Set before stepping so a timeout in until describes this screen.
        host.current = screen;
        host.step();  // the screen draws (and makes its menu) before it resumes and loads the museum
        museum.resume().postResume();
        // The tour button turning visible is taken as the museum having loaded.
        until("museum loaded", () -> screen.findViewById(R.id.museum_btn_tour).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Taps the museum's "Start the tour" (granting Bluetooth at the prompt, then tapping again). */
    Act_museum tapStartTour(long museumId) throws Exception {
        Act_museum screen = openMuseum(museumId);
        screen.findViewById(R.id.museum_btn_tour).performClick();
        // Runs the work posted by the first tap before the second tap.
        host.step();
        screen.findViewById(R.id.museum_btn_tour).performClick();
        return screen;
    }

    /** The paid museum's buy dialog, reached through its tour button. */
    Act_museum buyDialog() throws Exception {
        login();
        // Museum 2 is the paid museum in these tests.
        Act_museum screen = tapStartTour(2);
        until("buy dialog", () -> dialog().contains("To start this tour you need to buy it"));
        return screen;
    }

    /** The free museum's tour, started from its screen, with the beacon scanner running. */
    ActivityController<Act_tour_kontakt> freeTour() throws Exception {
        login();
        // Museum 1 is free: the museum screen's next started activity must be the tour screen, and
        // the tour is built from that same intent so it gets its extras.
        Intent started = shadowOf(tapStartTour(1)).getNextStartedActivity();
        assertEquals(Act_tour_kontakt.class.getName(), started.getComponent().getClassName());
        ActivityController<Act_tour_kontakt> tour = Robolectric.buildActivity(Act_tour_kontakt.class, started).setup();
        host.current = tour.get();
        // The tour is used only once the application reports isActive.
        until("scanner ready", ((MuseumSingleton) app)::isActive);
        // beaconTourShowsArtworks expects at least these 1000 ms between two cards.
        DisplayUtils.getPreferencesEditor(app).putInt("time_beacon", 1000).apply();  // the shortest the settings offer
        return tour;
    }

    /** Puts beacons in range and waits for the tour card to name the given room. */
    long inRange(ActivityController<Act_tour_kontakt> tour, String room, Beacon... beacons) throws Exception {
        // Timing starts before the beacons are set, so the returned milliseconds cover the whole
        // wait.
        long start = System.currentTimeMillis();
        ProximityManager.setBeaconsInRange(Arrays.asList(beacons));
        // Both checks are needed: the name could match on a card that is not visible.
        until(room, () -> tour.get().findViewById(R.id.tour_layout_found).getVisibility() == View.VISIBLE
                && text(tour.get(), R.id.tour_card_txt_name).equals(room));
        return System.currentTimeMillis() - start;
    }

    /**
     * A sound counts as played when a player is STARTED or STOPPED; players that are only
     * prepared, or already released to END, do not count.
     */
    boolean soundPlayed() {
        for (ShadowMediaPlayer player : players)
            if (player.getState() == ShadowMediaPlayer.State.STARTED || player.getState() == ShadowMediaPlayer.State.STOPPED) return true;
        return false;
    }

    @Test
    public void paidTourGoesToBuyDialogFreeTourStarts() throws Exception {
        Act_museum paid = buyDialog();
        // The paid museum's tour button starts no screen; the buy dialog appears instead.
        assertNull(shadowOf(paid).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        Intent started = shadowOf(tapStartTour(1)).getNextStartedActivity();
        assertEquals(Act_tour_kontakt.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void buyAnswersUnpaidAndTheTourStaysLocked() throws Exception {
        Act_museum screen = buyDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five steps give the buy flow time to ask the billing binder; with BillingServiceStandIn
        // the answer is code 3 and no intent.
        for (int i = 0; i < 5; i++) host.step();
        assertEquals("An error occurred.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The buy dialog is gone and no other dialog took its place.
        assertEquals("", dialog());
    }

    @Test
    public void aSaleSetByTheTestSendsTheReceiptToValidatePurchaseWhichRefuses() throws Exception {
        SellingStore store = new SellingStore();
        // Registered before buyDialog opens the museum screen, so the bind gets this store instead
        // of the default binder.
        billing(store);
        Act_museum screen = buyDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // The app launched the PendingIntent from getBuyIntent as an intent sender.
        assertNotNull(shadowOf(screen).getLastIntentSenderRequest());
        // The purchase data carries back the payload the app gave getBuyIntent, and token-1, which
        // consumePurchase must later receive.
        JSONObject purchase = new JSONObject().put("productId", "tour_museum_2").put("purchaseToken", "token-1").put("developerPayload", store.payload);
        shadowOf(screen).callOnActivityResult(51667, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        until("refusal", () -> dialog().contains("This purchase could not be validated"));
        // The purchase is consumed even though the backend refuses it.
        assertEquals("token-1", store.consumed);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aTicketCodeGoesToTheBackendWhichRefuses() throws Exception {
        Act_museum screen = buyDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The buy dialog's negative button leads to the QR reader; runUntil waits up to 5000 ms
        // for it.
        Act_qr_reader reader = host.runUntil(Act_qr_reader.class, 5000);
        ((EditText) reader.findViewById(R.id.qr_reader_edt_code)).setText("TICKET-42");
        reader.findViewById(R.id.qr_reader_btn_confirm).performClick();
        // Confirming finishes the reader at once, with its result set.
        assertTrue(reader.isFinishing());
        // The reader's request intent, result code and data are passed to the museum screen
        // explicitly.
        shadowOf(screen).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        // Points host.current back at the museum screen so until describes it on timeout.
        host.current = screen;
        until("refusal", () -> dialog().contains("This ticket is not valid"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void beaconTourShowsArtworksOpensCodesAndSendsAnalytics() throws Exception {
        ActivityController<Act_tour_kontakt> tour = freeTour();
        // Room 1 at distance 3 reports NEAR; Room 2 at distance 1 reports IMMEDIATE.
        Beacon room1 = new Beacon(1, 3), room2 = new Beacon(2, 1);
        inRange(tour, "Room 1", room1);
        Vibrator vibrator = (Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE);
        // The first card vibrates for 220 ms.
        assertEquals(220, shadowOf(vibrator).getMilliseconds());
        assertTrue(soundPlayed());
        // Room 2's card comes no sooner than 1000 ms later, the time_beacon set in freeTour.
        assertTrue(inRange(tour, "Room 2", room1, room2) >= 1000);
        ProximityManager.setBeaconsInRange(Arrays.asList(room1, room2));
        host.step();

        EditText code = tour.get().findViewById(R.id.tour_edt_code);
        code.setText("99");
        // IME_ACTION_GO submits the code: 99 matches no artwork and gives a toast, while 12 opens
        // the artwork screen.
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("No artwork found for this code.", ShadowToast.getTextOfLatestToast());
        code.setText("12");
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        Act_artwork artwork = host.runUntil(Act_artwork.class, 5000);
        assertEquals("Harbour at Dusk", text(artwork, R.id.picture_toolbar_title));

        // Analytics records before the tour closes; the first record added afterwards sits at
        // index sent.
        int sent = new JSONObject(api("getAnalytics", "museum_id=1")).getJSONArray("body").length();
        tour.get().onBackPressed();
        tour.windowFocusChanged(false).pause().stop().destroy();
        // BooleanSupplier cannot throw checked exceptions, so api errors are rethrown unchecked
        // and fail the test.
        until("analytics kept", () -> {
            try {
                return new JSONObject(api("getAnalytics", "museum_id=1")).getJSONArray("body").length() > sent;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Two entries: the first for minor 1, counted near (distance 3), and the second counted
        // immediate (Room 2 at distance 1).
        JSONArray seen = new JSONObject(api("getAnalytics", "museum_id=1")).getJSONArray("body").getJSONArray(sent);
        assertEquals(2, seen.length());
        assertEquals(1, seen.getJSONObject(0).getInt("minor"));
        assertTrue(seen.getJSONObject(0).getInt("near") >= 1);
        assertTrue(seen.getJSONObject(1).getInt("immediate") >= 1);
    }

    @Test
    public void eachBeaconSoundReleasesTheEarlierPlayerAndAShowStillPendingAtCloseNeverRuns() throws Exception {
        ActivityController<Act_tour_kontakt> tour = freeTour();
        Beacon room1 = new Beacon(1, 3), room2 = new Beacon(2, 1);
        inRange(tour, "Room 1", room1);
        inRange(tour, "Room 2", room1, room2);
        // Two rooms leave three players, the first two released to END, so only the latest is
        // still live.
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // Room 1 comes nearer, and the user leaves the tour before its card is due.
        ProximityManager.setBeaconsInRange(Arrays.asList(new Beacon(1, 0.5), room2));
        // Beacon(1, 0.5) equals room1 by minor but now reports IMMEDIATE.
        host.step();
        // Closed before the nearer Room 1's card is due; the loop keeps stepping for 2500 ms so a
        // delayed show would have time to run.
        tour.pause().stop().destroy();
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) host.step();
        // The card still names Room 2, so the pending show did not run after destroy.
        assertEquals("Room 2", text(tour.get(), R.id.tour_card_txt_name));
    }

    @Test
    public void vibrationAndSoundOffInSettingsStaySilent() throws Exception {
        Act_settings settings = (Act_settings) host.show(new Intent(app, Act_settings.class));
        // Each switch is tapped once, turning vibration and sound off before the tour starts.
        settings.findViewById(R.id.settings_switch_vibrate).performClick();
        settings.findViewById(R.id.settings_switch_audio).performClick();
        ActivityController<Act_tour_kontakt> tour = freeTour();
        inRange(tour, "Room 1", new Beacon(1, 3));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(soundPlayed());
    }

    @Test
    public void beaconPicturesAndTheSnackbarOnAnArtworkScreen() throws Exception {
        ActivityController<Act_tour_kontakt> tour = freeTour();
        inRange(tour, "Room 2", new Beacon(2, 3));
        // Tapping the found card opens the pictures of that room.
        tour.get().findViewById(R.id.tour_layout_found).performClick();
        Act_beacon_pictures pictures = host.runUntil(Act_beacon_pictures.class, 5000);
        List<String> shown = Host.texts(pictures.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Room 2", "Harbour at Dusk", "Still Life with Lemons")));

        // View.findViewById returns the first match in the tree, here the first item, Harbour at
        // Dusk.
        pictures.<View>findViewById(R.id.beacon_pictures_recyclerView).findViewById(R.id.item_picture_layout).performClick();
        Act_artwork artwork = host.runUntil(Act_artwork.class, 5000);
        assertEquals("Harbour at Dusk", text(artwork, R.id.picture_toolbar_title));
        // Room 1 comes in at distance 1 (IMMEDIATE) while Room 2 stays at 3; the artwork screen
        // then offers Room 1 in a snackbar.
        inRange(tour, "Room 1", new Beacon(2, 3), new Beacon(1, 1));
        until("snackbar", () -> Host.texts(artwork.getWindow().getDecorView()).contains("Near Room 1?"));
        artwork.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        host.step();
        // The snackbar action opened a new artwork screen rather than reusing this one.
        assertNotSame(artwork, host.current);
        assertEquals("Portrait of a Lady", text(host.current, R.id.picture_toolbar_title));
        assertEquals("Civic Picture Gallery", text(host.current, R.id.picture_toolbar_subtitle));
    }

    @Test
    public void beaconPicturesOpenedWithoutPicturesOfferTheFoundBeacon() throws Exception {
        ActivityController<Act_tour_kontakt> tour = freeTour();
        // The gallery grid opened without an artwork takes the beacon too (its snackbar then gives way to the next one).
        Robolectric.buildActivity(Act_gallery.class, new Intent(app, Act_gallery.class).putExtra("museum_name", "Museum")).setup();
        // A pictures screen with no extras at all.
        Activity bare = Robolectric.buildActivity(Act_beacon_pictures.class, new Intent(app, Act_beacon_pictures.class)).setup().get();
        inRange(tour, "Room 1", new Beacon(1, 3));
        until("snackbar without extras", () -> Host.texts(bare.getWindow().getDecorView()).contains("Near Room 1?"));
        Activity noPictures = Robolectric.buildActivity(Act_beacon_pictures.class,
                new Intent(app, Act_beacon_pictures.class).putExtra("beacon_name", "Room 1")).setup().get();
        // Room 2 at distance 1 joins Room 1 at 3, so a screen already named Room 1 is offered Room
        // 2.
        inRange(tour, "Room 2", new Beacon(1, 3), new Beacon(2, 1));
        until("snackbar without pictures", () -> Host.texts(noPictures.getWindow().getDecorView()).contains("Near Room 2?"));
    }

    @Test
    public void nearNotificationWhileTheTourRunsInTheBackground() throws Exception {
        ActivityController<Act_tour_kontakt> tour = freeTour();
        inRange(tour, "Room 1", new Beacon(1, 3));
        // The user goes home; memory is short: the icon is no longer in Picasso's memory cache, and
        // the garbage collector runs while it loads again.
        ((com.squareup.picasso.Cache) ReflectionHelpers.getField(com.squareup.picasso.Picasso.get(), "cache")).clear();
        // Stopped but not destroyed, so the tour keeps running in the background.
        tour.windowFocusChanged(false).pause().stop();
        // Only a request; the JVM may not collect anything.
        System.gc();
        NotificationManager manager = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        until("notification", () -> shadowOf(manager).getNotification(77) != null);
        Notification near = shadowOf(manager).getNotification(77);
        assertEquals("Near Room 1", near.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(near.contentIntent).getSavedIntent();
        assertEquals(Act_artwork.class.getName(), opens.getComponent().getClassName());
        // Returning to the tour removes notification 77.
        tour.restart().start().resume();
        assertNull(shadowOf(manager).getNotification(77));
    }

    @Test
    public void belowAndroid13APaidTourStillReachesTheBuyDialogWithoutBluetoothPermissions() throws Exception {
        // Kept so the finally block restores the real SDK level for later tests in this JVM.
        int sdk = Build.VERSION.SDK_INT;
        // R is API 30, below Android 13 (API 33).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            login();
            Act_museum screen = openMuseum(2);
            // A single tap here, unlike the two in tapStartTour.
            screen.findViewById(R.id.museum_btn_tour).performClick();
            until("buy dialog", () -> dialog().contains("To start this tour you need to buy it"));
            // No permission was requested at all.
            assertNull(shadowOf(screen).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
