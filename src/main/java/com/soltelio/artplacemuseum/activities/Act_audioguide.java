/*
 * Plays the audio guide for one artwork passed in the launch intent. It uses a cached file in
 * external files storage when one exists, and otherwise streams the first audio URL. onCreate
 * picks the source, then populateViews fills the header and calls startPlayback. The prepared
 * callback starts the player and startProgressTimer, which ticks once a second on a background
 * thread and posts updateTimeLabel to the UI thread. The playing and audioStopped flags are shared
 * by the click handler, the player callbacks, onPause and the timer. The mute button, seek bar,
 * volume keys and onResume all read or write the music stream volume.
 */
package com.soltelio.artplacemuseum.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import app.model.Museum;
import app.model.ViewTimeTracker;

import com.google.android.material.snackbar.Snackbar;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Audio guide screen for one artwork. It plays the downloaded audio file when one exists,
 * otherwise it streams the first audio URL, and it keeps the volume controls in step with the
 * music stream.
 */
public class Act_audioguide extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Artwork shown here, read from the "picture" extra; its first audio entry supplies both the
     * cache file name and the streaming URL.
     */
    private Museum picture;
    private String museumName;
    /**
     * Created in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver beaconReceiver;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Last beacon snackbar, kept so a newer beacon can dismiss it first.
     */
    private Snackbar beaconSnackbar;
    private Toolbar toolbar;
    private ImageView headerImage;
    private TextView toolbarSubtitle, titleView, subtitleView, timeView;
    private ImageView playPauseButton, volumeButton;
    private SeekBar volumeSeekBar;
    private ProgressBar progressBar;
    /**
     * Null until the first startPlayback, replaced by each later one, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Drives the progress bar on its own thread; a new one is made each time a player is prepared,
     * and completion, onPause and onDestroy shut it down.
     */
    private ScheduledExecutorService timerExec;
    /**
     * Counted by the timer rather than read from the player, so it only grows on ticks where the
     * player reports it is playing.
     */
    private int playedSeconds = 0;
    /**
     * Absolute path of the cached audio file, or null to stream the URL instead.
     */
    private String fileNamePath;
    /**
     * Music stream level restored on unmute; onResume and every seek bar change overwrite it.
     */
    private int currentVolume = 0;
    private boolean muted = false;
    /**
     * audioStopped is true while the player needs a fresh prepareAsync() before it can play: at start,
     * after completion and after onPause stops it. It is false while a prepared player is only
     * paused.
     */
    private boolean playing = false, audioStopped = true;
    private MixpanelAPI mixpanel;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Volume keys return false instead of going to super, so this screen does not consume
        // them; the icon and seek bar are refreshed from the stream, on key release for volume up
        // and on key press for volume down.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP)
                    updateVolumeIcon();
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN)
                    updateVolumeIcon();
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onClick(View view) {
        // Muting sets the stream to 0 but leaves currentVolume untouched, so with currentVolume 6
        // a mute then unmute takes the stream 6, 0, 6. The seek bar is not moved here.
        if (view.getId() == volumeButton.getId()) {
            muted = !muted;
            if (muted) {
                volumeButton.setImageResource(R.drawable.volume_off);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
            } else {
                volumeButton.setImageResource(R.drawable.volume_on);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            }
        }
        // Pausing keeps the prepared player, so audioStopped stays false and the next tap resumes
        // at the same position.
        if (view.getId() == playPauseButton.getId()) {
            if (playing) {
                mediaPlayer.pause();
                playing = false;
                playPauseButton.setImageResource(R.drawable.play);
            } else {
                // When audioStopped is true the player is rebuilt and prepared, and the pause icon
                // shows before audio actually starts. Otherwise the paused player resumes where it
                // stopped.
                if (audioStopped) {
                    startPlayback();
                } else {
                    mediaPlayer.start();
                    playing = true;
                }
                playPauseButton.setImageResource(R.drawable.pause);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audioguide);
        // Without extras nothing beyond the layout is set up.
        if (getIntent().getExtras() == null)
            return;
        picture = (Museum) getIntent().getExtras().getSerializable("picture");
        museumName = getIntent().getExtras().getString("museum_name");
        coordinatorLayout = findViewById(R.id.audioguide_coordinator_layout);
        toolbar = (Toolbar) findViewById(R.id.audioguide_toolbar);
        toolbarSubtitle = (TextView) findViewById(R.id.audioguide_toolbar_subtitle);
        headerImage = (ImageView) findViewById(R.id.audioguide_img_header);
        titleView = (TextView) findViewById(R.id.audioguide_txt_title);
        subtitleView = (TextView) findViewById(R.id.audioguide_txt_subtitle);
        timeView = (TextView) findViewById(R.id.audioguide_txt_time);
        playPauseButton = (ImageView) findViewById(R.id.audioguide_img_playpause);
        volumeButton = (ImageView) findViewById(R.id.audioguide_img_volume);
        volumeSeekBar = (SeekBar) findViewById(R.id.audioguide_seekbar_volume);
        progressBar = (ProgressBar) findViewById(R.id.audioguide_progressbar_time);
        playPauseButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Use the downloaded audio file if it exists
        String filePath = AppUtils.getExternalFilesPath(getApplicationContext()) + "/" + Long.toString(picture.getLastVisit()) + getResources().getConfiguration().locale + "/";
        // The cached file name is "audio" plus the first audio URL with '/' and ':' removed, inside
        // a folder keyed by getLastVisit() and the locale. An empty audio list throws here.
        String fileName = "audio" + picture.getAudios().get(0).getUrl().replace("/", "").replace(":", "");
        File file = new File(filePath + fileName);
        if (file.exists())
            fileNamePath = file.getAbsolutePath();

        // fileNamePath has to be decided before this call, because populateViews starts playback,
        // which reads it.
        populateViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Mixpanel
        String museumStr = getString(R.string.mixpanel_museum);
        String museum = museumStr + " " + Long.toString(picture.getLastVisit()) + ": " + museumName;
        String artworkStr = getString(R.string.mixpanel_artwork);
        String artwork = artworkStr + " " + Long.toString(picture.getId()) + ": " + picture.getTitle();
        String audioguide = getString(R.string.mixpanel_audioguide);
        // The analytics label joins three parts with " - ": the museum label with getLastVisit()
        // and the museum name, the artwork label with its id and title, then the audio guide
        // label.
        mixpanel = AppUtils.initMixpanel(this, museum + " - " + artwork + " - " + audioguide);
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks, then releases the player and clears the field, which each tick
        // checks before touching the player.
        if (timerExec != null)
            timerExec.shutdown();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Sends queued analytics events before the screen goes away.
        if (mixpanel != null)
            mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so beacons are handled only while this screen
        // is in front.
        unregisterReceiver(beaconReceiver);
        if (mediaPlayer != null) {
            // Only a playing player is stopped; a paused one stays prepared, so play resumes where
            // it was after returning.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playPauseButton.setImageResource(R.drawable.play);
                playing = false;
                // A stopped player has to be prepared again before it can play
                audioStopped = true;
                if (timerExec != null)
                    timerExec.shutdown();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Receiver for the beacon
        IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND");
        beaconReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBeaconIntent(intent);
            }
        };
        // A failed registration is ignored, leaving the screen without beacon updates until the
        // next resume.
        try {
            ContextCompat.registerReceiver(this, beaconReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
        }

        // Update volume icon based on current volume
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A silent stream at resume shows the screen as muted.
        if (currentVolume == 0) {
            muted = true;
            volumeButton.setImageResource(R.drawable.volume_off);
        }

        // Progress is set while the seek bar's default maximum still applies, and the stream
        // maximum is applied after. On later resumes the listener from the earlier resume is
        // already attached, so a changed value here also runs onProgressChanged.
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(this);

        // Log the screen view
        AppUtils.logScreenView(this, getString(R.string.analytics_act_audioguide));
        super.onResume();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and programmatic setProgress alike, since fromUser is ignored; each
        // value is written back to the stream without the system volume UI.
        currentVolume = progress;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        // Update volume button icon
        if (progress == 0)
            volumeButton.setImageResource(R.drawable.volume_off);
        else
            volumeButton.setImageResource(R.drawable.volume_on);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * duration is in whole seconds, and each tick adds 1 to playedSeconds. For example, a 125500 ms
     * track gives duration 125, so the bar fills over 125 ticks and the last half second is never
     * counted.
     */
    public void startProgressTimer(final int duration) {
        // Resetting the count and the bar means each newly prepared track starts from 00:00.
        playedSeconds = 0;
        progressBar.setMax(duration);
        progressBar.setProgress(0);
        final Runnable updateProgress = new Runnable() {
            @Override
            public void run() {
                // Ticks while paused or after the player is gone add nothing, so paused time is
                // not counted.
                if (playing && mediaPlayer != null) {
                    // With duration 0 the counter never moves, and the executor keeps running
                    // until completion, onPause or onDestroy shuts it down.
                    if (mediaPlayer.isPlaying() && playedSeconds != duration) {
                        playedSeconds += 1;
                        progressBar.setProgress(playedSeconds);
                        if (playedSeconds == duration)
                            timerExec.shutdown();
                        // The label is a view, so its update is posted to the UI thread instead of
                        // running on the timer thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTimeLabel();
                            }
                        });
                    }
                }
            }
        };

        timerExec = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs at once, but it only counts if the player already reports playing.
        timerExec.scheduleAtFixedRate(updateProgress, 0, 1, TimeUnit.SECONDS);
    }

    public void startPlayback() {
        // The old player is stopped and released before it is replaced, so one still preparing
        // never starts.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
        }
        try {
            mediaPlayer = new MediaPlayer();
            if (fileNamePath != null) {
                FileInputStream inputStream = new FileInputStream(fileNamePath);
                // The player reads the cached file through its descriptor rather than by path.
                mediaPlayer.setDataSource(inputStream.getFD());
            } else
                mediaPlayer.setDataSource(picture.getAudios().get(0).getUrl());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Marks the player as needing a full rebuild, so the next play tap calls
                    // startPlayback and starts from the beginning.
                    audioStopped = true;
                    playing = false;
                    playPauseButton.setImageResource(R.drawable.play);
                    if (timerExec != null)
                        timerExec.shutdown();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Once prepared, later play taps resume this player rather than preparing
                    // again, until completion or onPause set audioStopped back to true.
                    audioStopped = false;
                    playing = true;
                    mediaPlayer.start();
                    startProgressTimer(mediaPlayer.getDuration() / 1000);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning false makes the player go on to call the completion listener,
                    // which resets the flags, the play icon and the timer.
                    Log.d("ERROR MEDIAPLAYER", Integer.toString(what) + " " + Integer.toString(extra));
                    return false;
                }
            });
            // Preparation runs in the background; playback starts only in onPrepared.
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

    /**
     * Handle the broadcast intents that receive when another beacon is found.
     *
     * @param intent the intent containing information about another beacon found near the user
     */
    public void handleBeaconIntent(Intent intent) {
        // A broadcast without extras only shows a generic error.
        Bundle b = intent.getExtras();
        if (b == null) {
            DialogHelper.showGenericErrorDialog(this).show();
            return;
        }

        // When showErrorDialog yields a dialog for the result and error extras, that dialog is
        // shown; otherwise the broadcast is handled as a new beacon.
        Dialog dialog = DialogHelper.showErrorDialog(this, b.getInt("result"), b.getString("error"));
        if (dialog != null)
            dialog.show();
        else {
            String action = intent.getAction();
            if (action.equals("com.soltelio.artplacemuseum.ACTION_NEW_BEACON_FOUND")) {
                ViewTimeTracker beacon = (ViewTimeTracker) intent.getSerializableExtra("beacon");
                if (beaconSnackbar != null)
                    beaconSnackbar.dismiss();
                boolean beaconAvailable = false;
                // The snackbar is offered only when the new beacon does not include this artwork.
                // Any earlier snackbar is first dismissed. beacon is assumed to be
                // non-null.
                for (int i = 0; i < beacon.getMuseums().size(); i++) {
                    long id = beacon.getMuseums().get(i).getId();
                    if (id == picture.getId()) {
                        beaconAvailable = true;
                        break;
                    }
                }
                if (!beaconAvailable)
                    beaconSnackbar = AppUtils.createBeaconSnackbar(this, coordinatorLayout, beacon, picture.getMuseumName());
            }
        }
    }

    /**
     * Update time label based on the elapsed time of audio playback
     */
    public void updateTimeLabel() {
        // For example, 125 seconds gives 02:05 and 7 seconds gives 00:07; from 100 minutes on the
        // minutes take three digits.
        if (playedSeconds >= 60) {
            int minutes = playedSeconds / 60;
            int seconds = playedSeconds % 60;
            String minutesStr = Integer.toString(minutes);
            String secondsStr = Integer.toString(seconds);
            if (minutes < 10)
                minutesStr = "0" + minutesStr;
            if (seconds < 10)
                secondsStr = "0" + secondsStr;
            timeView.setText(minutesStr + ":" + secondsStr);
        } else {
            String seconds = Integer.toString(playedSeconds);
            if (playedSeconds < 10)
                seconds = "0" + seconds;
            timeView.setText("00:" + seconds);
        }
    }

    /**
     * Update the volume icon based on the current volume of the audio
     */
    public void updateVolumeIcon() {
        // Reads the stream itself rather than currentVolume, so changes made with the hardware
        // keys are picked up.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            muted = true;
            volumeButton.setImageResource(R.drawable.volume_off);
        } else {
            muted = false;
            volumeButton.setImageResource(R.drawable.volume_on);
        }
        // Setting the seek bar here runs onProgressChanged when the value changes, which also
        // updates currentVolume.
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Initialize the empty views with the information for this artwork
     */
    public void populateViews() {
        // The header image takes half the screen height.
        headerImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.getScreenHeight(getApplicationContext()) / 2));
        ((MuseumSingleton) getApplication()).loadImageNoCache(this, picture.getImageUrl(), headerImage);
        toolbarSubtitle.setText(picture.getTitle());
        titleView.setText(picture.getTitle());
        if (picture.getSubtitle() == null)
            subtitleView.setVisibility(View.GONE);
        else
            subtitleView.setText(picture.getSubtitle());
        // Playback starts as soon as the views are filled, with no tap needed.
        startPlayback();

        // Scroll long text for artwork name when is selected
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setSelected(true);
            }
        }, 500);
    }
}
