/*
 * Uploads beacon dwell times for one museum. sendSightings turns each tracker with any recorded
 * seconds into a JSON object and sends the array as the "data" argument. doInBackground then sets
 * result and errorMessage from the reply. onPostExecute is empty, so the outcome is only kept in
 * fields.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ViewTimeTracker;

public class SendAnalyticsTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    private Map<String, Object> response;
    private String errorMessage;
    private int result = -1003;
    private long museumId;
    /**
     * This list is read by index on the worker thread while the task runs.
     */
    private ArrayList<ViewTimeTracker> beacons;

    public SendAnalyticsTask(Context context, Application application, ArrayList<ViewTimeTracker> beacons, long museumId) {
        this.context = context;
        this.application = application;
        this.beacons = beacons;
        this.museumId = museumId;
    }

    /**
     * Executes remote call and store response
     */
    public void sendSightings() {

        ContentValues args = new ContentValues();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < beacons.size(); i++) {
            JSONObject object = new JSONObject();
            ViewTimeTracker tracker = beacons.get(i);
            try {
                // A tracker with zero seconds in all three ranges is skipped: far 0, near 0,
                // immediate 0 sends nothing, while far 5 sends an entry. If every tracker is
                // skipped, "data" is "[]" and the request is still made.
                if (tracker.getFarSeconds() == 0 && tracker.getImmediateSeconds() == 0 && tracker.getNearSeconds() == 0) {
                    continue;
                }
                // The beacon is identified by its uuid, major and minor values taken from the
                // tracker's store.
                object.put("uuid", tracker.getStore().getUuid().toString());
                object.put("major", tracker.getStore().getMajor());
                object.put("minor", tracker.getStore().getMinor());
                // The server reads these field names.
                object.put("far", tracker.getFarSeconds());
                object.put("near", tracker.getNearSeconds());
                object.put("immediate", tracker.getImmediateSeconds());
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        args.put("museum_id", Long.toString(museumId));
        args.put("data", jsonArray.toString());

        // Unlike the other calls, this one passes an empty string as the endpoint and sends no
        // "os" argument.
        response = ApiClient.execute(context, application, "sendAnalytics", args, -1, false, "", false);
    }

    /**
     * Parses response
     */
    @Override
    protected Void doInBackground(Void... params) {

        sendSightings();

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
                // A non-success status is collapsed to -1003. A null response leaves the -1003
                // default and a null errorMessage.
                result = -1003;
                errorMessage = (String) response.get("error");
            }

        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result_) {
    }
}
