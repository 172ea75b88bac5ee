package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a scanned ticket code for one museum to the server. Only an accepted ticket (an expiry in
 * the answer) stores the expiry in the "bought" file and broadcasts 200, which starts the tour or
 * unlocks the artwork infos.
 */
public class ScanPathTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    private Map<String, Object> response;
    private long museumId;
    private String code;
    private boolean unlockInfos;

    private String errorMessage;
    private int result = -1003;
    /**
     * -1 means no expiry was parsed; any other value is the expiry in seconds.
     */
    private long expiresAt = -1;

    public ScanPathTask(Context context, Application application, long museumId, String code, boolean unlockInfos) {
        this.context = context;
        this.application = application;
        this.museumId = museumId;
        this.code = code;
        this.unlockInfos = unlockInfos;
    }

    /**
     * Executes remote call and store response
     */
    public void requestScan() {

        String endpoint = DisplayUtils.getSignature("scanPath");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("access_token", DisplayUtils.getAccessToken(context));
        args.put("museum_id", Long.toString(museumId));
        args.put("code", code);

        response = ApiClient.execute(context, application, "scanPath", args, -1, false, endpoint, false);
    }

    @Override
    protected Void doInBackground(Void... params) {

        requestScan();

        if (response != null) {
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    parseExpiry((JSONObject) response.get("payload"));
                    // Without an expiry the ticket is not taken as valid and result stays -1003.
                    if (expiresAt != -1) {
                        result = 200;
                        MuseumLoader.saveExpiration(context, museumId, expiresAt);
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
     * Reads the top-level expires_at (seconds), as validatePurchase answers.
     */
    public void parseExpiry(JSONObject jsonObject) {

        try {
            expiresAt = jsonObject.getLong("expires_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void result_) {

        if (context != null) {

            Intent intent = new Intent(unlockInfos ? "com.soltelio.artplacemuseum.ACTION_UNLOCK_INFOS" : "com.soltelio.artplacemuseum.ACTION_START_TOUR");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", errorMessage);
            context.sendBroadcast(intent);
        }
    }
}
