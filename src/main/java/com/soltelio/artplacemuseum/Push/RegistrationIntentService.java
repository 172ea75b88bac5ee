/*
 * Registers the device for push on the IntentService worker thread. onHandleIntent gets a GCM
 * token from InstanceID and passes it to sendTokenToServer, which posts it to the "registerToken"
 * endpoint. Only a 200 response sets "push_on" to true and stores the app's versionCode under
 * "appversion", the same keys PushRegistrar reads and clears. IOException and
 * NameNotFoundException inside sendTokenToServer are caught there and change nothing. Any
 * exception that reaches onHandleIntent turns "push_on" off.
 */
package com.soltelio.artplacemuseum.Push;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The name is given to the IntentService worker thread.
        super("RegIntentService");
    }

    /**
     * Blocking. It reads the whole body before checking the status, and most error statuses
     * surface as IOException from getInputStream.
     */
    public void sendTokenToServer(String refreshedToken) {
        try {


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            PackageInfo pInfo = null;

                // The token is the only parameter sent with the POST.
                ContentValues val  = new ContentValues();
                val.put("token", refreshedToken);
                HttpURLConnection conn = ApiClient.openWithMethod(getApplicationContext(), "registerToken", val, "POST");

                InputStream is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                // The body has already been read at this point, so this returns the cached status.
                int responseCode = conn.getResponseCode();

                DisplayUtils.logMessage("RESPONSE " + Integer.toString(responseCode));
                DisplayUtils.logMessage("RESPONSE " + sb.toString());

                if(responseCode == 200) {
                    // Package info is fetched only after success, with flags 0 since only
                    // versionCode is used.
                    pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    //set push on in shared prefs

                    prefs.edit().putBoolean("push_on", true).apply();
                    prefs.edit().putInt("appversion", pInfo.versionCode).apply();
                }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once for each startService call. Calls are handled one at a time on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            // getToken blocks on the network, which is why this runs in onHandleIntent rather than
            // on the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);

            DisplayUtils.logMessage("RegIntentService GCM Registration Token received");

            sendTokenToServer(token);
        } catch (Exception e) {
            DisplayUtils.logMessage("RegIntentService Failed to complete token refresh");
            sharedPreferences.edit().putBoolean("push_on", false).apply();
        }
    }
}
