/*
 * Asks whether the current user's tour for a museum is valid. When it is, the expiry value is
 * cached in a private file named "bought" plus the museum id. parseValidity sets isValid and
 * expiresAt from the payload. doInBackground chooses the result code and calls saveExpiry.
 * onPostExecute broadcasts the result, the error and isValid to the app's own package.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TourValidityTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    private Map<String, Object> response;
    private long museumId;

    private String errorMessage;
    private int result = -1003;
    private boolean isValid = false;
    /**
     * Holds -1 while nothing has been parsed and -2 when the server reported the tour invalid.
     * Otherwise it holds the "expires_at" value from the payload.
     */
    private long expiresAt = -1;

    public TourValidityTask(Context context, Application application, long museumId) {
        this.context = context;
        this.application = application;
        this.museumId = museumId;
    }

    /**
     * Does nothing for -2. Otherwise it writes expiresAt multiplied by 1000, for example 90
     * becomes 90000, as a boxed Long through ObjectOutputStream. A reader must use
     * ObjectInputStream to get it back. MODE_PRIVATE replaces any earlier file for the same
     * museum.
     */
    private void saveExpiry() {
        if (expiresAt != -2) {
            long expDate = expiresAt*1000;
            ObjectOutput out;
            // For example, museum 12 is saved to the file "bought12".
            String fileName = "bought" + Long.toString(museumId);
            try {
                FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                out = new ObjectOutputStream(fileOutputStream);
                out.writeObject(expDate);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Executes remote call and store response
     */
    public void requestValidity() {

        String endpoint = DisplayUtils.getSignature("isTourValid");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("access_token", DisplayUtils.getAccessToken(context));
        args.put("museum_id", Long.toString(museumId));

        response = ApiClient.execute(context, application, "isTourValid", args, -1, false, endpoint, true);
    }

    /**
     * Parses response and save it locally
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestValidity();

        if (response != null) {
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    JSONObject jsonPayload = (JSONObject) response.get("payload");
                    parseValidity(jsonPayload);
                    // -1 means parsing failed, so result stays -1003. Any other value, including
                    // -2, gives 200 and a call to saveExpiry. An invalid tour therefore reports
                    // 200 with isValid false.
                    if (expiresAt == -1) {
                        if (!DisplayUtils.isNetworkAvailable(context)) {
                            result = -1003;
                        }
                    }
                    else {
                        result = 200;
                        saveExpiry();
                    }
                }
            } else {
                result = httpResult;
                errorMessage = (String) response.get("error");
            }

        } else {
            if (DisplayUtils.isNetworkAvailable(context)) {
                result = -1003;
            } else {
                result = -1004;
            }
        }

        return null;
    }


    /**
     * Parse json response and save it
     *
     * @param jsonObject
     */
    public void parseValidity(JSONObject jsonObject) {

        try {

            // isValid is read first. If "isValid" is missing, both fields keep their defaults. If
            // it is true but "expires_at" is missing, isValid stays true while expiresAt stays -1,
            // so the broadcast carries -1003 with isValid true.
            isValid = jsonObject.getBoolean("isValid");

            if (isValid) {
                expiresAt = jsonObject.getLong("expires_at");
            }
            else {
                expiresAt = -2;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute callbacks to notify task completition
     */
    @Override
    protected void onPostExecute(Void result_) {

        if (context != null) {

            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_IS_TOUR_VALID");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", errorMessage);
            // isValid is false unless the payload said true.
            intent.putExtra("isValid", isValid);
            context.sendBroadcast(intent);
        }
    }
}
