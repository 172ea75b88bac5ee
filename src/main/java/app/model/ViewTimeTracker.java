/*
 * Serializable record of a BeaconId, title, subtitle, string list and museum list, plus running
 * totals of seconds spent in states 56, 57 and 58. Callers report each state change through
 * updateState with a millisecond timestamp, and the time since the previous report goes to the
 * counter of the state that was current until then. Totals only grow as expected when calls arrive
 * in timestamp order.
 */
package app.model;

import android.content.Context;

import app.beacon.BeaconId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ViewTimeTracker implements Serializable {

    private BeaconId store;
    private ArrayList<Museum> museums;
    private String title;
    private String subtitle;
    private ArrayList<String> tags;
    /**
     * Millisecond timestamp of the last updateState call; stays 0 until the first call.
     */
    private long lastTimestamp;
    // 59 means no state has been recorded yet
    private int state = 59;
    private float activeSeconds = 0;
    private String currentScreen;
    private float stoppedSeconds = 0;
    private float pausedSeconds = 0;


    public ViewTimeTracker(BeaconId store, String title, String subtitle, ArrayList<String> tags, ArrayList<Museum> museums) {
        this.store = store;
        this.title = title;
        this.subtitle = subtitle;
        this.tags = tags;
        this.museums = museums;
    }

    public ArrayList<Museum> getMuseums() {
        return museums;
    }

    public BeaconId getStore() {
        return store;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the tags constructor argument.
     */
    public ArrayList<String> getImageUrls() {
        return tags;
    }

    /**
     * getFarSeconds, getImmediateSeconds and getNearSeconds return the totals for states 58, 56
     * and 57 respectively.
     */
    public float getFarSeconds() {
        return pausedSeconds;
    }

    public float getImmediateSeconds() {
        return activeSeconds;
    }

    public float getNearSeconds() {
        return stoppedSeconds;
    }

    /**
     * The first call only records the timestamp and state. Later, with state 56 set at 10000 and a
     * call at 12500, 2500 ms truncates to 2 s added to activeSeconds, and the 500 ms remainder is
     * lost. Passing 59 as newState makes the next call act as a first call again.
     */
    public void updateState(Context context, String currentScreen, long timestamp, int newState) {
        this.currentScreen = currentScreen;
        if (state==59) {
            this.lastTimestamp = timestamp;
            state = newState;
        }
        else {
            // Credit the time since the last change to the state that was active
            long timeDifference = timestamp - lastTimestamp;
            // States other than 56 to 58 earn nothing; a timestamp earlier than lastTimestamp
            // gives a negative difference that lowers the total.
            switch (state) {
                case 56:
                    activeSeconds += (float) TimeUnit.MILLISECONDS.toSeconds(timeDifference);
                    break;
                case 57:
                    stoppedSeconds += (float) TimeUnit.MILLISECONDS.toSeconds(timeDifference);
                    break;
                case 58:
                    pausedSeconds += (float) TimeUnit.MILLISECONDS.toSeconds(timeDifference);
                    break;
            }
            // The stamp moves on every call, even for uncredited states, so no interval is counted
            // twice.
            lastTimestamp = timestamp;
            state = newState;
        }
    }
}
