/*
 * Robolectric tests of push notifications against the local test server, reusing the app,
 * notifications, started, until and text helpers from DownloadTest. The first test answers yes to
 * the home screen's question, runs the RegistrationIntentService it started by hand, and checks
 * through registered that the server now holds the instance token; switching push off in settings
 * must then remove the token. The second test feeds a message to FcmReceiverListener and follows
 * its notification's tap intent to Act_splash.
 */
package com.soltelio.artplacemuseum;

import static com.soltelio.artplacemuseum.DownloadTest.app;
import static com.soltelio.artplacemuseum.DownloadTest.notifications;
import static com.soltelio.artplacemuseum.DownloadTest.started;
import static com.soltelio.artplacemuseum.DownloadTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;
import com.soltelio.artplacemuseum.Push.FcmReceiverListener;
import com.soltelio.artplacemuseum.Push.PushRegistrar;
import com.soltelio.artplacemuseum.Push.RegistrationIntentService;
import com.soltelio.artplacemuseum.activities.Act_home;
import com.soltelio.artplacemuseum.activities.Act_settings;
import com.soltelio.artplacemuseum.activities.Act_splash;
import com.soltelio.artplacemuseum.activities.Act_tutorial;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Push: the token registered from the home question and dropped in settings; a message's notification opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void homeQuestionRegistersTheTokenAndSettingsUnregistersIt() throws Exception {
        Host host = new Host();
        host.show(new Intent(app(), Act_home.class));
        // The question dialog is the latest dialog right after Act_home is shown.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("Do you want to enable push notifications?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // started returns the Intent the positive button sent to RegistrationIntentService; the
        // service is then built and handleIntent is called directly, so the registration finishes
        // before the checks.
        Intent register = started(RegistrationIntentService.class);
        assertNotNull(register);
        Robolectric.buildIntentService(RegistrationIntentService.class, register).create().handleIntent();
        // The token read from InstanceID with these arguments is the one the server is asked
        // about, both here and after push is turned off.
        String token = InstanceID.getInstance(app()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertTrue(PushRegistrar.isPushEnabled(app()));
        assertTrue(registered(token));

        Activity settings = host.show(new Intent(app(), Act_settings.class));
        CompoundButton push = settings.findViewById(R.id.settings_switch_push);
        assertTrue(push.isChecked());
        // Clicking the checked switch turns push off; until waits for the flag to clear before the
        // server is asked again.
        push.performClick();
        until(host, () -> !PushRegistrar.isPushEnabled(app()));
        assertFalse(registered(token));
    }

    @Test
    public void aMessageShowsNotificationOneWhoseTapOpensTheApp() throws Exception {
        Host host = new Host();
        FcmReceiverListener listener = Robolectric.buildService(FcmReceiverListener.class).create().get();
        listener.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("message", "New drawings on show from today").build());
        // The message's notification is expected under id 1, with the message as its text and the
        // app name as its title.
        Notification shown = notifications().getNotification(1);
        assertEquals("New drawings on show from today", DownloadTest.text(shown));
        assertEquals(app().getString(R.string.app_name), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // The saved Intent behind the content intent is shown directly; it must land on Act_splash
        // and carry fromNotification set to true.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(host.show(tap) instanceof Act_splash);
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // The splash then moves on to either the tutorial or home, and the wait lets that happen
        // before the test ends.
        until(host, () -> host.current instanceof Act_tutorial || host.current instanceof Act_home);
    }

    /** Asks the backend stand-in whether it keeps the push token. */
    static boolean registered(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestBackend.PORT
                + "/api/hasPushToken?token=" + token).openConnection();
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("body").getBoolean("registered");
        }
    }
}
