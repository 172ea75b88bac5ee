/*
 * Loads one museum's data in the background and reports the outcome through a broadcast. When the
 * device is online, doInBackground calls the server and applyPayload turns the JSON body into a
 * Route, collecting image URLs along the way. saveMuseumToCache then writes that Route to a
 * private file, and the application downloads the collected images. When offline, the task reads
 * the last serialized Route from that file instead. The fields museum, resultCode and errorMessage
 * are filled on the worker thread and read by onPostExecute. The static parseMuseum builds the
 * same Route from a response that is already in hand, without touching the cache or the download.
 */
package app.museum.task;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.beacon.BeaconId;
import app.model.Banner;
import app.model.City;
import app.model.Comment;
import app.model.Diary;
import app.model.Group;
import app.model.Label;
import app.model.Link;
import app.model.Link2;
import app.model.Museum;
import app.model.Photo;
import app.model.Poi;
import app.model.Route;
import app.model.Tag;
import app.model.Venue2;
import app.model.ViewTimeTracker;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task takes no input values, publishes no progress and returns no result, so every outcome
 * travels in the instance fields.
 */
public class MuseumLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Name of the private file holding this museum's serialized Route. The locale is part of the
     * name, so each language keeps its own copy.
     */
    private String cacheFileName;
    /**
     * Starts at -1003, which is also the value set for a server-side error or a failed online
     * call. Any path in fetchMuseum that assigns nothing leaves it at this value.
     */
    private int resultCode = -1003;
    private Application application;
    /**
     * Server error text, filled only when the response carries an error. It is broadcast as is,
     * even when it is null.
     */
    private String errorMessage;
    /**
     * The parsed or cached museum. It stays null when parsing throws or when no cache could be
     * read, and it is sent with the broadcast in either case.
     */
    private Route museum;
    /**
     * URLs gathered only by applyPayload. They are handed to the application for downloading after
     * a successful fetch.
     */
    private ArrayList<String> imageUrls;
    private Activity activity;
    private long museumId;
    /**
     * Raw map returned by ApiClient.execute, read by the keys "result", "error" and "payload".
     */
    private Map<String, Object> response;
    /**
     * Chooses between startMuseumDownload, which receives the image view and progress wheel below,
     * and the plain background file download.
     */
    private boolean withProgress;
    private ImageView imageView;
    private ProgressWheel progressWheel;

    /**
     * Only stores its arguments and derives the cache file name; no I/O happens until the task
     * runs. The activity must be non-null here, because its resources are read immediately.
     */
    public MuseumLoader(Activity activity, final Application app, long museumId, boolean withProgress) {
        this.activity = activity;
        this.application = app;
        this.museumId = museumId;
        this.withProgress = withProgress;
        // For example, museumId 42 with an en_US locale gives "dataMuseum42en_US", since
        // Locale.toString joins language and country with an underscore.
        this.cacheFileName = "dataMuseum" + Long.toString(museumId) + activity.getResources().getConfiguration().locale;
    }

    /**
     * Builds a Route from a getMuseum response without collecting image URLs or touching the
     * museum cache. It does write the purchase expiry file when the body says isValid. Any
     * JSONException, such as a missing required key, is printed and null is returned, so callers
     * must handle null.
     */
    public static Route parseMuseum(Context context, JSONObject response, long currentMuseumId) {
        try {
            JSONObject body;
            String title, imageUrl, website, sku, subtitle;
            long expiresAt;
            ArrayList<Link> links = null;


            // "body" and "title" are required; without either, getJSONObject or getString throws
            // and the method returns null. Optional sections are guarded only with has(), so a key
            // present with a JSON null value also throws here.
            body = response.getJSONObject("body");
            title = body.getString("title");
            imageUrl = null;
            // Only the "app" variant of the images object is used for the cover image.
            if (body.has("images")) {
                imageUrl = body.getJSONObject("images").getString("app");
            }
            website = body.has("website") ? body.getString("website") : null;
            sku = body.has("SKU_inapp") ? body.getString("SKU_inapp") : null;
            subtitle = body.has("subtitle") ? body.getString("subtitle") : null;

            // Description sections become title/content pairs. Links stays null when the key is
            // absent, and becomes an empty list when the array is empty.
            if (body.has("description")) {
                links = new ArrayList<Link>();
                JSONArray descriptions = body.getJSONArray("description");
                for (int j = 0; j < descriptions.length(); j++) {
                    JSONObject description = descriptions.getJSONObject(j);
                    String descrTitle = description.getString("title");
                    String descrContent = description.getString("content");
                    Link link = new Link(descrTitle,descrContent);
                    links.add(link);
                }
            }


            // Each floor plan entry pairs a floor label with an image path.
            ArrayList<Comment> listPlant = null;
            if (body.has("plant")) {
                listPlant = new ArrayList<Comment>();
                JSONArray plants = body.getJSONArray("plant");
                for (int k = 0; k < plants.length(); k++) {
                    JSONObject plantObject = plants.getJSONObject(k);
                    String floor = plantObject.getString("floor");
                    String path = plantObject.getString("path");
                    Comment comment = new Comment(floor, path);
                    listPlant.add(comment);
                }
            }

            // Services starts as an empty list rather than null, so a body without "contact" still
            // yields an empty service list.
            ArrayList<Integer> services = new ArrayList<>();
            City contact = null;
            // Address, latitude and longitude are required inside contact. Phones and emails are
            // optional and default to empty lists.
            if (body.has("contact")) {
                // contact
                JSONObject city = body.getJSONObject("contact");
                String address = city.getString("address");
                double lat = city.getDouble("latitude");
                double lng = city.getDouble("longitude");
                ArrayList<Tag> tags = new ArrayList<Tag>();
                ArrayList<Label> labels = new ArrayList<Label>();
                if (city.has("phones")) {
                    JSONArray phones = city.getJSONArray("phones");
                    for (int k = 0; k < phones.length(); k++) {
                        JSONObject phone = phones.getJSONObject(k);
                        String name = phone.getString("name");
                        String number = phone.getString("number");
                        tags.add(new Tag(name, number));
                    }
                }
                if (city.has("emails")) {
                    JSONArray emails = city.getJSONArray("emails");
                    for (int k = 0; k < emails.length(); k++) {
                        JSONObject email = emails.getJSONObject(k);
                        String name = email.getString("name");
                        String e = email.getString("email");
                        labels.add(new Label(name, e));
                    }
                }
                contact = new City(address, lat, lng, tags, labels);
                // Service ids are read from inside the contact object, not from the top-level
                // body.
                if (city.has("services")) {
                    JSONArray serviceIds = city.getJSONArray("services");
                    for (int m = 0; m < serviceIds.length(); m++) {
                        int serviceId = serviceIds.getInt(m);
                        services.add(serviceId);
                    }
                }
            }

            Banner banner = null;
            // A category object must carry all five fields, or the whole parse fails.
            if (body.has("categoria")) {
                JSONObject c = body.getJSONObject("categoria");
                long id = c.getLong("id");
                String categoryName = c.getString("name");
                String categoryImage = c.getString("image");
                String created = c.getString("created_at");
                String updated = c.getString("updated_at");
                banner = new Banner(id, categoryName, categoryImage, created, updated);
            }

            // Socials, beacons and artworks start as empty lists, so the Route never holds null
            // for them.
            ArrayList<Link2> socials = new ArrayList<>();
            ArrayList<ViewTimeTracker> beacons = new ArrayList<>();
            ArrayList<Museum> museums = new ArrayList<>();
            if (body.has("socials")) {
                JSONArray socialArray = body.getJSONArray("socials");
                for (int l = 0; l < socialArray.length(); l++) {
                    JSONObject social = socialArray.getJSONObject(l);
                    String socialName = social.getString("name");
                    String socialLink = social.getString("link");
                    String socialImage = social.getString("image");
                    Link2 link = new Link2(socialName, socialLink, socialImage);
                    socials.add(link);
                }
            }

            // Each artwork becomes a Museum entry that also stores the parent museum id, the
            // parent title and the museum-level SKU.
            if (body.has("artworks")) {
                JSONArray artworks = body.getJSONArray("artworks");
                for (int i = 0; i < artworks.length(); i++) {
                    JSONObject artObject = artworks.getJSONObject(i);
                    long artId = artObject.getLong("id");
                    String artTitle = artObject.getString("title");
                    // Artwork subtitle and category are null when their keys are absent.
                    String artSubtitle = artObject.has("subtitle") ? artObject.getString("subtitle") : null;
                    String artCategory = artObject.has("category") ? artObject.getString("category") : null;

                    ArrayList<Link> artworkDescription = null;
                    if (artObject.has("description")) {
                        artworkDescription = new ArrayList<>();
                        JSONArray descriptions = artObject.getJSONArray("description");
                        for (int k = 0; k < descriptions.length(); k++) {
                            JSONObject description = descriptions.getJSONObject(k);
                            String descrTitle = description.getString("title");
                            String content = description.getString("content");
                            artworkDescription.add(new Link(descrTitle,content));
                        }
                    }

                    String artImageUrl = null;
                    if (artObject.has("images")) {
                        artImageUrl = artObject.getJSONObject("images").getString("app");
                    }

                    // Gallery, audio and video lists are always created. An artwork holds at most
                    // one audio and one video object, so those lists end up with zero or one entry
                    // each.
                    ArrayList<Group> listGroup = new ArrayList<Group>();
                    ArrayList<Photo> audios = new ArrayList<>();
                    JSONObject artImage;
                    ArrayList<Venue2> videos = new ArrayList<>();

                    // The audio entry is stored with an empty string as its middle field; only the
                    // id and path come from JSON.
                    if (artObject.has("audio")) {
                        // audio
                        artImage = artObject.getJSONObject("audio");
                        long audioId = artImage.getLong("id");
                        String path = artImage.getString("path");
                        audios.add(new Photo(audioId, "", path));
                    }

                    if (artObject.has("video")) {
                        // video
                        artImage = artObject.getJSONObject("video");
                        long videoId = artImage.getLong("id");
                        String path = artImage.getString("path");
                        // The type is "streaming" only when "streaming" is present, non-null and
                        // equal to 1. For example, {"streaming":1} gives "streaming", while
                        // {"streaming":0}, a null value or a missing key gives "onserver".
                        boolean isOnServer = !DisplayUtils.hasNonNullKey(artImage, "streaming") || artImage.getInt("streaming") != 1;
                        String type = isOnServer ? "onserver" : "streaming";
                        videos.add(new Venue2(videoId, "", path, type));
                    }

                    if (artObject.has("gallery")) {
                        JSONArray gallery = artObject.getJSONArray("gallery");
                        for (int j = 0; j < gallery.length(); j++) {
                            JSONObject galleryObject = gallery.getJSONObject(j);
                            String path = galleryObject.getString("path");

                            ArrayList<Link> desctiptionGroup = null;
                            if (galleryObject.has("description")) {
                                desctiptionGroup = new ArrayList<>();
                                JSONArray descriptions = galleryObject.getJSONArray("description");
                                for (int k = 0; k < descriptions.length(); k++) {
                                    JSONObject description = descriptions.getJSONObject(k);
                                    String descrTitle = description.getString("title");
                                    String content = description.getString("content");
                                    desctiptionGroup.add(new Link(descrTitle,content));
                                }
                            }
                            listGroup.add(new Group(path, desctiptionGroup));
                        }
                    }
                    // Artworks without a "code" keep -1.
                    int code = -1;
                    if (artObject.has("code")) {
                        code = artObject.getInt("code");
                    }
                    // show_in_app defaults to 0 when absent.
                    int showInApp = artObject.has("show_in_app") ? artObject.getInt("show_in_app") : 0;
                    museums.add(new Museum(artId, currentMuseumId, title, artTitle, artSubtitle, artCategory, artImageUrl, artworkDescription, listGroup,
                            audios, videos, code, sku, showInApp));
                }
            }


            // Beacons are parsed after artworks because each beacon links to Museum entries
            // already in the museums list.
            if (body.has("beacons")) {
                JSONArray beaconArray = body.getJSONArray("beacons");
                for (int i = 0; i < beaconArray.length(); i++) {
                    JSONObject beaconObject = beaconArray.getJSONObject(i);
                    String uuid = beaconObject.getString("uuid"); // UUID
                    // Major and minor arrive as strings and go through Integer.parseInt. A
                    // non-numeric value throws NumberFormatException, which the JSONException
                    // handler does not catch, so it leaves the method.
                    int major = Integer.parseInt(beaconObject.getString("major"));
                    int minor = Integer.parseInt(beaconObject.getString("minor"));
                    String beaconTitle = beaconObject.getString("title");
                    String beaconSubtitle = beaconObject.getString("subtitle");
                    ArrayList<String> artworkImages = new ArrayList<>();
                    ArrayList<Museum> museums_temp = new ArrayList<>();
                    if (beaconObject.has("artworks")) {
                        JSONArray nearArtworks = beaconObject.getJSONArray("artworks");
                        for (int j = 0; j < nearArtworks.length(); j++) {
                            long artId = nearArtworks.getJSONObject(j).getLong("id");
                            // A linear search over parsed artworks, taking the first match by id.
                            // For example, beacon artworks [7, 9] with only 7 parsed give one
                            // linked Museum and one image URL; id 9 is skipped.
                            for (int k = 0; k < museums.size(); k++) {
                                Museum m = museums.get(k);
                                if (m.getId() == artId) {
                                    museums_temp.add(m);
                                    artworkImages.add(m.getImageUrl());
                                    // Setting k to the list size ends the inner loop after the
                                    // first match.
                                    k = museums.size();
                                }
                            }
                        }
                    }
                    // UUID.fromString throws IllegalArgumentException on a malformed string, which
                    // also escapes the JSONException handler.
                    BeaconId id = new BeaconId(UUID.fromString(uuid), major, minor);
                    ViewTimeTracker beacon = new ViewTimeTracker(id, beaconTitle, beaconSubtitle, artworkImages, museums_temp);
                    beacons.add(beacon);
                }
            }

            ArrayList<Diary> diaries = new ArrayList<>();
            if (body.has("news")) {
                JSONArray news = body.getJSONArray("news");
                for (int i = 0; i < news.length(); i++) {
                    JSONObject diaryObject = news.getJSONObject(i);
                    long diaryId = diaryObject.getLong("id");
                    String diaryTitle = diaryObject.getString("title");
                    String diaryContent = diaryObject.getString("content");
                    String diaryImage = null;
                    if (diaryObject.has("images")) {
                        diaryImage = diaryObject.getJSONObject("images").getString("app");
                    }
                    // The news datetime is read as seconds and multiplied by 1000 below to give
                    // milliseconds; for example, 60 becomes 60000.
                    long datetime = diaryObject.getLong("datetime");
                    String diaryLink = diaryObject.has("link") ? diaryObject.getString("link") : null;
                    Diary d = new Diary(diaryId, diaryTitle, datetime * 1000, diaryContent, diaryLink, diaryImage);
                    diaries.add(d);
                }
            }

            // The expiry is saved only when isValid is true. That file write happens even if a
            // later required key then makes the parse fail and return null.
            if (body.has("isValid")) {
                boolean isValid = body.getBoolean("isValid");
                if (isValid) {
                    expiresAt = body.getLong("expires_at");
                    saveExpiration(context, currentMuseumId, expiresAt);
                }
            }

            // vote_count and rating are required keys.
            int voteCount = body.getInt("vote_count");
            double rating = body.getDouble("rating");
            ArrayList<app.model.Category> establishments = new ArrayList<>();
            if (body.has("open_time")) {
                // Opening times are delegated to AppUtils.parseEstablishments. Without
                // "open_time", the list stays empty.
                establishments = AppUtils.parseEstablishments(context, body.getJSONArray("open_time"));
            }

            // -1 marks that no vote value was sent.
            double vote = -1;
            if (body.has("vote")) {
                vote = body.getDouble("vote");
            }

            ArrayList<Poi> nearItems = null;
            if (body.has("near_items")) {
                nearItems = new ArrayList<>();
                JSONArray nearItemsArray = body.getJSONArray("near_items");
                for (int i = 0; i < nearItemsArray.length(); i++) {
                    JSONObject item = nearItemsArray.getJSONObject(i);
                    long itemId = item.getLong("id");
                    String itemName = item.getString("name");
                    String itemType = item.getString("type");
                    double distance = item.getDouble("distance");
                    // Near items get no image in this variant; applyPayload reads one when
                    // present.
                    nearItems.add(new Poi(itemId, itemType, itemName, null, distance));
                }
            }

            // Visited is false unless the key exists and is true.
            boolean infoPointVisited = body.has("visited") && body.getBoolean("visited");
            // An absent or null "updated_at" is stored as -1.
            long updateTime = DisplayUtils.hasNonNullKey(body, "updated_at") ? body.getLong("updated_at") : -1;

            // The constants null, -1 and false passed here are the same ones applyPayload passes.
            return new Route(currentMuseumId, title, subtitle, links, imageUrl, null, -1, false, sku, services, socials, listPlant, website,
                    contact, banner, beacons, museums, diaries, voteCount, rating, establishments,
                    vote, nearItems, infoPointVisited, updateTime);
        } catch (JSONException e) {
            // Only the stack trace is printed, and execution falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Persists a purchase expiry for one museum in the app's private files, replacing any earlier
     * value.
     */
    static void saveExpiration(Context mContext, long museumId, long expiresAt) {

        // An expiresAt of -2 writes nothing, leaving any existing file untouched.
        if (expiresAt != -2) {
            // Converts seconds to milliseconds; for example, 90 becomes 90000.
            expiresAt *= 1000;
            // For example, museumId 42 writes to "bought42".
            String fileName = "bought" + Long.toString(museumId);
            FileOutputStream boughtOutputStream;
            ObjectOutputStream boughtObjectOutputStream;

            try {
                boughtOutputStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                boughtObjectOutputStream = new ObjectOutputStream(boughtOutputStream);
                // The long is autoboxed, so the file holds a serialized Long object, and readers
                // must use ObjectInputStream.
                boughtObjectOutputStream.writeObject(expiresAt);
                boughtObjectOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the current museum to the cache file. It writes with selected set to true when
     * AppUtils reports the museum downloaded, and with selected set to false only when a cache
     * file already exists. Otherwise it writes nothing. museum must be non-null before this is
     * called.
     */
    private void saveMuseumToCache(Context context) {
        // The cache must be read before openFileOutput truncates the same file.
        if (AppUtils.isMuseumDownloaded(activity, museum.getId())) {
            Route cachedMuseum = readCachedMuseum();
            try {
                // the stored copy keeps the update time of the previously cached one
                long currentUpdatedAt = museum.getUpdatedAt();
                // This is the downloaded branch, so the stored copy is flagged as selected.
                museum.setSelected(true);
                if (cachedMuseum != null) {
                    museum.setUpdatedAt(cachedMuseum.getUpdatedAt());
                }
                FileOutputStream museumOutputStream;
                ObjectOutputStream museumObjectOutputStream;
                museumOutputStream = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                museumObjectOutputStream = new ObjectOutputStream(museumOutputStream);
                museumObjectOutputStream.writeObject(museum);
                museumObjectOutputStream.close();
                // Skipped when the write throws, which leaves the museum holding the cached
                // updatedAt.
                museum.setUpdatedAt(currentUpdatedAt);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Not downloaded: the cache is refreshed only when a matching file is already present,
            // so no new cache file is created.
            File[] fileNamesArray = activity.getFilesDir().listFiles();
            if (fileNamesArray != null) {
                for (int i = 0; i < fileNamesArray.length; i++) {
                    // A substring match, so any file whose name contains the cache name counts as
                    // present.
                    if (fileNamesArray[i].getName().contains(cacheFileName)) {
                        try {
                            long currentUpdatedAt = museum.getUpdatedAt();
                            Route cachedMuseum = readCachedMuseum();
                            museum.setSelected(false);
                            if (cachedMuseum != null) {
                                museum.setUpdatedAt(cachedMuseum.getUpdatedAt());
                            }

                            FileOutputStream museumOutputStream;
                            ObjectOutputStream museumObjectOutputStream;

                            museumOutputStream = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                            museumObjectOutputStream = new ObjectOutputStream(museumOutputStream);
                            museumObjectOutputStream.writeObject(museum);
                            museumObjectOutputStream.close();
                            museum.setUpdatedAt(currentUpdatedAt);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Returns after the first matching file, so the cache is written at most
                        // once per call.
                        return;
                    }
                }
            }
        }

    }

    /**
     * Runs the getMuseum call synchronously on the calling thread and sets museum, resultCode and
     * errorMessage from the reply. On success it parses the payload, caches the museum and starts
     * the image download, in that order.
     */
    public void fetchMuseum() {
        String method = "getMuseum";
        // The request signature is derived from the method name.
        String key = DisplayUtils.getSignature(method);
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("museum_id", Long.toString(museumId));
        // An access token is sent only when one is stored. This lets the server report per-user
        // fields such as vote, visited and isValid.
        if (DisplayUtils.hasAccessToken(activity)) {
            params.put("access_token", DisplayUtils.getAccessToken(activity));
        }
        // The response stays in a field, though only this method reads it.
        response = ApiClient.execute(activity, this.application, method, params, -1, false, key, true);

        if (response != null) {
            // "result" is cast straight to Integer, so it must be present as that type.
            if (DisplayUtils.isSuccessCode((Integer) response.get("result"))) {
                // A success code can still carry an "error" key; that case takes the else branch
                // below.
                if (!response.containsKey("error")) {
                    // Parsing fills museum and imageUrls. On a JSONException museum stays at its
                    // earlier value, which is null unless a cache read already set it.
                    applyPayload((JSONObject) response.get("payload"));
                    // No museum after parsing. While online, resultCode keeps its current value,
                    // -1003 unless changed.
                    if (museum == null) {
                        if (!DisplayUtils.isNetworkAvailable(activity)) {
                            resultCode = -1003;
                        }
                    } else {
                        // Set before caching, so a failed cache write still reports 200.
                        resultCode = 200;
                        // Caching must follow applyPayload, because it reads museum's id and
                        // updatedAt.
                        saveMuseumToCache(activity);
                        // Both download calls receive imageUrls as applyPayload collected them.
                        if (this.withProgress) {
                            ((MuseumSingleton) application)
                                    .startMuseumDownload(activity, imageUrls, museum, imageView, progressWheel);
                        } else {
                            ((MuseumSingleton) application)
                                    .downloadFilesInBackground(activity, imageUrls);
                        }
                    }
                } else {
                    //The server has given an error
                    resultCode = -1003;
                    // For example, a response with result 200 and error "x" broadcasts -1003 with
                    // message "x".
                    errorMessage = (String) response.get("error");
                }
            } else {
                // A non-success code is passed through unchanged as the broadcast result.
                resultCode = (Integer) response.get("result");
                errorMessage = (String) response.get("error");
            }
        } else {
            // With no response at all, lost connectivity gives -1004; otherwise the result is
            // -1003.
            if (!DisplayUtils.isNetworkAvailable(activity)) {
                resultCode = -1004;
            } else {
                resultCode = -1003;
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread. Network availability decides between a fresh fetch and
     * the cached file, and onPostExecute later reads the fields set here.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Online, the server is always asked and the cache file is not read.
        if (DisplayUtils.isNetworkAvailable(activity)) {
            fetchMuseum();
        } else {
            try {
                // Offline path: a missing file gives -1004, and a readable file gives 200 with the
                // cached museum.
                FileInputStream mFileInputStream = activity.openFileInput(cacheFileName);
                ObjectInputStream mObjectInputStream = new ObjectInputStream(mFileInputStream);
                // The cached Route keeps the updatedAt that saveMuseumToCache wrote, not the
                // latest server value.
                museum = (Route) mObjectInputStream.readObject();
                resultCode = 200;
                mObjectInputStream.close();
            } catch (FileNotFoundException e) {
                resultCode = -1004;
            } catch (InvalidClassException e) {
                // A cache written by an incompatible Route class gives -1082 and is left in place.
                resultCode = -1082;
            } catch (StreamCorruptedException e) {
                // A corrupted stream falls back to a fetch, even though the network was reported
                // unavailable.
                fetchMuseum();
            } catch (IOException e) {
                resultCode = -1003;
            } catch (ClassNotFoundException e) {
                // An unknown class in the stream also falls back to a fetch.
                fetchMuseum();
            }
        }
        return null;
    }

    /**
     * Returns the serialized Route from this museum's cache file. Returns null when the file is
     * missing, unreadable or holds an unknown class.
     */
    public Route readCachedMuseum() {
        try {
            FileInputStream fileInputStream = activity.openFileInput(cacheFileName);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            Route obj = (Route) objectInputStream.readObject();
            objectInputStream.close();
            return obj;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Same parsing as parseMuseum, but it stores the result in the museum field and collects image
     * URLs for download. It also skips keys sent as JSON null via isNull, and reads near-item
     * images. On a JSONException museum keeps its earlier value, and imageUrls keeps whatever was
     * added before the failure.
     */
    public void applyPayload(JSONObject response) {
        try {
            // imageUrls is replaced with a new list on each call, so URLs from an earlier payload
            // are dropped.
            imageUrls = new ArrayList<>();
            JSONObject body;
            String title, imageUrl, website, sku;
            long expiresAt;

            // Both the Museum entries and the Route use the id the task was built with, not an id
            // from the payload.
            long currentMuseumId = museumId;

            body = response.getJSONObject("body");
            title = body.getString("title");
            imageUrl = null;
            if (body.has("images")) {
                imageUrl = body.getJSONObject("images").getString("app");
                // The cover image is added here when present, and again at the end of parsing.
                imageUrls.add(imageUrl);
            }
            website = body.has("website") ? body.getString("website") : null;
            sku = body.has("SKU_inapp") ? body.getString("SKU_inapp") : null;
            String subtitle = body.has("subtitle") ? body.getString("subtitle") : null;

            ArrayList<Link> links = null;
            // has() reports a key sent as JSON null as present; the isNull check skips it rather
            // than letting getJSONArray throw.
            if (body.has("description") && !body.isNull("description")) {
                JSONArray descriptions = body.getJSONArray("description");
                links = new ArrayList<Link>();
                for (int i = 0; i < descriptions.length(); i++) {
                    JSONObject description = descriptions.getJSONObject(i);
                    String descrTitle = description.getString("title");
                    String descrContent = description.getString("content");
                    Link link = new Link(descrTitle,descrContent);
                    links.add(link);
                }
            }

            ArrayList<Comment> listPlant = null;
            if (body.has("plant") && !body.isNull("plant")) {
                JSONArray plants = body.getJSONArray("plant");
                listPlant = new ArrayList<Comment>();
                for (int i = 0; i < plants.length(); i++) {
                    JSONObject plantObject = plants.getJSONObject(i);
                    String floor = plantObject.getString("floor");
                    String path = plantObject.getString("path");
                    // Floor plan images are queued for download.
                    imageUrls.add(path);
                    Comment comment = new Comment(floor, path);
                    listPlant.add(comment);
                }
            }

            ArrayList<Integer> services = new ArrayList<>();
            City contact = null;
            if (body.has("contact") && !body.isNull("contact")) {
                // contact
                JSONObject city = body.getJSONObject("contact");
                String address = city.getString("address");
                double lat = city.getDouble("latitude");
                double lng = city.getDouble("longitude");
                ArrayList<Tag> tags = new ArrayList<Tag>();
                ArrayList<Label> labels = new ArrayList<Label>();
                if (city.has("phones")) {
                    JSONArray phones = city.getJSONArray("phones");
                    for (int k = 0; k < phones.length(); k++) {
                        JSONObject phone = phones.getJSONObject(k);
                        String name = phone.getString("name");
                        String number = phone.getString("number");
                        tags.add(new Tag(name, number));
                    }
                }
                if (city.has("emails")) {
                    JSONArray emails = city.getJSONArray("emails");
                    for (int k = 0; k < emails.length(); k++) {
                        JSONObject email = emails.getJSONObject(k);
                        String name = email.getString("name");
                        String e = email.getString("email");
                        labels.add(new Label(name, e));
                    }
                }
                contact = new City(address, lat, lng, tags, labels);
                if (city.has("services")) {
                    JSONArray serviceIds = city.getJSONArray("services");
                    for (int m = 0; m < serviceIds.length(); m++) {
                        int serviceId = serviceIds.getInt(m);
                        services.add(serviceId);
                    }
                }
            }

            Banner banner = null;
            if (body.has("categoria")) {
                JSONObject c = body.getJSONObject("categoria");
                long id = c.getLong("id");
                String categoryName = c.getString("name");
                String categoryImage = c.getString("image");
                String created = c.getString("created_at");
                String updated = c.getString("updated_at");
                banner = new Banner(id, categoryName, categoryImage, created, updated);
            }

            ArrayList<Link2> socials = new ArrayList<>();
            ArrayList<ViewTimeTracker> beacons = new ArrayList<>();
            ArrayList<Museum> museums = new ArrayList<>();

            if (body.has("socials") && !body.isNull("socials")) {
                JSONArray socialArray = body.getJSONArray("socials");
                for (int i = 0; i < socialArray.length(); i++) {
                    JSONObject social = socialArray.getJSONObject(i);
                    String socialName = social.getString("name");
                    String socialLink = social.getString("link");
                    String socialImage = social.getString("image");
                    Link2 s = new Link2(socialName, socialLink, socialImage);
                    // Social icons are downloaded as well.
                    imageUrls.add(socialImage);
                    socials.add(s);
                }
            }

            if (body.has("artworks")) {
                JSONArray artworks = body.getJSONArray("artworks");
                for (int i = 0; i < artworks.length(); i++) {
                    JSONObject artObject = artworks.getJSONObject(i);
                    long artId = artObject.getLong("id");
                    String artTitle = artObject.getString("title");
                    String artSubtitle = artObject.has("subtitle") ? artObject.getString("subtitle") : null;
                    String artCategory = artObject.has("category") ? artObject.getString("category") : null;

                    ArrayList<Link> artworkDescription = null;
                    if (artObject.has("description")) {
                        artworkDescription = new ArrayList<>();
                        JSONArray descriptions = artObject.getJSONArray("description");
                        for (int j = 0; j < descriptions.length(); j++) {
                            JSONObject description = descriptions.getJSONObject(j);
                            String descriptionTitle = description.getString("title");
                            String descriptionContent = description.getString("content");
                            Link link = new Link(descriptionTitle,descriptionContent);
                            artworkDescription.add(link);
                        }
                    }

                    String artImageUrl = null;
                    if (artObject.has("images")) {
                        artImageUrl = artObject.getJSONObject("images").getString("app");
                    }

                    ArrayList<Group> listGroup = new ArrayList<Group>();
                    ArrayList<Photo> audios = new ArrayList<>();
                    JSONObject artImage;
                    ArrayList<Venue2> videos = new ArrayList<>();

                    if (artObject.has("audio")) {
                        // audio
                        artImage = artObject.getJSONObject("audio");
                        long audioId = artImage.getLong("id");
                        String path = artImage.getString("path");
                        audios.add(new Photo(audioId, "", path));
                    }

                    if (artObject.has("video")) {
                        // video
                        artImage = artObject.getJSONObject("video");
                        long videoId = artImage.getLong("id");
                        String path = artImage.getString("path");
                        boolean isOnServer = !DisplayUtils.hasNonNullKey(artImage, "streaming") || artImage.getInt("streaming") != 1;
                        String type = isOnServer ? "onserver" : "streaming";
                        videos.add(new Venue2(videoId, "", path, type));
                    }

                    if (artObject.has("gallery")) {
                        JSONArray gallery = artObject.getJSONArray("gallery");
                        for (int j = 0; j < gallery.length(); j++) {
                            JSONObject galleryObject = gallery.getJSONObject(j);
                            String path = galleryObject.getString("path");

                            ArrayList<Link> desctiptionGroup = null;
                            if (galleryObject.has("description")) {
                                desctiptionGroup = new ArrayList<>();
                                JSONArray descriptions = galleryObject.getJSONArray("description");
                                for (int k = 0; k < descriptions.length(); k++) {
                                    JSONObject description = descriptions.getJSONObject(k);
                                    String descrTitle = description.getString("title");
                                    String descrContent = description.getString("content");
                                    desctiptionGroup.add(new Link(descrTitle,descrContent));
                                }
                            }
                            // Every gallery image path is queued before the gallery entry is
                            // built.
                            imageUrls.add(path);
                            listGroup.add(new Group(path, desctiptionGroup));
                        }
                    }

                    // The artwork's main image is added after its gallery images, even when the
                    // artwork has no "images" key.
                    imageUrls.add(artImageUrl);

                    int code = -1;
                    if (artObject.has("code")) {
                        code = artObject.getInt("code");
                    }
                    int showInApp = artObject.has("show_in_app") ? artObject.getInt("show_in_app") : 0;
                    museums.add(new Museum(artId, currentMuseumId, title, artTitle, artSubtitle, artCategory, artImageUrl, artworkDescription, listGroup,
                            audios, videos, code, sku, showInApp));
                }
            }

            if (body.has("beacons")) {
                JSONArray beaconArray = body.getJSONArray("beacons");
                for (int i = 0; i < beaconArray.length(); i++) {
                    JSONObject beaconObject = beaconArray.getJSONObject(i);
                    String uuid = beaconObject.getString("uuid"); // UUID
                    int major = Integer.parseInt(beaconObject.getString("major"));
                    int minor = Integer.parseInt(beaconObject.getString("minor"));
                    String beaconTitle = beaconObject.getString("title");
                    String beaconSubtitle = beaconObject.getString("subtitle");
                    ArrayList<String> artworkImages = new ArrayList<>();
                    ArrayList<Museum> museums_temp = new ArrayList<>();
                    if (beaconObject.has("artworks")) {
                        JSONArray nearArtworks = beaconObject.getJSONArray("artworks");
                        for (int j = 0; j < nearArtworks.length(); j++) {
                            long artId = nearArtworks.getJSONObject(j).getLong("id");
                            for (int k = 0; k < museums.size(); k++) {
                                Museum m = museums.get(k);
                                if (m.getId() == artId) {
                                    museums_temp.add(m);
                                    artworkImages.add(m.getImageUrl());
                                    k = museums.size();
                                }
                            }
                        }
                    }
                    BeaconId id = new BeaconId(UUID.fromString(uuid), major, minor);
                    ViewTimeTracker beacon = new ViewTimeTracker(id, beaconTitle, beaconSubtitle, artworkImages, museums_temp);
                    beacons.add(beacon);
                }
            }

            ArrayList<Diary> diaries = new ArrayList<>();
            if (body.has("news")) {
                JSONArray news = body.getJSONArray("news");
                for (int i = 0; i < news.length(); i++) {
                    JSONObject diaryObject = news.getJSONObject(i);
                    long diaryId = diaryObject.getLong("id");
                    String diaryTitle = diaryObject.getString("title");
                    String diaryContent = diaryObject.getString("content");
                    String diaryImage = null;
                    if (diaryObject.has("images")) {
                        diaryImage = diaryObject.getJSONObject("images").getString("app");
                        // A news image is queued when the entry has one.
                        imageUrls.add(diaryImage);
                    }
                    long datetime = diaryObject.getLong("datetime");
                    String diaryLink = diaryObject.has("link") ? diaryObject.getString("link") : null;
                    imageUrls.add(diaryImage);
                    Diary d = new Diary(diaryId, diaryTitle, datetime * 1000, diaryContent, diaryLink, diaryImage);
                    diaries.add(d);
                }
            }

            // The museum cover image goes in last.
            imageUrls.add(imageUrl);

            if (body.has("isValid")) {
                boolean isValid = body.getBoolean("isValid");
                if (isValid) {
                    expiresAt = body.getLong("expires_at");
                    // The activity serves as the Context for writing the expiry file.
                    saveExpiration(activity, museumId, expiresAt);
                }
            }

            int voteCount = body.getInt("vote_count");
            double rating = body.getDouble("rating");
            ArrayList<app.model.Category> establishments = new ArrayList<>();
            // An explicit null "open_time" leaves the empty establishments list.
            if (body.has("open_time") && !body.isNull("open_time")) {
                establishments = AppUtils.parseEstablishments(activity, body.getJSONArray("open_time"));
            }

            double vote = -1;
            if (body.has("vote") && !body.isNull("vote")) {
                vote = body.getDouble("vote");
            }

            ArrayList<Poi> nearItems = null;
            if (body.has("near_items") && !body.isNull("near_items")) {
                nearItems = new ArrayList<>();
                JSONArray nearItemsArray = body.getJSONArray("near_items");
                for (int i = 0; i < nearItemsArray.length(); i++) {
                    JSONObject item = nearItemsArray.getJSONObject(i);
                    long itemId = item.getLong("id");
                    String itemName = item.getString("name");
                    String itemType = item.getString("type");
                    double distance = item.getDouble("distance");
                    String itemImage = null;
                    if (item.has("images")) {
                        itemImage = item.getJSONObject("images").getString("app");
                        // The near item's image is queued when present.
                        imageUrls.add(itemImage);
                    }
                    imageUrls.add(itemImage);
                    // Unlike parseMuseum, near items keep their image URL here.
                    nearItems.add(new Poi(itemId, itemType, itemName, itemImage, distance));
                }
            }

            // A null "visited" counts as false instead of throwing.
            boolean infoPointVisited = body.has("visited") && !body.isNull("visited") && body.getBoolean("visited");
            long updateTime = DisplayUtils.hasNonNullKey(body, "updated_at") ? body.getLong("updated_at") : -1;

            // The Route is assigned only after every section has parsed, so a failure anywhere
            // leaves museum unchanged.
            museum = new Route(currentMuseumId, title, subtitle, links, imageUrl, null, -1, false, sku, services, socials,
                    listPlant, website, contact, banner, beacons, museums, diaries, voteCount, rating, establishments,
                    vote, nearItems, infoPointVisited, updateTime);
        } catch (JSONException e) {
            // Only the stack trace is printed. fetchMuseum then decides the result by checking
            // whether museum is still null.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after doInBackground. It sends the result code, the error text and
     * the museum, which may be null, in one broadcast for receivers of the get-museum action.
     */
    @Override
    protected void onPostExecute(Void result) {
        // With no activity there is nothing to send through, and the result is dropped.
        if (activity != null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_MUSEUM");
            // Restricting the intent to the app's own package keeps the museum data from reaching
            // receivers in other apps.
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            // The same Route object that was serialized to the cache goes into the intent.
            intent.putExtra("museum", museum);
            activity.sendBroadcast(intent);
        }
    }

}
