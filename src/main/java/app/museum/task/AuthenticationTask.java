/*
 * Signs a user in on a background thread with an email and password, a Facebook token or a Google+
 * token, depending on which constructor built the task. doInBackground puts the arguments for that
 * mode into the request, sends it through ApiClient and turns the reply into a result code. On
 * success, saveLogin stores the access token and the login mode in shared preferences.
 * onPostExecute then broadcasts the code and any error message to receivers in the app's own
 * package.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    private String email;
    private String password;
    private String facebookToken;
    private String gplusToken;
    /**
     * Holds 200 for email, 300 for Facebook and 400 for Google+. Both switches key on these
     * values, so a new mode needs a case in each of them.
     */
    private int loginMode;
    private Map<String, Object> response;

    private String accessToken;
    private String errorMessage;
    /**
     * Starts at -1003, so any path below that assigns nothing reports -1003.
     */
    private int result = -1003;

    public AuthenticationTask(Context context, Application application, String email, String password) {
        this.context = context;
        this.application = application;
        this.email = email;
        this.password = password;
        this.loginMode = 200;
    }

    public AuthenticationTask(Context context, Application application, String facebookToken) {
        this.context = context;
        this.application = application;
        this.facebookToken = facebookToken;
        this.loginMode = 300;
    }

    /**
     * The boolean only sets this overload apart from the Facebook one, which also takes a single
     * token String.
     */
    public AuthenticationTask(Context context, Application application, String gplusToken, boolean isGplus) {
        this.context = context;
        this.application = application;
        this.gplusToken = gplusToken;
        this.loginMode = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {

        String endpoint = DisplayUtils.getSignature("authenticate");
        ContentValues args = new ContentValues();
        // Every mode sends "os"; the switch then adds only the credential fields for the chosen
        // mode.
        args.put("os", "android");

        switch (loginMode) {
            case 200:
                args.put("email", email);
                args.put("password", password);
                break;
            case 300:
                args.put("facebook_token", facebookToken);
                break;
            case 400:
                args.put("gplus_token", gplusToken);
                break;
        }

        // The returned map is read for "result", "error" and "payload". A null map means no usable
        // reply and is handled in the outer else branch.
        response = ApiClient.execute(context, application, "authenticate", args, -1, false, endpoint, true);

        if (response != null) {
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                // A success status can still carry an "error" entry. That case is reported as
                // -1003 together with the server's message.
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    JSONObject jsonPayload = (JSONObject) response.get("payload");
                    saveLogin(jsonPayload);
                    // accessToken stays null when saveLogin could not read the body. result then
                    // keeps its -1003 default on both sides of the network check.
                    if (accessToken == null) {
                        if (!DisplayUtils.isNetworkAvailable(context)) {
                            result = -1003;
                        }
                    }
                    else {
                        result = 200;
                    }
                }
            } else {
                result = -1003;
                errorMessage = (String) response.get("error");
            }

        } else {
            // With no response at all, the network state decides the code: -1004 when no network
            // is available, otherwise -1003. errorMessage stays null in both cases.
            if (DisplayUtils.isNetworkAvailable(context)) {
                result = -1003;
            } else {
                result = -1004;
            }
        }

        return null;
    }


    /**
     * Reads body.access_token from the payload before opening the editor. If that read throws a
     * JSONException, nothing is written and accessToken stays null, which doInBackground treats as
     * a failure.
     */
    public void saveLogin(JSONObject jsonObject) {

        try {

            JSONObject body = jsonObject.getJSONObject("body");
            accessToken = body.getString("access_token");

            SharedPreferences prefs = DisplayUtils.getPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("access_token", accessToken);
            // Stores the mode as text ("mail", "facebook", "google") rather than the numeric code.
            switch (loginMode) {
                case 200:
                    editor.putString("loginMode", "mail");
                    break;
                case 300:
                    editor.putString("loginMode", "facebook");
                    break;
                case 400:
                    editor.putString("loginMode", "google");
                    break;
            }
            // commit writes synchronously. That is acceptable here because saveLogin is called
            // from doInBackground, which runs on the worker thread.
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Execute callbacks to notify task completition
     */
    @Override
    protected void onPostExecute(Void result_) {

        // This runs on the main thread after doInBackground. setPackage limits delivery to this
        // app. Receivers read "result" as an int and "error" as a String, which is null on
        // success.
        if (context != null) {

            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_LOGIN");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", errorMessage);
            context.sendBroadcast(intent);
        }
    }

}
