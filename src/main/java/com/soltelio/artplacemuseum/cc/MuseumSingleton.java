/*
 * Keeps app-wide state and does the app's image loading, offline media downloads and beacon
 * notifications. The image loaders use a local file under the external files path when a copy
 * named from the locale and the URL exists and Wi-Fi is off; otherwise they load the remote URL.
 * The start* methods check the Wi-Fi-only setting, post a progress notification whose tap opens
 * Act_cancel_download, and run a download*Files worker on a new thread.
 * downloadMuseumsInBackground fetches each point of interest from the API and runs the silent
 * workers in turn. Each download loop checks the shared canDownload flag before each file and
 * resets it to true when it ends.
 */
package com.soltelio.artplacemuseum.cc;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;

import app.model.Museum;
import app.model.Poi;
import app.model.Reservation;
import app.model.Route;
import app.model.Venue;
import app.model.Venue2;
import app.model.ViewTimeTracker;
import app.transform.CircleTransform;
import app.transform.RoundedTransform;
import app.museum.task.EstablishmentTask;
import app.museum.task.MuseumLiteTask;
import app.museum.task.MuseumLoader;

import com.bumptech.glide.Glide;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_artwork;
import com.soltelio.artplacemuseum.activities.Act_beacon_pictures;
import com.soltelio.artplacemuseum.activities.Act_cancel_download;
import com.soltelio.artplacemuseum.activities.Act_tour_kontakt;
import com.soltelio.artplacemuseum.brec.WifiBRec;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields below are shared between calls made on the UI thread and the worker threads started
 * by the start* and background methods. canDownload is the only channel through which a running
 * worker learns of a cancel.
 */
public class MuseumSingleton extends Application {

    /**
     * Point-of-interest list filled by setMuseums or by loadData from AppUtils.loadFavMuseums.
     * getMuseums returns this same list object, not a copy.
     */
    private ArrayList<Poi> museums;
    /**
     * Artwork list filled by setArtworks or by loadData from AppUtils.loadFavArtworks. getArtworks
     * returns this same list object.
     */
    private ArrayList<Museum> artworks;
    /**
     * Cancel and permission flag shared with worker threads. The start* methods and
     * downloadMuseumsInBackground set it from the Wi-Fi-only setting. setCanDownload(false) during
     * a run makes the next per-file check take the cancel branch. Each worker sets it back to true
     * when it ends, so a cancel only affects the run in progress.
     */
    private boolean canDownload = true;
    /**
     * Set to true by startEstablishmentDownload, startMuseumDownload and downloadMuseumLiteFiles,
     * and set back to false at the end of each of the five download*Files workers.
     */
    private boolean isDownloading = false;
    /**
     * Written only by setActive and read only by isActive in this class.
     */
    private boolean active = false;
    /**
     * True once showBeaconNotification has posted notification id 77, and cleared by
     * cancelBeaconNotification. onBeaconDetected re-posts only while it is true.
     */
    private boolean notificationShown = false;
    /**
     * Group from the latest onBeaconDetected. While it is null, showBeaconNotification posts the
     * searching-for-beacons notice instead of a proximity notice.
     */
    private ViewTimeTracker beaconGroup = null;
    /**
     * Sent as the "museum_name" extra in the intent that the proximity notification opens.
     */
    private String museumName;
    private Target beaconTarget;


    /**
     * Writes the Route with Java serialization to an app-private internal file, replacing any file
     * of that name. Callers name the file dataMuseum + id + locale; for example, id 42 in locale
     * en_US gives dataMuseum42en_US. Errors are printed and swallowed, so callers cannot tell
     * whether the write succeeded.
     */
    private void saveMuseum(Context context, Route museum, String filename) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            // The ObjectOutputStream wraps fos, so closing it also closes the underlying file
            // stream.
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
     * Same serialization as saveMuseum, for a Venue. Callers name the file dataEstablishment + id
     * + locale, for example dataEstablishment7en_US.
     */
    private void saveEstablishment(Context context, Venue museum, String filename) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(museum);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Since API 24 network changes reach only receivers registered at run time
        registerReceiver(new WifiBRec(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Setting false while a worker runs cancels it at its next per-file check. The check happens
     * between files, not during a single downloadFile call.
     */
    public void setCanDownload(boolean value) {
        this.canDownload = value;
    }

    public void setArtworks(ArrayList<Museum> artworks) {
        this.artworks = artworks;
    }

    public void setMuseums(ArrayList<Poi> museums) {
        this.museums = museums;
    }

    /**
     * Offline-first load that bypasses Picasso's memory cache. A local copy is used only when
     * hasLocalCopy finds it and Wi-Fi is off; on Wi-Fi the URL is loaded even when a copy exists.
     * NO_CACHE skips the memory-cache lookup, and NO_STORE keeps the result out of the memory
     * cache.
     */
    public void loadImageNoCache(Context context, String url, ImageView imageView) {
        if (hasLocalCopy(context, url) && !DisplayUtils.isWifiConnected(context)) {
            File file = new File(AppUtils.getExternalFilesPath(context) + File.separator + context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", ""));
            if (file.exists()) {
                // This exists check repeats hasLocalCopy on the same path, so the URL branch below
                // runs only if the file disappears between the two checks.
                Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
            } else {
                Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
            }
        } else {
            Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
        }
    }

    /**
     * Same source choice as loadImageNoCache, with CircleTransform applied to the bitmap. A null
     * imageView makes the whole call do nothing.
     */
    public void loadCircleImage(Context context, String url, ImageView imageView) {
        if (imageView != null) {
            if (hasLocalCopy(context, url) && !DisplayUtils.isWifiConnected(context)) {
                File file = new File(AppUtils.getExternalFilesPath(context) + File.separator + context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", ""));
                if (file.exists()) {
                    Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CircleTransform()).into(imageView);
                } else {
                    Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CircleTransform()).into(imageView);
                }
            } else {
                Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CircleTransform()).into(imageView);
            }
        }
    }

    /**
     * Same as loadCircleImage, but with RoundedTransform(10, 0) instead of the circle, and also no
     * memory cache. A null imageView is ignored.
     */
    public void loadRoundedImage(Context context, String url, ImageView imageView) {
        if (imageView != null) {
            if (hasLocalCopy(context, url) && !DisplayUtils.isWifiConnected(context)) {
                File file = new File(AppUtils.getExternalFilesPath(context) + File.separator + context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", ""));
                if (file.exists()) {
                    Picasso.get().load(file).transform(new RoundedTransform(10, 0)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
                } else {
                    Picasso.get().load(url).transform(new RoundedTransform(10, 0)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
                }
            } else {
                Picasso.get().load(url).transform(new RoundedTransform(10, 0)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
            }
        }
    }

    /**
     * Same source choice with Picasso's default caching, so repeated loads of one URL can be
     * served from memory. Unlike the circle and rounded variants, imageView is not null-checked
     * here.
     */
    public void loadImage(Context context, String url, ImageView imageView) {
        if (hasLocalCopy(context, url) && !DisplayUtils.isWifiConnected(context)) {
            File file = new File(AppUtils.getExternalFilesPath(context) + File.separator + context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", ""));
            if (file.exists()) {
                Picasso.get().load(file).into(imageView);
            } else {
                Picasso.get().load(url).into(imageView);
            }
        } else {
            Picasso.get().load(url).into(imageView);
        }
    }

    /**
     * Glide version of the same local-or-remote choice. Glide.with(context) ties the request to
     * that context. skipMemoryCache(true) bypasses Glide's memory cache, while its default disk
     * caching still applies.
     */
    public void loadImageGlide(Context context, String url, ImageView imageView) {
        if (hasLocalCopy(context, url) && !DisplayUtils.isWifiConnected(context)) {
            File file = new File(AppUtils.getExternalFilesPath(context) + File.separator + context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", ""));
            if (file.exists()) {
                Glide.with(context).load(file).skipMemoryCache(true).into(imageView);
            } else {
                Glide.with(context).load(url).skipMemoryCache(true).into(imageView);
            }
        } else {
            Glide.with(context).load(url).skipMemoryCache(true).into(imageView);
        }
    }

    /**
     * Adds thumbnail(scale), so Glide first shows the same image decoded at scale times the target
     * size while the full image loads. For example, 0.1 gives a tenth-size preview.
     */
    public void loadImageGlideScaled(Context context, String url, ImageView imageView, float scale) {
        if (hasLocalCopy(context, url) && !DisplayUtils.isWifiConnected(context)) {
            File file = new File(AppUtils.getExternalFilesPath(context) + File.separator + context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", ""));
            if (file.exists()) {
                Glide.with(context).load(file).thumbnail(scale).skipMemoryCache(true).into(imageView);
            } else {
                Glide.with(context).load(url).thumbnail(scale).skipMemoryCache(true).into(imageView);
            }
        } else {
            Glide.with(context).load(url).thumbnail(scale).skipMemoryCache(true).into(imageView);
        }
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Deletes downloaded audio and video files in one museum's folder when the museum's current
     * data no longer references them. The folder is the museum id plus locale under the external
     * files path, for example 42en_US. A null museum or a missing folder deletes nothing.
     */
    public void removeStaleMuseumFiles(Context context, Route museum) {
        if (museum != null) {
            ArrayList<String> currentPhotoUrls = new ArrayList<>();
            ArrayList<String> currentVideoUrls = new ArrayList<>();
            // The keep-lists are built the same way startMuseumDownload and
            // downloadMuseumsInBackground build their audio and video lists: the first audio URL
            // of each artwork, and the path of the first video when its type is "onserver".
            for (int i = 0; i < museum.getExtras().size(); i++) {
                Museum artwork = museum.getExtras().get(i);
                if (artwork.getAudios() != null && artwork.getAudios().size() != 0) {
                    currentPhotoUrls.add(artwork.getAudios().get(0).getUrl());
                }
                if (artwork.getVideos() != null && artwork.getVideos().size() != 0 && artwork.getVideos().get(0).getType().equals("onserver")) {
                    currentVideoUrls.add(artwork.getVideos().get(0).getPath());
                }
            }
            // The base path comes from the application context and the locale from the given
            // context. The download workers use the same folder name for a museum's audio, video
            // and schedule files.
            String dirPath = AppUtils.getExternalFilesPath(getApplicationContext()) + "/" + museum.getId() + context.getResources().getConfiguration().locale;
            File dir = new File(dirPath);
            // listFiles returns null when the folder does not exist or cannot be listed. The null
            // check below then turns this into an empty scan.
            File files[] = dir.listFiles();
            ArrayList<String> photoUrls = new ArrayList<>();
            ArrayList<String> videoUrls = new ArrayList<>();
            if (files != null) {
                // Files are sorted only by whether their name contains "audio" or "video", and
                // other files are never deleted here. A name containing both words goes into both
                // lists and survives only if it matches both keep-lists.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().contains("audio")) {
                        photoUrls.add(files[i].getName());
                    }
                    if (files[i].getName().contains("video")) {
                        videoUrls.add(files[i].getName());
                    }
                }
            }
            for (int i = 0; i < photoUrls.size(); i++) {
                String file = photoUrls.get(i);
                boolean okToDelete = true;
                for (int j = 0; j < currentPhotoUrls.size(); j++) {
                    String url = "audio" + currentPhotoUrls.get(j).replace("/", "").replace(":", "");
                    if (url.equals(file)) {
                        okToDelete = false;
                        break;
                    }
                }
                if (okToDelete) {
                    File storageDir = new File(dirPath);
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    File fileToDelete = new File(dirPath, file);
                    if (fileToDelete.exists()) {
                        // The result of delete is ignored. A file that cannot be removed stays and
                        // is tried again on the next call if it is still unreferenced.
                        fileToDelete.delete();
                    }
                }
            }
            // Same matching for videos, using the "video" prefix and the keep-list of first
            // "onserver" video paths.
            for (int i = 0; i < videoUrls.size(); i++) {
                String file = videoUrls.get(i);
                boolean okToDelete = true;
                for (int j = 0; j < currentVideoUrls.size(); j++) {
                    String url = "video" + currentVideoUrls.get(j).replace("/", "").replace(":", "");
                    if (url.equals(file)) {
                        okToDelete = false;
                        break;
                    }
                }
                if (okToDelete) {
                    File storageDir = new File(dirPath);
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    File fileToDelete = new File(dirPath, file);
                    if (fileToDelete.exists()) {
                        fileToDelete.delete();
                    }
                }
            }
        }
    }

    /**
     * Posts notification id 77. With no beacon group yet, it posts a searching notice that opens
     * Act_tour_kontakt. With a group of at least one artwork, it posts a proximity notice once the
     * icon has loaded. An empty group or a null activity posts nothing. Posting under the same id
     * replaces whatever id 77 showed before.
     */
    public void showBeaconNotification(Activity activity) {
        if (activity != null) {
            if (beaconGroup != null) {
                if (beaconGroup.getMuseums().size() >= 1) {
                    // The beacon notification is built only after the large icon bitmap has
                    // loaded. If the load fails, no notification is posted and notificationShown
                    // stays unchanged. Picasso holds a Target weakly, so it is kept in a field.
                    Target target = beaconTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Intent contentIntent;
                            // The group is read from the field when the bitmap arrives, so a group
                            // stored by onBeaconDetected during the load is the one shown. One
                            // artwork opens Act_artwork with that artwork. Two or more open
                            // Act_beacon_pictures with the whole list and the beacon title.
                            if (beaconGroup.getMuseums().size() == 1) {
                                contentIntent = new Intent(activity, Act_artwork.class);
                                contentIntent.putExtra("picture", beaconGroup.getMuseums().get(0));
                                contentIntent.putExtra("museum_name", museumName);
                            } else {
                                contentIntent = new Intent(activity, Act_beacon_pictures.class);
                                contentIntent.putExtra("pictures", beaconGroup.getMuseums());
                                contentIntent.putExtra("museum_name", museumName);
                                contentIntent.putExtra("beacon_name", beaconGroup.getTitle());
                            }
                            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any
                            // earlier pending intent for the same target activity, so a tap always
                            // opens the latest group.
                            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // The text is the near_to string, a space and the group title. It is
                            // used both as the collapsed text and as the expanded big text.
                            String text = activity.getString(R.string.near_to) + " " + beaconGroup.getTitle();
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity, activity.getString(R.string.notif_channel_id_push))
                                    .setSmallIcon(R.drawable.icon_notif)
                                    .setContentTitle(getApplicationContext().getString(R.string.app_name))
                                    .setLargeIcon(bitmap)
                                    .setContentIntent(pendingIntent)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                                    .setContentText(text);
                            NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                            mNotifyMgr.notify(77, mBuilder.build());
                            // From here on, onBeaconDetected re-posts on each detection until
                            // cancelBeaconNotification clears the flag.
                            notificationShown = true;
                        }

                        @Override
                        public void onPrepareLoad(Drawable errorDrawable) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }
                    };
                    // The icon URL is taken from getImageUrl of the first artwork in the group. The
                    // same local-copy and Wi-Fi rule as loadImage applies.
                    if (hasLocalCopy(activity, beaconGroup.getMuseums().get(0).getImageUrl()) && !DisplayUtils.isWifiConnected(activity)) {
                        File file = new File(AppUtils.getExternalFilesPath(activity) + File.separator + activity.getResources().getConfiguration().locale + beaconGroup.getMuseums().get(0).getImageUrl().replace("/", "").replace(":", ""));
                        if (file.exists()) {
                            Picasso.get().load(file).into(target);
                        } else {
                            Picasso.get().load(beaconGroup.getMuseums().get(0).getImageUrl()).into(target);
                        }
                    } else {
                        Picasso.get().load(beaconGroup.getMuseums().get(0).getImageUrl()).into(target);
                    }
                }
            } else {
                // No group has been reported yet, so the notice says the scan is running. Tapping
                // it reopens Act_tour_kontakt, and FLAG_ACTIVITY_SINGLE_TOP reuses that activity
                // if it is already on top of its task.
                String title = activity.getString(R.string.searching_for_beacons);
                Intent intent = new Intent(activity, Act_tour_kontakt.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, activity.getString(R.string.notif_channel_id_push))
                        .setSmallIcon(R.drawable.icon_notif)
                        .setContentTitle(getApplicationContext().getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(activity.getString(R.string.searching_for_beacons)))
                        .setVibrate(new long[1000]);
                builder.setContentText(title);
                // Uses the same id 77 as the proximity notice, so the first group shown replaces
                // this searching notice.
                notificationManager.notify(77, builder.build());
                notificationShown = true;
            }
        }
    }

    /**
     * Worker body that startEstablishmentDownload runs on its own thread. It fetches the general
     * URLs into the external files root, then the description into folder E + id + locale, then an
     * "onserver" schedule into folder id + locale, updating notification notificationId after each
     * newly fetched file. Files that already exist are skipped without a progress update. On
     * success the venue is saved with visited true and the notice shows completion; the views are
     * touched only through runOnUiThread.
     */
    public void downloadEstablishmentFiles(Activity context, Venue establishment, NotificationManager notificationManager,
                                           NotificationCompat.Builder builder, int notificationId, ArrayList<String> urls,
                                           ImageView iconImage, ProgressBar progressBar) {
        // size is the total shown in the x/y text: the URL count plus one each for a description
        // and a schedule. For example, 4 URLs with both present give 6.
        int size;
        if (urls != null) {
            size = urls.size();
        } else {
            size = 0;
        }
        if (establishment.getDescription() != null) {
            size++;
        }
        if (establishment.getSchedule() != null) {
            size++;
        }
        // max is the 1-based number of the current item across all steps. It carries over from the
        // URL loop into the description step.
        int max;
        if (urls != null) {
            int i = 0;
            max = 1;
            while (true) {
                // The loop ends normally only when every URL is done and no cancel is pending. A
                // pending cancel, even after the last URL, goes to the cancel branch.
                if (i >= urls.size() && this.canDownload) {
                    break;
                } else if (canDownload) {
                    String url = urls.get(i);
                    if (url != null) {
                        // This is the same name hasLocalCopy looks for, so the image loaders find
                        // these files when offline.
                        String fileName = context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "");
                        File storageDir = new File(AppUtils.getExternalFilesPath(context));
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(AppUtils.getExternalFilesPath(context), fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, canDownload);
                            // The bar divides by urls.size() while the text divides by size. With
                            // 4 URLs and size 6, the first new file shows 25 percent and 1/6.
                            // Multiplying in long keeps max * 100 from overflowing int.
                            builder.setProgress(100, (int) ((((long) max) * 100) / ((long) urls.size())), false);
                            builder.setContentText(max + "/" + size);
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    // max and i advance even when the URL is null or the file already exists, so
                    // skipped items still count in the x/size numbers.
                    max++;
                    i++;
                } else {
                    // Cancel branch: the venue is saved with visited false and the progress
                    // notification is removed. When both views were given, the progress bar is
                    // hidden and the download icon is restored on the UI thread.
                    establishment.setVisited(false);
                    saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
                    notificationManager.cancel(notificationId);
                    if (!(iconImage == null || progressBar == null)) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                iconImage.setVisibility(View.VISIBLE);
                                iconImage.setImageResource(R.drawable.icon_download);
                            }
                        });
                    }
                    break;
                }
            }
        } else {
            max = 1;
        }
        // The description and schedule steps each check canDownload again. After a cancel in the
        // URL loop, each of them that applies repeats the cancel steps, saving and cancelling
        // again.
        if (establishment.getDescription() != null) {
            if (this.canDownload) {
                String url = establishment.getDescription();
                if (url != null) {
                    String fileName = url.replace("/", "").replace(":", "");
                    // The description is stored under its stripped URL with no locale prefix, in a
                    // folder named E + id + locale, for example E7en_US.
                    String dirPath = AppUtils.getExternalFilesPath(context) + "/E" + establishment.getId() + context.getResources().getConfiguration().locale;
                    File storageDir = new File(dirPath);

                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    File file = new File(dirPath, fileName);
                    if (!file.exists()) {
                        AppUtils.downloadFile(url, file, canDownload);
                        // This progress divides by the full size. With 4 URLs and size 6, max is 5
                        // here, so the bar shows 500 / 6 = 83 percent and the text 5/6.
                        builder.setProgress(100, (int) ((((long) max) * 100) / ((long) size)), false);
                        builder.setContentText(max + "/" + size);
                        notificationManager.notify(notificationId, builder.build());
                    }
                }
                max++;
            } else {
                establishment.setVisited(false);
                saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
                notificationManager.cancel(notificationId);
                if (!(iconImage == null || progressBar == null)) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            iconImage.setVisibility(View.VISIBLE);
                            iconImage.setImageResource(R.drawable.icon_download);
                        }
                    });
                }
            }
        }
        if (establishment.getSchedule() != null) {
            if (this.canDownload) {
                Venue2 schedule = establishment.getSchedule();
                // The schedule file is fetched only when its type is "onserver". Its path is used
                // as both the URL and, once stripped, the file name.
                if (schedule != null && schedule.getType().equals("onserver")) {
                    String fileName = schedule.getPath().replace("/", "").replace(":", "");
                    // The schedule uses the id + locale folder pattern, the same pattern used for
                    // museum audio and video folders.
                    String dirPath = AppUtils.getExternalFilesPath(context) + "/" + establishment.getId() + context.getResources().getConfiguration().locale;
                    File storageDir = new File(dirPath);
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    File file = new File(dirPath, fileName);
                    if (!file.exists()) {
                        AppUtils.downloadFile(schedule.getPath(), file, canDownload);
                        builder.setProgress(100, (int) ((((long) max) * 100) / ((long) size)), false);
                        builder.setContentText(max + "/" + size);
                        notificationManager.notify(notificationId, builder.build());
                    }
                }
            } else {
                establishment.setVisited(false);
                saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
                notificationManager.cancel(notificationId);
                if (!(iconImage == null || progressBar == null)) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            iconImage.setVisibility(View.VISIBLE);
                            iconImage.setImageResource(R.drawable.icon_download);
                        }
                    });
                }
            }
        }
        // Reached with canDownload still true: the venue is saved with visited true.
        // setContentIntent(null) drops the cancel tap action, and setProgress(0, 0, false) removes
        // the bar so the notification reads as finished.
        if (this.canDownload) {
            establishment.setVisited(true);
            saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
            builder.setContentText(context.getString(R.string.download_completed));
            builder.setContentIntent(null);
            builder.setProgress(0, 0, false);
            notificationManager.notify(notificationId, builder.build());
            if (iconImage != null && progressBar != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        iconImage.setVisibility(View.VISIBLE);
                        iconImage.setImageResource(R.drawable.icon_museum_download_completed);
                    }
                });
            }
        }
        // Reset on every exit from this method, cancelled or not, so the next download starts
        // allowed. System.gc only requests a collection.
        this.canDownload = true;
        this.isDownloading = false;
        System.gc();
    }

    /**
     * Worker-thread body for startMuseumDownload. It downloads the general files to the external
     * files root, then the artwork audios prefixed "audio", then the artwork videos prefixed
     * "video", into the museum folder. The same cancel check before each file applies.
     */
    public void downloadMuseumFiles(Activity context, Route museum, NotificationManager notificationManager, NotificationCompat.Builder builder,
                                    int notificationId, ArrayList<String> urls, ArrayList<String> currentPhotoUrls,
                                    ArrayList<String> currentVideoUrls, ImageView iconImage, ProgressWheel progressBar) {
        if (urls != null) {
            int i = 0;
            while (true) {
                // Unlike the establishment worker, each section here counts from 1 against its own
                // list, so the x/y text restarts at 1/n for audios and again for videos.
                if (i >= urls.size() && this.canDownload) {
                    break;
                } else if (this.canDownload) {
                    String url = urls.get(i);
                    if (url != null) {
                        String fileName = context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "");
                        File storageDir = new File(AppUtils.getExternalFilesPath(context));
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(AppUtils.getExternalFilesPath(context), fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            // With a null museum, the URL section ends right after the first file
                            // that was actually fetched, before any progress update.
                            if (museum == null) {
                                break;
                            }
                            builder.setProgress(100, (int) ((((long) (i + 1)) * 100) / ((long) urls.size())), false);
                            builder.setContentText((i + 1) + "/" + urls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    // Cancel branch: the museum is saved with selected false, the notification is
                    // removed and the download icon is restored. With a null museum, only the loop
                    // ends.
                    if (museum != null) {
                        museum.setSelected(false);
                        saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
                        notificationManager.cancel(notificationId);
                        if (iconImage != null && progressBar != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    iconImage.setVisibility(View.VISIBLE);
                                    iconImage.setImageResource(R.drawable.icon_download);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
        // Audios are stored as "audio" + stripped URL in folder id + locale. These are exactly the
        // names removeStaleMuseumFiles matches against its keep-list.
        if (currentPhotoUrls != null) {
            int i = 0;
            while (true) {
                if (i >= currentPhotoUrls.size() && this.canDownload) {
                    break;
                } else if (this.canDownload) {
                    String url = currentPhotoUrls.get(i);
                    if (url != null) {
                        String fileName = "audio" + url.replace("/", "").replace(":", "");
                        String dirPath = AppUtils.getExternalFilesPath(context) + "/" + museum.getId() + context.getResources().getConfiguration().locale;
                        File storageDir = new File(dirPath);
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(dirPath, fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            builder.setProgress(100, (int) ((((long) (i + 1)) * 100) / ((long) currentPhotoUrls.size())), false);
                            builder.setContentText((i + 1) + "/" + currentPhotoUrls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    if (museum != null) {
                        museum.setSelected(false);
                        saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
                        notificationManager.cancel(notificationId);
                        if (iconImage != null && progressBar != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    iconImage.setVisibility(View.VISIBLE);
                                    iconImage.setImageResource(R.drawable.icon_download);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
        // Videos follow the same pattern with the "video" prefix, in the same folder as the
        // audios.
        if (currentVideoUrls != null) {
            int i = 0;
            while (true) {
                if (i >= currentVideoUrls.size() && this.canDownload) {
                    break;
                } else if (this.canDownload) {
                    String url = currentVideoUrls.get(i);
                    if (url != null) {
                        String fileName = "video" + url.replace("/", "").replace(":", "");
                        String dirPath = AppUtils.getExternalFilesPath(context) + "/" + museum.getId() + context.getResources().getConfiguration().locale;
                        File storageDir = new File(dirPath);
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(dirPath, fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            builder.setProgress(100, (int) ((((long) i) * 100) / ((long) currentVideoUrls.size())), false);
                            builder.setContentText((i + 1) + "/" + currentVideoUrls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    if (museum != null) {
                        museum.setSelected(false);
                        saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
                        notificationManager.cancel(notificationId);
                        if (iconImage != null && progressBar != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    iconImage.setVisibility(View.VISIBLE);
                                    iconImage.setImageResource(R.drawable.icon_download);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
        // Success needs a non-null museum and no pending cancel. The museum is then saved with
        // selected true, and the notification becomes a completed notice with
        // icon_museum_download_completed.
        if (museum != null && this.canDownload) {
            museum.setSelected(true);
            saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
            builder.setContentText(context.getString(R.string.download_completed));
            builder.setContentIntent(null);
            builder.setProgress(0, 0, false);
            notificationManager.notify(notificationId, builder.build());
            if (iconImage != null && progressBar != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        iconImage.setVisibility(View.VISIBLE);
                        iconImage.setImageResource(R.drawable.icon_museum_download_completed);
                    }
                });
            }
        }
        // Reset on every exit, so a cancel affects only this run.
        this.canDownload = true;
        this.isDownloading = false;
        System.gc();
    }

    /**
     * Worker that startMuseumLiteDownload runs: fetches the URLs into the external files root
     * under locale-prefixed names, with the same cancel check before each file. It saves no model.
     * A cancel only removes the notification and restores the download icon; success shows a
     * completed notice and icon_thick. It sets isDownloading itself because
     * startMuseumLiteDownload does not.
     */
    public void downloadMuseumLiteFiles(Activity context, Reservation museum, NotificationManager notificationManager,
                                        NotificationCompat.Builder builder, int notificationId, ArrayList<String> urls,
                                        ImageView iconImage, ProgressBar progressBar) {
        this.isDownloading = true;
        if (urls != null) {
            int i = 0;
            while (true) {
                if (i >= urls.size() && this.canDownload) {
                    break;
                } else if (this.canDownload) {
                    String url = urls.get(i);
                    if (url != null) {
                        String fileName = context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "");
                        File storageDir = new File(AppUtils.getExternalFilesPath(context));
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(AppUtils.getExternalFilesPath(context), fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            if (museum == null) {
                                break;
                            }
                            // Example: with 3 URLs, the second newly fetched file sets the bar to
                            // 200 / 3 = 66 percent and the text to 2/3.
                            builder.setProgress(100, (int) ((((long) (i + 1)) * 100) / ((long) urls.size())), false);
                            builder.setContentText((i + 1) + "/" + urls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    if (museum != null) {
                        notificationManager.cancel(notificationId);
                        if (iconImage != null && progressBar != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    iconImage.setVisibility(View.VISIBLE);
                                    iconImage.setImageResource(R.drawable.icon_download);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
        if (museum != null && this.canDownload) {
            builder.setContentText(context.getString(R.string.download_completed));
            builder.setContentIntent(null);
            builder.setProgress(0, 0, false);
            notificationManager.notify(notificationId, builder.build());
            if (iconImage != null && progressBar != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        iconImage.setVisibility(View.VISIBLE);
                        iconImage.setImageResource(R.drawable.icon_thick);
                    }
                });
            }
        }
        this.canDownload = true;
        this.isDownloading = false;
        System.gc();
    }

    /**
     * Same steps, totals and file layout as downloadEstablishmentFiles, without any views, so it
     * runs with any Context from downloadMuseumsInBackground. Its URL loop ends at the last URL
     * even when a cancel is pending. A late cancel is therefore seen only by the description,
     * schedule and final checks.
     */
    public void downloadEstablishmentFilesSilently(Context context, Venue establishment, NotificationManager notificationManager,
                                                   NotificationCompat.Builder builder, int notificationId,
                                                   ArrayList<String> urls) {
        int size;
        if (urls != null) {
            size = urls.size();
        } else {
            size = 0;
        }
        if (establishment.getDescription() != null) {
            size++;
        }
        if (establishment.getSchedule() != null) {
            size++;
        }
        int max;
        if (urls != null) {
            int i = 0;
            max = 1;
            while (true) {
                if (i >= urls.size()) {
                    break;
                } else if (this.canDownload) {
                    String url = urls.get(i);
                    if (url != null) {
                        String fileName = context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "");
                        File storageDir = new File(AppUtils.getExternalFilesPath(context));
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(AppUtils.getExternalFilesPath(context), fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            builder.setProgress(100, (int) ((((long) max) * 100) / ((long) urls.size())), false);
                            builder.setContentText(max + "/" + size);
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    max++;
                    i++;
                } else {
                    establishment.setVisited(false);
                    saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
                    notificationManager.cancel(notificationId);
                    break;
                }
            }
        } else {
            max = 1;
        }
        if (establishment.getDescription() != null) {
            if (this.canDownload) {
                String url = establishment.getDescription();
                if (url != null) {
                    String fileName = url.replace("/", "").replace(":", "");
                    String dirPath = AppUtils.getExternalFilesPath(context) + "/E" + establishment.getId() + context.getResources().getConfiguration().locale;
                    File storageDir = new File(dirPath);
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    File file = new File(dirPath, fileName);
                    if (!file.exists()) {
                        AppUtils.downloadFile(url, file, this.canDownload);
                        builder.setProgress(100, (int) ((((long) max) * 100) / ((long) size)), false);
                        builder.setContentText(max + "/" + size);
                        notificationManager.notify(notificationId, builder.build());
                    }
                }
                max++;
            } else {
                establishment.setVisited(false);
                saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
                notificationManager.cancel(notificationId);
            }
        }
        if (establishment.getSchedule() != null) {
            if (this.canDownload) {
                Venue2 schedule = establishment.getSchedule();
                if (schedule != null && schedule.getType().equals("onserver")) {
                    String fileName = schedule.getPath().replace("/", "").replace(":", "");
                    String dirPath = AppUtils.getExternalFilesPath(context) + "/" + establishment.getId() + context.getResources().getConfiguration().locale;
                    File storageDir = new File(dirPath);
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    File file = new File(dirPath, fileName);
                    if (!file.exists()) {
                        AppUtils.downloadFile(schedule.getPath(), file, this.canDownload);
                        builder.setProgress(100, (int) ((((long) max) * 100) / ((long) size)), false);
                        builder.setContentText(max + "/" + size);
                        notificationManager.notify(notificationId, builder.build());
                    }
                }
            } else {
                establishment.setVisited(false);
                saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
                notificationManager.cancel(notificationId);
            }
        }
        // With canDownload true at the end, the venue is saved as visited. Otherwise a cancel
        // branch has saved it as not visited, or, when the cancel came after the last applicable
        // step, it is not saved at all.
        if (this.canDownload) {
            establishment.setVisited(true);
            saveEstablishment(context, establishment, "dataEstablishment" + establishment.getId() + context.getResources().getConfiguration().locale);
            builder.setContentText(context.getString(R.string.download_completed));
            builder.setContentIntent(null);
            builder.setProgress(0, 0, false);
            notificationManager.notify(notificationId, builder.build());
        }
        // Reset on every exit, like the other workers.
        this.canDownload = true;
        this.isDownloading = false;
        System.gc();
    }

    /**
     * Silent counterpart of downloadMuseumFiles. It has the same three sections, names and
     * folders, and the same selected flag and save, but uses no views and no runOnUiThread. Each
     * loop ends at the end of its list even with a cancel pending.
     */
    public void downloadMuseumFilesSilently(Context context, Route museum, NotificationManager notificationManager, NotificationCompat.Builder builder,
                                            int notificationId, ArrayList<String> urls, ArrayList<String> currentAudioUrls, ArrayList<String> currentVideoUrls) {
        if (urls != null) {
            int i = 0;
            while (true) {
                if (i >= urls.size()) {
                    break;
                } else if (this.canDownload) {
                    String url = urls.get(i);
                    if (url != null) {
                        String fileName = context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "");
                        File storageDir = new File(AppUtils.getExternalFilesPath(context));
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(AppUtils.getExternalFilesPath(context), fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            // A null museum stops this section after the first file actually
                            // fetched. downloadMuseumsInBackground passes empty lists when parsing
                            // failed, so in that case nothing is fetched.
                            if (museum == null) {
                                break;
                            }
                            builder.setProgress(100, (int) ((((long) (i + 1)) * 100) / ((long) urls.size())), false);
                            builder.setContentText((i + 1) + "/" + urls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    if (museum != null) {
                        museum.setSelected(false);
                        saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
                        notificationManager.cancel(notificationId);
                    }
                    break;
                }
            }
        }
        if (currentAudioUrls != null) {
            int i = 0;
            while (true) {
                if (i >= currentAudioUrls.size()) {
                    break;
                } else if (this.canDownload) {
                    String url = currentAudioUrls.get(i);
                    if (url != null) {
                        String fileName = "audio" + url.replace("/", "").replace(":", "");
                        String dirPath = AppUtils.getExternalFilesPath(context) + "/" + museum.getId() + context.getResources().getConfiguration().locale;
                        File storageDir = new File(dirPath);
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(dirPath, fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            builder.setProgress(100, (int) ((((long) (i + 1)) * 100) / ((long) currentAudioUrls.size())), false);
                            builder.setContentText((i + 1) + "/" + currentAudioUrls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    if (museum != null) {
                        museum.setSelected(false);
                        saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
                        notificationManager.cancel(notificationId);
                    }
                    break;
                }
            }
        }
        if (currentVideoUrls != null) {
            int i = 0;
            while (true) {
                if (i >= currentVideoUrls.size()) {
                    break;
                } else if (this.canDownload) {
                    String url = currentVideoUrls.get(i);
                    if (url != null) {
                        String fileName = "video" + url.replace("/", "").replace(":", "");
                        String dirPath = AppUtils.getExternalFilesPath(context) + "/" + museum.getId() + context.getResources().getConfiguration().locale;
                        File storageDir = new File(dirPath);
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        File file = new File(dirPath, fileName);
                        if (!file.exists()) {
                            AppUtils.downloadFile(url, file, this.canDownload);
                            builder.setProgress(100, (int) ((((long) i) * 100) / ((long) currentVideoUrls.size())), false);
                            builder.setContentText((i + 1) + "/" + currentVideoUrls.size());
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    i++;
                } else {
                    if (museum != null) {
                        museum.setSelected(false);
                        saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
                        notificationManager.cancel(notificationId);
                    }
                    break;
                }
            }
        }
        // Completion mirrors downloadMuseumFiles: the museum is saved with selected true and the
        // shared notification shows the completed text without a bar.
        if (museum != null && this.canDownload) {
            museum.setSelected(true);
            saveMuseum(context, museum, "dataMuseum" + museum.getId() + context.getResources().getConfiguration().locale);
            builder.setContentText(context.getString(R.string.download_completed));
            builder.setContentIntent(null);
            builder.setProgress(0, 0, false);
            notificationManager.notify(notificationId, builder.build());
        }
        this.canDownload = true;
        this.isDownloading = false;
        System.gc();
    }

    /**
     * UI entry point for one venue. It clears any earlier cancel and marks a download as running.
     * When downloads are limited to Wi-Fi and Wi-Fi is off, nothing is shown or started. Otherwise
     * it shows the progress view, posts the first notification and runs downloadEstablishmentFiles
     * on a new thread.
     */
    public void startEstablishmentDownload(Activity activity, ArrayList<String> currentUrls, Venue establishment,
                                           ImageView iconImage, ProgressBar progressBar) {
        this.canDownload = true;
        this.isDownloading = true;
        if (AppUtils.isWifiOnlyDownload(activity) && !DisplayUtils.isWifiConnected(activity)) {
            this.canDownload = false;
        }
        // The same builder object is handed to the worker, which keeps changing and re-posting it
        // for each progress update.
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, activity.getString(R.string.notif_channel_id_push));
        mBuilder.setContentTitle(activity.getString(R.string.downloading) + " " + establishment.getName())
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.not_icon);
        // iconImage and progressBar are used here without a null check, while the worker accepts
        // nulls, so callers of this method must pass both.
        if (this.canDownload) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    iconImage.setVisibility(View.GONE);
                }
            });
            // The thread is created first but started only after the first notification is posted,
            // so the worker's updates follow the 0 percent notice.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadEstablishmentFiles(activity, establishment, mNotifyMgr, mBuilder, (int) establishment.getId(), currentUrls, iconImage, progressBar);
                }
            });
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(activity, Act_cancel_download.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The venue id, cast to int, is both the PendingIntent request code and the
            // notification id. Downloads of different venues therefore get separate notifications
            // and separate cancel intents, and ids beyond int range are truncated.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(activity, (int) establishment.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setProgress(100, 0, false);
            // The first text counts only currentUrls, while the worker's later texts use a total
            // that includes the description and schedule. currentUrls must not be null here.
            mBuilder.setContentText("1/" + currentUrls.size());
            Notification note = mBuilder.build();
            mNotifyMgr.notify((int) establishment.getId(), note);
            thread.start();
        }
    }

    /**
     * Fetches a list of URLs into the external files root under locale-prefixed names on a new
     * thread, with no notification, views or isDownloading change. It skips files that already
     * exist and stops as soon as canDownload turns false. When the Wi-Fi-only setting blocks the
     * run, no thread is started.
     */
    public void downloadFilesInBackground(Context context, ArrayList<String> files) {
        this.canDownload = true;
        if (AppUtils.isWifiOnlyDownload(context) && !DisplayUtils.isWifiConnected(context)) {
            this.canDownload = false;
        }
        if (this.canDownload) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (files != null) {
                        int i = 0;
                        // The field is read again on each pass, so setCanDownload(false) stops the
                        // loop before the next file.
                        while (i < files.size() && MuseumSingleton.this.canDownload) {
                            String url = files.get(i);
                            if (url != null) {
                                String fileName = context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "");
                                File storageDir = new File(AppUtils.getExternalFilesPath(context));
                                if (!storageDir.exists()) {
                                    storageDir.mkdirs();
                                }
                                File file = new File(AppUtils.getExternalFilesPath(context), fileName);
                                if (!file.exists()) {
                                    AppUtils.downloadFile(url, file, MuseumSingleton.this.canDownload);
                                }
                            }
                            i++;
                        }
                        // Reset after the loop, so a cancel of this background run does not block
                        // the next download.
                        MuseumSingleton.this.canDownload = true;
                    }
                }
            }).start();
        }
    }

    /**
     * Starts downloadMuseumLiteFiles for a Reservation, with the same Wi-Fi gate, notification id
     * and cancel intent as startEstablishmentDownload. It neither sets isDownloading nor switches
     * the views before the thread runs; the worker sets isDownloading itself.
     */
    public void startMuseumLiteDownload(Activity activity, ArrayList<String> currentUrls, Reservation museum,
                                        ImageView iconImage, ProgressBar progressBar) {
        this.canDownload = true;
        if (AppUtils.isWifiOnlyDownload(activity) && !DisplayUtils.isWifiConnected(activity)) {
            this.canDownload = false;
        }
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, activity.getString(R.string.notif_channel_id_push));
        mBuilder.setContentTitle(activity.getString(R.string.downloading) + " " + museum.getName())
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.not_icon);
        if (this.canDownload) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadMuseumLiteFiles(activity, museum, mNotifyMgr, mBuilder, (int) museum.getId(), currentUrls, iconImage, progressBar);
                }
            });
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(activity, Act_cancel_download.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(activity, (int) museum.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setProgress(100, 0, false);
            // The first x/y text counts only currentUrls, which must not be null.
            mBuilder.setContentText("1/" + currentUrls.size());
            Notification note = mBuilder.build();
            mNotifyMgr.notify((int) museum.getId(), note);
            thread.start();
        }
    }

    /**
     * Starts downloadMuseumFiles for a Route. Besides the general currentUrls passed in, it builds
     * the audio and video lists from the museum's extras, with at most one entry of each per
     * artwork.
     */
    public void startMuseumDownload(Activity activity, ArrayList<String> currentUrls, Route museum,
                                    ImageView iconImage, ProgressWheel progressBar) {
        this.canDownload = true;
        this.isDownloading = true;
        if (AppUtils.isWifiOnlyDownload(activity) && !DisplayUtils.isWifiConnected(activity)) {
            this.canDownload = false;
        }
        ArrayList<String> currentPhotoUrls = new ArrayList<>();
        // These lists are built even when the Wi-Fi gate has already blocked the run, so getExtras
        // must return a list here.
        for (int i = 0; i < museum.getExtras().size(); i++) {
            Museum artwork = museum.getExtras().get(i);
            if (artwork.getAudios() != null && artwork.getAudios().size() != 0) {
                currentPhotoUrls.add(artwork.getAudios().get(0).getUrl());
            }
        }
        ArrayList<String> currentVideoUrls = new ArrayList<>();
        for (int i = 0; i < museum.getExtras().size(); i++) {
            Museum artwork = museum.getExtras().get(i);
            if (artwork.getVideos() != null && artwork.getVideos().size() != 0 && artwork.getVideos().get(0).getType().equals("onserver")) {
                currentVideoUrls.add(artwork.getVideos().get(0).getPath());
            }
        }
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, activity.getString(R.string.notif_channel_id_push));
        mBuilder.setContentTitle(activity.getString(R.string.downloading) + " " + museum.getName())
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.not_icon);
        if (this.canDownload) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    iconImage.setVisibility(View.GONE);
                }
            });
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadMuseumFiles(activity, museum, mNotifyMgr, mBuilder, (int) museum.getId(), currentUrls, currentPhotoUrls, currentVideoUrls, iconImage, progressBar);
                }
            });
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(activity, Act_cancel_download.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(activity, (int) museum.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setProgress(100, 0, false);
            // The first x/y text counts only the general URLs; the worker restarts the count for
            // audios and for videos.
            mBuilder.setContentText("1/" + currentUrls.size());
            Notification note = mBuilder.build();
            mNotifyMgr.notify((int) museum.getId(), note);
            thread.start();
        }
    }

    /**
     * Refreshes every given point of interest on one background thread. For each one it calls the
     * API by type, parses and stores the result, and downloads files silently under the shared
     * notification id 1. At the end it broadcasts ACTION_DOWNLOAD_COMPLETED to this app with
     * result 200 and removes notification 1. The broadcast is sent even when pois is null or every
     * request failed.
     */
    public void downloadMuseumsInBackground(Context context, ArrayList<Poi> pois) {
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, context.getString(R.string.notif_channel_id_push));
        mBuilder.setContentTitle(context.getString(R.string.downloading_museums))
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.not_icon);
        // Unlike the start* methods, a failed Wi-Fi check does not stop the thread. Requests and
        // parsing still run, and only the per-file checks in the silent workers see canDownload
        // false.
        if (AppUtils.isWifiOnlyDownload(context)) {
            this.canDownload = DisplayUtils.isWifiConnected(context);
        } else {
            this.canDownload = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pois != null) {
                    for (int i = 0; i < pois.size(); i++) {
                        ArrayList<String> currentUrls = new ArrayList<>();
                        ArrayList<String> currentPhotoUrls = new ArrayList<>();
                        ArrayList<String> currentVideoUrls = new ArrayList<>();
                        // The type string picks the endpoint: "museum_lite" and "museum" by name,
                        // and every other value is handled as an establishment.
                        if (pois.get(i).getType().equals("museum_lite")) {
                            String url = DisplayUtils.getSignature("getMuseumLite");
                            ContentValues values = new ContentValues();
                            values.put("os", "android");
                            values.put("museum_id", Long.toString(pois.get(i).getId()));
                            // device_id is the ANDROID_ID secure setting. It is sent for lite
                            // museums and establishments, while full museums send an access token
                            // instead when one is stored.
                            values.put("device_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));

                            Map<String, Object> responseObject = ApiClient.execute(
                                    context,
                                    null,
                                    "getMuseumLite",
                                    values,
                                    -1,
                                    false, url, true);
                            // A response counts as successful only when it is non-null, its result
                            // passes isSuccessCode and it has no "error" key. Otherwise that entry is
                            // skipped and the loop moves on.
                            if (responseObject != null && DisplayUtils.isSuccessCode((Integer) responseObject.get("result")) && !responseObject.containsKey("error")) {
                                // The parsed Reservation is stored through
                                // MuseumLiteTask.saveMuseum. A null parse result stores nothing.
                                Reservation museum = MuseumLiteTask.parseMuseum(context, (JSONObject) responseObject.get("payload"), pois.get(i).getId());
                                if (museum != null) {
                                    currentUrls.add(museum.getPreview());
                                    MuseumLiteTask.saveMuseum(context, museum);
                                }
                            }
                        } else if (pois.get(i).getType().equals("museum")) {
                            String url = DisplayUtils.getSignature("getMuseum");
                            ContentValues values = new ContentValues();
                            values.put("os", "android");
                            values.put("museum_id", Long.toString(pois.get(i).getId()));
                            // The access_token key is added only when DisplayUtils reports a
                            // stored token; otherwise the request goes without it.
                            if (DisplayUtils.hasAccessToken(context)) {
                                values.put("access_token", DisplayUtils.getAccessToken(context));
                            }

                            Map<String, Object> responseObject = ApiClient.execute(
                                    context,
                                    null,
                                    "getMuseum",
                                    values,
                                    -1,
                                    false, url, true);
                            // museum stays null when the request or parsing fails. Both calls
                            // below still run, and with a null museum they delete nothing and
                            // fetch nothing.
                            Route museum = null;
                            if (responseObject != null && DisplayUtils.isSuccessCode((Integer) responseObject.get("result")) && !responseObject.containsKey("error")) {
                                museum = MuseumLoader.parseMuseum(context, (JSONObject) responseObject.get("payload"), pois.get(i).getId());
                                if (museum != null) {
                                    // The general list collects the museum image, each floor path,
                                    // every artwork image and gallery path, and the images of
                                    // entries and links. Audio and video URLs go into their own
                                    // lists.
                                    currentUrls.add(museum.getImageUrl());
                                    if (museum.getFloors() != null) {
                                        for (int j = 0; j < museum.getFloors().size(); j++) {
                                            currentUrls.add(museum.getFloors().get(j).getPath());
                                        }
                                    }
                                    for (int j = 0; j < museum.getExtras().size(); j++) {
                                        Museum artwork = museum.getExtras().get(j);
                                        currentUrls.add(artwork.getImageUrl());
                                        for (int l = 0; l < artwork.getGallery().size(); l++) {
                                            currentUrls.add(artwork.getGallery().get(l).getPath());
                                        }
                                        if (artwork.getAudios() != null && artwork.getAudios().size() != 0) {
                                            currentPhotoUrls.add(artwork.getAudios().get(0).getUrl());
                                        }
                                        if (artwork.getVideos() != null && artwork.getVideos().size() != 0 && artwork.getVideos().get(0).getType().equals("onserver")) {
                                            currentVideoUrls.add(artwork.getVideos().get(0).getPath());
                                        }
                                    }
                                    for (int j = 0; j < museum.getEntries().size(); j++) {
                                        currentUrls.add(museum.getEntries().get(j).getImage());
                                    }
                                    for (int j = 0; j < museum.getLinks().size(); j++) {
                                        currentUrls.add(museum.getLinks().get(j).getImage());
                                    }
                                }
                            }
                            // Stale media are removed before the download. Files that are still
                            // referenced survive through the keep-list match and are then skipped
                            // by the existence check instead of being fetched again.
                            removeStaleMuseumFiles(context, museum);
                            // Every museum and establishment reuses notification id 1 and the same
                            // builder, so each item's progress overwrites the previous item's in
                            // one notification.
                            downloadMuseumFilesSilently(context, museum, mNotifyMgr, mBuilder, 1, currentUrls, currentPhotoUrls, currentVideoUrls);
                        } else {
                            String url = DisplayUtils.getSignature("getEstablishment");
                            ContentValues values = new ContentValues();
                            values.put("os", "android");
                            values.put("establishment_id", Long.toString(pois.get(i).getId()));
                            values.put("device_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                            Map<String, Object> responseObject = ApiClient.execute(
                                    context,
                                    null,
                                    "getEstablishment",
                                    values,
                                    -1,
                                    false, url, true);

                            if (responseObject != null && DisplayUtils.isSuccessCode((Integer) responseObject.get("result")) && !responseObject.containsKey("error")) {
                                Venue venue = EstablishmentTask.parseEstablishment(context, (JSONObject) responseObject.get("payload"), pois.get(i).getId());
                                if (venue != null) {
                                    currentUrls.add(venue.getPreview());
                                    // Only a successfully parsed venue is downloaded. A failed
                                    // request or parse skips the entry without saving anything.
                                    downloadEstablishmentFilesSilently(context, venue, mNotifyMgr, mBuilder, 1, currentUrls);
                                }
                            }
                        }
                    }
                }
                // setPackage limits delivery to receivers in this app.
                Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_DOWNLOAD_COMPLETED");
                intent.setPackage(getPackageName());
                intent.putExtra("result", 200);
                context.sendBroadcast(intent);
                // Notification 1 is removed at the end, including any completed notice the last
                // silent worker posted.
                mNotifyMgr.cancel(1);
            }
        }).start();
    }

    public ArrayList<Poi> getMuseums() {
        return this.museums;
    }

    public ArrayList<Museum> getArtworks() {
        return this.artworks;
    }

    /**
     * Checks only whether the locale-prefixed name exists in the external files root, the layout
     * used for general URLs. Audio, video, description and schedule files live in subfolders and
     * are never found here. A null URL counts as no copy. Because the locale is part of the name,
     * a copy fetched under another locale is not found.
     */
    public boolean hasLocalCopy(Context context, String url) {
        if (url != null) {
            return new File(AppUtils.getExternalFilesPath(context), context.getResources().getConfiguration().locale + url.replace("/", "").replace(":", "")).exists();
        }
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Replaces both lists with what AppUtils loads. Both getters return null until this method or
     * the setters have run.
     */
    public void loadData(Context context) {
        this.artworks = AppUtils.loadFavArtworks(context);
        this.museums = AppUtils.loadFavMuseums(context);
    }

    /**
     * Removes notification 77 and clears notificationShown, so onBeaconDetected stops re-posting
     * until showBeaconNotification posts again.
     */
    public void cancelBeaconNotification(Context context) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(77);
        this.notificationShown = false;
    }

    /**
     * Stores the group and museum name for later showBeaconNotification calls. It refreshes the
     * notification only when one is already shown; before the first show, detections are stored
     * without posting anything.
     */
    public void onBeaconDetected(Activity activity, ViewTimeTracker beaconGroup, String museumName) {
        this.beaconGroup = beaconGroup;
        this.museumName = museumName;
        if (this.notificationShown) {
            showBeaconNotification(activity);
        }
    }
}
