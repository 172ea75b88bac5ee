/*
 * Sends a request for one museum, tagged with the device's ANDROID_ID, and records the outcome in
 * result and errorMessage. doInBackground calls requestMuseum first to fill response, then
 * classifies that response. onPostExecute is empty, so this class never delivers the outcome
 * anywhere.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

public class RequestMuseumTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;

    private Map<String, Object> response;

    private String errorMessage;
    private int result = -1003;
    private long museumId;

    public RequestMuseumTask(Context context, Application application, long museumId) {
        this.context = context;
        this.application = application;
        this.museumId = museumId;
    }


    /**
     * Executes remote call and store response
     */
    public void requestMuseum() {

        String endpoint = DisplayUtils.getSignature("requestMuseum");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("museum_id", Long.toString(museumId));
        // ANDROID_ID is sent alongside the museum id so the server receives a per-device
        // identifier with the request.
        args.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        response = ApiClient.execute(context, application, "requestMuseum", args, -1, false, endpoint, true);
    }

    /**
     * Parses response
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestMuseum();

        // A null response changes neither field, so result stays -1003 and errorMessage stays
        // null.
        if (response != null) {
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    result = 200;
                }
            } else {
                // A non-success status becomes the result itself, for example 404 stays 404,
                // rather than being collapsed to -1003.
                result = httpResult;
                errorMessage = (String) response.get("error");
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result_) {
    }
}
