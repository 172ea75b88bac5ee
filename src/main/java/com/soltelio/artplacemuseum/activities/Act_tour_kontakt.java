package com.soltelio.artplacemuseum.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.Museum;
import app.model.Route;
import app.model.ViewTimeTracker;
import app.beacon.BeaconScanner;
import app.museum.task.SendAnalyticsTask;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.BaseActivityTour;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.NotScrollableViewPager;
import com.soltelio.artplacemuseum.cc.PulseDrawable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This shows a tour flow where the beacon must be discovered in order to add the photos to the tour
 */
public class Act_tour_kontakt extends BaseActivityTour implements BeaconScanner.ReadyCallback, BeaconScanner.BeaconsListener {

    // Variables
    private BeaconScanner scanner;
    private ArrayList<ViewTimeTracker> trackers;
    private IBeaconDevice currentBeacon, pendingBeacon;
    private boolean firstDetection = true, timerActive;
    private boolean bluetoothEnabledByApp = false;
    private Timer beaconTimer;
    private Route museum;
    private boolean paused = false;
    private int pageIndex = 0;
    private ScheduledExecutorService scheduler;

    // Mixpanel
    private MixpanelAPI mixpanel;

    // UI
    private TextView codeHint;
    private EditText codeInput;
    private RelativeLayout foundLayout, searchingLayout;
    private ImageView pictureView, radar1, radar2;
    private NotScrollableViewPager cardPager;
    private TextView cardName;
    private MediaPlayer player;

    /**
     * Function to display a beacon found
     * @param b The beacon we found to show
     */
    public void showBeacon(final IBeaconDevice b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check if this is a new beacon (check against a possible current beacon)
                boolean newBeacon = false;
                // If no current beacon, just take it
                if (currentBeacon == null) {
                    currentBeacon = b;
                    newBeacon = true;
                    // Check if the current beacon is different (using some non-equality) from the incoming one
                }else if (!BeaconScanner.isSameBeacon(b, currentBeacon)) {
                    newBeacon = true;
                }
                // If this is a new beacon, show it!
                if (newBeacon) {
                    currentBeacon = b;
                    // Look for it in the trackers
                    final ViewTimeTracker tracker = findTrackerForDevice(currentBeacon);
                    // Inform the app we have found a beacon
                    ((MuseumSingleton) getApplication()).onBeaconDetected(Act_tour_kontakt.this, tracker, museum.getName());
                    // First detection? Only show the layout. Another detection? Animate the hiding of the previous one an show the next one
                    if (firstDetection) {
                        // Show the first layout
                        foundLayout.setVisibility(View.VISIBLE);
                        // The card grows from zero size around its centre over 450 ms. Fill-after
                        // keeps it at full size once the animation ends.
                        ScaleAnimation expandCard = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        expandCard.setDuration(450);
                        expandCard.setInterpolator(new DecelerateInterpolator());
                        expandCard.setFillAfter(true);
                        // No longer first
                        firstDetection = false;
                        // If app is in background just show the card, if not use the animated version
                        if (!paused) {
                            foundLayout.startAnimation(expandCard);
                        }else{
                            foundLayout.setVisibility(View.VISIBLE);
                        }
                        showTrackerContent(tracker);
                    }else{
                        // Animate the scale of the new card
                        final ScaleAnimation expandCard = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        expandCard.setDuration(450);
                        expandCard.setInterpolator(new DecelerateInterpolator());
                        expandCard.setFillAfter(true);
                        // If App is in background, just show the next content
                        if (paused) {
                            // While paused, the content is swapped without the slide-out and
                            // scale-in animations.
                            showTrackerContent(tracker);
                        }else{
                            // The old card slides down by one full screen height. Only when it is
                            // off screen are the contents swapped and the new card scaled in, so
                            // the change never shows on a visible card.
                            final Animation hideCard = new TranslateAnimation(0, 0, 0, DisplayUtils.getScreenHeight(getApplicationContext()));
                            hideCard.setDuration(450);
                            hideCard.setFillAfter(true);
                            hideCard.setInterpolator(new AccelerateDecelerateInterpolator());
                            hideCard.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Change the tracker contents
                                    showTrackerContent(tracker);
                                    // Animate the scale of the new card
                                    foundLayout.startAnimation(expandCard);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            foundLayout.startAnimation(hideCard);
                        }
                    }
                    // Inform listeners about the new beacon
                    final Intent detectedIntent = new Intent("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND");
                    // Limiting the broadcast to this package means only receivers inside this app
                    // get it.
                    detectedIntent.setPackage(getPackageName());
                    detectedIntent.putExtra("result", 200);
                    detectedIntent.putExtra("beacon", tracker);
                    sendBroadcast(detectedIntent);
                    // Feedback
                    if (AppUtils.isVibrateEnabled(getApplicationContext())) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(220);
                    }
                    if (AppUtils.isAudioEnabled(getApplicationContext())) {
                        playBeaconSound();
                    }
                    // On click on the card
                    foundLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (currentBeacon != null) {
                                // Get the tracker for this device
                                ViewTimeTracker tracker = findTrackerForDevice(currentBeacon);
                                // No museums? No image!
                                if (tracker.getMuseums().size() == 0) {
                                    return;
                                }
                                // Open the activity for the object
                                if (tracker.getMuseums().size() == 1) {
                                    Intent artworkIntent = new Intent(getApplicationContext(), Act_artwork.class);
                                    artworkIntent.putExtra("picture", tracker.getMuseums().get(0));
                                    artworkIntent.putExtra("museum_name", museum.getName());
                                    startActivity(artworkIntent);
                                }else {
                                    Intent intent = new Intent(getApplicationContext(), Act_beacon_pictures.class);
                                    intent.putExtra("pictures", tracker.getMuseums());
                                    intent.putExtra("museum_id", museum.getId());
                                    intent.putExtra("museum_name", museum.getName());
                                    intent.putExtra("beacon_name", tracker.getTitle());
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Start the rotation scheduler to show different images every 5 seconds
     */
    public void startPictureRotation() {
        // Stop the current rotation scheduler if one exists
        if (scheduler != null) {
            // The old rotation is stopped so that only one scheduler advances pageIndex after the
            // adapter is replaced.
            scheduler.shutdownNow();
        }
        // Reset page to 0 (will be incremented before animation, so will show 1)
        pageIndex = 0;
        // Each call creates a fresh single-thread scheduler, because a shut-down executor cannot
        // be reused.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Change the page CURRENT
                pageIndex++;
                // Animate a swipe
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This behaves fine if is the last position
                        cardPager.setCurrentItem(pageIndex);
                    }
                });
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Method to loop over all the trackers or other stored images and find the one by a given code
     * @param code the artwork code to search for
     * @return The found Museum object (corresponds to image)
     */
    public Museum findArtworkByCode(int code) {
        ArrayList<Museum> extraObjects = museum.getExtras();
        for (int i = 0; i < extraObjects.size(); i++) {
            // Extras are searched before tracker pictures,
            // and the first match wins.
            if (extraObjects.get(i).getCode() == code) return extraObjects.get(i);
        }
        ArrayList<ViewTimeTracker> trackers = museum.getBeacons();
        for (int i = 0; i < trackers.size(); i++) {
            ArrayList<Museum> pieces = trackers.get(i).getMuseums();
            for (int k = 0; k < pieces.size(); k++) {
                if (pieces.get(k).getCode() == code) return pieces.get(k);
            }
        }
        return null;
    }

    /**
     * Find the tracker object corresponding to a beacon
     * @param device The reference beacon
     * @return The found object or null otherwise
     */
    public ViewTimeTracker findTrackerForDevice(IBeaconDevice device) {
        // The first tracker whose UUID, major and minor match the device is returned. The result
        // is null when no tracker matches.
        for (int i = 0; i < trackers.size(); i++) {
            ViewTimeTracker tracker = trackers.get(i);
            // Kontakt version
            if (BeaconScanner.isSameRegion(tracker.getStore().getUuid(), device.getProximityUUID(), tracker.getStore().getMajor(), device.getMajor(),
                    tracker.getStore().getMinor(), device.getMinor())) {
                return tracker;
            }
        }
        return null;
    }

    /**
     * Method for set the card correct size (2/3 of total width)
     */
    public void sizeCard() {
        // Dividing by 1.5 gives two thirds of the screen width. For example, a 1080 px screen
        // gives a 720 px square card and 144 px side padding on the name.
        int size = (int) (DisplayUtils.getScreenWidth(this) / 1.5);
        foundLayout.getLayoutParams().width = size;
        foundLayout.getLayoutParams().height = size;
        cardName.setPadding(size / 5, cardName.getPaddingTop(), size / 5, cardName.getPaddingBottom());
    }

    /**
     * Method to check if a certain Beacon compares with one of the current trackers
     * @param device The beacon to compare
     * @return True if it is a known beacon, false otherwise
     */
    public boolean isKnownBeacon(IBeaconDevice device) {
        // Trackers may still be null if onCreate returned early, in which case no beacon counts as
        // known.
        if (trackers != null) {
            for (int i = 0; i < trackers.size(); i++) {
                ViewTimeTracker tracker = trackers.get(i);
                // Kontakt version
                if (BeaconScanner.isSameRegion(tracker.getStore().getUuid(), device.getProximityUUID(), tracker.getStore().getMajor(), device.getMajor(),
                        tracker.getStore().getMinor(), device.getMinor())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to play a simple beacon sound
     */
    public void playBeaconSound() {
        // Any failure to load or play the sound is printed and otherwise ignored.
        try {
            // If a previous sound still playing, stop it; release the old player and load a new one
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            // Create new
            player = new MediaPlayer();
            // Open the Asset FD and load in media player
            AssetFileDescriptor afd = getAssets().openFd("beacon_sound.wav");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.setVolume(1f, 1f);
            player.start();
            // On end, stop the player
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                }
            });
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Method to start the sending of analytics to the backend
     * @param trackers The list of trackers to send
     */
    public void sendAnalytics(ArrayList<ViewTimeTracker> trackers) {
        // If online, send
        if (DisplayUtils.isNetworkAvailable(getApplicationContext()) && trackers != null) {
            // Post the results
            SendAnalyticsTask task = new SendAnalyticsTask(getApplicationContext(), getApplication(), trackers, museum.getId());
            // No waits
            task.execute();
        }
    }

    /**
     * Method to catch a new list of found beacons and update the signal state for time tracker
     * @param devices The new beacons found
     */
    public void updateBeaconStates(ArrayList<IBeaconDevice> devices) {
        if (trackers != null) {
            for (int i = 0; i < trackers.size(); i++) {
                ViewTimeTracker currentTracker = trackers.get(i);
                for (int k = 0; k < devices.size(); k++) {
                    IBeaconDevice current = devices.get(k);
                    // Kontakt version
                    if (BeaconScanner.isSameRegion(currentTracker.getStore().getUuid(), current.getProximityUUID(),
                            currentTracker.getStore().getMajor(), current.getMajor(), currentTracker.getStore().getMinor(), current.getMinor())) {
                        // Acknowledge the packet for this tracker
                        currentTracker.updateState(getApplicationContext(),
                                                   current.getUniqueId(),
                                                   System.currentTimeMillis(),
                                                   BeaconScanner.proximityCode(current));
                        // Each tracker is updated by at most one device per report, the first
                        // matching one in list order.
                        break;
                    }
                }
            }
        }
    }

    /**
     * When bluetooth is disabled from the start, show a dialog pointing that
     */
    public void showBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
                .setMessage(R.string.enable_bluetooth_for_tour_beacon)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        searchingLayout.setVisibility(View.GONE);
                        codeHint.setText(R.string.insert_artwork_code);
                    }
                });
        builder.show();
    }

    /**
     * Method for warn no bluetooth
     */
    public void showNoBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
                .setMessage(R.string.no_bluetooth_adapter)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Method to show the content of a tracker in the UI
     * @param tracker The tracker to show the info
     */
    public void showTrackerContent(ViewTimeTracker tracker) {
        cardName.setText(tracker.getTitle());
        cardPager.setAdapter(new CacheRecord(getApplicationContext(), tracker.getImageUrls()));
        // A single image needs no rotation, so the scheduler is only started when there are two or
        // more images.
        if (tracker.getImageUrls().size() > 1) {
            // Schedule a rotation inside the adapter
            startPictureRotation();
        }
    }

    /**
     * Called with a status code from the beacon scanner. Starts the radar animation or warns
     * when the service is not initialized
     * @param code The reason
     */
    @Override
    public void onDelay(int code) {
        // The pulses are sized relative to the screen width. For example, a 1080 px width gives
        // 900.
        final PulseDrawable radar1Drawable = new PulseDrawable(Color.parseColor("#DADADA"), (int) (DisplayUtils.getScreenWidth(getApplicationContext()) / 1.2));
        final PulseDrawable radar2Drawable = new PulseDrawable(Color.parseColor("#DADADA"), (int) (DisplayUtils.getScreenWidth(getApplicationContext()) / 1.2));
        final Handler handler = new Handler();
        switch (code) {
            // Service not yet initialized
            case -1002: {
                Toast.makeText(getApplicationContext(), "Service not initialized", Toast.LENGTH_LONG).show();
                break;
            }
            // Start the radar pulse animation
            case 1000: {
                radar1.setImageDrawable(radar1Drawable);
                radar2.setImageDrawable(radar2Drawable);
                radar1Drawable.setInterpolator(new AccelerateDecelerateInterpolator());
                radar2Drawable.setInterpolator(new AccelerateDecelerateInterpolator());
                radar1Drawable.startAnimation();
                // The second pulse starts 750 ms after the first, so the two rings are out of step
                // with each other.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        radar2Drawable.startAnimation();
                    }
                }, 750);
                break;
            }
            default: {
                break;
            }
        }
        ((MuseumSingleton)getApplication()).setActive(true);
    }

    /**
     * When a new list of devices is reported to the service
     * @param devices The current updated list of devices
     */
    @Override
    public void onBeaconsChanged(ArrayList<IBeaconDevice> devices) {
        if (devices != null) {
            // Update beacons reference to the trackers
            updateBeaconStates(devices);
            // Check every known device in the list
            for (int i = 0; i < devices.size(); i++) {
                IBeaconDevice current = devices.get(i);
                if (isKnownBeacon(current)) {
                    // The first known beacon in a report is shown immediately. A different, nearer
                    // beacon found later is only shown after the delay set below.
                    if (pendingBeacon == null) {
                        pendingBeacon = current;
                        showBeacon(pendingBeacon);
                    }else if (BeaconScanner.isSameBeacon(current, pendingBeacon)) {
                        // Same beacon, keep the latest reading
                        pendingBeacon = current;
                    }else if (current.getDistance() < pendingBeacon.getDistance()) {
                        // Is new beacon and nearer: switch pending and set up a scheduled beacon show
                        pendingBeacon = current;
                        try {
                            // If there is a beacon timer object, active or already fired, cancel and erase that Timer
                            if (beaconTimer != null) {
                                beaconTimer.cancel();
                                beaconTimer = null;
                            }
                            // Every time a near beacon is detected show it on time pass (gets cancelled if a more near beacon is found)
                            SharedPreferences preferences = DisplayUtils.getPreferences(getApplicationContext());
                            // The delay comes from the "time_beacon" preference, in milliseconds,
                            // and defaults to 5000 when the preference is not set.
                            int timeToLaunch = preferences.getInt("time_beacon", 5000);
                            beaconTimer = new Timer();
                            // On time pass show and discard timer, free the timer created
                            beaconTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Show the beacon
                                    showBeacon(pendingBeacon);
                                    // Inactive timer
                                    timerActive = false;
                                }
                            }, timeToLaunch);
                            // Active flag
                            timerActive = true;
                        }catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Method to catch the return Bluetooth Settings activity
     * @param requestCode The request Id
     * @param resultCode The error code (RESULT_OK)
     * @param data The related intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code must match the one passed to startActivityForResult in onCreate.
        if (requestCode == 32489) {
            if (resultCode == RESULT_OK) {
                // Start the BLE Scanner service
                scanner = new BeaconScanner(getApplicationContext(),
                                                                                  Act_tour_kontakt.this,
                                                                                  Act_tour_kontakt.this,
                                                                                  getString(R.string.kontakt_io_api_key),
                                                                                  7,
                                                                                  3);
                scanner.start();
                // Set as changed by a bluetooth boolean
                bluetoothEnabledByApp = true;
            }else{
                // Bluetooth is mandatory
                showBluetoothDialog();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep Display on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set content view
        setContentView(R.layout.act_tour);
        // Get the tracker to get all the beacons the museum has
        if (getIntent().getExtras() == null) {return;}
        museum = (Route) getIntent().getExtras().getSerializable("museum");
        // UI
        foundLayout = (RelativeLayout) findViewById(R.id.tour_layout_found);
        searchingLayout = (RelativeLayout) findViewById(R.id.tour_layout_searching);
        pictureView = (ImageView) findViewById(R.id.tour_img_picture);
        radar1 = (ImageView) findViewById(R.id.tour_img_radar1);
        radar2 = (ImageView) findViewById(R.id.tour_img_radar2);
        cardPager = (NotScrollableViewPager) findViewById(R.id.tour_card_image_pager);
        cardName = (TextView) findViewById(R.id.tour_card_txt_name);
        codeHint = (TextView) findViewById(R.id.tour_txt_code);
        codeInput = (EditText) findViewById(R.id.tour_edt_code);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String value = codeInput.getText().toString();
                    // An empty entry is consumed without searching.
                    if (value.length() == 0) return true;
                    // parseInt throws NumberFormatException for non-digit text or values outside
                    // the int range.
                    int searchKey = Integer.parseInt(value);
                    Museum found = findArtworkByCode(searchKey);
                    if (found != null) {
                        v.setText("");
                        // Open the artistic intent
                        Intent detail = new Intent(getApplicationContext(), Act_artwork.class);
                        detail.putExtra("picture", found);
                        detail.putExtra("museum_name", museum.getName());
                        detail.putExtra("museum_sku", museum.getTitle());
                        startActivity(detail);
                    }else {
                        Toast.makeText(getApplicationContext(), R.string.no_artwork_found_code, Toast.LENGTH_SHORT).show();
                    }
                    // Hide the keyboard
                    InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // Trackers
        trackers = museum.getBeacons();
        // Set up the card correct size
        sizeCard();
        // Background image
        ((MuseumSingleton)getApplication()).loadImageNoCache(this, museum.getImageUrl(), pictureView);
        // Keep one page
        cardPager.setOffscreenPageLimit(1);
        // Check bluetooth support before trying anything
        if (AppUtils.isBluetoothLeSupported(getApplicationContext())) {
            // Services
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter from Hardware
            if (adapter == null) {
                // Show no bluetooth
                showNoBluetoothDialog();
            }else{
                // If Bluetooth is off, the scanner is started later in onActivityResult once the
                // user agrees to enable it.
                if (!adapter.isEnabled()) {
                    // Launch activity starter for bluetooth
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.putExtra("beIntent", museum.getName());
                    startActivityForResult(intent, 32489);
                }else{
                    // Start the BLE Scanner service
                    scanner = new BeaconScanner(getApplicationContext(),
                                                                                      Act_tour_kontakt.this,
                                                                                      Act_tour_kontakt.this,
                                                                                      getString(R.string.kontakt_io_api_key),
                                                                                      7,
                                                                                      3);
                    scanner.start();
                }
            }
        }else{
            // No BLE, make the switch to manual input
            searchingLayout.setVisibility(View.GONE);
            codeHint.setText(R.string.insert_artwork_code);
        }
        // Init the player if allowed
        if (AppUtils.isAudioEnabled(getApplicationContext())) {
            // The player only exists when audio is enabled at creation. playBeaconSound is only
            // called under the same check.
            player = new MediaPlayer();
        }
        // Mixpanel
        String event = getString(R.string.mixpanel_museum) + " " + museum.getId() + ": " + museum.getName() + " - " + getString(R.string.mixpanel_tour);
        mixpanel = AppUtils.initMixpanel(this, event);
        // Reset the detected beacon in the app
        ((MuseumSingleton) getApplication()).onBeaconDetected(Act_tour_kontakt.this, null, null);
    }

    @Override
    public void onDestroy() {
        // Stop the BLE Scanner service
        if (scanner != null) {
            // Stop first if active
            if (scanner.isActive()) {
                scanner.stop();
            }
            // Free all data
            scanner.release();
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        // A pending beacon show must not run on the destroyed screen
        if (beaconTimer != null) {
            beaconTimer.cancel();
        }
        // Stop music
        if (player != null) {
            // Stop if playing
            if (player.isPlaying()) {
                player.stop();
            }
            // Release
            player.release();
        }
        // Analytics: Mixpanel
        if (mixpanel != null) {
            mixpanel.flush();
        }
        // If changed Bluetooth
        if (bluetoothEnabledByApp) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                // Bluetooth is only turned off here when this screen turned it on and it is still
                // enabled.
                adapter.disable();
            }
        }
        // The app is no longer active
        ((MuseumSingleton) getApplication()).setActive(false);
        // Analytics: Send analytic data
        sendAnalytics(trackers);
        // Super
        super.onDestroy();
    }

    /**
     * Manages any selected item
     * @param item The item selected
     * @return Default control
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
        }
        // True is returned for every item, including items other than home.
        return true;
    }

    @Override
    public void onPause() {
        // showBeacon reads this flag to decide whether to animate.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logScreenView(this, getString(R.string.analytics_act_tour));
        // Invalidate the card layout
        if (foundLayout != null) {
            foundLayout.invalidate();
        }
        paused = false;
    }

    /**
     * Class to manage the viewpagers
     */
    public class CacheRecord extends PagerAdapter {

        private Context context;
        private ArrayList<String> items;
        private int position = 0;

        CacheRecord(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            if (items.size() == 0) {
                return 0;
            }
            // With at least one image the page count is Integer.MAX_VALUE, so the rotation can
            // keep raising pageIndex without running past the last page. An empty list gives zero
            // pages.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its ImageView itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageView = (ImageView) object;
            ((ViewPager) container).removeView(imageView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int id) {
            ImageView itemView = new ImageView(context);
            itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is picked by the adapter's own position field, not by the page id passed
            // in. Views therefore get images in the order they are created, regardless of which
            // page is asked for.
            String name = items.get(position);
            ((MuseumSingleton) getApplication()).loadImage(context, name, itemView);
            // New views are inserted at index 0 of the container.
            container.addView(itemView, 0);
            // Advance to the next image, wrapping at the end
            if (items.size() == 0) {
                return itemView;
            }
            // The position field wraps back to the first image. For example, with 3 items,
            // successive views show images 0, 1, 2, 0, 1 and so on.
            if (position >= items.size() - 1) {
                position = 0;
            }else{
                position++;
            }
            return itemView;
        }
    }

}
