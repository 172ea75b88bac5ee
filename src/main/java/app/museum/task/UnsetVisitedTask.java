/*
 * Removes a visit of a given type from a museum for the current user. requestUnvisit sends the
 * access token, the type and the museum id. doInBackground classifies the reply into result and
 * errorMessage. With no response, it also picks a localized message based on network state.
 * onPostExecute is empty, so the outcome is not broadcast.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

public class UnsetVisitedTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;

    private Map<String, Object> response;

    private String errorMessage;
    private int result = -1003;
    private long museumId;
    private String visitType;

    public UnsetVisitedTask(Context context, Application application, long museumId, String visitType) {
        this.context = context;
        this.application = application;
        this.museumId = museumId;
        this.visitType = visitType;
    }


    /**
     * Executes remote call and store response
     */
    public void requestUnvisit() {

        String endpoint = DisplayUtils.getSignature("unsetVisited");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("access_token", DisplayUtils.getAccessToken(context));
        // visitType goes out unchanged as "type", matching the argument the set-visited call
        // sends.
        args.put("type", visitType);
        args.put("museum_id", Long.toString(museumId));

        response = ApiClient.execute(context, application, "unsetVisited", args, -1, false, endpoint, false);
    }

    /**
     * Parses response
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestUnvisit();

        if (response != null) {
            // A non-null map is expected to carry "result" as an Integer.
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    result = 200;
                }
            } else {
                // A non-success status is passed through as the result, alongside the server's
                // "error" text.
                result = httpResult;
                errorMessage = (String) response.get("error");
            }

        } else {
            // A null response gives -1003 with internal_error when a network is available, or
            // -1004 with no_internet_error when none is. Both strings are looked up through
            // context.
            if (DisplayUtils.isNetworkAvailable(context)) {
                result = -1003;
                errorMessage = context.getString(R.string.internal_error);
            }
            else {
                result = -1004;
                errorMessage = context.getString(R.string.no_internet_error);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result_) {
    }
}
