/*
 * Loads the signed-in user's profile in the background and broadcasts it. Online, fetchProfile
 * calls getProfile with the stored access token, and parseUser builds the UserProfile along with
 * the liked museum and artwork lists. On success the profile is serialized to a private cache file
 * and its image URLs are queued for download; offline, doInBackground reads that file instead.
 * parseUser also hands the liked lists to AppUtils for storage. result, error and user are shared
 * between the background work and onPostExecute, which reports them.
 */
package app.museum.task;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.Group;
import app.model.Link;
import app.model.Museum;
import app.model.Photo;
import app.model.Poi;
import app.model.UserProfile;
import app.model.Venue2;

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

public class ProfileTask extends AsyncTask<Void, Void, Void> {

    private Map<String, Object> response;

    private Activity activity;
    private Application application;
    /**
     * Broadcast status: 200 on success, -1003 by default, -1004 when offline with no cache file or
     * no network, -1083 when the cached object does not match the UserProfile class, or the
     * server's own code on a failed reply.
     */
    private int result;
    private String error;
    private UserProfile user;
    /**
     * Filled by parseUser and passed to AppUtils.saveFavMuseums; it is not part of the cached or
     * broadcast profile.
     */
    private ArrayList<Poi> likedMuseums;
    private ArrayList<Museum> likedArtworks;

    /**
     * URLs queued for background download after a successful fetch: voted museum previews first,
     * then the profile preview, then liked museum previews.
     */
    private ArrayList<String> imageUrls;

    /**
     * A fixed file name with no id or locale, so a single stored profile serves every language.
     */
    private String cacheFileName = "dataUser";

    public ProfileTask(Activity activity, Application application) {
        result = -1003;
        this.activity = activity;
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... dummy) {
        // The cache is read only when no network is reported; online runs always go to the API.
        if (DisplayUtils.isNetworkAvailable(activity)) fetchProfile();
        else {
            // The catch order matters, because FileNotFoundException, InvalidClassException and
            // StreamCorruptedException all extend IOException and must be caught before it.
            try {
                FileInputStream fis = activity.openFileInput(cacheFileName);
                ObjectInputStream ois = new ObjectInputStream(fis);
                user = (UserProfile) ois.readObject();
                result = 200;
                ois.close();
            } catch (FileNotFoundException e) {
                result = -1004;
            } catch (InvalidClassException e) {
                result = -1083;
            } catch (StreamCorruptedException e) {
                // A corrupted stream, or a class that cannot be found, retries over the API even
                // though the device was judged offline; a null reply then yields -1003 or -1004
                // after the network recheck.
                fetchProfile();
            } catch (IOException e) {
                result = -1003;
            } catch (ClassNotFoundException e) {
                fetchProfile();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // user is null here unless the cache read or the fetch produced one.
        if (activity != null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_PROFILE");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", error);
            intent.putExtra("user", user);
            activity.sendBroadcast(intent);
        }
    }

    public void fetchProfile() {
        String functionUrl = DisplayUtils.getSignature("getProfile");
        ContentValues params = new ContentValues();
        params.put("os", "android");
        // The profile request always includes the stored access token.
        params.put("access_token", DisplayUtils.getAccessToken(activity));
        response = ApiClient.execute(activity, application, "getProfile", params, -1, false, functionUrl, true);
        if (response != null) {
            if (DisplayUtils.isSuccessCode((Integer) response.get("result"))) {
                if (!response.containsKey("error")) {
                    parseUser((JSONObject) response.get("payload"));
                    // With a network present, a null user leaves result at its earlier value,
                    // which is -1003 when reached from doInBackground; without a network it is set
                    // to -1003 directly.
                    if (user == null) {
                        if (!DisplayUtils.isNetworkAvailable(activity)) result = -1003;
                    } else {
                        result = 200;
                        // Saved before the downloads start; a failed save is only logged and
                        // result stays 200.
                        saveUser(activity);
                        ((MuseumSingleton) application).downloadFilesInBackground(activity, imageUrls);
                    }
                } else {
                    result = -1003;
                    error = (String) response.get("error");
                }
            } else {
                // Failure codes from the server are forwarded rather than replaced by -1003.
                result = (int) response.get("result");
                error = (String) response.get("error");
            }
        } else {
            if (DisplayUtils.isNetworkAvailable(activity)) result = -1003;
            else result = -1004;
        }
    }

    /**
     * Overwrites dataUser with the current user; exceptions are logged and swallowed.
     */
    private void saveUser(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(user);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses payload.body into user, likedMuseums and likedArtworks, filling imageUrls along the
     * way. user is assigned before the liked arrays are read, so a JSONException inside them still
     * leaves a profile and a 200 result in fetchProfile, but skips the AppUtils saves at the end.
     */
    public void parseUser(JSONObject payload) {
        try {
            JSONObject obj;
            JSONArray arr;
            obj = payload.getJSONObject("body");
            imageUrls = new ArrayList<>();
            long id = obj.getLong("id");
            String name = obj.getString("name");
            String surname;
            // Checking isNull as well as has turns a JSON null into Java null, since getString
            // alone would return the text "null".
            if (obj.has("surname") && !obj.isNull("surname"))
                surname = obj.getString("surname");
            else surname = null;
            String email;
            if (obj.has("email") && !obj.isNull("email"))
                email = obj.getString("email");
            else email = null;
            String preview;
            // The remaining profile strings check only has, so an absent key gives null.
            if (obj.has("preview")) preview = obj.getString("preview");
            else preview = null;
            String preview_cover;
            if (obj.has("preview_cover"))
                preview_cover = obj.getString("preview_cover");
            else preview_cover = null;
            String place;
            if (obj.has("place")) place = obj.getString("place");
            else place = null;
            String birthDate;
            if (obj.has("birthdate")) birthDate = obj.getString("birthdate");
            else birthDate = null;
            String gender;
            if (obj.has("gender")) gender = obj.getString("gender");
            else gender = null;
            // The three counts and the four summary image URLs are required; a missing one aborts
            // the parse before user is built.
            int n_liked_museums = obj.getInt("n_liked_museums");
            int n_liked_artworks = obj.getInt("n_liked_artworks");
            int n_voted_museums = obj.getInt("n_voted_museums");
            String liked_museums_image = obj.getString("liked_museums_image");
            String downloaded_image = obj.getString("downloaded_image");
            String voted_image = obj.getString("voted_image");
            String liked_artworks_image = obj.getString("liked_artworks_image");
            ArrayList<Poi> votedMuseums = new ArrayList<>();
            arr = obj.getJSONArray("voted_museums");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                long museum_id = item.getLong("id");
                String museum_title = item.getString("title");
                String museum_preview = null;
                // Only items with an images object contribute a URL, taken from its app entry;
                // otherwise the Poi preview is null.
                if (item.has("images")) {
                    museum_preview = item.getJSONObject("images").getString("app");
                    imageUrls.add(museum_preview);
                }
                double latitude = item.getDouble("latitude");
                double longitude = item.getDouble("longitude");
                votedMuseums.add(new Poi(museum_id, "museum", museum_title, museum_preview, null, -1, latitude, longitude));
            }
            user = new UserProfile(id, name, surname, email, preview, preview_cover, n_liked_museums, n_liked_artworks, n_voted_museums, place,
                    birthDate, gender, liked_museums_image, downloaded_image, voted_image, liked_artworks_image, votedMuseums);
            // The profile preview follows the voted museum previews; with two voted museums that
            // have images, the list starts [v1, v2, preview].
            imageUrls.add(preview);

            // Liked museums and artworks are parsed after user exists and are stored only through
            // the AppUtils calls below.
            arr = obj.getJSONArray("liked_museums");
            likedMuseums = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                long museum_id = item.getLong("id");
                String museum_title = item.getString("title");
                String museum_subtitle;
                if (item.has("subtitle")) museum_subtitle =
                        item.getString("subtitle");
                else museum_subtitle = null;
                String museum_preview = null;
                if (item.has("images")) {
                    museum_preview = item.getJSONObject("images").getString("app");
                    imageUrls.add(museum_preview);
                }
                double latitude = item.getDouble("latitude");
                double longitude = item.getDouble("longitude");
                likedMuseums.add(new Poi(museum_id, "museum", museum_title, museum_preview, null, -1, latitude, longitude));
            }
            // Liked artwork images are not added to imageUrls, so they are not queued for
            // download.
            arr = obj.getJSONArray("liked_artworks");
            likedArtworks = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                long id_artwork = item.getLong("id");
                String title = item.getString("title");
                String subtitle;
                if (item.has("subtitle")) subtitle = item.getString("subtitle");
                else subtitle = null;
                String category;
                if (item.has("category")) category = item.getString("category");
                else category = null;
                ArrayList<Link> description;
                // description becomes a list of title/content Links, or null when the key is
                // absent.
                if (item.has("description")) {
                    description = new ArrayList<>();
                    JSONArray descriptions = item.getJSONArray("description");
                    for (int d = 0; d < descriptions.length(); d++) {
                        JSONObject descriptionObj = descriptions.getJSONObject(d);
                        String categoryLabel = descriptionObj.getString("title");
                        String categoryContent = descriptionObj.getString("content");
                        description.add(new Link(categoryLabel, categoryContent));
                    }
                } else description = null;
                String imageUrl;
                if (item.has("images"))
                    imageUrl = item.getJSONObject("images").getString("app");
                else imageUrl = null;
                // group, audio and video are always lists, left empty when the item lacks a
                // gallery, audioguide or video.
                ArrayList<Group> group = new ArrayList<>();
                ArrayList<Photo> audio = new ArrayList<>();
                ArrayList<Venue2> video = new ArrayList<>();

                if (item.has("audioguide")) {
                    JSONObject audioguideObj = item.getJSONObject("audioguide");
                    long audioId = audioguideObj.getLong("id");
                    String audioPath = audioguideObj.getString("path");
                    audio.add(new Photo(audioId, "", audioPath));
                }

                if (item.has("video")) {
                    JSONObject videoObj = item.getJSONObject("video");
                    long videoId = videoObj.getLong("id");
                    String videoPath = videoObj.getString("path");
                    String type;
                    // isStreaming is required once video is present, and it selects the type text
                    // streaming or onserver.
                    if (videoObj.getBoolean("isStreaming")) type = "streaming";
                    else type = "onserver";
                    video.add(new Venue2(videoId, "", videoPath, type));
                }

                // Each gallery entry becomes one Group made of its path and optional title/content
                // Links.
                if (item.has("gallery")) {
                    JSONArray array = item.getJSONArray("gallery");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject photoObj = array.getJSONObject(j);
                        String photoUrl = photoObj.getString("path");
                        ArrayList<Link> links;
                        if (photoObj.has("description")) {
                            links = new ArrayList<>();
                            JSONArray linksArray = photoObj.getJSONArray("description");
                            for (int k = 0; k < linksArray.length(); k++) {
                                JSONObject linkObj = linksArray.getJSONObject(k);
                                String linkLabel = linkObj.getString("title");
                                String linkUrl = linkObj.getString("content");
                                links.add(new Link(linkLabel, linkUrl));
                            }
                        } else links = null;
                        group.add(new Group(photoUrl, links));
                    }
                }
                // museum_id and museum_name are required, while artwork_code defaults to -1,
                // SKU_inapp to null and show_in_app to 0.
                long museumId = item.getLong("museum_id");
                String museumName = item.getString("museum_name");
                int code = -1;
                if (item.has("artwork_code")) code = item.getInt("artwork_code");
                String sku_inapp;
                if (item.has("SKU_inapp")) sku_inapp = item.getString("SKU_inapp");
                else sku_inapp = null;
                int showInApp;
                if (item.has("show_in_app")) showInApp = item.getInt("show_in_app");
                else showInApp = 0;
                likedArtworks.add(new Museum(
                        id_artwork, museumId, museumName, title, subtitle, category, imageUrl,
                        description, group, audio, video, code, sku_inapp, showInApp
                ));
            }
            // Reached only if all three arrays parsed; otherwise neither list is saved.
            AppUtils.saveFavMuseums(activity, likedMuseums);
            AppUtils.saveFavArtworks(activity, likedArtworks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
