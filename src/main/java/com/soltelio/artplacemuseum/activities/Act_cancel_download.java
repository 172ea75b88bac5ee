/*
 * Opened by tapping the download notification. It asks whether to stop the running download; yes
 * clears the application's canDownload flag, which the download loop checks before each file.
 * Either answer closes the screen.
 */
package com.soltelio.artplacemuseum.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

public class Act_cancel_download extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayUtils.createAlertBuilder(this, getString(R.string.cancel_download_ask))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MuseumSingleton) getApplication()).setCanDownload(false);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();
    }
}
