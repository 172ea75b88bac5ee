/*
 * Launch screen that checks Play services, then gates entry to Act_home behind an API version
 * check and runtime permissions. With a network, onCreate starts CheckApiVersionTask, whose answer
 * comes back as a broadcast handled by handleApiCheckResult; without one, it goes straight to
 * scheduleNavigation. scheduleNavigation posts a delayed message to the handler, which opens
 * Act_home (on first run Act_tutorial) if the permissions are held and otherwise requests them
 * under code 111.
 * onRequestPermissionsResult then either schedules navigation again or finishes with an alert. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.soltelio.artplacemuseum.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import app.museum.task.CheckApiVersionTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

public class Act_splash extends AppCompatActivity {

    private BroadcastReceiver receiver;

    /**
     * Built with the no-argument constructor, so the handler uses the looper of the thread that
     * creates the activity, the main thread. Only message 0 is acted on; every message still goes
     * on to the superclass.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {

                // On API 33 and above, fine location and READ_MEDIA_IMAGES decide the move to
                // home; coarse location and the Bluetooth permissions are requested too but are
                // not checked here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (DisplayUtils.hasPermission(Act_splash.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            DisplayUtils.hasPermission(Act_splash.this, Manifest.permission.READ_MEDIA_IMAGES)) {
                        Context appContext = getApplicationContext();
                        Intent intent = AppUtils.isTutorialDone(appContext, "base_tutorial_done") ? new Intent(appContext, Act_home.class)
                                : new Intent(appContext, Act_tutorial.class).putExtra("firstTime", true);
                        startActivity(intent);
                        finish();
                    }

                    else {
                        DisplayUtils.requestPermissions(Act_splash.this, new String[]{
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.READ_MEDIA_IMAGES,
                                        android.Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                }, 111
                        );
                    }
                }

                else {
                    // Below API 33, WRITE_EXTERNAL_STORAGE takes the place of READ_MEDIA_IMAGES,
                    // and READ_EXTERNAL_STORAGE is added to the request.
                    if (DisplayUtils.hasPermission(Act_splash.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            DisplayUtils.hasPermission(Act_splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Context appContext = getApplicationContext();
                        Intent intent = AppUtils.isTutorialDone(appContext, "base_tutorial_done") ? new Intent(appContext, Act_home.class)
                                : new Intent(appContext, Act_tutorial.class).putExtra("firstTime", true);
                        startActivity(intent);
                        finish();
                    }

                    else {
                        DisplayUtils.requestPermissions(Act_splash.this, new String[]{
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        android.Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                }, 111
                        );
                    }
                }

            }
            super.handleMessage(msg);

        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex is installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_splash);

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(this);
        // When Play services are missing or unusable, a dialog is shown only for errors the user
        // can resolve, under request code 12312; navigation is not scheduled on this branch.
        if(resultCode != ConnectionResult.SUCCESS) {
            if(api.isUserResolvableError(resultCode)) {
                Dialog dialog = api.getErrorDialog(this, resultCode, 12312);
                dialog.show();
            }

        } else {
            // Services Available
            if(DisplayUtils.isNetworkAvailable(getApplicationContext())) {
                new CheckApiVersionTask(getApplicationContext(), getApplication()).execute();
            }

            else {
                scheduleNavigation();
            }
        }

        IntentFilter filter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_CHECK_API_VERSION");
        // The receiver passes the version check broadcast to handleApiCheckResult.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleApiCheckResult(intent);
            }
        };

        // An IllegalArgumentException from registration is swallowed.
        try {
            this.registerReceiver(receiver, filter);

        } catch(IllegalArgumentException ex) {
            // Ignored
        }

        // Clears every notification this app is showing, then makes sure the notification channel
        // exists.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        AppUtils.createNotificationChannel(getApplicationContext());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        unregisterReceiver(receiver);
        handler.removeMessages(0);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-checks with hasPermission instead of reading grantResults, using the same two
        // permissions per API level as the handler. Success schedules another navigation attempt;
        // failure shows the location message and finishes.
        if(requestCode == 111) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (DisplayUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        DisplayUtils.hasPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                    scheduleNavigation();
                } else {
                    DisplayUtils.showAlertAndFinish(this, getString(R.string.for_using_app_need_access_location));
                }
            }

            else {
                if (DisplayUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        DisplayUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    scheduleNavigation();
                } else {
                    DisplayUtils.showAlertAndFinish(this, getString(R.string.for_using_app_need_access_location));
                }
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Without extras a generic error dialog is shown. With extras, result and error go to
     * DialogHelper.showErrorDialog, and a null return means no error. In that case apiOk, which is
     * true when absent, decides between moving on and showing the update prompt with the message
     * extra.
     */
    public void handleApiCheckResult(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {
            int result = extras.getInt("result");
            String error = extras.getString("error");

            Dialog errorDialog = DialogHelper.showErrorDialog(this, result, error);

            if(errorDialog == null) {
                if(intent.getAction().equals("com.soltelio.artplacemuseum.ACTION_CHECK_API_VERSION")) {
                    boolean apiOk = intent.getBooleanExtra("apiOk", true);

                    if(apiOk) {
                        scheduleNavigation();
                    }

                    else {
                        showUpdateDialog(intent.getStringExtra("message"));
                    }
                }
            }

            else {
                errorDialog.show();
            }
        }

        else {
            Dialog dialog = DialogHelper.showGenericErrorDialog(this);
            dialog.show();
        }
    }

    /**
     * The listener paired with R.string.go_play_store opens the store app through the market
     * scheme and falls back to the web store page when no activity handles it. The listener paired
     * with R.string.cancel continues into the app.
     */
    public void showUpdateDialog(String message) {

        AlertDialog.Builder builder = DisplayUtils.createAlertBuilder(this, message);
        builder.setPositiveButton(R.string.go_play_store, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                scheduleNavigation();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    public void scheduleNavigation() {
        // Each call posts its own message 0 after 1500 milliseconds, so two calls lead to two
        // permission checks and two navigation attempts.
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessageDelayed(msg, 1500);
    }
}
