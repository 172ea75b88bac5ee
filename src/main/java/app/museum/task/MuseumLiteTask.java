/*
 * Loads one museum's lite data in the background and reports it to the app by broadcast. With a
 * network, fetchMuseum calls the getMuseumLite API, applyMuseumJson turns the payload into a
 * Reservation, and on success that object is serialized to a private cache file and its preview
 * images are queued for download. Offline, doInBackground deserializes that cache file instead.
 * The outcome travels through the shared fields result, error and museum, which doInBackground
 * fills and onPostExecute reads to build the broadcast. The static helpers saveMuseum and
 * parseMuseum let other code write the same cache file or parse a museum without running the task.
 */
package app.museum.task;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.model.Banner;
import app.model.Poi;
import app.model.Reservation;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.AppUtils;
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
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseumLiteTask extends AsyncTask<Void, Void, Void> {

    /**
     * Last API reply as a map; fetchMuseum reads its result, error and payload entries from it.
     */
    private Map<String, Object> response;

    private Activity activity;
    private Application application;
    /**
     * Status sent in the broadcast: 200 on success, -1003 by default and for failed replies, -1004
     * when there is no cache file or no network, and -1082 when the cached object does not match
     * the current Reservation class.
     */
    private int result;
    private String error;
    private Reservation museum;
    /**
     * Chooses in fetchMuseum between startMuseumLiteDownload, which also receives imageView and
     * progressBar, and the plain background download.
     */
    private boolean loadImages = false;
    private long museumId;

    private ProgressBar progressBar;
    private ImageView imageView;

    /**
     * Image URLs that applyMuseumJson collects for download after a successful fetch; the list is
     * rebuilt on each parse.
     */
    private ArrayList<String> previewUrls;

    /**
     * Base of the cache file name; the constructor appends the museum id and the locale, so each
     * museum and language gets its own file.
     */
    private String cacheFileName = "dataMuseumLite";

    public MuseumLiteTask(Activity activity, Application application, long museumId, boolean loadImages) {
        result = -1003;
        this.activity = activity;
        this.application = application;
        this.museumId = museumId;
        this.loadImages = loadImages;
        // For museum 42 under locale en_US the name becomes dataMuseumLite42en_US; saveMuseum
        // builds the same string from the museum's id, so both write the file this task reads
        // offline.
        cacheFileName += Long.toString(museumId);
        cacheFileName += activity.getResources().getConfiguration().locale;
    }

    @Override
    protected Void doInBackground(Void... dummy) {
        // Online, the API is always used and the cache is only written, never read; the cache is
        // read only when isNetworkAvailable reports no connection.
        if (DisplayUtils.isNetworkAvailable(activity)) fetchMuseum();
        else {
            // The catch order matters: FileNotFoundException, InvalidClassException and
            // StreamCorruptedException all extend IOException, so their catches must come before
            // the IOException one or Java will not compile the block.
            try {
                FileInputStream fis = activity.openFileInput(cacheFileName);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The cast assumes the file holds a Reservation, which is what writeMuseumCache
                // and saveMuseum write.
                museum = (Reservation) ois.readObject();
                // Set only after a full read, so a failed read never reports 200.
                result = 200;
                ois.close();
            } catch (FileNotFoundException e) {
                result = -1004;
            } catch (InvalidClassException e) {
                // The stored class description no longer matches the current Reservation class, so
                // the file cannot be used.
                result = -1082;
            } catch (StreamCorruptedException e) {
                // An unreadable stream, or a class that cannot be found, falls back to fetchMuseum
                // even though the device was judged offline; if the API reply is null, fetchMuseum
                // rechecks the network and sets -1003 or -1004.
                fetchMuseum();
            } catch (IOException e) {
                result = -1003;
            } catch (ClassNotFoundException e) {
                fetchMuseum();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // Runs on the main thread after doInBackground; museum and error stay null unless an
        // earlier step set them.
        if (activity != null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_LITE_MUSEUM");
            // setPackage limits delivery to receivers inside that package.
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", error);
            intent.putExtra("museum", museum);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Calls getMuseumLite and maps the reply onto result and error; only when a museum is built
     * does it also write the cache and start the image downloads, so a null museum reaches
     * neither.
     */
    public void fetchMuseum() {
        String functionUrl = DisplayUtils.getSignature("getMuseumLite");
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("museum_id", Long.toString(museumId));
        // The device's ANDROID_ID goes with every request, while the access token is added only
        // when one is stored.
        params.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (DisplayUtils.hasAccessToken(activity)) params.put("access_token", DisplayUtils.getAccessToken(activity));
        response = ApiClient.execute(activity, application, "getMuseumLite", params, -1, false, functionUrl, true);
        if (response != null) {
            // A non-success code and a success code that still carries an error entry both end in
            // -1003, with the server's error text passed on.
            if (DisplayUtils.isSuccessCode((Integer) response.get("result"))) {
                if (!response.containsKey("error")) {
                    applyMuseumJson((JSONObject) response.get("payload"));
                    // applyMuseumJson leaves museum null when a required key is missing or has the
                    // wrong type; result then ends as -1003 either way when reached from
                    // doInBackground, because the constructor already set it.
                    if (museum == null) {
                        if (!DisplayUtils.isNetworkAvailable(activity)) result = -1003;
                    } else {
                        result = 200;
                        // The cache is written only here, so an offline run can show only the last
                        // museum that parsed successfully.
                        writeMuseumCache(activity);
                        // previewUrls holds the near-item previews followed by the museum preview,
                        // as applyMuseumJson built it.
                        if (loadImages)
                            ((MuseumSingleton)application).startMuseumLiteDownload(activity, previewUrls, museum, imageView, progressBar);
                        else ((MuseumSingleton)application).downloadFilesInBackground(activity, previewUrls);
                    }
                } else {
                    result = -1003;
                    error = (String) response.get("error");
                }
            } else {
                result = -1003;
                error = (String) response.get("error");
            }
        } else {
            // A null reply is split by rechecking connectivity: -1003 if a network is up, -1004 if
            // not.
            if (DisplayUtils.isNetworkAvailable(activity)) result = -1003;
            else result = -1004;
        }
    }

    /**
     * Overwrites this museum's cache file with the current museum; failures are only logged, so
     * the task still reports 200.
     */
    private void writeMuseumCache(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(museum);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static variant for callers outside the task: writes the museum to the file name built from
     * its own id and the current locale, the same name the constructor builds, so a later offline
     * MuseumLiteTask for that id reads it.
     */
    public static void saveMuseum(Context context, Reservation museum) {
        try {
            FileOutputStream fos = context.openFileOutput("dataMuseumLite" + Long.toString(museum.getId()) +
                    context.getResources().getConfiguration().locale, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(museum);
            oos.flush();
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Reservation from payload.museum rather than payload.body, uses the museumId
     * argument as the id and collects no preview URLs; a missing required key or a wrong type
     * makes it return null.
     */
    public static Reservation parseMuseum(Context context, JSONObject payload, long museumId) {
        Reservation museum = null;
        try {
            String name, preview, phone, website, address;
            JSONObject obj;
            // Required keys are name, preview, address, latitude, longitude, n_votes and avg_vote;
            // a missing one throws and ends the parse.
            obj = payload.getJSONObject("museum");
            name = obj.getString("name");
            preview = obj.getString("preview");
            // Optional keys get defaults when absent: website and phone null, invited false,
            // invitations 0, vote -1, near_items null and visited false.
            if (obj.has("website")) website = obj.getString("website");
            else website = null;
            if (obj.has("phone")) phone = obj.getString("phone");
            else phone = null;
            ArrayList openTimes;
            if (obj.has("open_time"))
                openTimes = AppUtils.parseEstablishments(context, obj.getJSONArray("open_time"));
            else openTimes = null;
            address = obj.getString("address");
            final double latitude = obj.getDouble("latitude");
            final double longitude = obj.getDouble("longitude");
            boolean invited = false;
            if (obj.has("invited")) invited = obj.getBoolean("invited");
            int invitations = 0;
            if (obj.has("invitations")) invitations = obj.getInt("invitations");
            Banner banner = null;
            // Once categoria is present, all five of its fields are required, so one missing field
            // discards the whole museum.
            if (obj.has("categoria")) {
                // extract banner
                JSONObject categoryObj = obj.getJSONObject("categoria");
                long bannerId = categoryObj.getLong("id");
                String bannerName = categoryObj.getString("name");
                String bannerImage = categoryObj.getString("image");
                String bannerCreatedAt = categoryObj.getString("created_at");
                String bannerUpdatedAt = categoryObj.getString("updated_at");
                banner = new Banner(bannerId, bannerName, bannerImage, bannerCreatedAt, bannerUpdatedAt);
            }
            int n_votes = obj.getInt("n_votes");
            double avg_vote = obj.getDouble("avg_vote");
            if (obj.has("open_time"))
                openTimes = AppUtils.parseEstablishments(context, obj.getJSONArray("open_time"));
            double vote = -1;
            if (obj.has("vote")) vote = obj.getDouble("vote");
            ArrayList<Poi> nearItems;
            // An absent near_items gives null, while an empty array gives an empty list, so
            // callers can tell the two apart.
            if (obj.has("near_items")) {
                nearItems = new ArrayList<>();
                JSONArray arr = obj.getJSONArray("near_items");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    long id = item.getLong("id");
                    String title = item.getString("name");
                    String type = item.getString("type");
                    double distance = item.getDouble("distance");
                    String imageUrl = item.getString("preview");
                    nearItems.add(new Poi(id, type, title, imageUrl, distance));
                }
            } else nearItems = null;
            boolean visitor = false;
            if (obj.has("visited")) visitor = obj.getBoolean("visited");
            museum = new Reservation(museumId, name, preview, phone, website,
                    address, null, openTimes, latitude, longitude, banner, invitations, invited, n_votes, avg_vote, vote, nearItems,
                    visitor);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return museum;
    }

    /**
     * Parses payload.body into the museum field and fills previewUrls. On JSONException the error
     * is only logged: museum keeps its earlier value, null for a fresh task, and previewUrls may
     * hold a partial list, which fetchMuseum never uses because it checks museum first.
     */
    public void applyMuseumJson(JSONObject payload) {
        try {
            JSONObject obj = payload.getJSONObject("body");
            // Reset on each call so URLs from an earlier parse are not downloaded again.
            previewUrls = new ArrayList<>();
            // The id comes from the task's museumId, not from the JSON.
            long id = museumId;
            String name = obj.getString("name");
            String preview = obj.getString("preview");
            String website;
            if (obj.has("website")) website = obj.getString("website");
            else website = null;
            String phone;
            if (obj.has("phone")) phone = obj.getString("phone");
            else phone = null;
            ArrayList openTimes;
            if (obj.has("open_time"))
                openTimes = AppUtils.parseEstablishments(activity, obj.getJSONArray("open_time"));
            else openTimes = null;
            String address = obj.getString("address");
            final double latitude = obj.getDouble("latitude");
            final double longitude = obj.getDouble("longitude");
            boolean invited = false;
            if (obj.has("invited")) invited = obj.getBoolean("invited");
            Banner banner = null;
            if (obj.has("categoria")) {
                // extract banner
                JSONObject categoryObj = obj.getJSONObject("categoria");
                long bannerId = categoryObj.getLong("id");
                String bannerName = categoryObj.getString("name");
                String bannerImage = categoryObj.getString("image");
                String bannerCreatedAt = categoryObj.getString("created_at");
                String bannerUpdatedAt = categoryObj.getString("updated_at");
                banner = new Banner(bannerId, bannerName, bannerImage, bannerCreatedAt, bannerUpdatedAt);
            }
            int invitations = 0;
            if (obj.has("invitations")) invitations = obj.getInt("invitations");
            int n_votes = obj.getInt("n_votes");
            double avg_vote = obj.getDouble("avg_vote");

            if (obj.has("open_time"))
                openTimes = AppUtils.parseEstablishments(activity, obj.getJSONArray("open_time"));
            double vote = -1;
            if (obj.has("vote")) vote = obj.getDouble("vote");
            ArrayList<Poi> nearItems;
            if (obj.has("near_items")) {
                nearItems = new ArrayList<>();
                JSONArray arr = obj.getJSONArray("near_items");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    long artworkId = item.getLong("id");
                    String artworkTitle = item.getString("name");
                    String artworkType = item.getString("type");
                    double artworkDistance = item.getDouble("distance");
                    String imageUrl = item.getString("preview");
                    // Near-item previews are added in array order.
                    previewUrls.add(imageUrl);
                    nearItems.add(new Poi(artworkId, artworkType, artworkTitle, imageUrl, artworkDistance));
                }
            } else nearItems = null;
            boolean visitor = false;
            if (obj.has("visited")) visitor = obj.getBoolean("visited");
            // The museum's own preview is added last; with two near items the list is [near1,
            // near2, preview].
            previewUrls.add(preview);
            museum = new Reservation(id, name, preview, phone, website,
                    address, null, openTimes, latitude, longitude, banner, invitations, invited, n_votes, avg_vote, vote, nearItems,
                    visitor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
