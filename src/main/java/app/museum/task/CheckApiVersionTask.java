/*
 * Asks the checkAPIVersion API whether the app's API version is still accepted and broadcasts the
 * verdict with a display message. doInBackground calls requestVersion to fill the response field
 * and maps that response to a result code. On a clean success it lets parseResponse set versionOk
 * and message. onPostExecute then sends all four values.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckApiVersionTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Application application;

    private Map<String, Object> response;
    private int resultCode = -1003;
    private String errorMessage;

    /**
     * Defaults to true, so every path that does not parse a body, including a network failure,
     * reports the version as accepted.
     */
    private boolean versionOk = true;
    private String message = null;

    public CheckApiVersionTask(Context context, Application application){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        requestVersion();
        if(response!=null){
            if(DisplayUtils.isSuccessCode((Integer)response.get("result"))){
                if (response.containsKey("error")) {
                    resultCode = -1003;
                    errorMessage = (String)response.get("error");
                } else {
                    // resultCode becomes 200 even if parseResponse hits a JSONException, and in
                    // that case the default versionOk and message are sent.
                    parseResponse((JSONObject) response.get("payload"));
                    resultCode = 200;
                }
            }else{
                resultCode = (Integer)response.get("result");
                errorMessage = (String)response.get("error");
            }
        }else{
            // A null response is told apart by connectivity: -1004 when the network is
            // unavailable, -1003 otherwise.
            if(!DisplayUtils.isNetworkAvailable(context)){
                resultCode = -1004;
            }else{
                resultCode = -1003;
            }
        }
        return null;
    }

    public void parseResponse(JSONObject payload){
        try {
            JSONObject body = payload.getJSONObject("body");
            versionOk = body.getBoolean("version_ok");
            // Without a localized message the retry string from resources is used, so a body that
            // gets past version_ok always leaves message non-null.
            if(body.has("message_localized"))
                message = body.getString("message_localized");
            else
                message = context.getString(R.string.error_retry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(this.context!=null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_CHECK_API_VERSION");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            intent.putExtra("apiOk", versionOk);
            intent.putExtra("message", message);
            this.context.sendBroadcast(intent);
        }
    }


    //API
    public void requestVersion(){
        String apiName = "checkAPIVersion";
        // Unlike the other calls, this one is sent with an empty signature and no parameters.
        String sign = "";
        ContentValues params = new ContentValues();
        response = ApiClient.execute(context, application, apiName, params, -1, false, sign, true);
    }
}
