/*
 * Lets the user set the beacon control time, stored in shared preferences under "time_beacon" in
 * milliseconds (default 5000), through a dialog that shows it in whole seconds. onCreate binds the
 * views, shows the stored value and makes the time row clickable. A click on that row opens
 * showTimePicker, whose Ok button writes the picked value back and calls updateTimeText so the
 * label matches the preference.
 */
package com.soltelio.artplacemuseum.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.concurrent.TimeUnit;

public class Act_easter_settings extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView beaconTimeText;
    private LinearLayout beaconTimeLayout;


    @Override
    public void onClick(View v) {
        // Only clicks on the time row are handled, because that row is the only view given this
        // activity as its listener.
        if(v.getId()==beaconTimeLayout.getId()){
            showTimePicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_easter_settings);

        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        beaconTimeLayout = (LinearLayout) findViewById(R.id.settings_layout_beacon_control_time);
        beaconTimeText = (TextView) findViewById(R.id.settings_txt_beacon_control_time);
        // This call must come after the lookup of beaconTimeText above, since updateTimeText
        // writes into that view.
        updateTimeText();

        beaconTimeLayout.setOnClickListener(this);


        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the screen, but the item is still passed to the superclass and its result is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showTimePicker(){
        int timeBeacon = DisplayUtils.getPreferences(getApplicationContext()).getInt("time_beacon",5000);
        // The conversion truncates, so 5000 ms gives 5, and a stored 5500 would also show as 5.
        int timeBeaconSec = (int) TimeUnit.MILLISECONDS.toSeconds(timeBeacon);

        RelativeLayout rl = new RelativeLayout(this);
        final NumberPicker np = new NumberPicker(this);
        // The picker offers 1 to 20 seconds.
        np.setMaxValue(20);
        np.setMinValue(1);
        np.setValue(timeBeaconSec);

        RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.setLayoutParams(wrapperParams);

        rl.addView(np, numPickerParams);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Select the number (DEFAULT IS 5)");
        alertDialogBuilder.setView(rl);

        // The dialog is not cancelable, so back or a touch outside does not close it; only Ok or
        // Cancel does, and Cancel leaves the preference untouched.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int time = np.getValue();
                        // Seconds are turned back into milliseconds for storage, so picking 7
                        // stores 7000, and the maximum of 20 gives 20000, well within int.
                        int timeMils = (int) TimeUnit.SECONDS.toMillis(time);
                        DisplayUtils.getPreferencesEditor(getApplicationContext()).putInt("time_beacon",timeMils).apply();
                        updateTimeText();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
    public void updateTimeText(){
        int timeBeacon = DisplayUtils.getPreferences(getApplicationContext()).getInt("time_beacon",5000);
        int timeBeaconSec = (int) TimeUnit.MILLISECONDS.toSeconds(timeBeacon);
        // The label shows the stored value in whole seconds, so the default 5000 ms displays as 5.
        beaconTimeText.setText(Integer.toString(timeBeaconSec));
    }

}
