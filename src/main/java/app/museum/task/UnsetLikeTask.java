/*
 * Removes the current user's like from an artwork or a museum. requestUnlike sends the access
 * token and the target id under the key chosen by isArtwork. doInBackground then turns the reply
 * into result and errorMessage. onPostExecute is empty, so nothing is broadcast and the outcome
 * stays in these fields.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

public class UnsetLikeTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;

    private Map<String, Object> response;

    private String errorMessage;
    private int result = -1003;
    private long targetId;
    private String extra;
    private boolean isArtwork;

    public UnsetLikeTask(Context context, Application application, long targetId, boolean isArtwork, String extra) {
        this.context = context;
        this.application = application;
        this.isArtwork = isArtwork;
        this.targetId = targetId;
        this.extra = extra;
    }


    /**
     * Executes remote call and store response
     */
    public void requestUnlike() {

        String endpoint = DisplayUtils.getSignature("unsetLike");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("access_token", DisplayUtils.getAccessToken(context));

        // Only one id key is sent: "artwork_id" when isArtwork is true, otherwise "museum_id",
        // each carrying targetId as decimal text.
        if (isArtwork) {
            args.put("artwork_id", Long.toString(targetId));
        }
        else {
            args.put("museum_id", Long.toString(targetId));
        }

        // Uses the "unsetLike" signature endpoint. The reply map is stored in response for
        // doInBackground to read.
        response = ApiClient.execute(context, application, "unsetLike", args, -1, false, endpoint, false);
    }

    /**
     * Parses response
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestUnlike();

        // A null response leaves result at -1003 and errorMessage null, with no network check.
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
                // A non-success status is kept as the result, for example 403 stays 403.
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
