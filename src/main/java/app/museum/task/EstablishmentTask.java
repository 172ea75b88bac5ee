/*
 * Loads one establishment's details on a background thread and broadcasts them to the app. When
 * the network is up, doInBackground calls fetch, which requests getEstablishment and parses the
 * payload with fillEstablishment into the establishment and previews fields. On success it also
 * keeps a serialized copy in a private file named by cacheKey and queues the preview downloads;
 * when offline, that file is read instead. Either path sets result and possibly error, which
 * onPostExecute sends on the UI thread together with the Venue. parseEstablishment is a static
 * variant of the same parsing that reads an "establishment" object and returns the Venue instead
 * of storing it.
 */
package app.museum.task;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.Poi;
import app.model.Venue;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.io.File;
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
 * Retrieve the details of an establishment
 */
public class EstablishmentTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used for resources, file storage, network checks and the final broadcast; it cannot be null
     * at construction, because the constructor reads its locale.
     */
    private Activity activity;
    private Application application;
    /**
     * Sent as establishment_id and folded into cacheKey, so each establishment gets its own cache
     * file.
     */
    private long establishmentId;
    /**
     * When true, which marks a pull to refresh, fetch does not queue the preview downloads.
     */
    private boolean refresh;

    // Local variable to save the data
    private Venue establishment;
    /**
     * Image URLs gathered by fillEstablishment and handed to downloadFilesInBackground: the
     * establishment preview first, then one per nearby item.
     */
    private ArrayList<String> previews;
    /**
     * Only a prefix: the constructor appends the id and the locale, so id 42 with locale en_US
     * gives dataEstablishment42en_US, and a language change reads a separate file.
     */
    private String cacheKey = "dataEstablishment";

    // Response variable
    private Map<String, Object> response;
    /**
     * Starts at -1003 and keeps that value on any path that never reassigns it, such as a payload
     * that fails to parse while the network is up.
     */
    private int result = -1003;
    /**
     * Set only from the response's error entry; null otherwise.
     */
    private String error;

    /**
     * Constructor class
     *
     * @param activity
     */
    public EstablishmentTask(Activity activity, Application application, long establishmentId, boolean refresh) {
        this.activity = activity;
        this.application = application;
        this.establishmentId = establishmentId;
        this.refresh = refresh;

        // Set the cache key
        cacheKey += Long.toString(establishmentId) + activity.getResources().getConfiguration().locale;
    }

    /**
     * Save the establishment on local cache
     *
     * @param context
     */
    private void saveCache(Context context) {
        try {
            // MODE_PRIVATE replaces any earlier file with this name, so the cache holds only the
            // latest saved Venue.
            FileOutputStream fos = context.openFileOutput(cacheKey, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Serializes the establishment field as it stands at call time; fetch calls this only
            // after fillEstablishment has produced a non-null Venue.
            os.writeObject(establishment);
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
     * Parse establishment by object received from api
     *
     * @param obj
     * @param establishmentId
     * @return
     */
    public static Venue parseEstablishment(Context context, JSONObject obj, long establishmentId) {
        // Any missing required key or wrong type throws JSONException, which is logged and makes
        // the method return null; no partial Venue is built.
        try {
            JSONObject establishment_obj = obj.getJSONObject("establishment");
            String name = establishment_obj.getString("name");
            // name and preview are required, while website and phone below stay null when absent.
            String preview = establishment_obj.getString("preview");

            // Get the website
            String website = null;
            if (establishment_obj.has("website"))
                website = establishment_obj.getString("website");

            // Get the phone
            String phone = null;
            if (establishment_obj.has("phone"))
                phone = establishment_obj.getString("phone");

            // Get the description
            ArrayList descriptions = null;
            // When the key is present, descriptions is an empty list whose contents are not read;
            // an absent key leaves it null.
            if(establishment_obj.has("description")) {
                descriptions = new ArrayList<>();
            }

            // Check the gallery entries
            JSONArray gallery_obj;
            // Each gallery entry is only read as a JSONObject, so an entry that is not an object
            // throws and fails the whole parse.
            if(establishment_obj.has("gallery")) {
                gallery_obj = establishment_obj.getJSONArray("gallery");
                for (int i = 0; i < gallery_obj.length(); i++) {
                    gallery_obj.getJSONObject(i);
                }
            }

            // Audio and video are not loaded

            String address = establishment_obj.getString("address");
            // address, latitude, longitude, n_votes and avg_vote are all required.
            double latitude = establishment_obj.getDouble("latitude");
            double longitude = establishment_obj.getDouble("longitude");
            int votes = establishment_obj.getInt("n_votes");
            double vote_avg = establishment_obj.getDouble("avg_vote");

            // Get the opening time
            ArrayList openings = null;
            if (establishment_obj.has("open_time"))
                openings = AppUtils.parseEstablishments(context, establishment_obj.getJSONArray("open_time"));

            // Get the vote
            double vote = -1;
            // A vote of -1 marks that the payload carried no vote.
            if (establishment_obj.has("vote"))
                vote = establishment_obj.getDouble("vote");

            // Get the items
            ArrayList<Poi> near_items = null;
            // Each nearby item needs id, name, type, distance and preview; one bad entry fails the
            // whole establishment.
            if (establishment_obj.has("near_items")) {
                near_items = new ArrayList<>();
                JSONArray near_items_obj = establishment_obj.getJSONArray("near_items");
                for (int i = 0; i < near_items_obj.length(); i++) {
                    JSONObject near_item_obj = near_items_obj.getJSONObject(i);
                    long item_id = near_item_obj.getLong("id");
                    String item_name = near_item_obj.getString("name");
                    String item_type = near_item_obj.getString("type");
                    double distance = near_item_obj.getDouble("distance");
                    String itemPreview = near_item_obj.getString("preview");
                    near_items.add(new Poi(item_id, item_type, item_name, itemPreview, distance));
                }
            }

            // Get the visited value
            boolean visited = false;
            // visited defaults to false; loadCache uses this flag on the stored copy to decide
            // whether to overwrite it.
            if (establishment_obj.has("visited"))
                visited = establishment_obj.getBoolean("visited");

            // Save the establishment
            return new Venue(establishmentId, name, preview, latitude,
                    longitude, descriptions, phone, website, address, vote, votes, vote_avg, null, null, null,
                    openings, near_items, visited);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Load the establishment from cache
     *
     * @param context
     */
    private void loadCache(Context context) {
        // Scans the files directory for the first file whose name contains cacheKey, rather than
        // opening the file by its exact name.
        File[] list = activity.getFilesDir().listFiles();
        for (int i = 0; i < list.length; i++) {
            if (list[i].getName().contains(cacheKey)) {
                try {
                    FileInputStream fis = activity.openFileInput(list[i].getName());
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // The stored copy is read only to check its visited flag and is not copied
                    // into establishment, so the broadcast Venue stays the freshly fetched one; a
                    // copy marked visited is left on disk.
                    Venue temp = (Venue) is.readObject();

                    // If it is not visited save new value in cache
                    if (temp.isVisited() == false)
                        saveCache(context);
                    is.close();
                    // Read failures are swallowed before this break is reached, so the loop moves
                    // on to the next matching file.
                    break;
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                }
            }
        }
    }

    /**
     * Method that fetch the data from api
     */
    public void fetch() {
        // The signature is derived from the method name and passed to ApiClient.execute along with
        // the parameters.
        String signature = DisplayUtils.getSignature("getEstablishment");
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("establishment_id", Long.toString(establishmentId));

        // Add the values to GET
        if (DisplayUtils.hasAccessToken(activity))
            params.put("access_token", DisplayUtils.getAccessToken(activity));

        // Execute the APi call
        response = ApiClient.execute(activity, application, "getEstablishment", params, -1, false, signature, true);
        // A null response is handled at the end: -1004 when the device is offline, -1003
        // otherwise.
        if (response != null) {
            // The result entry is cast to Integer, so a non-null response must carry it as an
            // Integer.
            int status = (Integer) response.get("result");
            // A success status can still carry an error entry, which the next check reports as
            // -1003 with its message.
            if (DisplayUtils.isSuccessCode(status)) {

                // Check the inner status code
                if (response.containsKey("error") == false) {

                    // Parse the establishment
                    fillEstablishment((JSONObject) response.get("payload"));

                    // Check if an error has occurred
                    if (establishment == null) {
                        // A payload that failed to parse leaves establishment null, and result
                        // stays -1003 in both branches because the field starts there, so no
                        // success is reported.
                        if (DisplayUtils.isNetworkAvailable(activity) == false)
                            result = -1003;
                    } else {

                        // Add success code
                        result = HttpURLConnection.HTTP_OK;

                        // Load cache if exits to maintain the changes, or start it with this copy
                        if (!activity.getFileStreamPath(cacheKey).exists())
                            saveCache(activity);
                        // Saving first when no file exists ensures loadCache finds one; loadCache
                        // then overwrites it with the fresh copy unless the stored copy is marked
                        // visited.
                        loadCache(activity);

                        // Check if user have pressed the pull to refresh
                        if (refresh == false) {
                            ((MuseumSingleton) application).downloadFilesInBackground(activity, previews);
                        }
                    }

                } else {
                    result = -1003;
                    error = (String) response.get("error");
                }
            } else {
                // A non-success status is passed through unchanged, so a 404 is broadcast as 404
                // together with the server's error text.
                result = (Integer) response.get("result");
                error = (String) response.get("error");
            }
        }

        // Otherwise we don't have internet anymore
        else {
            if (DisplayUtils.isNetworkAvailable(activity) == false)
                result = -1004;
            else
                // An error has occurred on server
                result = -1003;
        }
    }

    /**
     * Runs on a worker thread; the offline branch opens the file by its exact cacheKey name and
     * does not look at the visited flag.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        // Check if internet exits
        if (DisplayUtils.isNetworkAvailable(activity)) {
            fetch();
        } else {

            // Load local cache at first time
            try {
                // On the offline path, the cached Venue becomes the broadcast establishment with
                // HTTP_OK.
                FileInputStream fis = activity.openFileInput(cacheKey);
                ObjectInputStream is = new ObjectInputStream(fis);
                establishment = (Venue) is.readObject();

                // Cache exits
                result = HttpURLConnection.HTTP_OK;
                is.close();
            }

            // Cache does not exist
            catch (FileNotFoundException e) {
                // No cache file while offline is reported as -1004, the same code fetch uses for a
                // null response when offline.
                result = -1004;
            } catch (InvalidClassException e) {
                // A stored object whose class no longer matches its serialized form is reported as
                // -1082. This catch and the other IOException subclasses must come before the
                // IOException catch, which would otherwise not compile.
                result = -1082;
            } catch (StreamCorruptedException e) {
                // Falls back to fetch despite the failed network check; fetch then sets result
                // from whatever ApiClient returns.
                fetch();
            } catch (IOException e) {
                // Any other read error maps to -1003.
                result = -1003;
            } catch (ClassNotFoundException e) {
                fetch();
            }
        }
        return null;
    }

    /**
     * Parse establishment by object received from api and store it in the task
     *
     * @param establishment_obj
     */
    public void fillEstablishment(JSONObject establishment_obj) {
        // Unlike parseEstablishment, this reads the body object, resolves opening times with
        // activity and fills previews. On JSONException, establishment keeps its previous value
        // (null on a first run), and previews may hold only the URLs collected before the failure.
        try {
            JSONObject obj = establishment_obj.getJSONObject("body");
            previews = new ArrayList<>();
            long idEst = establishmentId;
            String name = obj.getString("name");
            String preview = obj.getString("preview");
            // The establishment preview is placed first in the freshly created previews list.
            previews.add(preview);

            // Get the website
            String website = null;
            if (obj.has("website"))
                website = obj.getString("website");

            // Get the phone
            String phone = null;
            if (obj.has("phone"))
                phone = obj.getString("phone");

            // Get the description
            ArrayList descriptions = null;
            if(obj.has("description")) {
                descriptions = new ArrayList<>();
            }

            // Check the gallery entries
            JSONArray gallery_obj;
            if(obj.has("gallery")) {
                gallery_obj = obj.getJSONArray("gallery");
                for (int i = 0; i < gallery_obj.length(); i++) {
                    gallery_obj.getJSONObject(i);
                }
            }

            // Audio guide and video are not loaded

            String address = obj.getString("address");
            double latitude = obj.getDouble("latitude");
            double longitude = obj.getDouble("longitude");
            int votes = obj.getInt("n_votes");
            double vote_avg = obj.getDouble("avg_vote");

            // Get the opening time
            ArrayList openings = null;
            if (obj.has("open_time"))
                openings = AppUtils.parseEstablishments(activity, obj.getJSONArray("open_time"));

            // Get the vote
            double vote = -1;
            if (obj.has("vote"))
                vote = obj.getDouble("vote");

            // Get the items
            ArrayList<Poi> near_items = null;
            if (obj.has("near_items")) {
                near_items = new ArrayList<>();
                JSONArray near_items_obj = obj.getJSONArray("near_items");
                for (int i = 0; i < near_items_obj.length(); i++) {
                    JSONObject near_item_obj = near_items_obj.getJSONObject(i);
                    long item_id = near_item_obj.getLong("id");
                    String item_name = near_item_obj.getString("name");
                    String item_type = near_item_obj.getString("type");
                    double distance = near_item_obj.getDouble("distance");
                    String itemPreview = near_item_obj.getString("preview");
                    // Nearby item previews follow in payload order, so three nearby items give a
                    // list of four URLs.
                    previews.add(itemPreview);
                    near_items.add(new Poi(item_id, item_type, item_name, itemPreview, distance));
                }
            }

            // Get the visited value
            boolean visited = false;
            if (obj.has("visited"))
                visited = obj.getBoolean("visited");

            // Save the establishment
            this.establishment = new Venue(idEst, name, preview, latitude,
                    longitude, descriptions, phone, website, address, vote, votes, vote_avg, null, null, null,
                    openings, near_items, visited);
        } catch (JSONException e) {
            // Parse failures are only logged; fetch detects them because establishment stays null.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread once doInBackground has returned.
     */
    @Override
    protected void onPostExecute(Void aVoid) {

        // Send the result to activity
        if (activity != null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_ESTABLISHMENT");
            // Restricting the intent to the app's package keeps the broadcast away from receivers
            // in other apps.
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", error);
            // establishment may be null on failure, so receivers need to check result before using
            // it.
            intent.putExtra("establishment", establishment);
            activity.sendBroadcast(intent);
        }
    }
}
