/*
 * Robolectric tests that play a user through the account screens by tapping views, typing and
 * pressing dialog buttons. A local HTTP backend started once for the class is also queried
 * directly through api() to check what the app did. A Host object launches and steps the app. open
 * waits until a screen of a given type is on top and pauses the one it covers; back resumes a
 * screen when the top one finishes; until steps the app until a condition holds or 30 seconds
 * pass. Each test makes accounts with unique e-mails built from System.nanoTime, so tests on the
 * shared backend do not collide.
 */
package com.soltelio.artplacemuseum;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.soltelio.artplacemuseum.Push.PushRegistrar;
import com.soltelio.artplacemuseum.activities.*;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import app.museum.task.RegisterTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The account jobs, from the launcher as a user runs them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @After
    public void drain() throws Exception {
        Host.drain();
    }

    /**
     * Broadcast action that backWithProfile counts to know that home has fetched the profile after
     * a login.
     */
    private static final String PROFILE = "com.soltelio.artplacemuseum.ACTION_GET_PROFILE";
    private Host host;
    /**
     * Screens this test paused by hand. Membership keeps every pause paired with one resume and
     * stops a screen being paused twice.
     */
    private final Set<Activity> paused = new HashSet<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        // One backend for the whole class; tests keep apart by using fresh accounts rather than a
        // reset.
        TestBackend.start();
    }

    /** As on a device, the public folders (DCIM) are on the external storage. */
    @Before
    public void storage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        // Tries the form empty, then with a wrong password, and checks that no token was stored
        // before the right password logs in.
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        tap(home, R.id.home_toolbar_img_user);
        Act_login login = open(Act_login.class);
        tap(login, R.id.login_btn_login);
        // Empty fields and a wrong password give the same message.
        until("empty fields refused", () -> dialogText().contains("Wrong e-mail or password"));
        press(BUTTON_POSITIVE);
        type(login, R.id.login_edt_email, email);
        type(login, R.id.login_edt_password, "wrong-pass");
        tap(login, R.id.login_btn_login);
        until("wrong password refused", () -> dialogText().contains("Wrong e-mail or password"));
        press(BUTTON_POSITIVE);
        // A refused login must leave no access token behind.
        assertFalse(DisplayUtils.hasAccessToken(app));
        type(login, R.id.login_edt_password, "first-pass");
        tap(login, R.id.login_btn_login);
        until("logged in", login::isFinishing);
        assertEquals("mail", DisplayUtils.getPreferences(app).getString("loginMode", null));
        // me() asks the backend with the token the app stored, so a matching e-mail proves the
        // token belongs to this account.
        assertEquals(email, me().getString("email"));
    }

    @Test
    public void logInAskedForByAPromptFetchesTheProfile() throws Exception {
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        // The prompt path: its positive button leads to the login screen, which must then report
        // back with a result.
        AppUtils.showLoginRequiredDialog(home, false);
        press(BUTTON_POSITIVE);
        Act_login login = open(Act_login.class);
        type(login, R.id.login_edt_email, email);
        type(login, R.id.login_edt_password, "first-pass");
        tap(login, R.id.login_btn_login);
        until("profile fetched", login::isFinishing);
        // A login started from the prompt ends with RESULT_OK and reload=true, and stores the user
        // locally.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("reload", false));
        assertEquals(email, AppUtils.loadUser(app).getEmail());
    }

    @Test
    public void facebookAndGoogleSignInReachTheProfile() throws Exception {
        Act_home home = launch();
        tap(home, R.id.home_toolbar_img_user);
        Act_login login = open(Act_login.class);
        tap(login, R.id.login_btn_facebook);
        // Facebook sign-in is an activity started for a result with this action; its answer is
        // faked with a token unique to this run.
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.login.LOGIN", asked.intent.getAction());
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-" + System.nanoTime()));
        // Waits for the login screen to close and for home to receive the profile broadcast.
        backWithProfile(home);
        assertEquals("facebook", DisplayUtils.getPreferences(app).getString("loginMode", null));
        tap(home, R.id.home_toolbar_img_user);
        Act_profile profile = open(Act_profile.class);
        // trim, since Act_profile joins name and surname with a space.
        assertEquals("Facebook user", text(profile, R.id.profile_txt_name).trim());

        // Logs out so the next sign-in goes through the login screen again.
        tap(profile, R.id.profile_txt_logout);
        until("logged out", profile::isFinishing);
        back(home);
        tap(home, R.id.home_toolbar_img_user);
        login = open(Act_login.class);
        tap(login, R.id.login_btn_g_plus);
        asked = shadowOf(login).getNextStartedActivityForResult();
        // The Google answer carries an idToken extra instead of an access token.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("idToken", "g-" + System.nanoTime()));
        backWithProfile(home);
        assertEquals("google", DisplayUtils.getPreferences(app).getString("loginMode", null));
        tap(home, R.id.home_toolbar_img_user);
        profile = open(Act_profile.class);
        assertEquals("Google user", text(profile, R.id.profile_txt_name).trim());
        tap(profile, R.id.profile_txt_settings);
        // A Google account has no password of its own, so the change-password row has no click
        // listener.
        assertFalse("no password to change", open(Act_settings.class).findViewById(R.id.settings_txt_change_password).hasOnClickListeners());
    }

    @Test
    public void cancelledOrFailedSignInShowsTheCodesMessages() throws Exception {
        Act_home home = launch();
        tap(home, R.id.home_toolbar_img_user);
        Act_login login = open(Act_login.class);
        tap(login, R.id.login_btn_facebook);
        // A cancelled Facebook result shows the accept_facebook toast and closes the loading
        // dialog.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.accept_facebook), ShadowToast.getTextOfLatestToast());
        assertNull("loading dialog closed", dialog());
        tap(login, R.id.login_btn_facebook);
        // An "error" extra in a successful result is shown verbatim as the toast.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("error", "Login refused"));
        assertEquals("Login refused", ShadowToast.getTextOfLatestToast());
        tap(login, R.id.login_btn_g_plus);
        // A cancelled Google result with this status code maps to the error_google toast.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12501));
        assertEquals(app.getString(R.string.error_google), ShadowToast.getTextOfLatestToast());
        // None of the three attempts closes the login screen or stores a token.
        assertFalse(login.isFinishing() || DisplayUtils.hasAccessToken(app));
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownEmails() throws Exception {
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        tap(home, R.id.home_toolbar_img_user);
        Act_login login = open(Act_login.class);
        // The lost-password link is a clickable span inside the text, so tapSpan fires it.
        tapSpan(login, R.id.login_txt_lost_password);
        type(dialog(), R.id.dialog_lost_password_edt, email);
        press(BUTTON_POSITIVE);
        until("recovered", () -> dialogText().contains(app.getString(R.string.password_recovered)));
        press(BUTTON_POSITIVE);
        tapSpan(login, R.id.login_txt_lost_password);
        // Prefixing "nobody" gives an address no account has.
        type(dialog(), R.id.dialog_lost_password_edt, "nobody" + email);
        press(BUTTON_POSITIVE);
        until("unknown e-mail refused", () -> dialogText().contains("No account has this e-mail"));
    }

    @Test
    public void registerWithAGalleryPhotoAndBirthdateThenLogIn() throws Exception {
        String email = "new" + System.nanoTime() + "@test.example";
        Act_home home = launch();
        tap(home, R.id.home_toolbar_img_user);
        Act_login login = open(Act_login.class);
        tapSpan(login, R.id.login_txt_register);
        Act_register register = open(Act_register.class);
        fill(register, email, "London");
        tap(register, R.id.register_btn_gender_female);
        tap(register, R.id.register_txt_birthdate);
        ((DatePickerDialog) dialog()).updateDate(1990, 0, 5);
        press(BUTTON_POSITIVE);
        assertEquals("05/01/1990", text(register, R.id.register_txt_birthdate));
        tap(register, R.id.register_img_photo);
        until("photo source asked", () -> dialogText().contains(app.getString(R.string.gallery)));
        // In the photo-source dialog the negative button is the gallery and the positive button
        // the camera (see the camera test below).
        press(BUTTON_NEGATIVE);
        IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        // The gallery's answer is the file URI of a 120x80 PNG.
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(120, 80))));
        tap(register, R.id.register_btn_confirm);
        until("registered and logged in", register::isFinishing);
        // A successful registration also closes the login screen under it.
        assertTrue(login.isFinishing());

        JSONObject me = me();
        // The female button is stored as gender "F" and the city as "place".
        assertEquals("Ada Lovelace London F", me.getString("name") + " " + me.getString("surname") + " " + me.getString("place") + " " + me.getString("gender"));
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1990, 0, 5);
        // The birthdate travels as epoch seconds. Subtracting local midnight of the picked day
        // must leave 0 to 86399, so any hour within that day passes: midnight plus 3600 gives
        // 3600.
        long seconds = Long.parseLong(me.getString("birthdate")) - day.getTimeInMillis() / 1000;
        assertTrue("birthdate in seconds: " + me.getString("birthdate"), seconds >= 0 && seconds < 86400);
        // The preview URL must serve the uploaded photo.
        HttpURLConnection photo = (HttpURLConnection) new URL(me.getString("preview")).openConnection();
        assertEquals(200, photo.getResponseCode());
    }

    @Test
    public void registerWithoutAPhotoStillCreatesTheAccount() throws Exception {
        String email = "nophoto" + System.nanoTime() + "@test.example";
        // Runs RegisterTask directly with a null photo and waits up to 15 s for it to finish.
        new RegisterTask(app, app, "Ada", "Lovelace", email, "first-pass", "London", "F", 631497600L, null)
                .execute().get(15, TimeUnit.SECONDS);
        assertTrue(api("authenticate", "email", email, "password", "first-pass").getJSONObject("body").has("access_token"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real decoder, which finds no picture in the file
    public void aPickedFileThatIsNoImageLeavesThePhotoUnset() throws Exception {
        host = new Host();
        Act_register register = (Act_register) host.show(new Intent(app, Act_register.class));
        tap(register, R.id.register_img_photo);
        until("photo source asked", () -> dialogText().contains(app.getString(R.string.gallery)));
        press(BUTTON_NEGATIVE);
        File text = File.createTempFile("photo", ".png");
        // A file named .png whose bytes are not an image.
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // Every field and the birthdate are valid, so the only check left to fail is the photo.
        fill(register, "x" + System.nanoTime() + "@test.example", "London");
        tap(register, R.id.register_txt_birthdate);
        press(BUTTON_POSITIVE);
        tap(register, R.id.register_btn_confirm);
        assertTrue(dialogText().contains(app.getString(R.string.error_register_photo)));
    }

    @Test
    public void registerChecksTheFormInOrderAndTakesACameraPhoto() throws Exception {
        host = new Host();
        Act_register register = (Act_register) host.show(new Intent(app, Act_register.class));
        // The errors are listed in the order the form checks them. Each fix repairs only its own
        // field, so the next tap on confirm shows the next error. The photo check comes last, so
        // its fix is empty.
        int[] errors = {R.string.error_register_username, R.string.error_register_email, R.string.error_register_password,
                R.string.error_register_password_confirm, R.string.error_register_no_birthdate, R.string.error_register_no_city,
                R.string.error_register_photo};
        Runnable[] fixes = {
                () -> { type(register, R.id.register_edt_name, "Ada"); type(register, R.id.register_edt_surname, "Lovelace"); },
                () -> type(register, R.id.register_edt_email, "x" + System.nanoTime() + "@test.example"),
                () -> { type(register, R.id.register_edt_password, "first-pass"); type(register, R.id.register_edt_confirm_password, "other"); },
                () -> type(register, R.id.register_edt_confirm_password, "first-pass"),
                () -> { tap(register, R.id.register_txt_birthdate); press(BUTTON_POSITIVE); },
                () -> type(register, R.id.register_edt_city, "London"),
                () -> { }};
        for (int i = 0; i < errors.length; i++) {
            tap(register, R.id.register_btn_confirm);
            assertTrue(dialogText().contains(app.getString(errors[i])));
            press(BUTTON_POSITIVE);
            fixes[i].run();
        }
        // Registers an activity for the capture intent so the camera choice can resolve.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(register, R.id.register_img_photo);
        until("photo source asked", () -> dialogText().contains(app.getString(R.string.camera)));
        // Choosing a photo asks for READ_MEDIA_IMAGES first.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(register).getLastRequestedPermission().requestedPermissions[0]);
        press(BUTTON_POSITIVE);
        IntentForResult shot = shadowOf(register).getNextStartedActivityForResult();
        // Plays the camera app by writing an 80x120 JPEG to the output URI the register screen
        // handed over.
        try (OutputStream out = app.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(80, 120, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(register).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // A second tap on the photo clears it, so confirm fails on the photo check again.
        tap(register, R.id.register_img_photo);
        tap(register, R.id.register_btn_confirm);
        assertTrue("a second tap clears the photo", dialogText().contains(app.getString(R.string.error_register_photo)));
    }

    @Test
    public void profileShowsTheUserAndLeadsToSettings() throws Exception {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The backend receives the photo as a base64 JPEG in the "photo" field.
        String email = user("Ada", "first-pass", "photo", java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        Act_home home = launch();
        logIn(home, email, "first-pass");
        tap(home, R.id.home_toolbar_img_user);
        Act_profile profile = open(Act_profile.class);
        assertEquals("Ada Lovelace", text(profile, R.id.profile_txt_name));
        assertEquals(email, text(profile, R.id.profile_txt_email));
        ImageView photo = profile.findViewById(R.id.profile_img_photo);
        // The placeholder is kept so the wait below ends only once Picasso has put a real bitmap
        // in its place.
        Drawable placeholder = photo.getDrawable();
        until("photo shown", () -> photo.getDrawable() != placeholder && photo.getDrawable() instanceof BitmapDrawable);
        tap(profile, R.id.profile_txt_settings);
        open(Act_settings.class);
    }

    @Test
    public void logOutFromTheProfile() throws Exception {
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        logIn(home, email, "first-pass");
        tap(home, R.id.home_toolbar_img_user);
        Act_profile profile = open(Act_profile.class);
        tap(profile, R.id.profile_txt_logout);
        until("logged out", profile::isFinishing);
        // Logging out removes the stored token.
        assertFalse(DisplayUtils.hasAccessToken(app));
        back(home);
        tap(home, R.id.home_toolbar_img_user);
        // Logged out, the user button leads to the login screen instead of the profile.
        open(Act_login.class);
    }

    @Test
    public void changePasswordRefusesAWrongOldOneThenLogsInWithTheNewOne() throws Exception {
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        logIn(home, email, "first-pass");
        tap(home, R.id.home_toolbar_img_user);
        Act_profile profile = open(Act_profile.class);
        tap(profile, R.id.profile_txt_settings);
        Act_settings settings = open(Act_settings.class);
        tap(settings, R.id.settings_txt_change_password);
        Act_change_password change = open(Act_change_password.class);
        type(change, R.id.change_password_old, "first-pass");
        // A new password under 8 characters is refused with a toast.
        type(change, R.id.change_password_new, "short");
        tap(change, R.id.change_password_btn_confirm);
        assertEquals(app.getString(R.string.new_password_must_be_8), ShadowToast.getTextOfLatestToast());
        type(change, R.id.change_password_old, "wrong-pass");
        type(change, R.id.change_password_new, "second-pass");
        tap(change, R.id.change_password_btn_confirm);
        until("wrong old password refused", () -> dialogText().contains("The old password is wrong"));
        // A refusal from the server keeps the screen open so the old password can be retyped.
        assertFalse(change.isFinishing());
        press(BUTTON_POSITIVE);
        type(change, R.id.change_password_old, "first-pass");
        tap(change, R.id.change_password_btn_confirm);
        until("changed", change::isFinishing);
        assertEquals(app.getString(R.string.password_changed_successfuly), ShadowToast.getTextOfLatestToast());
        // After the change the old password no longer authenticates.
        assertTrue(api("authenticate", "email", email, "password", "first-pass").has("error"));

        // Change-password has closed; settings is finished by hand to return to the profile for
        // logging out.
        back(settings).finish();
        back(profile);
        tap(profile, R.id.profile_txt_logout);
        back(home);
        logIn(home, email, "second-pass");
        assertTrue(DisplayUtils.hasAccessToken(app));
    }

    @Test
    public void settingsPushSwitchRegistersAndUnregistersTheToken() throws Exception {
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        logIn(home, email, "first-pass");
        Act_settings settings = settings(home);
        tap(settings, R.id.settings_switch_push);
        // Push registration runs in a started service, which this test runs itself.
        runStartedServices();
        until("push on", () -> PushRegistrar.isPushEnabled(app));
        // The backend holds one push token for the account after the switch turns on, and none
        // after it turns off.
        assertEquals(1, api("getPushTokens", "access_token", DisplayUtils.getAccessToken(app)).getJSONArray("body").length());
        tap(settings, R.id.settings_switch_push);
        until("push off", () -> !PushRegistrar.isPushEnabled(app));
        assertEquals(0, api("getPushTokens", "access_token", DisplayUtils.getAccessToken(app)).getJSONArray("body").length());
    }

    @Test
    public void settingsSwitchesRowsAndDeleteFiles() throws Exception {
        String email = user("Ada", "first-pass");
        Act_home home = launch();
        logIn(home, email, "first-pass");
        // A museum data file for the delete row to remove.
        File museum = new File(app.getFilesDir(), "dataMuseum1en");
        assertTrue(museum.createNewFile());
        Act_settings settings = settings(home);
        tap(settings, R.id.settings_switch_wifi);
        tap(settings, R.id.settings_switch_audio);
        tap(settings, R.id.settings_switch_vibrate);
        // One tap turns each switch off, so all three start on.
        assertFalse(AppUtils.isWifiOnlyDownload(app) || AppUtils.isAudioEnabled(app) || AppUtils.isVibrateEnabled(app));

        tap(settings, R.id.settings_layout_change_language);
        // On this device the language row opens the system LanguageSettings class.
        assertEquals("com.android.settings.LanguageSettings", shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings, R.id.settings_layout_privacy);
        assertEquals("https://museum-app.example/terms-conditions", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, R.id.settings_layout_beacon_control_time);
        ListView menu = find(popup(), ListView.class);
        // The second entry of the latency menu stores 3000 ms and shows latency_low.
        menu.performItemClick(null, 1, 0);
        assertEquals(3000, DisplayUtils.getPreferences(app).getInt("time_beacon", 0));
        assertEquals(app.getString(R.string.latency_low), text(settings, R.id.settings_txt_beacon_control_time));

        tap(settings, R.id.settings_txt_show_tutorial);
        Act_tutorial tutorial = open(Act_tutorial.class);
        // Opened from settings, the tutorial is not the first-run one.
        assertFalse(tutorial.getIntent().getBooleanExtra("firstTime", true));
        tutorial.onBackPressed();
        back(settings);
        assertEquals(app.getString(R.string.app_name) + " v.1.0", text(settings, R.id.settings_txt_licenses));
        tap(settings, R.id.settings_txt_licenses);
        open(Act_licenses.class).onBackPressed();
        back(settings);

        tap(settings, R.id.settings_txt_delete_files);
        press(BUTTON_POSITIVE);
        // The delete row removes the museum data files after confirmation.
        assertFalse(museum.exists());
        assertEquals(app.getString(R.string.delete_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageRowOpensTheLocaleSettingsWhereTheSettingsClassIsMissing() throws Exception {
        host = new Host();
        Act_settings settings = (Act_settings) host.show(new Intent(app, Act_settings.class));
        // With activity checking on, an intent nothing resolves cannot be started. The
        // LanguageSettings class is then missing, and the row falls back to
        // ACTION_LOCALE_SETTINGS, registered just below.
        shadowOf(app).checkActivities(true);
        ResolveInfo locale = new ResolveInfo();
        locale.activityInfo = new ActivityInfo();
        locale.activityInfo.packageName = "com.android.settings";
        locale.activityInfo.name = "LocalePicker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS), locale);
        tap(settings, R.id.settings_layout_change_language);
        assertEquals(android.provider.Settings.ACTION_LOCALE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void hiddenBeaconTimingAndRotateOpenByTheirIntents() throws Exception {
        host = new Host();
        Act_easter_settings easter = (Act_easter_settings) host.show(new Intent(app, Act_easter_settings.class));
        // The hidden screen shows the beacon time in seconds. Picking 7 stores 7000 ms.
        assertEquals("5", text(easter, R.id.settings_txt_beacon_control_time));
        tap(easter, R.id.settings_layout_beacon_control_time);
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(7);
        press(BUTTON_POSITIVE);
        assertEquals("7", text(easter, R.id.settings_txt_beacon_control_time));
        assertEquals(7000, DisplayUtils.getPreferences(app).getInt("time_beacon", 0));

        // a resource URI: the file and content URIs a device would hand need a native image decoder
        Intent show = new Intent(app, Act_rotate.class).putExtra("uri", "android.resource://" + app.getPackageName() + "/" + R.drawable.img_upload_photo);
        Act_rotate rotate = (Act_rotate) host.show(show);
        tap(rotate, R.id.rotate_img_rotate);
        // One tap on rotate turns the image by 90 degrees.
        assertEquals(90f, rotate.findViewById(R.id.rotate_img_image).getRotation(), 0);
        tap(rotate, R.id.rotate_img_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
        // The result names the rotated image through the app's provider path for the cache file
        // "redimensioned", which must exist and not be empty.
        assertEquals("content://com.soltelio.artplacemuseum.provider/cache/redimensioned", shadowOf(rotate).getResultIntent().getStringExtra("outputUri"));
        assertTrue(new File(app.getCacheDir(), "redimensioned").length() > 0);
    }

    @Test
    public void rotateOfAnImageThatCannotBeOpenedReturnsNoFile() throws Exception {
        host = new Host();
        // Points at a cache file that does not exist.
        Intent show = new Intent(app, Act_rotate.class).putExtra("uri", Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")).toString());
        Act_rotate rotate = (Act_rotate) host.show(show);
        tap(rotate, R.id.rotate_img_ok);
        assertTrue(rotate.isFinishing());
        // An image that cannot be read ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rotate).getResultCode());
    }

    // ---- playing the user and the device ------------------------------------------------------

    /** From the launcher to the home screen. */
    private Act_home launch() throws Exception {
        host = new Host();
        host.launch();
        return open(Act_home.class);
    }

    /** Runs the app until a screen of the type is on top; the screen it covers is paused, as on a device. */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        // Taken before runUntil, which moves host.current to the new top screen.
        Activity covered = host.current;
        T shown = host.runUntil(type, 30000);
        assertNotNull(type.getSimpleName() + " not reached: " + Host.describe(host.current), shown);
        // Pauses the covered screen only when it is a different screen and not already paused.
        if (covered != shown && paused.add(covered)) InstrumentationRegistry.getInstrumentation().callActivityOnPause(covered);
        return shown;
    }

    /** The top screen is closing: it is paused and the one below comes back to the front. */
    private <T extends Activity> T back(T screen) throws Exception {
        // The top screen must be finishing first. It is then paused, and the screen below is
        // resumed only if this test paused it.
        until("top screen closed", host.current::isFinishing);
        if (paused.add(host.current)) InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.current);
        if (paused.remove(screen)) InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // Set by hand, since the closing screen's finish does not move host.current.
        host.current = screen;
        return screen;
    }

    /** Login screen from home's user button; home comes back with the profile loaded. */
    private void logIn(Act_home home, String email, String password) throws Exception {
        tap(home, R.id.home_toolbar_img_user);
        Act_login login = open(Act_login.class);
        type(login, R.id.login_edt_email, email);
        type(login, R.id.login_edt_password, password);
        tap(login, R.id.login_btn_login);
        backWithProfile(home);
    }

    private void backWithProfile(Act_home home) throws Exception {
        until("logged in", host.current::isFinishing);
        // Counted before going back, so only a broadcast sent after this point ends the wait.
        int sent = broadcasts(PROFILE);
        back(home);
        until("profile loaded", () -> broadcasts(PROFILE) > sent);
        // One more step lets home act on the broadcast it just received.
        host.step();
    }

    /** Settings, reached from home through the profile. */
    private Act_settings settings(Act_home home) throws Exception {
        tap(home, R.id.home_toolbar_img_user);
        tap(open(Act_profile.class), R.id.profile_txt_settings);
        return open(Act_settings.class);
    }

    /** Runs the app until the condition holds, for at most 30 s. */
    private void until(String what, BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time. Each loop steps the app once, and a timeout fails with
        // the top screen described.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what + " | " + Host.describe(host.current), System.currentTimeMillis() < end);
            host.step();
        }
    }

    private int broadcasts(String action) {
        // Counts every broadcast with this action sent so far in the test.
        return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** The device runs the services the app started. */
    private void runStartedServices() throws Exception {
        // Drains the queue of started services; each is created and started with start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, started).create().startCommand(0, 1);
        }
    }

    private static void tap(Activity screen, int id) {
        // performClick runs the click listener at once, on the test thread.
        screen.findViewById(id).performClick();
    }

    private static void type(Object screen, int id, String text) {
        // Works on an activity or a dialog; anything else is taken to be a Dialog.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tapSpan(Activity screen, int id) {
        // Fires the first clickable span, so the view's text must be Spanned and hold at least
        // one.
        TextView view = screen.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText() {
        Dialog dialog = dialog();
        // Joins every text in the dialog's window, or returns "" with no dialog, so contains
        // checks simply fail.
        return dialog == null ? "" : String.join(" ", Host.texts(dialog.getWindow().getDecorView()));
    }

    /**
     * Handles both AppCompat and framework alert dialogs. Idling the main looper afterwards lets
     * the click's posted work run.
     */
    private static void press(int which) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window a popup menu opened last. */
    private static View popup() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Application.WINDOW_SERVICE))).getViews();
        // The last window added, which is the popup opened most recently.
        return views.get(views.size() - 1);
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first search: returns the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void fill(Act_register register, String email, String city) {
        type(register, R.id.register_edt_name, "Ada");
        type(register, R.id.register_edt_surname, "Lovelace");
        type(register, R.id.register_edt_email, email);
        type(register, R.id.register_edt_password, "first-pass");
        type(register, R.id.register_edt_confirm_password, "first-pass");
        type(register, R.id.register_edt_city, city);
    }

    private static File picture(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    // ---- the backend, asked as any client would ----------------------------------------------

    /** A new account on the backend; returns its unique e-mail. */
    private static String user(String name, String password, String... more) throws Exception {
        String email = name.toLowerCase() + System.nanoTime() + "@test.example";
        String[] pairs = {"email", email, "password", password, "name", name, "surname", "Lovelace"};
        // Extra name/value pairs follow the fixed ones, for example "photo" with base64 data.
        api("register", java.util.stream.Stream.concat(java.util.Arrays.stream(pairs), java.util.Arrays.stream(more)).toArray(String[]::new));
        return email;
    }

    /** The profile the backend keeps for the token the app stored. */
    private JSONObject me() throws Exception {
        // The backend wraps the profile in a "body" field.
        return api("getProfile", "access_token", DisplayUtils.getAccessToken(app)).getJSONObject("body");
    }

    private static JSONObject api(String name, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs alternate name and value, so the count must be even. Only values are URL-encoded:
        // ("email", "a@b") becomes "email=a%40b".
        for (int i = 0; i < pairs.length; i += 2)
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        // setDoOutput makes HttpURLConnection send a POST.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + TestBackend.PORT + "/api/" + name).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
        // Error answers are read from the error stream, so a refusal parses into JSON like a
        // success.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }
}
