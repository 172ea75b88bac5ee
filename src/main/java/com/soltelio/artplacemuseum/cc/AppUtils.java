/*
 * Gathers static helpers for the app's Android side. Preference flags such as audio, vibrate,
 * wifi-only download, tutorials, access count and access token go through the DisplayUtils
 * preference store. Java-serialized objects live in the app's private files directory under name
 * prefixes such as dataMuseum, dataEstablishment, favMuseum, favArtwork, downloadTodo and
 * dataUser. The favourites and the download queue are written and read here, while the data, user
 * and bought files are only read or deleted here, so every cast on reading must match the class
 * that was written. Further helpers build dialogs and a snackbar that start login, purchase,
 * QR-scanning and artwork screens, set up analytics, download files, crop images and clear cached
 * data. Many I/O failures are caught and printed or ignored, so callers get null, false or an
 * empty list instead of an exception.
 */
package com.soltelio.artplacemuseum.cc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.model.Category;
import app.model.KeyValue;
import app.model.KeyValue2;
import app.model.Museum;
import app.model.Poi;
import app.model.Reservation;
import app.model.Route;
import app.model.UserProfile;
import app.model.Venue;
import app.model.ViewTimeTracker;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_artwork;
import com.soltelio.artplacemuseum.activities.Act_beacon_pictures;
import com.soltelio.artplacemuseum.activities.Act_login;
import com.soltelio.artplacemuseum.activities.Act_qr_reader;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLog;

public class AppUtils {

    /**
     * Request code sent with the login screen by showLoginRequiredDialog, so the calling activity
     * can recognise that result in onActivityResult. It is public, static and not final, so any
     * code can reassign it.
     */
    public static int loginRequestCode = 4568;

    /**
     * commit writes to disk synchronously; its boolean result is ignored. isVibrateEnabled reads
     * this key back and treats a missing value as true.
     */
    public static void setVibrateEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = DisplayUtils.getPreferencesEditor(context);
        editor.putBoolean("vibrate", enabled);
        editor.commit();
    }

    /**
     * The caller's tutorialKey is used directly as the preference key; isTutorialDone reads the
     * same key and treats a missing value as false.
     */
    public static void markTutorialDone(Context context, String tutorialKey) {
        SharedPreferences.Editor editor = DisplayUtils.getPreferencesEditor(context);
        editor.putBoolean(tutorialKey, true);
        editor.commit();
    }

    /**
     * clearUserData writes this same key back as true after wiping preferences, so the base
     * tutorial stays marked done after a logout.
     */
    public static void setBaseTutorialDone(Context context) {
        SharedPreferences.Editor editor = DisplayUtils.getPreferencesEditor(context);
        editor.putBoolean("base_tutorial_done", true);
        editor.commit();
    }

    /**
     * Replaces the whole favMuseum file with the serialized list, which loadFavMuseums reads back
     * as ArrayList<Poi>. Passing null writes a null object, which loadFavMuseums then returns as
     * null. A non-serializable element makes writeObject throw, and that is only printed.
     */
    public static void saveFavMuseums(Context context, ArrayList<Poi> pois) {
        try {
            FileOutputStream fos = context.openFileOutput("favMuseum", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(pois);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as saveFavMuseums for the favArtwork file read by loadFavArtworks. There is no
     * explicit flush here because closing an ObjectOutputStream flushes its buffered data.
     */
    public static void saveFavArtworks(Context context, ArrayList<Museum> artworks) {
        try {
            FileOutputStream fos = context.openFileOutput("favArtwork", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(artworks);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * isWifiOnlyDownload treats a missing value as true, so until this is called with false,
     * shouldAllowDownload allows downloads only on wifi.
     */
    public static void setWifiOnlyDownload(Context context, boolean enabled) {
        SharedPreferences.Editor editor = DisplayUtils.getPreferencesEditor(context);
        editor.putBoolean("wifi_only_download", enabled);
        editor.commit();
    }

    /**
     * Returns null for a null list and otherwise a new list, possibly empty. It keeps only POIs
     * whose type is exactly "establishment" and copies each into a Venue, with -1.0 in the slot
     * between the address and the coordinates. Each poi must have a non-null type. Together with
     * filterMuseums, every POI of a list lands in exactly one of the two results.
     */
    public static ArrayList<Venue> filterEstablishments(ArrayList<Poi> poiList) {
        ArrayList<Venue> establishments = null;
        if (poiList != null) {
            establishments = new ArrayList<>();
            for (int i = 0; i < poiList.size(); i++) {
                Poi poi = poiList.get(i);

                // equals is case-sensitive, so a type such as "Establishment" is not kept here and
                // goes to filterMuseums instead.
                if (poi.getType().equals("establishment")) {
                    establishments.add(new Venue(poi.getId(), poi.getType(), poi.getTitle(), poi.getAddress(), -1.0,
                            poi.getLatitude(), poi.getLongitude()));
                }
            }
        }
        return establishments;
    }

    /**
     * The file name is "dataMuseum", the id and the current locale joined together, so id 42 under
     * an en_US locale reads "dataMuseum42en_US". A copy saved under another locale is not found.
     * The result is the stored route's isSelected flag, not just whether the file exists. It is
     * false when there is no file or reading fails.
     */
    public static boolean isMuseumDownloaded(Context context, long museumId) {
        boolean downloaded = false;
        String fileName = "dataMuseum" + Long.toString(museumId) + context.getResources().getConfiguration().locale;
        File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName);
        // The existence check runs before openFileInput, so the error broadcast below fires only
        // if the file cannot be opened after the check succeeded.
        if (f.exists()) {
            try {
                FileInputStream fis = context.openFileInput(fileName);
                ObjectInputStream is = new ObjectInputStream(fis);
                Route m = (Route) is.readObject();
                is.close();
                if (m != null) {
                    // A readable file whose route has isSelected false still counts as not
                    // downloaded.
                    downloaded = m.isSelected();
                }
            } catch (FileNotFoundException e) {
                // setPackage limits the broadcast to receivers in this app's own package.
                context.sendBroadcast(new Intent("com.soltelio.artplacemuseum.ACTION_ERROR").setPackage("com.soltelio.artplacemuseum"));
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return downloaded;
    }

    /**
     * Mirrors isMuseumDownloaded for "dataEstablishment" files holding a Venue. It returns that
     * venue's isVisited flag, with the same locale-suffixed name. For example, id 7 under an en_US
     * locale gives "dataEstablishment7en_US".
     */
    public static boolean isEstablishmentDownloaded(Context context, long establishmentId) {
        boolean downloaded = false;
        String fileName = "dataEstablishment" + Long.toString(establishmentId) + context.getResources().getConfiguration().locale;
        File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName);
        if (f.exists()) {
            try {
                FileInputStream fis = context.openFileInput(fileName);
                ObjectInputStream is = new ObjectInputStream(fis);
                Venue v = (Venue) is.readObject();
                is.close();
                if (v != null) {
                    downloaded = v.isVisited();
                }
            } catch (FileNotFoundException e) {
                context.sendBroadcast(new Intent("com.soltelio.artplacemuseum.ACTION_ERROR").setPackage("com.soltelio.artplacemuseum"));
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return downloaded;
    }

    /**
     * The counterpart of filterEstablishments: every POI whose type is not "establishment" becomes
     * a Route, and null input gives null. The boolean argument is true only for type
     * "museum_lite". The third slot gets null and the distance slot gets -1.0.
     */
    public static ArrayList<Route> filterMuseums(ArrayList<Poi> poiList) {
        ArrayList<Route> museums = null;
        if (poiList != null) {
            museums = new ArrayList<>();
            for (int i = 0; i < poiList.size(); i++) {
                Poi poi = poiList.get(i);

                if (!poi.getType().equals("establishment")) {
                    museums.add(new Route(poi.getId(), poi.getType(), null, poi.getTitle(), poi.getAddress(), -1.0,
                            poi.getType().equals("museum_lite"), poi.getLatitude(), poi.getLongitude()));
                }
            }
        }
        return museums;
    }

    /**
     * FEATURE_BLUETOOTH_LE exists from API 18 (JELLY_BEAN_MR2). The && short-circuits, so older
     * devices return false without querying the package manager.
     */
    public static boolean isBluetoothLeSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * A missing preference counts as true, so wifi-only downloading is on until
     * setWifiOnlyDownload turns it off.
     */
    public static boolean isWifiOnlyDownload(Context context) {
        return DisplayUtils.getPreferences(context).getBoolean("wifi_only_download", true);
    }

    /**
     * Asks whether to buy the tour or to scan an existing ticket.
     * Without a camera the purchase is started directly.
     */
    public static void showBuyTicketDialog(final Activity context, final int requestCode,
                                           final PurchaseManager eventTrack,
                                           final String roadId, final boolean isPicture) {
        // Without a camera the QR reader cannot be offered, so the purchase starts at once and no
        // dialog is built.
        if (!AppUtils.hasCamera(context)) {
            eventTrack.launchPurchase(roadId);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The message is two string resources joined around the literal " 2 ".
            builder.setMessage(context.getString(R.string.necessary_buy_tour_p1) + " 2 " + context.getString(R.string.necessary_buy_tour_p2))
                    .setPositiveButton(context.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed after launchPurchase returns, so the
                                    // purchase flow starts while the dialog is still on screen.
                                    eventTrack.launchPurchase(roadId);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(context.getString(R.string.i_got_ticket),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // isPicture is passed on as the "picture" extra. The scan
                                    // result returns to the calling activity's onActivityResult
                                    // with the requestCode given here.
                                    Intent qrIntent = new Intent(context, Act_qr_reader.class);
                                    qrIntent.putExtra("picture", isPicture);
                                    context.startActivityForResult(qrIntent, requestCode);
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }
    }

    /**
     * Offers to open the login screen. With finishAfter true, the calling activity finishes right
     * after starting login, so the loginRequestCode result has no live activity to return to.
     * Answering no only closes the dialog.
     */
    public static void showLoginRequiredDialog(final Activity context, final boolean finishAfter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.login_required_fav)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        Intent loginIntent = new Intent(context, Act_login.class);
                        // The "getProfile" extra is always true here.
                        loginIntent.putExtra("getProfile", true);
                        context.startActivityForResult(loginIntent, loginRequestCode);
                        if (finishAfter)
                            context.finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * FEATURE_CAMERA refers to a back-facing camera, so a device that has only a front camera
     * returns false.
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * A missing value counts as true, so audio is on until setAudioEnabled turns it off.
     */
    public static boolean isAudioEnabled(Context context) {
        return DisplayUtils.getPreferences(context).getBoolean("audio", true);
    }

    /**
     * A missing value counts as true, matching the key that setVibrateEnabled writes.
     */
    public static boolean isVibrateEnabled(Context context) {
        return DisplayUtils.getPreferences(context).getBoolean("vibrate", true);
    }

    /**
     * Removes every "Bearer" occurrence and then trims, so "Bearer abc123" is stored as "abc123".
     * A null token throws a NullPointerException before anything is saved.
     */
    public static void saveAccessToken(Context context, String oldToken) {
        String newToken = oldToken.replaceAll("Bearer", "").trim();
        AppLog.log("AMUSEUM Saving new token");
        SharedPreferences.Editor editor = DisplayUtils.getPreferences(context).edit();
        editor.putString("access_token", newToken);
        editor.commit();
    }

    public static void setAudioEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = DisplayUtils.getPreferencesEditor(context);
        editor.putBoolean("audio", enabled);
        editor.commit();
    }

    /**
     * Reads loginMode before clearing, because the clear would erase it. The Google client is
     * disconnected only for a google login and only while it is connected. "mail" is the default
     * when the key is missing.
     */
    public static void clearUserData(Context context, GoogleApiClient client) {
        SharedPreferences prefs = DisplayUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String loginMode = prefs.getString("loginMode", "mail");
        if (loginMode.equals("google") && client != null && client.isConnected())
            client.disconnect();
        // SharedPreferences applies clear before any puts of the same editor, whatever their
        // order, so the five tutorial flags below survive as true after the wipe.
        editor.clear();
        editor.putBoolean("base_tutorial_done", true);
        editor.putBoolean("tutorial_cards", true);
        editor.putBoolean("tutorial_home", true);
        editor.putBoolean("tutorial_invite", true);
        editor.putBoolean("tutorial_museum", true);
        editor.commit();

        // Also removes the app's local requests database.
        context.deleteDatabase("requests.db");
    }

    /**
     * Deletes every internal file whose name contains "dataMuseum", which also matches
     * dataMuseumLite files. It then removes the whole app-specific external files directory tree,
     * including the directory itself.
     */
    public static void clearMuseumCache(Context context) {
        File files[] = context.getFilesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains("dataMuseum")) {
                    files[i].delete();
                }
            }
        }

        deleteRecursively(new File(getExternalFilesPath(context)));
    }

    /**
     * Matches "bought" anywhere in the file name, not only as a prefix. The return value of delete
     * is ignored.
     */
    public static void clearBoughtFiles(Context context) {
        File files[] = context.getFilesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains("bought")) {
                    files[i].delete();
                }
            }
        }
    }

    public static String getExternalFilesPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Deletes children before their parent, because File.delete removes only files and empty
     * directories. A failed delete is not reported.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * deleteFile returns false for a missing file and does not throw, so calling this with no
     * favourites saved is harmless.
     */
    public static void deleteFavorites(Context context) {
        context.deleteFile("favMuseum");
        context.deleteFile("favArtwork");
    }

    public static void downloadFile(String downloadUrl, File downFile, boolean overwrite) {
        try {
            // video hosting links are not downloaded
            if (!downloadUrl.contains("youtube") && !downloadUrl.contains("dailymotion") && !downloadUrl.contains("vimeo")) {
                // The connection is opened and connected before the overwrite check, so a request
                // is made even when the existing file is then kept.
                URL url = new URL(downloadUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                // A new file is always written. An existing file is replaced only when overwrite
                // is true; otherwise it is left untouched and nothing is downloaded.
                if (overwrite || downFile.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(downFile);
                    InputStream is = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len;

                    // Copies in 1 KB chunks. read returns -1 at end of stream, which ends the
                    // loop.
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.flush();
                    fos.close();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the "accesses" preference as a counter and shows the rating prompt only when the stored
     * value is exactly 5. The first call reads 0 and saves 1, and the sixth call reads 5, shows
     * the dialog and saves 6, so the prompt appears once. The counter grows whatever the user
     * answers. clearUserData wipes the counter, so after a logout the prompt returns on the sixth
     * call.
     */
    public static void rateAfterAccesses(final Activity activity) {
        int accesses = DisplayUtils.getPreferences(activity).getInt("accesses", 0);
        if (accesses == 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.if_like_rate);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    String appPackageName = activity.getPackageName();
                    try {
                        // The market: scheme opens the store app. If nothing handles it,
                        // ActivityNotFoundException triggers the web-page fallback below with the
                        // same package id.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        accesses++;

        SharedPreferences.Editor edit = DisplayUtils.getPreferencesEditor(activity);
        edit.putInt("accesses", accesses);
        edit.commit();
    }

    /**
     * Identifies the user to Mixpanel only when an access token exists and a saved profile loads.
     * It copies the name, last name and email, skipping null ones. It then tracks a page-viewed
     * event with a page_title property and flushes, so queued events are sent at once. The
     * returned instance lets the caller track more events.
     */
    public static MixpanelAPI initMixpanel(Activity activity, String screenName) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_TOKEN");
        try {
            if (DisplayUtils.hasAccessToken(activity)) {
                UserProfile userProfile = AppUtils.loadUser(activity);
                if (userProfile != null) {
                    mixpanel.identify(Long.toString(userProfile.getId()));
                    mixpanel.getPeople().identify(Long.toString(userProfile.getId()));
                    if (userProfile.getName() != null) {
                        mixpanel.getPeople().set("$first_name", userProfile.getName());
                    }
                    if (userProfile.getLastName() != null) {
                        mixpanel.getPeople().set("$last_name", userProfile.getLastName());
                    }
                    if (userProfile.getEmail() != null) {
                        mixpanel.getPeople().set("$email", userProfile.getEmail());
                    }
                }
            }
            // JSONObject.put is the only source of the JSONException caught below. If it is
            // thrown, the page-view event is not tracked, but the instance is still returned.
            JSONObject props = new JSONObject().put("page_title", screenName);
            mixpanel.track(activity.getString(R.string.mixpanel_page_viewed), props);
            mixpanel.flush();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mixpanel;
    }

    public static void logScreenView(Activity activity, String screenName) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // A null class override makes Firebase record the activity's own class name alongside
        // screenName.
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * Maps service ids 1 to 10 to label resources. Any other id, such as 0, negative or 11,
     * returns the elevator label.
     */
    public static int getServiceLabelRes(Context context, int id) {
        switch (id) {
            case 1:
                return R.string.elevator;
            case 2:
                return R.string.children;
            case 3:
                return R.string.food;
            case 4:
                return R.string.handicap;
            case 5:
                return R.string.dogs;
            case 6:
                return R.string.parking;
            case 7:
                return R.string.handicap_parking;
            case 8:
                return R.string.shop;
            case 9:
                return R.string.wc;
            case 10:
                return R.string.wifi;
            default:
                return R.string.elevator;
        }
    }

    /**
     * Uses the same id order as getServiceLabelRes, so an id in 1 to 10 gets a matching icon and
     * label. Any other id returns the parking icon.
     */
    public static int getServiceIconRes(Context context, int id) {
        switch (id) {
            case 1:
                return R.drawable.icon_service_elevator;
            case 2:
                return R.drawable.icon_service_kids;
            case 3:
                return R.drawable.icon_service_food;
            case 4:
                return R.drawable.icon_service_disables;
            case 5:
                return R.drawable.icon_service_dogs;
            case 6:
                return R.drawable.icon_service_parking;
            case 7:
                return R.drawable.icon_service_parking_disables;
            case 8:
                return R.drawable.icon_service_shop;
            case 9:
                return R.drawable.icon_service_wc;
            case 10:
                return R.drawable.icon_service_wifi;
            default:
                return R.drawable.icon_service_parking;
        }
    }

    /**
     * Parses each array element's int "id" and an optional "times" array of open/close string
     * pairs into KeyValue2(open, close). An element without "times" gets null, not an empty list.
     * A JSONException stops the loop, but categories parsed before the bad element are still
     * returned. For example, [{"id":1},{"id":"x"}] yields one category.
     */
    public static ArrayList<Category> parseEstablishments(Context context, JSONArray categoryArray) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject categoryObj = categoryArray.getJSONObject(i);
                int categoryId = categoryObj.getInt("id");
                ArrayList<KeyValue2> times = null;
                if (categoryObj.has("times")) {
                    times = new ArrayList<>();
                    JSONArray timesArray = categoryObj.getJSONArray("times");
                    for (int j = 0; j < timesArray.length(); j++) {
                        JSONObject timeObj = timesArray.getJSONObject(j);
                        String startHour = timeObj.getString("open");
                        String endHour = timeObj.getString("close");
                        times.add(new KeyValue2(startHour, endHour));
                    }
                }
                categories.add(new Category(categoryId, times));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Builds an indefinite snackbar reading the near_to text, the tracker's title and "?". Its
     * layout is placed inside the relative_snackbar view found in mainLayout, next to a square
     * image view. The snackbar is shown before it is returned, so the caller only keeps it to
     * dismiss it later.
     */
    public static Snackbar createBeaconSnackbar(final Activity activity, CoordinatorLayout mainLayout,
                                                final ViewTimeTracker vtTracker,
                                                final String museumName) {
        final Snackbar snackbar = Snackbar
                .make(mainLayout, activity.getString(R.string.near_to) + " " +
                                vtTracker.getTitle() + "?",
                        Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        RelativeLayout relativeSnackbar = mainLayout.findViewById(R.id.relative_snackbar);
        ImageView mainImage = new ImageView(activity);
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The blurred image loads only when the tracker has at least one artwork. It uses the
        // first artwork's image with blur radius 8 and sampling 4, plus a thumbnail request at 30
        // percent size.
        if (vtTracker.getMuseums().size() >= 1) {
            Glide.with(activity)
                    .load(vtTracker.getMuseums().get(0).getImageUrl())
                    .transform(new BlurTransformation(8, 4)).thumbnail(0.3f)
                    .into(mainImage);
        }
        // The image side is a tenth of the screen width, so a 1080 px wide screen gives a 108 px
        // square.
        int size = DisplayUtils.getScreenWidth(activity) / 10;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.BOTTOM;
        mainImage.setLayoutParams(params);
        // Index 0 puts the image first among relativeSnackbar's children, and the snackbar layout
        // is added after it.
        relativeSnackbar.addView(mainImage, 0);
        relativeSnackbar.addView(snackbarLayout);
        snackbar.setAction(R.string.show, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes any open beacon-pictures or artwork screen through their static
                // instance fields, and then this activity, so the screen started below is the only
                // one of these left.
                if (Act_beacon_pictures.currentInstance != null) {
                    Act_beacon_pictures.currentInstance.finish();
                }
                if (Act_artwork.runningInstance != null)
                    Act_artwork.runningInstance.finish();
                activity.finish();
                // Exactly one artwork opens the artwork screen directly. Zero or several open the
                // beacon pictures screen with the whole list and the beacon title.
                if (vtTracker.getMuseums().size() == 1) {
                    Intent bIntent = new Intent(activity, Act_artwork.class);
                    bIntent.putExtra("picture", vtTracker.getMuseums().get(0));
                    bIntent.putExtra("museum_name", museumName);
                    activity.startActivity(bIntent);
                } else {
                    Intent bIntent = new Intent(activity, Act_beacon_pictures.class);
                    bIntent.putExtra("pictures", vtTracker.getMuseums());
                    bIntent.putExtra("museum_name", museumName);
                    bIntent.putExtra("beacon_name", vtTracker.getTitle());
                    activity.startActivity(bIntent);
                }
            }
        }).setActionTextColor(activity.getResources().getColor(R.color.app_accent));
        snackbar.show();
        return snackbar;
    }

    /**
     * Scans the files directory for names containing "downloadTodo" and returns the first one that
     * deserializes. Read errors are swallowed, and the next matching file is tried. If no file
     * matches or none can be read, an empty list is returned, never null.
     */
    public static ArrayList<Poi> loadDownloadTodo(Context context) {
        ArrayList<Poi> pois = new ArrayList<>();
        File files[] = context.getFilesDir().listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().contains("downloadTodo")) {
                try {
                    FileInputStream fis = context.openFileInput(files[i].getName());
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // This is an unchecked cast; a file holding another type fails later, when its
                    // elements are used as Poi.
                    pois = (ArrayList<Poi>) is.readObject();
                    is.close();
                    break;
                } catch (IOException | ClassNotFoundException e) {
                }
            }
        }
        return pois;
    }

    /**
     * Read-modify-write of the download queue: it loads the current list or an empty one, appends
     * m and rewrites the whole "downloadTodo" file. Duplicates are not checked, so appending the
     * same Poi twice stores it twice.
     */
    public static void appendDownloadTodo(Context context, Poi m) {
        ArrayList<Poi> pois = loadDownloadTodo(context);
        pois.add(m);

        try {
            FileOutputStream fos = context.openFileOutput("downloadTodo", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(pois);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification channels exist from API 26 (O), so older versions return without doing
     * anything. Once a channel exists, re-creating it with the same id updates only its name and
     * description. Importance, lights, vibration and badge keep their first values.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelIdPush = context.getString(R.string.notif_channel_id_push);
        String channelNamePush = context.getString(R.string.notif_channel_name_push);
        String channelDescriptionPush = context.getString(R.string.notif_channel_desc_push);
        NotificationChannel mChannelPush = new NotificationChannel(channelIdPush, channelNamePush, NotificationManager.IMPORTANCE_HIGH);
        mChannelPush.setDescription(channelDescriptionPush);
        mChannelPush.enableLights(true);
        mChannelPush.setLightColor(ContextCompat.getColor(context, R.color.app_accent));
        mChannelPush.setShowBadge(true);
        mChannelPush.enableVibration(true);
        mChannelPush.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannelPush);
    }

    /**
     * Returns true only when a network is available and either wifi-only downloading is off or
     * wifi is connected. For example, mobile data with wifi-only on gives false, and mobile data
     * with wifi-only off gives true.
     */
    public static boolean shouldAllowDownload(Context context) {
        boolean shouldAllow = false;
        if (DisplayUtils.isNetworkAvailable(context)) {
            if (!isWifiOnlyDownload(context) ||
                    isWifiOnlyDownload(context) && DisplayUtils.isWifiConnected(context)) {
                shouldAllow = true;
            }
        }
        return shouldAllow;
    }

    /**
     * Loads a downsampled bitmap, cuts the largest centred square from it and saves that as a JPEG
     * at quality 90. It returns a FileProvider content Uri whose authority is the package name
     * plus ".provider". It returns null when the image cannot be decoded, the target file cannot
     * be created or opening the input throws.
     */
    public static Uri cropToSquareFile(Context context, Uri imageUri) {
        try {
            // Always attempts to create the bitmap from
            // the image passed as parameter.
            Bitmap imageOriginal = AppUtils.loadSampledBitmap(context, imageUri);
            if (imageOriginal == null) {
                return null;
            }

            // Crops the centre of the longer side
            // so that the image has dimensions W==H, square.
            Bitmap imageFinal;
            // A landscape 1200x800 image is cut from x = 600 - 400 = 200, giving an 800x800
            // square. A square image takes this branch with offset 0.
            if (imageOriginal.getWidth() >= imageOriginal.getHeight()) {
                imageFinal = Bitmap.createBitmap(
                        imageOriginal,
                        imageOriginal.getWidth() / 2 - imageOriginal.getHeight() / 2,
                        0,
                        imageOriginal.getHeight(),
                        imageOriginal.getHeight()
                );
            } else {
                // A portrait 800x1200 image is cut from y = 600 - 400 = 200, again giving 800x800.
                imageFinal = Bitmap.createBitmap(
                        imageOriginal,
                        0,
                        imageOriginal.getHeight() / 2 - imageOriginal.getWidth() / 2,
                        imageOriginal.getWidth(),
                        imageOriginal.getWidth()
                );
            }

            // Saves the image to a file and returns the corresponding Uri
            File file = DisplayUtils.createImageFile();

            if (file == null) {
                Log.d("SAVE CROPPED",
                        "Error creating media file, check storage permissions: ");
                return null;
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);
                imageFinal.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d("SAVE CROPPED", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("SAVE CROPPED", "Error accessing file: " + e.getMessage());
            }

            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, reads only the dimensions and
     * consumes the stream, so a fresh stream is opened for the second pass, which decodes the
     * pixels. The sample size comes from the longer side against the screen width. For example,
     * 3000 px against 1080 gives 3000 / 1080 = 2 in integer division, so sample size 2 and a 1500
     * px result.
     */
    public static Bitmap loadSampledBitmap(Context context, Uri imageUri) throws FileNotFoundException, IOException {
        InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
        int targetSize = DisplayUtils.getScreenWidth(context);

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        int width = options.outWidth;
        int height = options.outHeight;
        // If the bounds could not be read, the dimensions are -1 and null is returned.
        if (width == -1 || height == -1) {
            return null;
        }

        int max = (height > width) ? height : width;
        double ratio = 1;
        if (max > targetSize) {
            // Both operands are int, so the division truncates before being stored as a double:
            // 4000 / 1080 gives 3, which floorToPowerOfTwo turns into 2.
            ratio = max / targetSize;
        }

        options = new BitmapFactory.Options();

        options.inSampleSize = floorToPowerOfTwo(ratio);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        imageStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap unscaledBitmap = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        return unscaledBitmap;
    }

    /**
     * Rounds down to a power of two, with at least 1, for inSampleSize. For example, 3.0 gives 2,
     * 5.7 gives 4, and 0.5 floors to 0, whose highestOneBit is 0, so it becomes 1.
     */
    private static int floorToPowerOfTwo(double input) {
        int x = Integer.highestOneBit((int) Math.floor(input));
        if (x == 0) {
            x = 1;
        }
        return x;
    }

    /**
     * Formats end minus start, in milliseconds, as "-MM:SS" after dropping whole hours through the
     * modulo. For example, 3,725,000 ms leaves 125,000 ms, which is 2 minutes and 5 seconds,
     * giving "-02:05". The leading minus sign is always added.
     */
    public static String formatCountdown(long end, long start) {
        StringBuffer time = new StringBuffer();

        long millis = (end - start) % 3600000L;

        long remMins = millis / 60000L;
        long remSecs = (millis % 60000L) / 1000L;

        return "-" + time.append("" + String.format("%02d", remMins))
                .append(":").append("" + String.format("%02d", remSecs)).toString();
    }

    /**
     * A missing key counts as false, so every tutorial counts as not done until markTutorialDone
     * or clearUserData sets it.
     */
    public static boolean isTutorialDone(Context context, String tutorialKey) {
        return DisplayUtils.getPreferences(context).getBoolean(tutorialKey, false);
    }

    /**
     * The cast truncates toward zero before grouping by the default locale, so 1234567.89 becomes
     * "1,234,567" in an English locale. Values beyond int range clamp to Integer.MAX_VALUE or
     * MIN_VALUE.
     */
    public static String formatNumber(double number) {
        return String.format("%,d", (int)number);
    }

    /**
     * Returns the visited Venues from every file whose name contains "dataEstablishment", under
     * any locale suffix. The same establishment saved under two locales therefore appears twice.
     * Unreadable files are skipped silently, and the list is empty, never null, when nothing
     * qualifies.
     */
    public static ArrayList<Venue> loadEstablishments(Context context) {
        ArrayList<Venue> locations = new ArrayList<>();
        File files[] = context.getFilesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains("dataEstablishment")) {
                    try {
                        FileInputStream fis = context.openFileInput(files[i].getName());
                        ObjectInputStream is = new ObjectInputStream(fis);
                        Venue venue = (Venue) is.readObject();
                        if (venue.isVisited()) {
                            locations.add(venue);
                        }
                        is.close();
                    } catch (IOException | ClassNotFoundException e) {
                    }
                }
            }
        }
        return locations;
    }

    /**
     * Every file whose name contains "dataMuseumLite" is read as a Reservation and turned into a
     * Route whose last argument is true. It uses the reservation's id, name and preview, with null
     * and -1.0 in the other slots. Unreadable files are skipped silently.
     */
    public static ArrayList<Route> loadLiteMuseums(Context context) {
        ArrayList<Route> locations = new ArrayList<>();
        File files[] = context.getFilesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains("dataMuseumLite")) {
                    try {
                        FileInputStream fis = context.openFileInput(files[i].getName());
                        ObjectInputStream is = new ObjectInputStream(fis);
                        Reservation r = (Reservation) is.readObject();
                        Route lite = new Route(r.getId(), r.getName(), null, r.getPreview(), null, -1.0, true);
                        locations.add(lite);
                        is.close();
                    } catch (IOException | ClassNotFoundException e) {

                    }
                }
            }
        }
        return locations;
    }

    /**
     * Reads full museum files, excluding dataMuseumLite names, and keeps only routes with
     * isSelected true. This is the same test isMuseumDownloaded applies to a single file. The if
     * has no braces, so it guards the whole try block.
     */
    public static ArrayList<Route> loadFullMuseums(Context context) {
        ArrayList<Route> locations = new ArrayList<>();
        File files[] = context.getFilesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains("dataMuseum") &&
                        !files[i].getName().contains("dataMuseumLite"))
                    try {
                        FileInputStream fis = context.openFileInput(files[i].getName());
                        ObjectInputStream is = new ObjectInputStream(fis);
                        Route m = (Route) is.readObject();
                        if (m.isSelected()) {
                            locations.add(m);
                        }
                        is.close();
                    } catch (IOException | ClassNotFoundException e) {
                    }
            }
        }
        return locations;
    }

    /**
     * Returns null when favArtwork does not exist, silently, and also after any printed read
     * failure. Callers must therefore handle null as well as an empty list.
     */
    public static ArrayList<Museum> loadFavArtworks(Context context) {
        ArrayList<Museum> artworks = null;
        try {
            FileInputStream fis = context.openFileInput("favArtwork");
            ObjectInputStream is = new ObjectInputStream(fis);
            artworks = (ArrayList<Museum>) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return artworks;
    }

    /**
     * Same contract as loadFavArtworks for the favMuseum file written by saveFavMuseums.
     */
    public static ArrayList<Poi> loadFavMuseums(Context context) {
        ArrayList<Poi> favs = null;
        try {
            FileInputStream fis = context.openFileInput("favMuseum");
            ObjectInputStream is = new ObjectInputStream(fis);
            favs = (ArrayList<Poi>) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return favs;
    }

    /**
     * The preview comes first, then each tag in order, all treated as URLs. The preview is added
     * even when it is null.
     */
    public static ArrayList<String> getEstablishmentFileUrls(Venue establishment) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(establishment.getPreview());
        if (establishment.getTags() != null) {
            for (int i = 0; i < establishment.getTags().size(); i++)
                urls.add(establishment.getTags().get(i));
        }
        return urls;
    }

    /**
     * The order is the museum image, each link's image, each floor's path, then each extra's image
     * followed by its gallery paths. Null entries are kept, so a download loop over this list gets
     * the same order and count every time.
     */
    public static ArrayList<String> getMuseumFileUrls(Route museum) {
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(museum.getImageUrl());

        if (museum.getLinks() != null) {
            for (int i = 0; i < museum.getLinks().size(); i++)
                urls.add(museum.getLinks().get(i).getImage());
        }

        if (museum.getFloors() != null) {
            for (int i = 0; i < museum.getFloors().size(); i++)
                urls.add(museum.getFloors().get(i).getPath());
        }

        if (museum.getExtras() != null) {
            for (int i = 0; i < museum.getExtras().size(); i++) {
                Museum mObj = museum.getExtras().get(i);

                urls.add(mObj.getImageUrl());

                if (mObj.getGallery() != null) {
                    for (int k = 0; k < mObj.getGallery().size(); k++)
                        urls.add(mObj.getGallery().get(k).getPath());
                }
            }
        }
        return urls;
    }

    /**
     * Lists the root of the assets folder and reads every file whose name contains "license". The
     * display name runs from after the first underscore to before the last four characters, so
     * "license_foo.txt" becomes "foo" and "license.txt" becomes "license".
     */
    public static ArrayList<KeyValue> loadLicenses(Context context) {
        ArrayList<KeyValue> licenses = null;
        AssetManager am = context.getResources().getAssets();
        try {
            String fileNames[] = am.list("");
            if (fileNames != null) {
                licenses = new ArrayList<>();
                for (int i = 0; i < fileNames.length; i++) {
                    String fileName = fileNames[i];
                    if (fileName.contains("license")) {
                        // If the first underscore falls after length - 4, as in "license_ab",
                        // substring throws. The catch below then makes the whole method return
                        // null instead of a partial list.
                        String name = fileName.substring(fileName.indexOf("_") + 1, fileName.length() - 4);
                        String content = DisplayUtils.readStream(am.open(fileName));

                        KeyValue l = new KeyValue(name, content);
                        licenses.add(l);
                    }
                }
            }
            return licenses;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checking existence first means a missing dataUser file returns null without entering the try
     * block. Any read or cast failure also gives null.
     */
    public static UserProfile loadUser(Context context) {
        UserProfile p = null;
        File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + "dataUser");
        if (f.exists()) {
            try {
                FileInputStream fis = context.openFileInput("dataUser");
                ObjectInputStream is = new ObjectInputStream(fis);
                p = (UserProfile) is.readObject();
                is.close();
            } catch (IOException | ClassNotFoundException e) {
                p = null;
            }
        }
        return p;
    }

    /**
     * Uses the same locale-suffixed name as isMuseumDownloaded but skips the existence check. A
     * missing file therefore always sends the ACTION_ERROR broadcast and returns null. Other read
     * failures are only printed and also return null.
     */
    public static Route loadMuseum(Context context, long museumId) {
        Route m = null;
        String fileName = "dataMuseum" + Long.toString(museumId) + context.getResources().getConfiguration().locale;

        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            m = (Route) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            context.sendBroadcast(new Intent("com.soltelio.artplacemuseum.ACTION_ERROR").setPackage("com.soltelio.artplacemuseum"));
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return m;
    }
}
