/*
 * Loads a page of home entries on a background thread and broadcasts them to the app. When the
 * network is up, doInBackground calls fetch, which sends getHome with skip, take and optional
 * coordinates. fetch parses the payload with parseHome into groups and imageUrls, saves groups to
 * a private cache file and queues the image downloads. When offline, the cached list is read back
 * instead, and onPostExecute then broadcasts result, error and groups.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.Home;
import app.model.HomeRow;
import app.model.Route;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve the home items from api
 */
public class HomeTask extends AsyncTask<Void, Void, Void> {

    // Context variables
    private Context context;
    private Application application;
    /**
     * -1 marks a missing coordinate; fetch sends the pair only when neither value is -1, so
     * latitude 45.1 with longitude -1 sends no location.
     */
    private double latitude = -1;
    private double longitude = -1;
    /**
     * take and skip are sent as strings to select the page.
     */
    private int take;
    private int skip;

    // Local variable to save the data
    private ArrayList<Home> groups;
    private ArrayList<String> imageUrls;
    /**
     * A fixed key that does not vary by location or paging, so each successful fetch overwrites
     * the cache and offline mode shows the last page fetched.
     */
    private String cacheKey = "dataHome";

    // Response variable
    private Map<String, Object> response;
    /**
     * Starts at -1003 and keeps it on paths that never reassign it, such as a parse failure while
     * online.
     */
    private int result = -1003;
    private String error;

    /**
     * Constructor class
     *
     * @param context
     */
    public HomeTask(Context context, Application application, double latitude, double longitude, int skip, int take) {
        this.context = context;
        this.application = application;
        this.latitude = latitude;
        this.longitude = longitude;
        this.skip = skip;
        this.take = take;
    }

    /**
     * Save the home on local cache
     *
     * @param c
     */
    private void saveCache(Context c) {
        try {
            // MODE_PRIVATE replaces the previous file, so only the latest groups list is kept.
            FileOutputStream fos = c.openFileOutput(cacheKey, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Written as an ArrayList of Home, the same type doInBackground casts to on read.
            os.writeObject(groups);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            // Write failures are only logged and do not change result.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that fetch the home from api
     */
    public void fetch() {
        String signature = DisplayUtils.getSignature("getHome");
        ContentValues params = new ContentValues();
        params.put("os", "android");
        if(latitude != -1 && longitude != -1) {
            params.put("latitude", Double.toString(latitude));
            params.put("longitude", Double.toString(longitude));
        }
        params.put("skip", Integer.toString(skip));
        params.put("take", Integer.toString(take));

        // Execute the APi call
        response = ApiClient.execute(context, application, "getHome", params, -1, false, signature, true);
        if (response != null) {
            // The result entry is cast to Integer, so a non-null response must carry it as an
            // Integer.
            int status = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(status)) {

                // Check the inner status code
                if (response.containsKey("error") == false) {
                    parseHome((JSONObject) response.get("payload"));
                    // groups is null when "body" was missing, was not an array or held an entry
                    // that failed to parse.
                    if(groups == null) {
                        // result stays -1003 in both branches, because that is its starting value.
                        if(DisplayUtils.isNetworkAvailable(context) == false)
                            result = -1003;
                    } else {
                        result = HttpURLConnection.HTTP_OK;
                        // The cache is written only after a successful parse, so a failed parse
                        // never replaces the previous cache.
                        saveCache(context);

                        ((MuseumSingleton) application).downloadFilesInBackground(context, imageUrls);
                    }
                } else {
                    result = -1003;
                    error = (String) response.get("error");
                }
            } else {
                // A non-success status is passed through unchanged as result, with the server's
                // error text.
                result = (Integer) response.get("result");
                error = (String) response.get("error");
            }
        }

        // Otherwise we don't have internet anymore
        else {
            // A null response gives -1004 when offline, -1003 otherwise.
            if(DisplayUtils.isNetworkAvailable(context) == false)
                result = -1004;
            else
                // An error has occurred on server
                result = -1003;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Check if internet exits
        if (DisplayUtils.isNetworkAvailable(context)) {
            fetch();
        } else {

            // Load local cache at first time
            try {
                // The offline path reads the last saved list; the cast is unchecked, so only the
                // outer ArrayList type is verified here.
                FileInputStream fis = context.openFileInput(cacheKey);
                ObjectInputStream is = new ObjectInputStream(fis);
                groups = (ArrayList<Home>) is.readObject();

                // Cache exits
                result = HttpURLConnection.HTTP_OK;
                is.close();
            }

            // Cache does not exist
            catch (FileNotFoundException e) {
                result = -1004;
            } catch (InvalidClassException e) {
                // A stored list whose classes no longer match their serialized form is reported as
                // -1080; like the other IOException subclasses, this catch must precede the
                // IOException catch.
                result = -1080;
            } catch (StreamCorruptedException e) {
                // A corrupt stream or unknown class falls back to fetch despite the failed network
                // check.
                fetch();
            } catch (IOException e) {
                result = -1003;
            } catch (ClassNotFoundException e) {
                fetch();
            }
        }
        return null;
    }

    /**
     * Parse the home
     *
     * @param obj
     */
    public void parseHome(JSONObject obj) {
        try {
            JSONArray array = obj.getJSONArray("body");
            // Both lists are recreated on each call, so parseHome replaces earlier results instead
            // of appending to them.
            groups = new ArrayList<>();
            imageUrls = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject home = array.getJSONObject(i);
                // id, title, subtitle and image are required; one missing key fails the whole
                // list.
                long id = home.getLong("id");
                String title = home.getString("title");
                String subtitle = home.getString("subtitle");
                String image = home.getString("image");

                // Check if coordinates exist
                double latitude = -1;
                double longitude = -1;
                // Coordinates are used only when both keys are present; otherwise the row gets -1
                // and -1.
                if(home.has("latitude") && home.has("longitude")) {
                    latitude = home.getDouble("latitude");
                    longitude = home.getDouble("longitude");
                }

                // Create a everything as a group
                ArrayList<Route> group = new ArrayList<>();
                // Entries whose title reads as the string "null" are dropped along with their
                // image URL, so three entries with one such title give two groups.
                if (title.equals("null") == false) {
                    ArrayList<HomeRow> list = new ArrayList<>();
                    // Each kept entry becomes a Home holding one HomeRow with an empty route list.
                    list.add(new HomeRow(title, subtitle, image, group, latitude, longitude));
                    groups.add(new Home(id, list, ""));

                    // Save the image url
                    imageUrls.add(image);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Nulling groups discards entries parsed before the failure, which fetch treats as a
            // failed load, while imageUrls keeps what it had already collected.
            groups = null;
        }
    }

    /**
     * Runs on the UI thread. groups may be null, and it is broadcast as is.
     */
    @Override
    protected void onPostExecute(Void aVoid) {

        // Send the result to activity
        if (context != null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_HOME");
            // Restricting the intent to the app's package keeps the home list away from receivers
            // in other apps.
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", error);
            intent.putExtra("home", groups);
            context.sendBroadcast(intent);
        }
    }
}
