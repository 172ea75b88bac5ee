/*
 * Sends one rating to setVote on an AsyncTask and broadcasts ACTION_VOTE inside the app package
 * with a result code, any error text and the rating. requestVote builds and runs the call, and
 * doInBackground turns the response into a result. The result is 200 on success, or -1003 when a
 * success code comes with an error field or there is no response while the network is up. It is
 * -1004 when there is no response and no network, and the HTTP code otherwise. onPostExecute runs
 * after doInBackground, so the broadcast carries that value.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

/**
 * Sends the logged-in user's rating of a museum or establishment and broadcasts the outcome with
 * the rating that was sent.
 */
public class VoteTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;

    private Map<String, Object> response;

    private String errorMessage;
    /**
     * Starts at -1003; every branch of doInBackground overwrites it.
     */
    private int result = -1003;
    private long targetId;
    /**
     * Only the exact string "museum" selects museum_id; null or any other value sends
     * establishment_id.
     */
    private String type;
    private float rating;

    public VoteTask(Context context, Application application, long targetId, String type, float rating) {
        this.context = context;
        this.application = application;
        this.targetId = targetId;
        this.type = type;
        this.rating = rating;
    }

    /**
     * Executes remote call and store response
     */
    public void requestVote() {

        String endpoint = DisplayUtils.getSignature("setVote");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("access_token", DisplayUtils.getAccessToken(context));

        // type picks the field name, so the same targetId is sent as museum_id or establishment_id.
        if ("museum".equals(type)) {
            args.put("museum_id", Long.toString(targetId));
        }
        else {
            args.put("establishment_id", Long.toString(targetId));
        }
        // Float.toString sends, for example, 4.5f as "4.5".
        args.put("vote", Float.toString(rating));

        response = ApiClient.execute(context, application, "setVote", args, -1, false, endpoint, false);
    }

    /**
     * Parses response
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestVote();

        if (response != null) {
            // The cast assumes a "result" entry is present; a missing one would fail on unboxing.
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    result = 200;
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

    @Override
    protected void onPostExecute(Void result_) {

        // Without a context nothing is broadcast, and the outcome is lost.
        if (context != null) {

            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_VOTE");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", errorMessage);
            // The rating is sent back even on failure, so the receiver knows which value was
            // tried.
            intent.putExtra("rating", rating);
            context.sendBroadcast(intent);
        }
    }
}
