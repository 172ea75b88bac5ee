/*
 * Sends an old and a new password to the changePassword API off the main thread and broadcasts the
 * outcome to the app's own package. doInBackground calls changePassword, which stores the raw
 * response map in a field, and then reduces that map to resultCode and errorMessage. onPostExecute
 * reads only those two fields, and AsyncTask runs it on the main thread after the background work
 * has finished.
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

public class ChangePasswordTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Application application;

    private Map<String, Object> response;
    /**
     * Starts at -1003, so a null response, which no branch below handles, is broadcast as -1003
     * with a null error.
     */
    private int resultCode = -1003;
    private String errorMessage;

    private String oldPassword;
    private String newPassword;

    public ChangePasswordTask(Context context, Application application, String oldPassword, String newPassword){
        this.context = context;
        this.application = application;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public void changePassword(){
        String apiName = "changePassword";
        // The signature is built from the API name alone, and the access token is read from the
        // context when the call runs, not when the task is built.
        String sign = DisplayUtils.getSignature(apiName);
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("access_token",DisplayUtils.getAccessToken(context));
        params.put("old_password", oldPassword);
        params.put("new_password",newPassword);
        // The map is kept in a field so that doInBackground can inspect it after this method
        // returns.
        response = ApiClient.execute(context, application, apiName, params, -1, false, sign, false);
    }


    @Override
    protected Void doInBackground(Void... voids) {
        changePassword();
        if(response!=null){
            // A success code can still carry an "error" key; then -1003 and the server's message
            // are passed on instead of 200.
            if(DisplayUtils.isSuccessCode((Integer)response.get("result"))){
                if (response.containsKey("error")) {
                    resultCode = -1003;
                    errorMessage = (String)response.get("error");
                } else {
                    resultCode = 200;
                }
            }else{
                // A non-success response passes the server's own result code and error text
                // through unchanged.
                resultCode = (Integer)response.get("result");
                errorMessage = (String)response.get("error");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(this.context!=null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_CHANGE_PASSWORD");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            this.context.sendBroadcast(intent);
        }
    }
}
