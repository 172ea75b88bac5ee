package com.soltelio.artplacemuseum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.location.LocationServices;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part for the app under Robolectric: creates the manifest's content providers
 * as a device does at app start, answers the billing bind with the store stand-in, gives a location fix, starts the launcher activity, runs the main
 * looper while the app's background work answers, grants the permissions an activity asks for as a
 * user would at the prompt, and follows each activity the app starts.
 */
public final class Host {
    public static final double LATITUDE = 45.4642, LONGITUDE = 9.19;
    public Activity current;
    private final List<Activity> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    public Host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            try {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            } catch (RuntimeException e) {
                System.out.println("host: provider " + info.name + " did not start: " + e);
            }
        }
        // The device's store answers the app's billing bind (the stand-in sells nothing)
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                Robolectric.buildService(BillingServiceStandIn.class).create().get().onBind(billing));
        // An install that was opened before: the first-run tutorial and the overlays were seen
        // (TutorialTest and the start command begin from a fresh install instead).
        SharedPreferences.Editor seen = DisplayUtils.getPreferencesEditor(app);
        for (String key : new String[] {"base_tutorial_done", "tutorial_home", "tutorial_museum"}) seen.putBoolean(key, true);
        seen.commit();
        Location fix = new Location("host");
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        LocationServices.setLastLocation(fix);
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names and makes it the current screen. */
    public Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        started.add(current);
        return current;
    }

    /**
     * Runs the app for up to the given time: answers permission prompts and moves to the next
     * activity the current one starts. Returns the activity of the given type once it is the
     * current screen, or null when the time ran out.
     */
    public <T extends Activity> T runUntil(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (type.isInstance(current)) return type.cast(current);
            step();
        }
        return type.isInstance(current) ? type.cast(current) : null;
    }

    /** One turn: the main looper runs 100 ms of app time, then background work gets a moment. */
    public void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity screen = shadowOf(current);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        Intent next = screen.getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(current.getPackageName())) {
            show(next);
        }
        Thread.sleep(20);
    }

    /** Lets the app's background answers still on their way land in the test that started them. */
    public static void drain() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... none) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void none) {
                    done[0] = true;
                }
            }.execute();
            long end = System.currentTimeMillis() + 15000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                } catch (RuntimeException leftover) {
                    // a finished test's screen met an answer meant for it: nothing to check any more
                }
                Thread.sleep(20);
            }
        }
    }

    /** The screen as a person sees it: activity, title, visible texts, and a dialog on top. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName())
                .append(" | title: ").append(activity.getTitle()).append(" | texts:");
        for (String text : texts(activity.getWindow().getDecorView())) sb.append(" [").append(text).append(']');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append(" | dialog:");
            for (String text : texts(dialog.getWindow().getDecorView())) sb.append(" [").append(text).append(']');
        }
        return sb.toString();
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
