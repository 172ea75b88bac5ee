/*
 * Fetches one path from the getPath API in the background and broadcasts the outcome.
 * doInBackground calls fetchPath, which sends the path id and the lite flag, hands the payload to
 * parsePath and records result and error; onPostExecute then sends these together with the parsed
 * path. No cache file is read or written, so every run goes to the API.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.Path2;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PathTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    /**
     * Broadcast status: 200 on success, -1003 by default, -1004 without a network, or the server's
     * own code when the server reports a failure.
     */
    private int result;
    private String error;
    private Map<String, Object> response;

    private long pathId;
    private Path2 path, cachedPath;

    private boolean lite;

    public PathTask(Context context, Application application, long id, Path2 cachedPath, boolean lite) {
        result = -1003;
        this.context = context;
        this.application = application;
        pathId = id;
        this.cachedPath = cachedPath;
        this.lite = lite;
    }

    @Override
    protected Void doInBackground(Void... dummy) {
        fetchPath();
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if (context != null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_PATH");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", error);
            intent.putExtra("path", path);
            context.sendBroadcast(intent);
        }
    }

    public void fetchPath() {
        String functionUrl = DisplayUtils.getSignature("getPath");
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("id", Long.toString(pathId));
        // Sent as the text true or false; the same flag tells DisplayUtils.parsePath how to read
        // the body.
        params.put("lite", Boolean.toString(lite));
        response = ApiClient.execute(context, application, "getPath", params, -1, false, functionUrl, true);
        if (response != null) {
            if (DisplayUtils.isSuccessCode((Integer) response.get("result"))) {
                if (!response.containsKey("error")) {
                    parsePath((JSONObject) response.get("payload"), lite);
                    if (path == null) {
                        // As when the response is null: -1003 with a network, -1004 without.
                        if (DisplayUtils.isNetworkAvailable(context)) result = -1003;
                        else result = -1004;
                    } else result = 200;
                } else {
                    result = -1003;
                    error = (String) response.get("error");
                }
            } else {
                // A non-success code is forwarded as it is rather than folded into -1003, so
                // receivers see the server's value.
                result = (int) response.get("result");
                error = (String) response.get("error");
            }
        } else {
            if (DisplayUtils.isNetworkAvailable(context)) result = -1003;
            else result = -1004;
        }
    }

    public void parsePath(JSONObject payload, boolean isLite) {
        try {
            // Only the first element of the body array is used; an empty array throws, leaves path
            // null and so ends in -1003 or -1004.
            JSONObject body = payload.getJSONArray("body").getJSONObject(0);
            path = DisplayUtils.parsePath(body, isLite);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
