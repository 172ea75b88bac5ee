/*
 * Keeps push state in the default shared preferences under "push_on", with "regid" and
 * "appversion" as related keys, and calls the app API to undo a registration. startRegistration
 * hands registration off to RegistrationIntentService. unregisterTokenAsync runs the blocking
 * unregisterToken off the main thread. Only a 200 response to "unregisterToken" leads to
 * setPushEnabled(false), which clears the flag and deletes the instance ID. Exceptions are printed
 * and leave the stored state as it was.
 */
package com.soltelio.artplacemuseum.Push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

public class PushRegistrar {

    /**
     * Does blocking network I/O, so it must not run on the main thread; unregisterTokenAsync
     * exists for that. The response body is only logged.
     */
    public static void unregisterToken(Context context) {
        try {
            // An empty ContentValues means the request adds no parameters of its own.
            HttpURLConnection conn = ApiClient.openWithMethod(context, "unregisterToken", new ContentValues(), "POST");

            // For error statuses, HttpURLConnection throws IOException here. Those cases end in
            // the IOException branch and never reach the response-code check.
            InputStream is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            int responseCode = conn.getResponseCode();

            DisplayUtils.logMessage("RESPONSE " + Integer.toString(responseCode));
            DisplayUtils.logMessage("RESPONSE " + sb.toString());

            // Any other success-range code leaves push marked as enabled.
            if(responseCode == 200) {
                setPushEnabled(context, false);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when the key has never been written, as on a fresh install.
     */
    public static boolean isPushEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("push_on", false);
    }

    /**
     * Returns at once; the token fetch and the server call run on the service's worker thread.
     */
    public static void startRegistration(Context context) {
        // starting the service
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }

    /**
     * The flag is written first, so it stays false even if deleting the instance ID fails. After
     * such an IOException, "regid" and "appversion" stay in place because the removals are
     * skipped.
     */
    public static void setPushEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("push_on", enabled).apply();
        if(!enabled) {
            try {
                // This is a blocking call, so callers disabling push should do it off the main
                // thread, as unregisterToken does.
                InstanceID.getInstance(context).deleteInstanceID();
                prefs.edit().remove("regid").apply();
                prefs.edit().remove("appversion").apply();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The anonymous AsyncTask holds the passed context until doInBackground returns; onPostExecute
     * does nothing.
     */
    public static void unregisterTokenAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                unregisterToken(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute(null, null, null);
    }
}
