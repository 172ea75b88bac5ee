package com.soltelio.artplacemuseum.cc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This class overrides every activity used inside a tour, it is used to check when the app is not
 * visible anymore and it is used to show and cancel the beacon notification in case.
 */
public abstract class BaseActivityTour extends AppCompatActivity {

	/** if the session was paused while the app was not visible */
	public static boolean sessionPaused;
	/** if the app is focused or the user went outside to check other apps */
	public static boolean windowFocused;
	/** if we're leaving the activity with the back button */
	public static boolean leavingApp;


	/**
	 * Resume session
	 */
	private void resumeSession() {

		// The flag is cleared first, so the notification is cancelled at most once per pause.
		if (sessionPaused) {
			sessionPaused = false;

			if (((MuseumSingleton)getApplication()).isActive())
				((MuseumSingleton)getApplication()).cancelBeaconNotification(getApplicationContext());
		}

	}


	@Override
	public void onBackPressed() {

		// This marks the focus loss caused by back navigation so it is not treated as the user
		// leaving for another app.
		leavingApp = true;
		super.onBackPressed();
	}


	/**
	 * Called when the activity is starting.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 *     previously being shut down then this Bundle contains the data it most
	 *     recently supplied in onSaveInstanceState(Bundle).
	 *     <b>Note: Otherwise it is null.</b>
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Every tour activity is locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	/**
	 * Perform any final cleanup before an activity is destroyed.  This can
	 * happen either because the activity is finishing (someone called
	 * {@link #finish} on it), or because the system is temporarily destroying
	 * this instance of the activity to save space.  You can distinguish
	 * between these two scenarios with the {@link #isFinishing} method.
	 * <p/>
	 * <p><em>Note: do not count on this method being called as a place for
	 * saving data! For example, if an activity is editing data in a content
	 * provider, those edits should be committed in either {@link #onPause} or
	 * {@link #onSaveInstanceState}, not here.</em> This method is usually implemented to
	 * free resources like threads that are associated with an activity, so
	 * that a destroyed activity does not leave such things around while the
	 * rest of its application is still running.  There are situations where
	 * the system will simply kill the activity's hosting process without
	 * calling this method (or any others) in it, so it should not be used to
	 * do things that are intended to remain around after the process goes
	 * away.
	 */
	@Override
	protected void onDestroy() {

		((MuseumSingleton)getApplication()).cancelBeaconNotification(getApplicationContext());
		super.onDestroy();
	}


	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	protected void onStart() {

		// This runs before super.onStart so that a notification from a previous pause is cancelled
		// as soon as the activity returns.
		resumeSession();
		super.onStart();
	}


	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		// The session pauses only if focus was lost while leaving for something other than back
		// navigation. The static flags are shared by all tour activities.
		pauseSession();
	}


	/**
	 * Called when the current window of the activity gains or loses
	 * input focus.  This is the best indicator of whether this activity is
	 * visible to the user.  The default implementation clears the key tracking
	 * state, so should always be called.
	 * <p/>
	 * <p>Note that this provides information about global focus state, which
	 * is managed independently of activity lifecycles.  As such, while focus
	 * changes will generally have some relation to lifecycle changes (an
	 * activity that is stopped will not generally get window focus), you
	 * should not rely on any particular order between the callbacks here and
	 * those in the other lifecycle methods such as {@link #onResume}.
	 * <p/>
	 * <p>As a general rule, however, a resumed activity will have window
	 * focus...  unless it has displayed other dialogs or popups that take
	 * input focus, in which case the activity itself will not have focus
	 * when the other windows have it.  Likewise, the system may display
	 * system-level windows (such as the status bar notification panel or
	 * a system alert) which will temporarily take window input focus without
	 * pausing the foreground activity.
	 *
	 * @param hasFocus Whether the window of this activity has focus.
	 * @see #hasWindowFocus()
	 * @see #onResume
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {

		windowFocused = hasFocus;

		// The first focus loss after back is forced to count as focused, so moving between tour
		// screens does not show the notification.
		if (leavingApp && !hasFocus) {
			leavingApp = false;
			windowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Pause session
	 */
	public void pauseSession() {

		// The notification is shown only when the app lost focus, and only if the singleton
		// reports it is active.
		if (!windowFocused) {
			sessionPaused = true;

			if (((MuseumSingleton)getApplication()).isActive())
				((MuseumSingleton)getApplication()).showBeaconNotification(BaseActivityTour.this);
		}

	}

}
