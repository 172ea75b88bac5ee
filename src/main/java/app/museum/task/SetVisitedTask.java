/*
 * Records a visit of a given type to a museum for the current user. requestVisited sends the
 * access token, the type and the museum id. doInBackground classifies the reply into result and
 * errorMessage. Unlike the like tasks, it also fills errorMessage with a localized string when no
 * response arrives. onPostExecute is empty.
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

public class SetVisitedTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;

    private Map<String, Object> response;

    private String errorMessage;
    private int result = -1003;
    private long museumId;
    private String visitType;

    public SetVisitedTask(Context context, Application application, long museumId, String visitType) {
        this.context = context;
        this.application = application;
        this.museumId = museumId;
        this.visitType = visitType;
    }


    /**
     * Executes remote call and store response
     */
    public void requestVisited() {

        String endpoint = DisplayUtils.getSignature("setVisited");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("access_token", DisplayUtils.getAccessToken(context));
        // visitType is sent as "type" exactly as the caller passed it.
        args.put("type", visitType);
        args.put("museum_id", Long.toString(museumId));

        response = ApiClient.execute(context, application, "setVisited", args, -1, false, endpoint, false);
    }

    /**
     * Parses response
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestVisited();

        if (response != null) {
            // The map is expected to hold "result" as an Integer whenever it is non-null.
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    result = 200;
                }
            } else {
                // A non-success status becomes the result itself, with the server's "error" text.
                result = httpResult;
                errorMessage = (String) response.get("error");
            }

        } else {
            // With no response, the network state picks both the code and a localized message:
            // -1003 with internal_error when a network is available, -1004 with no_internet_error
            // when it is not.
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
