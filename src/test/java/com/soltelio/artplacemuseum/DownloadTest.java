/*
 * Runs the app's offline-download flow under Robolectric against a local backend process. It taps
 * the download icon on a museum screen and checks the icon, the notification and the files
 * written, then covers a cancel from the progress notification, the queue kept when only mobile
 * data is up, the delete in settings and the image prefetch on lite screens. The helpers fake the
 * device's connectivity, open a museum screen through Host, and poll with until, which steps the
 * Host until a condition holds. The backend is started once for the class. After each test it is
 * sent SIGCONT and started again, so a test that paused or stopped it still leaves a running
 * server for the next one.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.soltelio.artplacemuseum.activities.Act_cancel_download;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.activities.Act_settings;
import com.soltelio.artplacemuseum.activities.Act_single_tutorial;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.services.DownloadService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Offline downloads: a museum, its cancel, the queue run when Wi-Fi returns, the delete in settings, the prefetch. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The name openMuseum waits to see in the museum container when no name is passed; the tests
     * use it with museum id 1.
     */
    static final String MUSEUM = "Civic Picture Gallery";

    @BeforeClass
    public static void backend() throws Exception {
        // Started once for the whole class; tests that stop or pause it rely on the @After method
        // to bring it back.
        TestBackend.start();
    }

    @After
    public void backendBack() throws Exception {
        // Resumes the server process in case a test paused it with -STOP and failed before
        // reaching its own -CONT.
        signalBackend("-CONT");
        // Started again because some tests call TestBackend.stop.
        TestBackend.start();
        Host.drain();
    }

    @Test
    public void museumDownloadsAndThenOpensOfflineFromItsCopy() throws Exception {
        Host host = new Host();
        network(true);
        Act_museum museum = openMuseum(host, 1);
        museum.findViewById(R.id.frag_home_img_download).performClick();
        // Both the completed icon and AppUtils' downloaded flag must hold, so the wait ends only
        // after the download is recorded, not just drawn.
        until(host, () -> iconIs(museum, R.drawable.icon_museum_download_completed) && AppUtils.isMuseumDownloaded(app(), 1));
        // The notification is looked up by the museum id, 1, which the download uses as its
        // notification id.
        assertEquals("Download completed", text(notifications().getNotification(1)));
        // Audio lands under "<id><locale>/audio" plus the flattened URL, e.g. for locale en_US,
        // "1en_US/audio" followed by flat("/media/audio/artwork_101.wav").
        assertTrue(new File(app().getExternalFilesDir(null), "1" + locale() + "/audio" + flat("/media/audio/artwork_101.wav")).length() > 0);
        // Images are stored under the locale directory alone, without the museum id prefix, unlike
        // the audio files.
        assertTrue(new File(app().getExternalFilesDir(null), locale() + flat("/media/img/artwork_101_a.png")).length() > 0);

        // With the server down and no network at all, the screen below can only be filled from the
        // downloaded copy.
        TestBackend.stop();
        network(null);
        Act_museum offline = openMuseum(host, 1);
        assertTrue(Host.texts(offline.getWindow().getDecorView()).contains("Portrait of a Lady"));
        assertTrue(iconIs(offline, R.drawable.icon_museum_download_completed));
    }

    @Test
    public void downloadFileWritesANewFileAndReplacesAnOldOneOnlyWhenAsked() throws Exception {
        // The URL is built from the same host and port as flat, so it points at the running
        // backend.
        String url = "http://127.0.0.1:" + TestBackend.PORT + "/media/img/artwork_101_a.png";
        File file = new File(app().getCacheDir(), "download.png");
        AppUtils.downloadFile(url, file, false);
        long size = file.length();
        // The download must be larger than 3 bytes, so the later length checks can tell it apart
        // from the 3-byte "old" content.
        assertTrue(size > 3);
        java.nio.file.Files.write(file.toPath(), "old".getBytes());
        // With the flag false an existing file is kept: the 3 bytes written above survive the
        // call.
        AppUtils.downloadFile(url, file, false);
        assertEquals(3, file.length());
        // With the flag true the existing file is replaced and its length returns to the
        // downloaded size.
        AppUtils.downloadFile(url, file, true);
        assertEquals(size, file.length());
    }

    @Test
    public void storageWriteRefusedAtThePromptEndsWithTheNoticeNotANewPrompt() throws Exception {
        Host host = new Host();
        network(true);
        Act_museum museum = openMuseum(host, 1);
        museum.findViewById(R.id.frag_home_img_download).performClick();
        // The tap on the download icon raised a storage permission prompt; the test captures it so
        // it can answer it by hand.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(museum).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Results {0, -1} are PERMISSION_GRANTED and PERMISSION_DENIED, so the write permission is
        // refused while read is granted.
        museum.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1});
        // Idling the main looper lets the result handler post its toast before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The same request object proves no second permission prompt was raised after the refusal.
        assertTrue(asked == shadowOf(museum).getLastRequestedPermission());
        assertEquals(museum.getString(R.string.need_accept_permission_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheProgressNotificationCancelsTheDownload() throws Exception {
        cancelWhileTheBackendServes(new Host(), 1, MUSEUM);
    }

    @Test
    public void aCancelDuringTheLastFileStillEndsTheDownload() throws Exception {
        Host host = new Host();
        network(true);
        Act_museum first = openMuseum(host, 2, "Design Collection");
        first.findViewById(R.id.frag_home_img_download).performClick();
        // A full download runs first, so the next run finds every file but the ones deleted below.
        until(host, () -> iconIs(first, R.drawable.icon_museum_download_completed));
        // Only the last file (the one audio guide) is left, as after a run that stopped before it
        assertTrue(new File(app().getExternalFilesDir(null), "2" + locale() + "/audio" + flat("/media/audio/artwork_111.wav")).delete());
        // Removes the museum's data file in filesDir, "dataMuseum2" plus the locale, so the next
        // run does not treat the museum as complete.
        assertTrue(new File(app().getFilesDir(), "dataMuseum2" + locale()).delete());
        cancelWhileTheBackendServes(host, 2, "Design Collection");
    }

    /** Taps the progress notification and answers Yes while the backend holds the file being fetched. */
    static void cancelWhileTheBackendServes(Host host, long id, String name) throws Exception {
        // The screen is opened on mobile data only; Wi-Fi is switched on just before the tap.
        network(false);
        Act_museum museum = openMuseum(host, id, name);
        network(true);
        // SIGSTOP freezes the server process, so the file request hangs and the download stays in
        // progress while the notification is used.
        signalBackend("-STOP");
        museum.findViewById(R.id.frag_home_img_download).performClick();
        // The progress notification is posted under the museum id cast to int.
        until(host, () -> notifications().getNotification((int) id) != null);
        Notification progress = notifications().getNotification((int) id);
        assertEquals("Downloading " + name, String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Starts the intent saved in the notification's PendingIntent, as a tap on it would.
        host.show(shadowOf(progress.contentIntent).getSavedIntent());
        assertTrue(host.current instanceof Act_cancel_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the cancel screen to finish after the Yes answer.
        until(host, () -> host.current.isFinishing());
        // Resuming the server lets the hanging request return, so the download can notice the
        // cancel and end.
        signalBackend("-CONT");
        // Points Host back at the museum screen, so until's steps and its failure message concern
        // it.
        host.current = museum;
        // After the cancel the notification is gone and the icon is back to the plain download
        // drawable.
        until(host, () -> notifications().getNotification((int) id) == null && iconIs(museum, R.drawable.icon_download));
        assertEquals(View.GONE, museum.findViewById(R.id.frag_home_pbar_download).getVisibility());
        // The cancelled museum must not be marked as downloaded.
        assertFalse(AppUtils.isMuseumDownloaded(app(), id));
    }

    @Test
    public void withoutWifiTheDownloadIsQueuedAndRunsWhenWifiComesBack() throws Exception {
        Host host = new Host();
        network(false);
        Act_museum museum = openMuseum(host, 1);
        museum.findViewById(R.id.frag_home_img_download).performClick();
        // On mobile data only, the tap answers with a toast that the download will wait for Wi-Fi,
        // and posts no notification.
        until(host, () -> app().getString(R.string.will_download_wifi).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(notifications().getAllNotifications().isEmpty());

        // The system tells the receivers registered for connectivity changes: mobile data is not enough
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(false)));
        host.step();
        // started consumes the queue of started services, so null here means mobile data started
        // no download.
        assertNull(started(DownloadService.class));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(true)));
        host.step();
        // The Wi-Fi broadcast makes the app request DownloadService; the captured intent is the
        // one it asked for.
        Intent run = started(DownloadService.class);
        assertNotNull(run);
        // Robolectric does not run a started service on its own, so the test builds it from the
        // captured intent and runs handleIntent.
        Robolectric.buildIntentService(DownloadService.class, run).create().handleIntent();
        until(host, () -> notifications().getNotification(1) == null && AppUtils.isMuseumDownloaded(app(), 1));
        assertTrue(new File(app().getExternalFilesDir(null), "1" + locale() + "/audio" + flat("/media/audio/artwork_101.wav")).length() > 0);
        // The queued download list is empty once the run completes.
        assertTrue(AppUtils.loadDownloadTodo(app()).isEmpty());
    }

    @Test
    public void deletingTheFilesInSettingsLeavesTheMuseumOnlineOnly() throws Exception {
        Host host = new Host();
        network(true);
        Act_museum museum = openMuseum(host, 1);
        museum.findViewById(R.id.frag_home_img_download).performClick();
        until(host, () -> iconIs(museum, R.drawable.icon_museum_download_completed));
        Activity settings = host.show(new Intent(app(), Act_settings.class));
        // The delete control asks for confirmation; the next line answers Yes.
        settings.findViewById(R.id.settings_txt_delete_files).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(host, () -> app().getString(R.string.delete_completed).equals(ShadowToast.getTextOfLatestToast()));
        // The museum's whole "<id><locale>" directory under external files is removed, not only
        // its contents.
        assertFalse(new File(app().getExternalFilesDir(null), "1" + locale()).exists());
        assertFalse(AppUtils.isMuseumDownloaded(app(), 1));

        // Opened with Wi-Fi, the museum offers the download icon again.
        assertTrue(iconIs(openMuseum(host, 1), R.drawable.icon_download));
        network(null);
        // The name extra is left out and openMuseum is not used, since it would wait for a name
        // that never appears without network or a copy.
        host.show(new Intent(app(), Act_museum.class).putExtra("museum_id", 1L));
        until(host, () -> Host.describe(host.current).contains(app().getString(R.string.no_internet_error)));
    }

    @Test
    public void imagesArePrefetchedOnlyOnWifi() throws Exception {
        Host host = new Host();
        // The expected prefetch path for museum 10's preview image, built the same way as other
        // image paths.
        File preview = new File(app().getExternalFilesDir(null), locale() + flat("/media/img/lite_10.png"));
        Intent lite = new Intent(app(), Act_museum_lite.class).putExtra("museum_id", 10L).putExtra("museum_name", "Photographer's House");
        network(false);
        Activity first = host.show(lite);
        // The lite screen has loaded its data once the address text shows.
        until(host, () -> Host.texts(first.getWindow().getDecorView()).contains("Via Tortona 10, Milan"));
        // One more step gives a prefetch the chance to run before the file is checked.
        host.step();
        assertFalse(preview.exists());
        network(true);
        // Reopened on Wi-Fi, the same screen writes the preview file.
        host.show(lite);
        until(host, () -> preview.length() > 0);
    }

    // ---- the device's part ---------------------------------------------------------------------

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String locale() {
        // Configuration.locale's string form, e.g. "en_US", is part of every storage path the
        // tests check.
        return app().getResources().getConfiguration().locale.toString();
    }

    /** A backend URL as the app flattens it into a local file name. */
    static String flat(String path) {
        return ("http://127.0.0.1:" + TestBackend.PORT + path).replace("/", "").replace(":", "");
    }

    /** The device's network: Wi-Fi (true), mobile data only (false) or none (null). */
    static NetworkInfo network(Boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi counts as connected only for TRUE; both false and null leave it disconnected.
        boolean on = Boolean.TRUE.equals(wifi);
        NetworkInfo w = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Mobile data is connected whenever wifi is non-null, so in the Wi-Fi case both networks
        // report connected.
        NetworkInfo.State mobile = wifi == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        NetworkInfo m = ShadowNetworkInfo.newInstance(wifi == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, wifi != null, mobile);
        // The active network is none for null, Wi-Fi for true and mobile for false.
        shadowOf(cm).setActiveNetworkInfo(wifi == null ? null : on ? w : m);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        // Returns the active NetworkInfo, null when there is none, so callers can pass it as a
        // connectivity broadcast's extra.
        return wifi == null ? null : on ? w : m;
    }

    /** Opens a museum as the museum lists do and closes the one-time overlay the way a user does. */
    static Act_museum openMuseum(Host host, long id) throws InterruptedException {
        return openMuseum(host, id, MUSEUM);
    }

    static Act_museum openMuseum(Host host, long id, String name) throws InterruptedException {
        // The cast relies on host.show returning the activity created for this intent.
        Act_museum museum = (Act_museum) host.show(new Intent(app(), Act_museum.class)
                .putExtra("museum_id", id).putExtra("museum_name", name));
        host.step();
        // After one step a one-time tutorial may be in front; a tap on its image closes it and
        // Host is pointed back at the museum.
        if (host.current instanceof Act_single_tutorial) {
            host.current.findViewById(R.id.single_tutorial_img_tutorial).performClick();
            host.current = museum;
        }
        // The name shows in the container only once the museum data has loaded.
        until(host, () -> Host.texts(museum.findViewById(R.id.museum_container)).contains(name));
        return museum;
    }

    /** The next start of the given service the app asked for (the device then runs it). */
    static Intent started(Class<?> service) {
        // getNextStartedService removes each entry it returns, so starts of other services met on
        // the way are dropped, and an empty queue gives null.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    static void until(Host host, BooleanSupplier condition) throws InterruptedException {
        // A 20-second wall-clock budget; the condition is tested once more for the assertion, so a
        // condition met on the last step still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) host.step();
        assertTrue("condition not reached on " + Host.describe(host.current), condition.getAsBoolean());
    }

    static boolean iconIs(Activity museum, int drawable) {
        ImageView icon = museum.findViewById(R.id.frag_home_img_download);
        // isShown also needs every ancestor visible; getCreatedFromResId compares the resource the
        // drawable was loaded from.
        return icon.isShown() && shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable;
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a comparison fails with a message
        // rather than a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Pauses (-STOP) or resumes (-CONT) the backend stand-in this test run started. */
    static void signalBackend(String signal) throws Exception {
        // Walks every descendant process of the test JVM; the method reference cast to Iterable
        // lets the stream be used in a for-each loop.
        for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.current().descendants()::iterator) {
            if (p.info().commandLine().orElse("").contains("server.py")) {
                // Sends the signal through the kill command and waits for it, so the process is
                // paused or resumed before the method returns.
                new ProcessBuilder("kill", signal, String.valueOf(p.pid())).start().waitFor();
            }
        }
    }
}
