/*
 * Requests a password reset for an email address through the forgotPassword API in the background
 * and broadcasts the result code and error text to the app's own package. All the work happens
 * inline in doInBackground: it builds the signed request and maps the response. onPostExecute only
 * reads resultCode and errorMessage once that has finished.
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

public class ForgotPasswordTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Application application;

    private Map<String, Object> response;
    /**
     * Stays at -1003 when the client returns no response, since that case sets nothing.
     */
    private int resultCode = -1003;
    private String errorMessage;

    private String email;

    public ForgotPasswordTask(Context context, Application application, String email){
        this.context = context;
        this.application = application;
        this.email = email;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String apiName = "forgotPassword";
        String sign = DisplayUtils.getSignature(apiName);
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("email", email);
        response = ApiClient.execute(context, application, apiName, params, -1, false, sign, false);
        if(response!=null){
            if( DisplayUtils.isSuccessCode((Integer)response.get("result"))){
                // An error reported under a success code is mapped to -1003, not the server's code.
                if (response.containsKey("error")) {
                    resultCode = -1003;
                    errorMessage = (String)response.get("error");
                } else {
                    resultCode = 200;
                }
            }else{
                // Any non-success code and its error text are forwarded as the server sent them.
                resultCode = (Integer)response.get("result");
                errorMessage = (String)response.get("error");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The explicit package keeps the broadcast inside the app; without a context nothing is
        // sent and the result is dropped.
        if(this.context!=null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_FORGOT_PASSWORD");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            this.context.sendBroadcast(intent);
        }
    }
}
