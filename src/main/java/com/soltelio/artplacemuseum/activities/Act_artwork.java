/*
 * Displays one artwork received as the serialized "picture" extra: a paged header image with
 * parallax, a toolbar that fades in on scroll, description blocks, an optional video entry, and an
 * audio guide player with volume control, plus favourite and share actions. onResume registers a
 * broadcast receiver, which onPause removes. On the first pass only, onResume either calls
 * populateArtwork directly or starts a tour-validity task whose ACTION_IS_TOUR_VALID broadcast
 * calls it. Audio runs showAudioGuide, then startAudioPlayback, the prepared callback and
 * startProgressTimer, whose background ticks post updateTimeLabels to the UI thread; the playing,
 * audioStopped and mediaPlayer fields are shared with the play/pause click handler.
 */
package com.soltelio.artplacemuseum.activities;

import androidx.core.view.MotionEventCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.model.Group;
import app.model.Link;
import app.model.Museum;
import app.model.ViewTimeTracker;
import app.museum.task.SetLikeTask;
import app.museum.task.TourValidityTask;
import app.museum.task.UnsetLikeTask;

import com.google.android.material.snackbar.Snackbar;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.BaseActivityTour;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.LoadingDialog;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.NotifyingScrollView;
import com.soltelio.artplacemuseum.cc.PurchaseManager;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.codetail.animation.ViewAnimationUtils;

import io.codetail.widget.RevealFrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Act_artwork extends BaseActivityTour implements NotifyingScrollView.OnScrollChangedListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static handle to the live instance. onCreate finishes any earlier one, so at most one
     * artwork screen stays open, and the media path builders pass it to
     * AppUtils.getExternalFilesPath as the context.
     */
    public static Activity runningInstance;
    private CoordinatorLayout pictureCoordinator, testCoordinator;
    private Toolbar toolbar;
    private ColorDrawable toolbarBackground, paddingBackground;
    /**
     * Reused for every header bounce; startPagerBounce clears its listeners before re-arming it so
     * they don't stack up across calls.
     */
    private ValueAnimator bounceAnimator = new ValueAnimator();
    /**
     * True when the pager shows only the single getImageUrl image; openGallery then opens
     * Act_showImage instead of the gallery.
     */
    private boolean singleImageMode = false;
    private LinearLayout toolbarTitleLayout, descriptionLayout, nameLayout, videoLayout,
            trackLayout, audioGuideShowLayout;
    private NotifyingScrollView scrollView;
    private ProgressBar progressBar, audioProgressBar;
    private TextView toolbarTitle, toolbarSubtitle, subtitleText, titleText, timePassedText, timeRemainingText;
    private ViewPager headerPager;
    private RevealFrameLayout audioGuideLayout;
    /**
     * halfScreenHeight holds half the screen height (set in onCreate) and is used as the header
     * height. currentPage follows the pager's reported page, and playedSeconds counts ticks of the
     * progress timer. volumeLevel remembers the music-stream volume that unmuting restores, and
     * animDirection is +1 or -1 during the bounce.
     */
    private int halfScreenHeight, currentPage = 0, playedSeconds = 0, volumeLevel = 0, animDirection;
    /**
     * Negative header shift reached at full scroll, derived from halfScreenHeight in onCreate.
     */
    private float parallaxOffset;
    private Button unlockButton;
    private Museum artwork;
    private SeekBar volumeSeekBar;
    private View imageSpace, paddingStatusView;
    /**
     * Per-second tick executor; a new one is created on each startProgressTimer, and it is shut
     * down on completion, on reaching the total duration, or in onDestroy.
     */
    private ScheduledExecutorService progressExecutor;
    private RelativeLayout imageLayout;
    private ImageView volumeImage, playPauseImage;
    private BroadcastReceiver actionReceiver;
    private ArrayList<Museum> favourites;
    private MenuItem favouriteItem;
    private MixpanelAPI analyticsSession;
    private AudioManager audioManager;
    /**
     * playing means the player was started and not paused. audioStopped means there is no player
     * to resume, so the next play tap builds a new one. dataLoaded makes populateArtwork run only
     * once across resumes.
     */
    private boolean muted = false, playing = false, audioStopped = true, dataLoaded = false;
    private MediaPlayer mediaPlayer;
    /**
     * accessType comes from artwork.getWebsite(): null or "free" shows media without a purchase
     * check. audioFilePath is set only when a downloaded audio file exists; while it is null,
     * playback streams from the URL.
     */
    private String museumName, accessType, audioFilePath;
    private PurchaseManager purchaseManager;
    private LoadingDialog loadingDialog;
    private Snackbar beaconSnackbar;
    // Picasso keeps its targets only weakly, so the share target lives here until its image arrives.
    private Target shareImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_artwork);
        // Without extras there is no artwork, so the screen keeps the bare layout and none of the
        // fields below are set.
        if (getIntent().getExtras() == null) {
            return;
        }

        // Finish any previous artwork screen and the beacon pictures screen so this one replaces
        // them.
        if (runningInstance != null) {
            runningInstance.finish();
        }
        if (Act_beacon_pictures.currentInstance != null) {
            Act_beacon_pictures.currentInstance.finish();
        }

        artwork = (Museum) this.getIntent().getExtras().getSerializable("picture");
        museumName = this.getIntent().getStringExtra("museum_name");
        accessType = artwork.getWebsite();

        pictureCoordinator = (CoordinatorLayout) findViewById(R.id.picture_coordinator_layout);
        testCoordinator = (CoordinatorLayout) findViewById(R.id.test_coordinator_layout);
        toolbar = (Toolbar) findViewById(R.id.picture_toolbar);
        paddingStatusView = findViewById(R.id.picture_padding_status);
        toolbarTitleLayout = (LinearLayout) findViewById(R.id.toolbar_layout_txt);
        scrollView = (NotifyingScrollView) findViewById(R.id.picture_scrollview);
        progressBar = (ProgressBar) findViewById(R.id.picture_pbar);
        toolbarTitle = (TextView) findViewById(R.id.picture_toolbar_title);
        toolbarSubtitle = (TextView) findViewById(R.id.picture_toolbar_subtitle);
        nameLayout = (LinearLayout) findViewById(R.id.picture_layout_name);
        imageLayout = (RelativeLayout) findViewById(R.id.picture_layout_img);
        imageSpace = findViewById(R.id.picture_img_space);
        subtitleText = (TextView) findViewById(R.id.picture_txt_subtitle);
        titleText = (TextView) findViewById(R.id.picture_txt_title);
        descriptionLayout = (LinearLayout) findViewById(R.id.picture_layout_desc);
        unlockButton = (Button) findViewById(R.id.picture_btn_unlock);
        videoLayout = (LinearLayout) findViewById(R.id.picture_layout_video);
        audioGuideLayout = (RevealFrameLayout) findViewById(R.id.audioguide_layout);
        audioGuideShowLayout = (LinearLayout) findViewById(R.id.audioguide_layout_show);
        audioProgressBar = (ProgressBar) findViewById(R.id.audioguide_progressbar_time);
        volumeSeekBar = (SeekBar) findViewById(R.id.audioguide_seekbar_volume);
        playPauseImage = (ImageView) findViewById(R.id.audioguide_img_playpause);
        volumeImage = (ImageView) findViewById(R.id.audioguide_img_volume);
        timePassedText = (TextView) findViewById(R.id.audioguide_txt_time_passed);
        timeRemainingText = (TextView) findViewById(R.id.audioguide_txt_time_remained);
        headerPager = (ViewPager) findViewById(R.id.picture_pager_header);
        trackLayout = (LinearLayout) findViewById(R.id.act_track_layout);
        trackLayout.setVisibility(View.GONE);

        //ScrollView listener (scrolling)
        scrollView.setOnScrollChangedListener(this);
        //set button listeners
        unlockButton.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        playPauseImage.setOnClickListener(this);
        volumeImage.setOnClickListener(this);
        audioGuideShowLayout.setOnClickListener(this);

        // Tapping the image area opens the full-screen viewer on the main image URL.
        imageSpace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Act_showImage.class);
                intent.putExtra("image", artwork.getImageUrl());
                startActivity(intent);
            }
        });

        // Example: a 1920 px tall screen gives halfScreenHeight 960 and parallaxOffset -(960 /
        // 1.70), about -564.7.
        halfScreenHeight = DisplayUtils.getScreenHeight(this) / 2;
        parallaxOffset = -(float) (halfScreenHeight / 1.70);

        loadingDialog = new LoadingDialog(this);
        setupToolbar();

        // getLastVisit() serves as the museum id throughout: it goes to the purchase manager, the
        // analytics label, the gallery's "museum_id" extra and the local media folder name.
        purchaseManager = new PurchaseManager(this, artwork.getLastVisit(), loadingDialog, true);
        purchaseManager.bindBillingService();

        toolbarTitle.setText(artwork.getTitle());
        toolbarSubtitle.setText(museumName);

        // From KitKat the status-bar spacer is sized to the status bar height so the toolbar sits
        // below it; it shares the fading background set up in setupToolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            paddingStatusView.setVisibility(View.VISIBLE);
            paddingStatusView.getLayoutParams().height = DisplayUtils.getStatusBarHeight(getApplicationContext());
        }

        runningInstance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //track activity on Mixpanel
        analyticsSession = AppUtils.initMixpanel(this, this.getString(R.string.mixpanel_museum) + " " +
                Long.toString(artwork.getLastVisit()) + ": " +
                museumName + " - " +
                this.getString(R.string.mixpanel_artwork) + " " +
                Long.toString(artwork.getId()) + ": " +
                artwork.getTitle());

        // Only onPageSelected does anything: it stores the selected page index in currentPage,
        // which openGallery passes as "pos" so the gallery opens on the image being shown.
        headerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });

        // Separates taps from swipes on the image area. A horizontal move of 40 px or more from
        // the down position marks the gesture as a swipe, and only an up without that flag counts
        // as a tap.
        imageSpace.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            float slop = 40.0f;
            boolean moved = false;
            private boolean tracking = false;
            private float offset = 0.0f;

            public boolean onTouch(View view, MotionEvent event) {
                float hitX = event.getRawX();
                int action = MotionEventCompat.getActionMasked(event);

                // The masked action code selects the branch.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        tracking = true;
                        downX = hitX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (tracking) {
                            // Example: down at x=100 and a move to x=145 gives a distance of 45,
                            // which passes the 40 px slop and marks a swipe.
                            if (Math.abs(downX - hitX) >= slop) {
                                moved = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // If the video entry is visible and under the finger, a tap clicks it; any
                        // other tap opens the gallery. Either happens only when the artwork has a
                        // gallery list.
                        if (!moved) {
                            if (artwork.getGallery() != null) {
                                if (videoLayout.getVisibility() == View.VISIBLE) {
                                    if (DisplayUtils.isTouchInsideView(event, videoLayout)) {
                                        videoLayout.performClick();
                                    } else {
                                        openGallery();
                                    }
                                } else {
                                    openGallery();
                                }
                            }
                        }
                        // Reset on every up so the next gesture starts clean.
                        moved = false;
                        tracking = false;
                        break;
                }

                // Every event is also handed to the pager, and the parent is told not to
                // intercept, so swipes page the header images while the scroll view stays still.
                // Returning true keeps the whole gesture on this view.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                headerPager.onTouchEvent(event);
                return true; // indicate event was handled
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_beacon, menu);
        // Kept so that onResume, onActivityResult and the favourites broadcast can switch the icon
        // later; it is null until this method runs.
        favouriteItem = menu.findItem(R.id.action_beacon_favourite);
        if (artwork.isFavorite()) {
            favouriteItem.setIcon(R.drawable.t_icon_favourite_full);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, whether or not it matched a case.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_beacon_share:
                shareArtwork();
                break;
            case R.id.action_beacon_favourite:
                // Toggling needs both network access and an access token. Without a token the
                // login prompt is shown, without network a toast appears, and the flag stays
                // unchanged in both cases.
                if (DisplayUtils.isNetworkAvailable(getApplicationContext())) {
                    if (DisplayUtils.isAccessTokenPresent(getApplicationContext())) {
                        // The icon, the server like/unlike task and the local favourites list are
                        // all updated from the new flag, and the list is then saved.
                        artwork.setFavorite(!artwork.isFavorite());
                        if (!artwork.isFavorite()) {
                            favouriteItem.setIcon(R.drawable.t_icon_favourite_empty);
                            //unset API museum favourites
                            new UnsetLikeTask(getApplicationContext(), getApplication(), artwork.getId(), true, "")
                                    .execute();

                            // Removes only the first entry with this artwork's id. favourites is
                            // null here when onResume found no shared list.
                            for (int i = 0; favourites != null && i < favourites.size(); i++) {
                                if (favourites.get(i).getId() == artwork.getId()) {
                                    favourites.remove(i);
                                    break;
                                }
                            }
                        } else {
                            favouriteItem.setIcon(R.drawable.t_icon_favourite_full);

                            new SetLikeTask(getApplicationContext(), getApplication(), artwork.getId(), true, "")
                                    .execute();

                            // favourites can still be null here if it was never loaded, so a fresh
                            // list is started.
                            if (favourites != null) {
                                favourites.add(artwork);
                            } else {
                                favourites = new ArrayList<>();
                                favourites.add(artwork);
                            }
                        }
                        AppUtils.saveFavArtworks(getApplicationContext(), favourites);
                    } else {
                        showLoginPrompt();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.fav_no_internet, Toast.LENGTH_LONG).show();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        //setup BroadcastReceiver and IntentFilter
        IntentFilter actionFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_MUSEUM");
        actionFilter.addAction("com.soltelio.artplacemuseum.ACTION_IS_TOUR_VALID");
        actionFilter.addAction("com.soltelio.artplacemuseum.ACTION_UNLOCK_INFOS");
        actionFilter.addAction("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND");
        // A new receiver is created on every resume and unregistered in onPause, so it only
        // receives while the screen is in front; every action goes to handleBroadcast.
        actionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };

        // An IllegalArgumentException from registration is ignored, and the screen carries on
        // without broadcasts.
        try {
            ContextCompat.registerReceiver(this, actionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException ex) {
        }

        // Marks the artwork as a favourite when the shared list holds its id. The icon changes
        // here only if the menu already exists; otherwise onCreateOptionsMenu picks up the flag.
        favourites = ((MuseumSingleton) getApplicationContext()).getArtworks();
        if (favourites != null) {
            for (int i = 0; i < favourites.size(); i++) {
                if (favourites.get(i).getId() == artwork.getId()) {
                    if (favouriteItem != null) {
                        favouriteItem.setIcon(R.drawable.t_icon_favourite_full);
                    }
                    artwork.setFavorite(true);
                    break;
                }
            }
        }

        // Runs only until populateArtwork has set dataLoaded. Free or unspecified access loads at
        // once. Paid access with a token starts TourValidityTask, whose ACTION_IS_TOUR_VALID
        // broadcast then calls populateArtwork. Paid access without a token loads directly, and
        // populateArtwork decides from the purchase state whether to lock the media.
        if (!dataLoaded) {
            if (accessType == null || accessType.equals("free")) {
                populateArtwork();
            } else {
                if (DisplayUtils.hasAccessToken(getApplicationContext())) {
                    TourValidityTask tourValidityTask = new TourValidityTask(getApplicationContext(), getApplication(), artwork.getLastVisit());
                    tourValidityTask.execute();
                } else {
                    populateArtwork();
                }
            }
        }

        // Syncs the mute flag and the volume slider with the current music-stream volume each time
        // the screen returns, since the volume may have changed elsewhere.
        volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (volumeLevel == 0) {
            muted = true;
            volumeImage.setImageResource(R.drawable.volume_off_blue_small);
        }

        volumeSeekBar.setProgress(volumeLevel);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // The slider range is the stream's maximum volume, so each slider position maps to one
        // volume step.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(this);

        AppUtils.logScreenView(this, this.getString(R.string.analytics_act_picture));

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver(actionReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop the tick executor, stop and release the player, release the
        // purchase manager, then flush the analytics session.
        if (progressExecutor != null) {
            progressExecutor.shutdown();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (purchaseManager != null) {
            purchaseManager.unbindService();
        }
        if (analyticsSession != null) {
            analyticsSession.flush();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase manager sees every result first; a successful login then reloads favourites
        // and fills the icon if this artwork is among them.
        if (purchaseManager != null) {
            purchaseManager.onPurchaseResult(requestCode, resultCode, data);
        }
        if (requestCode == AppUtils.loginRequestCode) {
            if (resultCode == RESULT_OK) {
                loadFavourites();
                if (artwork.isFavorite()) {
                    favouriteItem.setIcon(R.drawable.t_icon_favourite_full);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Volume keys refresh the icon and slider from the stream volume, volume up on release and
        // volume down on press. Both return false without calling super; all other keys go through
        // the normal dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    updateVolumeIcon();
                }
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    updateVolumeIcon();
                }
                return false;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onClick(View view) {
        // Unlocking needs a token: it starts the validity check and shows the loading dialog,
        // which the ACTION_IS_TOUR_VALID or ACTION_UNLOCK_INFOS broadcast later dismisses. Without
        // a token the login-required dialog appears instead.
        if (view.getId() == unlockButton.getId()) {
            if (DisplayUtils.isAccessTokenPresent(getApplicationContext())) {
                TourValidityTask tourValidityTask = new TourValidityTask(getApplicationContext(),
                        getApplication(), artwork.getLastVisit());
                tourValidityTask.execute();
                loadingDialog.show();
            } else {
                AppUtils.showLoginRequiredDialog(this, false);
            }
        }
        if (view.getId() == videoLayout.getId()) {
            // Downloaded media live under the external files path, in a folder named by the museum
            // id followed by the locale, e.g. ".../12en_US/".
            String mediaPath = AppUtils.getExternalFilesPath(runningInstance) +
                    "/" + Long.toString(artwork.getLastVisit()) + getResources().getConfiguration().locale + "/";

            File videoFile = new File(mediaPath + "video" + artwork.getVideos().get(0).getPath().replace("/", "").replace(":", ""));

            if (videoFile.exists()) {
                try {
                    // Restarts the analytics session with a label that adds the video marker.
                    analyticsSession = AppUtils.initMixpanel(this, this.getString(R.string.mixpanel_museum) + " " +
                            Long.toString(artwork.getLastVisit()) + ": " +
                            museumName + " - " +
                            this.getString(R.string.mixpanel_artwork) + " " +
                            Long.toString(artwork.getId()) + ": " +
                            artwork.getTitle() + " - " +
                            this.getString(R.string.mixpanel_video));
                    if (playing) {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            playing = false;
                            playPauseImage.setImageResource(R.drawable.play_small_blue);
                        }
                    }
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    videoIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", videoFile), "video/*");
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.unable_play_video, Toast.LENGTH_LONG).show();
                }
            } else {
                // the video label is built here but not tracked
                new StringBuilder().append(this.getString(R.string.mixpanel_museum)).append(" ")
                        .append(Long.toString(artwork.getLastVisit()) + ": ").append(museumName).append(" - ")
                        .append(this.getString(R.string.mixpanel_artwork)).append(" ")
                        .append(Long.toString(artwork.getId()) + ": ").append(artwork.getTitle()).append(" - ")
                        .append(this.getString(R.string.mixpanel_video));
                if (playing) {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        playing = false;
                        playPauseImage.setImageResource(R.drawable.play_small_blue);
                    }
                }
                Intent youTubeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(artwork.getVideos().get(0).getPath()));
                startActivity(youTubeIntent);
            }
        }
        if (view.getId() == audioGuideShowLayout.getId()) {
            showAudioGuide();
        }
        if (view.getId() == volumeImage.getId()) {
            // Muting drives the stream to 0 but keeps volumeLevel, so unmuting restores it: a
            // slider at 7 goes to 0 and back to 7.
            muted = !muted;
            if (muted) {
                volumeImage.setImageResource(R.drawable.volume_off_blue_small);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
            } else {
                volumeImage.setImageResource(R.drawable.volume_on_blue_small);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
            }
        }
        if (view.getId() == playPauseImage.getId()) {
            // Pausing keeps the player so it can resume. When audioStopped is set (first play, or
            // after completion), a new player is prepared instead. The pause icon appears at once,
            // although a new player only starts after asynchronous preparation.
            if (playing) {
                mediaPlayer.pause();
                playing = false;
                playPauseImage.setImageResource(R.drawable.play_small_blue);
            } else {
                if (audioStopped) {
                    startAudioPlayback();
                } else {
                    mediaPlayer.start();
                    playing = true;
                }
                playPauseImage.setImageResource(R.drawable.pause_small_blue);
            }
        }
    }

    @Override
    public void onScrolled(ScrollView view, int x, int y, int oldX, int oldY) {
        // Maps the scroll to a 0..1 proportion of the header height, which drives the header
        // shift, the title fade and the toolbar and status background alpha. Example: a 960 px
        // header, parallaxOffset -564.7 and scrollY 480 give proportion 0.5, a header shift of
        // -282, title alpha 0.5 and background alpha 127.
        int parallaxDistance = headerPager.getHeight();
        float scrollProportion = ((float) Math.min(Math.max(y, 0), parallaxDistance)) / parallaxDistance;
        float parallaxProportion = (int) (parallaxOffset * scrollProportion);
        // The name block moves up exactly with the scroll, while the header moves only by the
        // parallax amount.
        nameLayout.setTranslationY(-scrollView.getScrollY());
        headerPager.setTranslationY((int) parallaxProportion);
        toolbarTitleLayout.setAlpha(scrollProportion);
        toolbarBackground.setAlpha((int) (scrollProportion * 255.0f));
        paddingBackground.setAlpha((int) (scrollProportion * 255.0f));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every slider change, including those made by updateVolumeIcon, writes the stream volume
        // without system UI and becomes the level restored on unmute.
        volumeLevel = progress;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

        if (progress == 0) {
            volumeImage.setImageResource(R.drawable.volume_off_blue_small);
        } else {
            volumeImage.setImageResource(R.drawable.volume_on_blue_small);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void handleBroadcast(Intent intent) {
        Dialog errorDialog;
        // Broadcasts without extras show the generic error dialog. With extras, DialogHelper
        // builds an error dialog from "result" and "error"; if it returns one, the dialog is shown
        // and the action is not handled.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            errorDialog = DialogHelper.showErrorDialog(this,
                    bundle.getInt("result"), bundle.getString("error"));
            if (errorDialog == null) {
                String action = intent.getAction();

                //get favourites
                if (action.equals("com.soltelio.artplacemuseum.API_GETFAVOURITES")) {
                    favourites = ((MuseumSingleton) getApplicationContext()).getArtworks();
                    if (favourites != null) {
                        for (int i = 0; i < favourites.size(); i++) {
                            if (favourites.get(i).getId() == artwork.getId()) {
                                favouriteItem.setIcon(R.drawable.t_icon_favourite_full);
                                break;
                            }
                        }
                    }
                }

                //tour validity check
                if (action.equals("com.soltelio.artplacemuseum.ACTION_IS_TOUR_VALID")) {
                    // Before data is loaded, this is the reply to onResume's check and simply
                    // loads the artwork. After loading, it answers the unlock button: a valid tour
                    // hides the button and shows the media, and otherwise the buy-ticket dialog is
                    // offered through the purchase manager.
                    if (dataLoaded) {
                        loadingDialog.dismiss();
                        boolean isValid = intent.getBooleanExtra("isValid", false);
                        if (isValid) {
                            unlockButton.setVisibility(View.GONE);
                            videoLayout.setVisibility(View.VISIBLE);
                            updateMediaVisibility();
                        } else {
                            AppUtils.showBuyTicketDialog(this, 5589, purchaseManager, accessType, true);
                        }
                    } else {
                        populateArtwork();

                    }
                }

                //unlock infos
                if (action.equals("com.soltelio.artplacemuseum.ACTION_UNLOCK_INFOS")) {
                    loadingDialog.dismiss();
                    unlockButton.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);
                    updateMediaVisibility();
                }

                // Dismisses the previous beacon snackbar, and offers a new one only when the
                // detected beacon's artwork list does not include the artwork already shown.
                if (action.equals("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND")) {
                    boolean matchingArtwork = false;
                    ViewTimeTracker beacon = (ViewTimeTracker) intent.getSerializableExtra("beacon");

                    if (beaconSnackbar != null) {
                        beaconSnackbar.dismiss();
                    }

                    for (int i = 0; i < beacon.getMuseums().size(); i++) {
                        if (beacon.getMuseums().get(i).getId() == artwork.getId()) {
                            matchingArtwork = true;
                            break;
                        }
                    }

                    if (!matchingArtwork) {
                        beaconSnackbar = AppUtils.createBeaconSnackbar(this, pictureCoordinator, beacon, artwork.getMuseumName());
                    }
                }
            } else {
                errorDialog.show();
            }
        } else {
            errorDialog = DialogHelper.showGenericErrorDialog(this);
            errorDialog.show();
        }
    }

    /**
     * singleImageMode, set by setupImagePager, chooses between the single-image viewer and the
     * gallery. The gallery receives the gallery list, the current page and identifying extras.
     */
    public void openGallery() {
        if (singleImageMode) {
            Intent showImageIntent = new Intent(getApplicationContext(), Act_showImage.class);
            showImageIntent.putExtra("image", artwork.getImageUrl());
            startActivity(showImageIntent);
        } else {
            Intent galleryIntent = new Intent(getApplicationContext(), Act_new_gallery.class);
            galleryIntent.putExtra("gallery", artwork.getGallery());
            galleryIntent.putExtra("pos", currentPage);
            galleryIntent.putExtra("museum_name", artwork.getMuseumName());
            galleryIntent.putExtra("artwork_title", artwork.getTitle());
            galleryIntent.putExtra("artwork_id", artwork.getId());
            galleryIntent.putExtra("museum_id", artwork.getLastVisit());
            startActivity(galleryIntent);
        }
    }

    public void populateArtwork() {
        // The header area is screen width by halfScreenHeight (half the screen height). It is
        // applied to the image layout, the pager and the spacer inside the scroll view, so content
        // starts below the header.
        RelativeLayout.LayoutParams params_rl = new RelativeLayout.LayoutParams(
                DisplayUtils.getScreenWidth(this),
                halfScreenHeight
        );
        imageLayout.setLayoutParams(params_rl);
        headerPager.setLayoutParams(params_rl);

        LinearLayout.LayoutParams params_ll = new LinearLayout.LayoutParams(
                DisplayUtils.getScreenWidth(this),
                halfScreenHeight
        );
        imageSpace.setLayoutParams(params_ll);

        titleText.setText(artwork.getTitle());

        // The subtitle is hidden when it is null or empty.
        if (artwork.getSubtitle() == null) {
            subtitleText.setVisibility(View.GONE);
        } else {
            if (artwork.getSubtitle().isEmpty()) {
                subtitleText.setVisibility(View.GONE);
            } else {
                subtitleText.setText(artwork.getSubtitle());
            }
        }

        // Media stays visible for null or "free" access. Paid access hides the video and audio and
        // shows the unlock button until the purchase manager reports a purchase.
        if (accessType == null) {
            updateMediaVisibility();
            unlockButton.setVisibility(View.GONE);
        } else {
            if (accessType.equals("free")) {
                updateMediaVisibility();
                unlockButton.setVisibility(View.GONE);
            } else {
                if (!purchaseManager.isPurchased()) {
                    hideMediaLayouts();
                    unlockButton.setVisibility(View.VISIBLE);
                } else {
                    updateMediaVisibility();
                    unlockButton.setVisibility(View.GONE);
                }
            }
        }

        //update favourites
        loadFavourites();

        //update descriptions
        populateDescriptions();

        setupImagePager();

        scrollView.setVisibility(View.VISIBLE);
        imageLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Set after the view is filled, so later resumes and validity broadcasts skip reloading.
        dataLoaded = true;

        Handler textHandler = new Handler();
        // The title is selected 500 ms later.
        textHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleText.setSelected(true);
            }
        }, 500);
    }

    public void setupImagePager() {
        // No adapter is set when getGallery() is null. An empty gallery list falls back to one page
        // with the main image URL; otherwise each Group becomes a page. With more than one page,
        // the pager is shown after 250 ms and bounced by 10 px over 450 ms.
        if (artwork.getGallery() != null) {
            if (artwork.getGallery().isEmpty()) {
                ArrayList<String> urls = new ArrayList<>();
                urls.add(artwork.getImageUrl());
                ArtworkUrlAdapter urlAdapter = new ArtworkUrlAdapter(this, urls);
                headerPager.setAdapter(urlAdapter);
                singleImageMode = true;
            } else {
                ArtworkImageAdapter imageAdapter = new ArtworkImageAdapter(this, artwork.getGallery());
                headerPager.setAdapter(imageAdapter);
                singleImageMode = false;
                if (artwork.getGallery().size() > 1) {
                    Handler animationHandler = new Handler();
                    animationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            headerPager.setVisibility(View.VISIBLE);
                            startPagerBounce(10, 450);
                        }
                    }, 250);
                }
            }
        }
    }

    public void showLoginPrompt() {
        // The yes button opens Act_login for a result under AppUtils.loginRequestCode, which
        // onActivityResult handles; the no button only dismisses.
        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.login_required_fav)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        //go to the profile
                        Intent intent = new Intent(getApplicationContext(), Act_login.class);
                        intent.putExtra("getProfile", true);
                        startActivityForResult(intent, AppUtils.loginRequestCode);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });
        alertBuilder.show();
    }

    public void loadFavourites() {
        // Loads the shared favourites and marks this artwork when its id is found; it never clears
        // the flag. A missing list becomes an empty one, so later add and remove calls have a list
        // to work on.
        favourites = ((MuseumSingleton) getApplication()).getArtworks();
        if (favourites != null) {
            for (int i = 0; i < favourites.size(); i++) {
                if (artwork.getId() == favourites.get(i).getId()) {
                    artwork.setFavorite(true);
                    break;
                }
            }
        } else {
            favourites = new ArrayList<>();
        }
    }

    public void populateDescriptions() {
        LayoutInflater inflater = this.getLayoutInflater();
        // Cleared first so repeated calls don't duplicate entries. Each Link becomes one inflated
        // item with its title and, when present, its getContent() text rendered as HTML.
        descriptionLayout.removeAllViews();

        if (artwork.getDescriptions() != null) {
            for (int i = 0; i < artwork.getDescriptions().size(); i++) {
                Link link = artwork.getDescriptions().get(i);
                View descItem = inflater.inflate(R.layout.item_description, null);
                TextView titleText = (TextView) descItem.findViewById(R.id.description_txt_title);
                TextView contentText = (TextView) descItem.findViewById(R.id.description_txt_content);
                titleText.setText(link.getTitle());
                if (link.getContent() != null) {
                    contentText.setText(Html.fromHtml(link.getContent()));
                }
                descriptionLayout.addView(descItem);
            }
        }
    }

    public void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Both backgrounds start fully transparent and onScrolled raises their alpha, so the
        // toolbar and status spacer fade in as the content scrolls.
        toolbarBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
        paddingBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
        toolbarBackground.setAlpha(0);
        paddingBackground.setAlpha(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(toolbarBackground);
            paddingStatusView.setBackground(paddingBackground);
        } else {
            toolbar.setBackgroundDrawable(toolbarBackground);
            paddingStatusView.setBackgroundDrawable(paddingBackground);
        }

        // Below JELLY_BEAN_MR1 the drawables get callbacks that re-apply them as the view
        // background whenever they invalidate, so alpha changes are redrawn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbarBackground.setCallback(toolbarCallback);
            paddingBackground.setCallback(paddingCallback);
        }
    }

    /**
     * Re-applies the invalidated drawable as the toolbar background, choosing the setter by API
     * level.
     */
    private Drawable.Callback toolbarCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                toolbar.setBackgroundDrawable(who);
            } else {
                toolbar.setBackground(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    /**
     * Does the same for the status-bar spacer.
     */
    private Drawable.Callback paddingCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                paddingStatusView.setBackgroundDrawable(who);
            } else {
                paddingStatusView.setBackground(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    /**
     * Reads the stream volume, sets muted and the icon, and moves the slider. The slider change
     * then runs onProgressChanged, which writes the same volume back and updates volumeLevel.
     */
    public void updateVolumeIcon() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            muted = true;
            volumeImage.setImageResource(R.drawable.volume_off_blue_small);
        } else {
            muted = false;
            volumeImage.setImageResource(R.drawable.volume_on_blue_small);
        }
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void shareArtwork() {
        // Used when no local file is found. The downloaded bitmap is compressed to JPEG at quality
        // 100, written to "img.jpg" in the external cache (overwriting the previous share) and
        // offered through a chooser via the FileProvider. Load failures are ignored.
        shareImage = new Target() {
            public void onPrepareLoad(Drawable placeHolder) {
            }

            public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            }

            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                File f = new File(getExternalCacheDir(), "img.jpg");
                try {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", f));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_artwork)));
            }
        };

        String picUrl = artwork.getImageUrl();
        // A local copy's file name is the locale plus the URL without "/" and ":", inside the
        // external files path. If the singleton reports a copy and the file exists, it is shared
        // directly; otherwise Picasso fetches the image without reading from or writing to its
        // disk cache.
        if (((MuseumSingleton) getApplicationContext()).hasLocalCopy(getApplicationContext(), picUrl)) {
            File image = new File(AppUtils.getExternalFilesPath(runningInstance) + File.separator + getResources().getConfiguration().locale + picUrl.replace("/", "").replace(":", ""));
            if (image.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", image));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_artwork)));
            } else {
                Picasso.get().load(picUrl).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(shareImage);
            }
        } else {
            Picasso.get().load(picUrl).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(shareImage);
        }
    }

    public void updateMediaVisibility() {
        // This method only hides: the video entry is hidden for a null or empty getVideos(), while
        // a non-empty list leaves its visibility unchanged.
        if (artwork.getVideos() == null) {
            videoLayout.setVisibility(View.GONE);
        } else {
            if (artwork.getVideos().isEmpty()) {
                videoLayout.setVisibility(View.GONE);
            }
        }

        if (artwork.getAudios() == null) {
            audioGuideLayout.setVisibility(View.GONE);
        } else {
            if (artwork.getAudios().isEmpty()) {
                audioGuideLayout.setVisibility(View.GONE);
            } else {
                // The audio guide strip and the bottom padding both take one eighth of the screen
                // height, e.g. 240 px on a 1920 px screen, so the last content isn't covered. The
                // audio file is then looked up.
                int audioGuideHeight = DisplayUtils.getScreenHeight(getApplicationContext()) / 8;
                findViewById(R.id.picture_bottom_padding).getLayoutParams().height = audioGuideHeight;
                audioGuideLayout.getLayoutParams().height = audioGuideHeight;
                audioGuideLayout.setVisibility(View.VISIBLE);
                loadAudioFile();
            }
        }
    }

    public void startPagerBounce(final int distance, int duration) {
        // Does nothing while a bounce is running. Values run from 0 to -distance and then repeat
        // once from the start. The start listener sets animDirection to 1 and the repeat listener
        // sets it to -1, so with distance 10 the first pass goes 0 to -10 and the repeat 0 to +10,
        // 900 ms in total for duration 450.
        if (!bounceAnimator.isRunning()) {
            bounceAnimator.removeAllUpdateListeners();
            bounceAnimator.removeAllListeners();

            bounceAnimator.setIntValues(0, -distance);
            bounceAnimator.setDuration(duration);
            bounceAnimator.setRepeatCount(1);
            bounceAnimator.setRepeatMode(ValueAnimator.RESTART);
            bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (headerPager != null) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        value *= animDirection;
                        // Begins a fake drag unless one is running, then fake-drags by the signed
                        // value when there are gallery pictures; the drag ends when the animation ends.
                        if (!headerPager.isFakeDragging()) {
                            headerPager.beginFakeDrag();
                        }
                        if (headerPager != null) {
                            if (value != null) {
                                if (artwork.getGallery().size() > 0) {
                                    headerPager.fakeDragBy(value);
                                }
                            }
                        }
                    }
                }
            });
            bounceAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animDirection = 1;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    animDirection = -1;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (headerPager != null) {
                        if (artwork.getGallery().size() > 0) {
                            headerPager.endFakeDrag();
                        }
                    }
                }
            });
            bounceAnimator.start();
        }
    }

    public void showAudioGuide() {
        // Animates over the button, centred at its midpoint, with the radius going from its width
        // to 0; left 0 and right 200 give cx 100. After 450 ms with deceleration, the button is
        // hidden and playback starts.
        float finalRadius = audioGuideShowLayout.getWidth();
        audioGuideShowLayout.setVisibility(View.VISIBLE);
        int cx = (audioGuideShowLayout.getLeft() + audioGuideShowLayout.getRight()) / 2;
        int cy = (audioGuideShowLayout.getTop() + audioGuideShowLayout.getBottom()) / 2;
        Animator anim = ViewAnimationUtils.createCircularReveal(audioGuideShowLayout, cx, cy, finalRadius, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(450);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                audioGuideShowLayout.setVisibility(View.GONE);
                startAudioPlayback();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    public void startProgressTimer(final int totalDuration) {
        // Counts whole seconds from 0 to totalDuration on a single background thread. Each tick
        // adds one only while playing is set and the player reports it is playing, so paused time
        // is skipped. At totalDuration the executor shuts itself down; 125400 ms of audio gives
        // totalDuration 125 and 125 counted ticks. The labels are updated on the UI thread.
        playedSeconds = 0;
        audioProgressBar.setMax(totalDuration);
        audioProgressBar.setProgress(0);
        progressExecutor = Executors.newSingleThreadScheduledExecutor();
        progressExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (playing) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            if (playedSeconds != totalDuration) {
                                playedSeconds += 1;
                                audioProgressBar.setProgress(playedSeconds);
                                if (playedSeconds == totalDuration) {
                                    progressExecutor.shutdown();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTimeLabels();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void hideMediaLayouts() {
        videoLayout.setVisibility(View.GONE);
        audioGuideLayout.setVisibility(View.GONE);
    }

    public void loadAudioFile() {
        // Uses the same folder scheme as the video, with "audio" before the stripped first
        // getAudios() URL. audioFilePath is set only when that file exists, leaving streaming as
        // the fallback.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String mediaPath = AppUtils.getExternalFilesPath(runningInstance) +
                "/" + Long.toString(artwork.getLastVisit()) + getResources().getConfiguration().locale + "/";

        File mp3File = new File(mediaPath + "audio" + artwork.getAudios().get(0).getUrl().replace("/", "").replace(":", ""));
        if (mp3File.exists()) {
            audioFilePath = mp3File.getAbsolutePath();
        }
    }

    public void startAudioPlayback() {
        // A player that is still playing is stopped, and any earlier one released (so one still
        // preparing never starts), before a new one replaces it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        try {
            mediaPlayer = new MediaPlayer();
            // A local file is handed over as a file descriptor; otherwise the URL is streamed.
            if (audioFilePath != null) {
                FileInputStream fs = new FileInputStream(audioFilePath);
                mediaPlayer.setDataSource(fs.getFD());
            } else {
                mediaPlayer.setDataSource(artwork.getAudios().get(0).getUrl());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the state resets, so the next play tap builds a new player,
                    // and the timer stops.
                    audioStopped = true;
                    playing = false;
                    playPauseImage.setImageResource(R.drawable.play_small_blue);
                    if (progressExecutor != null) {
                        progressExecutor.shutdown();
                    }
                }
            });
            // prepareAsync returns at once. Playback, the flags, the pause icon and the progress
            // timer (duration in whole seconds) start only here.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioStopped = false;
                    playing = true;
                    mp.start();
                    playPauseImage.setImageResource(R.drawable.pause_small_blue);
                    startProgressTimer(mp.getDuration() / 1000);
                }
            });
            // Returning false leaves the error unhandled, so MediaPlayer then calls the completion
            // listener, which resets the play state.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                @Override public boolean onError(MediaPlayer player, int what, int extra){
                    Log.d("ERROR MEDIAPLAYER", Integer.toString(what) + " " + Integer.toString(extra));
                    return false; } });
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void updateTimeLabels() {
        // Formats playedSeconds as mm:ss: 75 gives "01:15" and 9 gives "00:09". The remaining time
        // comes from AppUtils.formatCountdown with the player's duration and current position.
        if (playedSeconds >= 60) {
            int minutes = playedSeconds / 60;
            int seconds = playedSeconds % 60;
            String minString = Integer.toString(minutes);
            String secString = Integer.toString(seconds);
            if (minutes < 10) {
                minString = "0" + minString;
            }
            if (seconds < 10) {
                secString = "0" + secString;
            }
            timePassedText.setText(minString + ":" + secString);
        } else {
            String secString = Integer.toString(playedSeconds);
            if (playedSeconds < 10) {
                secString = "0" + secString;
            }
            timePassedText.setText("00:" + secString);
        }


        timeRemainingText.setText(AppUtils.formatCountdown(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));
    }

    /**
     * Pager adapter over plain image URLs, used for the single-image fallback.
     */
    class ArtworkUrlAdapter extends androidx.viewpager.widget.PagerAdapter {

        private Context context;
        private ArrayList<String> urls;

        public ArtworkUrlAdapter(Context context, ArrayList<String> urls) {
            this.context = context;
            this.urls = urls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView pagerImage = new ImageView(getApplicationContext());
            pagerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((MuseumSingleton) getApplication()).loadImage(getApplicationContext(), urls.get(position), pagerImage);
            container.addView(pagerImage);
            return pagerImage;
        }

        @Override
        public int getCount() {
            // The page count is the number of URLs.
            return this.urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }

    /**
     * Pager adapter over the artwork's Group list. Each page's image source is the Group's
     * getPath() value, loaded through loadImage.
     */
    class ArtworkImageAdapter extends androidx.viewpager.widget.PagerAdapter {

        private Context context;
        private ArrayList<Group> images;

        public ArtworkImageAdapter(Context context, ArrayList<Group> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView pagerImage = new ImageView(getApplicationContext());
            pagerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((MuseumSingleton) getApplication()).loadImage(getApplicationContext(),
                    images.get(position).getPath(), pagerImage);
            container.addView(pagerImage);
            return pagerImage;
        }

        @Override
        public int getCount() {
            // The page count is the number of Groups.
            return this.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
