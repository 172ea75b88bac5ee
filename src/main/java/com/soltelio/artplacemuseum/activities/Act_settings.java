/*
 * Presents the app's preferences as switches and tappable rows, and applies each change the moment
 * it is made. onCreate reads the current values through AppUtils and PushRegistrar before
 * attaching the change listeners. It then wires rows that open other screens, the system language
 * settings, a web page, or a popup for the beacon timing choice. onResume decides, each time the
 * screen returns, whether the change password and delete files rows are active, based on the
 * stored login mode and the files on disk. A Mixpanel instance is created at the end of onCreate
 * and flushed when the activity is destroyed.
 */
package com.soltelio.artplacemuseum.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.Push.PushRegistrar;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.io.File;

public class Act_settings extends AppCompatActivity {

    private Toolbar toolbar;
    private SwitchCompat wifiSwitch;
    private SwitchCompat audioSwitch;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat pushSwitch;
    private LinearLayout beaconTimeLayout;
    private TextView changePasswordText;
    private TextView beaconTimeText;
    private TextView deleteFilesText;
    private TextView tutorialText;
    private TextView licensesText;
    private LinearLayout privacyLayout;
    private LinearLayout languageLayout;

    /**
     * Assigned at the end of onCreate; onDestroy checks it for null before flushing.
     */
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        toolbar = findViewById(R.id.settings_toolbar);

        wifiSwitch = findViewById(R.id.settings_switch_wifi);
        audioSwitch = findViewById(R.id.settings_switch_audio);
        vibrateSwitch = findViewById(R.id.settings_switch_vibrate);
        pushSwitch = findViewById(R.id.settings_switch_push);

        changePasswordText = findViewById(R.id.settings_txt_change_password);
        deleteFilesText = findViewById(R.id.settings_txt_delete_files);
        tutorialText = findViewById(R.id.settings_txt_show_tutorial);
        licensesText = findViewById(R.id.settings_txt_licenses);
        privacyLayout = findViewById(R.id.settings_layout_privacy);
        languageLayout = findViewById(R.id.settings_layout_change_language);
        beaconTimeLayout = findViewById(R.id.settings_layout_beacon_control_time);
        beaconTimeText = findViewById(R.id.settings_txt_beacon_control_time);

        // Switch states are set before any listener is attached, so these initial setChecked calls
        // do not write the same value back or start a push registration.
        if(AppUtils.isWifiOnlyDownload(this))
            wifiSwitch.setChecked(true);
        else
            wifiSwitch.setChecked(false);

        if(AppUtils.isAudioEnabled(this))
            audioSwitch.setChecked(true);
        else
            audioSwitch.setChecked(false);

        if(AppUtils.isVibrateEnabled(this))
            vibrateSwitch.setChecked(true);
        else
            vibrateSwitch.setChecked(false);

        // Push state is read from PushRegistrar rather than AppUtils, using the application
        // context.
        if(PushRegistrar.isPushEnabled(getApplicationContext()))
            pushSwitch.setChecked(true);
        else
            pushSwitch.setChecked(false);


        // Each toggle is saved at once with no save or cancel step, so leaving the screen keeps
        // whatever was last switched.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setWifiOnlyDownload(Act_settings.this, isChecked);
            }
        });

        // Turning push on starts a registration and turning it off unregisters the token
        // asynchronously; both calls receive the application context.
        pushSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked)
                PushRegistrar.startRegistration(getApplicationContext());
            else
                PushRegistrar.unregisterTokenAsync(getApplicationContext());
        });

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setAudioEnabled(Act_settings.this, isChecked);
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setVibrateEnabled(Act_settings.this, isChecked);
            }
        });

        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the language screen of the system settings app by explicit package and
                // class name, or by the standard locale action where that class is missing.
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("com.android.settings","com.android.settings.LanguageSettings");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
                }
            }
        });

        tutorialText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent tuto = new Intent(Act_settings.this, Act_tutorial.class);
                // Passes firstTime as false, marking this launch as coming from settings.
                tuto.putExtra("firstTime", false);
                startActivity(tuto);
            }
        });

        licensesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Act_settings.this, Act_licenses.class);
                startActivity(intent);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the terms page address to whatever app handles ACTION_VIEW.
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://museum-app.example/terms-conditions"));
                startActivity(webIntent);
            }
        });

        // Tapping the beacon timing row opens the popup built in showLatencyMenu, which is
        // anchored to this row.
        beaconTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLatencyMenu();
            }
        });

        // Replaces the licenses row text with the app name, " v." and the installed versionName;
        // if the package lookup throws, the layout's text stays and the stack trace is printed.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            licensesText.setText(getString(R.string.app_name) +" v." + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }

        // The toolbar must be installed as the support action bar before getSupportActionBar()
        // returns it for the calls that follow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mixpanel = AppUtils.initMixpanel(this, getString(R.string.mixpanel_settings));
    }

    @Override
    public void onDestroy() {
        // flush sends any queued Mixpanel events before the activity goes away.
        if (mixpanel != null) {
            mixpanel.flush();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home item closes this screen; every item, home included, still goes on to
        // the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so coming back from another screen refreshes which rows are
        // active.
        SharedPreferences sp = DisplayUtils.getPreferences(this);
        // Only the mail login mode enables change password; a missing loginMode key falls back to
        // a non-mail default, so the row is greyed and its listener removed.
        if(sp.getString("loginMode", "facebook").equals("mail")) {
            if(changePasswordText != null) {
                changePasswordText.setTextColor(getResources().getColor(R.color.black));
                changePasswordText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Act_settings.this, Act_change_password.class);
                        startActivity(intent);
                    }
                });
            }
        }

        else if(changePasswordText != null) {
            changePasswordText.setTextColor(getResources().getColor(R.color.grey_dark_light));
            // Removing the listener, not just greying the text, is what makes the row ignore taps.
            changePasswordText.setOnClickListener(null);
        }

        // Delete files is active only when hasLocalData finds something on disk.
        if(hasLocalData()) {
            deleteFilesText.setTextColor(getResources().getColor(R.color.black));
            deleteFilesText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDeleteFiles();
                }
            });
        }
        else {
            deleteFilesText.setTextColor(getResources().getColor(R.color.grey_dark_light));
            deleteFilesText.setOnClickListener(null);
        }

        AppUtils.logScreenView(this, getString(R.string.analytics_act_settings));
    }

    /**
     * Returns true if the internal files directory holds any entry whose name contains dataMuseum.
     * Only when it holds none does it look for any subdirectory under
     * AppUtils.getExternalFilesPath. If listing the internal directory returns null, the external
     * path is never checked and the result is false. For example, internal files a.json and b.png
     * plus an external folder named rooms give true, through the second loop.
     */
    public boolean hasLocalData() {

        boolean result = false;
        File dataDir = getFilesDir();

        File[] directoryL = dataDir.listFiles();
        if(directoryL != null) {
            for (File file : directoryL) {
                if (file.getName().contains("dataMuseum")) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                File sdDir = new File(AppUtils.getExternalFilesPath(getApplicationContext()));
                directoryL = sdDir.listFiles();
                if(directoryL != null) {
                    for (File file : directoryL) {
                        if (file.isDirectory()) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks before deleting. Only the listener paired with R.string.yes calls
     * AppUtils.clearMuseumCache, then greys the delete row and drops its listener, so the row
     * stays inert until onResume finds data again. The listener paired with R.string.no only
     * dismisses the dialog.
     */
    public void confirmDeleteFiles() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.delete_files_ask)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.clearMuseumCache(Act_settings.this);
                        deleteFilesText.setTextColor(getResources().getColor(R.color.grey_dark_light));
                        deleteFilesText.setOnClickListener(null);

                        Toast.makeText(Act_settings.this, R.string.delete_completed, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
        ;
        builder.show();
    }

    public void showLatencyMenu() {
        // The popup opens on the beacon timing row and is aligned to its right edge.
        PopupMenu popup = new PopupMenu(this, beaconTimeLayout, Gravity.RIGHT);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.latency_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // latency_normal stores 5000 and latency_low stores 3000 under time_beacon; apply
                // writes asynchronously.
                switch (item.getItemId()) {

                    case R.id.latency_normal:
                        DisplayUtils.getPreferencesEditor(getApplicationContext()).
                                putInt("time_beacon", 5000).apply();
                        break;

                    case R.id.latency_low:
                        DisplayUtils.getPreferencesEditor(getApplicationContext()).
                                putInt("time_beacon", 3000).apply();
                        break;
                }

                // The row label takes the chosen item's title for any item, including one that
                // matches neither case and stores nothing.
                beaconTimeText.setText(item.getTitle());
                return true;
            }
        });

        popup.show();
    }
}
