/*
 * Runs an in-app purchase for one museum through the Play billing service and records how long the
 * purchase stays valid. bindBillingService must be called, and the connection established, before
 * launchPurchase, and the activity must forward its activity result to onPurchaseResult. That
 * method checks the returned purchase data and hands it to verifyPurchase, which on a background
 * thread posts it to the server, stores the returned expiry in a private file and broadcasts the
 * outcome. isPurchased later reads that file, so saveExpiry and isPurchased share its name and
 * serialized format.
 */
package com.soltelio.artplacemuseum.cc;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.soltelio.artplacemuseum.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.util.AppLog;

public class PurchaseManager {
    private Activity activity;
    private IInAppBillingService billingService;
    /**
     * Identifies the museum being bought; it names the expiry file and is sent with the receipt to
     * the server.
     */
    private long museumId;
    /**
     * Only one of progressDialog and fallbackDialog is set, depending on the constructor; show and
     * dismiss calls try progressDialog first.
     */
    private ProgressDialog progressDialog;
    private LoadingDialog fallbackDialog;

    /**
     * Chooses which broadcast a successful verification sends: unlock infos when true, start tour
     * when false.
     */
    public boolean unlockInfos;

    public PurchaseManager(Activity activity, long museumId, ProgressDialog progressDialog, boolean unlockInfos) {
        this.activity = activity;
        this.museumId = museumId;
        this.progressDialog = progressDialog;
        this.unlockInfos = unlockInfos;
    }

    public PurchaseManager(Activity activity, long museumId, LoadingDialog progressDialog, boolean unlockInfos) {
        this.activity = activity;
        this.museumId = museumId;
        this.fallbackDialog = progressDialog;
        this.unlockInfos = unlockInfos;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Stays null until the Play Store service binds and is cleared on disconnect; every
            // billing call dereferences it, so calling them while it is null throws
            // NullPointerException.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    public void bindBillingService() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void launchPurchase(String id) {
        try {
            // Asks billing API version 3 for a one-time product purchase intent, passing the
            // user's access token as developer payload; onPurchaseResult later accepts only
            // results whose payload equals that token.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), id, "inapp", DisplayUtils.getAccessToken(activity));
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            if (pendingIntent != null) {
                // Request code 51667 must match the check in onPurchaseResult, otherwise the
                // result is ignored there.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        51667,
                        new Intent(),
                        Integer.valueOf(0),
                        Integer.valueOf(0),
                        Integer.valueOf(0));

                if (progressDialog != null) {
                    progressDialog.show();
                } else if (fallbackDialog != null) {
                    fallbackDialog.show();
                }
            } else {
                // No buy intent came back, so the user sees a generic error and no dialog is
                // shown.
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public void consumePurchase(String purchaseToken) {
        final String token = purchaseToken;
        // Stays -1 in the log when the remote call fails.
        int ConsumeResponse = -1;

        try {
            ConsumeResponse = billingService.consumePurchase(3,activity.getPackageName(), token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        AppLog.log("ConsumeResponse " + Integer.toString(ConsumeResponse));
    }

    public void unbindService() {
        // Unbinding is skipped when the service never connected or has disconnected.
        if (billingService != null) {
            activity.unbindService(serviceConnection);
        }
    }

    public boolean isPurchased() {
        // One file per museum, e.g. museum 42 uses "bought42"; saveExpiry writes the same name.
        String filename = "bought" + Long.toString(museumId);
        File file = activity.getFileStreamPath(filename);
        if (file.exists()) {
            long expires_at;
            try {
                FileInputStream fis = activity.openFileInput(filename);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Reads back the boxed Long written by saveExpiry, a millisecond time compared
                // with the current clock.
                expires_at = (Long)ois.readObject();
                ois.close();
                if (expires_at > System.currentTimeMillis())
                    return true;
                else {
                    // Removing an expired record lets later checks return false from the missing
                    // file without reading it.
                    file.delete();
                    return false;
                }
            } catch (IOException e) {
                return true;
            } catch (ClassNotFoundException e) {
                return true;
            }
        } else {
            return false;
        }
    }

    public void onPurchaseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 51667) {

            if (resultCode == Activity.RESULT_OK) {
                // A missing RESPONSE_CODE extra defaults to 0, which counts as success below.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (responseCode == 0) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        // The purchaseToken is what gets consumed and sent for verification, and
                        // the developerPayload must equal the current access token before either
                        // happens.
                        String sku = jo.getString("purchaseToken");
                        String payload = jo.getString("developerPayload");

                        if (payload.equals(DisplayUtils.getAccessToken(activity))) {
                            consumePurchase(sku);
                            verifyPurchase(purchaseData, dataSignature, sku);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The dialog shown by launchPurchase is dismissed whatever the checks above
                // decided, including a payload mismatch or a JSON parse failure.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                } else if (fallbackDialog != null) {
                    fallbackDialog.dismiss();
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                } else if (fallbackDialog != null) {
                    fallbackDialog.dismiss();
                }
            }
        }
    }

    public void verifyPurchase(String data, String signature, String purchaseToken) {
        final String receipt = data;
        final String token = purchaseToken;
        final String sign = signature;
        // Network work runs on a new thread and reports back only through broadcasts; exceptions
        // are just printed, so a failure sends no broadcast.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    consumePurchase(token);
                    ContentValues params = new ContentValues();
                    params.put("os", "android");
                    params.put("access_token", DisplayUtils.getAccessToken(activity));
                    params.put("receipt", receipt);
                    params.put("museum_id", Long.toString(museumId));
                    params.put("signature", sign);
                    HttpURLConnection conn = ApiClient.openWithMethod(activity, "validatePurchase", params, "POST");

                    // The whole body is read before the status code is checked; each line gets a
                    // trailing newline, removed later by trim.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder responseBuilder = new StringBuilder();
                    while((line = br.readLine()) != null) {
                        responseBuilder.append(line);
                        responseBuilder.append("\n");
                    }
                    int responseCode = conn.getResponseCode();

                    AppLog.log("RESPONSE " + Integer.toString(responseCode));
                    AppLog.log("RESPONSE " + responseBuilder.toString());
                    if (DisplayUtils.isSuccessCode(responseCode)) {
                        String content = responseBuilder.toString().trim();
                        JSONTokener tokener = new JSONTokener(content);
                        JSONObject jdata = new JSONObject(tokener);
                        // A server error is reported on the start-tour action with result -1003
                        // and the error text, and no expiry is saved.
                        if (jdata.has("error")) {
                            // show error
                            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_START_TOUR");
                            intent.setPackage("com.soltelio.artplacemuseum");
                            intent.putExtra("result", -1003);
                            intent.putExtra("error", jdata.getString("error"));
                            activity.sendBroadcast(intent);
                            return;
                        }
                        // The server gives seconds; multiplying by 1000 yields milliseconds
                        // comparable with System.currentTimeMillis, e.g. 3600 becomes 3600000.
                        long expires_at = jdata.getLong("expires_at") * 1000L;

                        // Stored before broadcasting so a receiver that calls isPurchased already
                        // sees the new expiry.
                        saveExpiry(expires_at);
                        if (unlockInfos) {
                            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_UNLOCK_INFOS");
                            intent.setPackage("com.soltelio.artplacemuseum");
                            intent.putExtra("result", 200);
                            activity.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_START_TOUR");
                            intent.setPackage("com.soltelio.artplacemuseum");
                            intent.putExtra("result", 200);
                            activity.sendBroadcast(intent);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        });
        t.start();


    }

    /**
     * Overwrites the museum's file with the expiry as a serialized Long, the form isPurchased
     * casts back to; write errors are only printed.
     */
    private void saveExpiry(long expiry) {
        String filename = "bought" + Long.toString(museumId);
        FileOutputStream fos;
        try {
            fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos;
            oos = new ObjectOutputStream(fos);
            oos.writeObject(expiry);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
