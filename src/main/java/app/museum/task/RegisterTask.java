/*
 * Registers a new account in the background. The profile fields, plus an optional photo re-encoded
 * as Base64 JPEG, go to the register call. The reply is reduced to a result code and an error
 * message, which onPostExecute broadcasts to receivers in the app's package. encodePhoto reads the
 * image through the content resolver on the worker thread before the request is sent.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class RegisterTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    private String email;
    private String name;
    private String surname;
    private String gender;
    private String city;
    private Uri photoUri;
    private String password;
    private long birthdate;
    private Map<String, Object> response;
    private String errorMessage;
    /**
     * Starts at -1003, which is reported when nothing below overrides it.
     */
    private int result = -1003;

    public RegisterTask(Context context, Application application, String name, String surname, String email, String password,
                        String city, String gender, long birthdate, Uri photoUri) {

        this.context = context;
        this.application = application;
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.city = city;
        this.gender = gender;
        this.birthdate = birthdate;
        this.password = password;
        this.photoUri = photoUri;
    }



    @Override
    protected Void doInBackground(Void... params) {

        String endpoint = DisplayUtils.getSignature("register");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("email", email);
        args.put("password", password);
        args.put("name", name);
        args.put("surname", surname);
        args.put("gender", gender);
        // Sent as decimal text, for example 631152000 becomes "631152000", in whatever unit the
        // caller passed.
        args.put("birthdate", Long.toString(birthdate));
        args.put("city", city);

        // No photo, or one that cannot be read, yields null and the request is sent without a
        // "photo" field instead of failing.
        String encodedImg = photoUri != null ? encodePhoto() : null;

        if (encodedImg != null) {
            args.put("photo", encodedImg);
        }

        // Unlike authentication, no payload is parsed here. A success status without an "error"
        // entry is enough to report 200.
        response = ApiClient.execute(context, application, "register", args, -1, false, endpoint, false);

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
                result = -1003;
                // Any non-success status is collapsed to -1003 instead of being passed through.
                // The server's "error" text, if any, is kept.
                errorMessage = (String) response.get("error");
            }
        } else {
            // With no response, the code is -1004 when the network is down and -1003 otherwise.
            // errorMessage stays null in both cases.
            if (DisplayUtils.isNetworkAvailable(context)) {
                result = -1003;
            } else {
                result = -1004;
            }
        }

        return null;
    }

    /**
     * Decodes the whole image at photoUri into a Bitmap, recompresses it as JPEG at quality 90,
     * and Base64-encodes it. NO_WRAP keeps the result a single line with no line breaks inside the
     * form value. Returns null if the image cannot be opened or read.
     */
    public String encodePhoto() {

        try {

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] bitmapBytes = bos.toByteArray();
            return Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Execute callbacks to notify task completition
     */
    @Override
    protected void onPostExecute(Void result_) {

        // Runs on the main thread. It broadcasts "result" and "error" to receivers in the app's
        // own package.
        if (context != null) {

            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_REGISTER");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", errorMessage);
            context.sendBroadcast(intent);
        }
    }
}
