/*
 * Hosts the museum map, the home feed and the search screen in one container, switching among them
 * by replacing the fragment in it. A Google Play services location client is connected in
 * onCreate; whether it connects or fails, the map is shown, and if the home tutorial is not yet
 * marked done it is opened on top. Data for the screens arrives as broadcasts, received only
 * between onResume and onPause, and is cached in fields that each new fragment is built from. The
 * isSearching and isHome flags together decide what the back key, the close button and the title
 * image do.
 */
package com.soltelio.artplacemuseum.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.Home;
import app.model.Route;
import app.model.Summary;
import app.model.UserProfile;
import app.museum.map.HomeFragment;
import app.museum.map.MuseumMapFragment;
import app.museum.map.MuseumMapFragment2;
import app.museum.map.SearchFragment;
import app.museum.task.ProfileTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.soltelio.artplacemuseum.Push.PushRegistrar;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.TypefaceCache;

import java.util.ArrayList;

public class Act_home extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Changes only when the slide animation ends, so during the 350 ms slide it still holds the
	 * old mode and a second toggle picks the same direction again.
	 */
	private boolean isSearching = false;
	/**
	 * True while the map is shown and false on the home feed; showHome sets it, and a title tap
	 * from the map clears it.
	 */
	private boolean isHome = true;
	/**
	 * onBackPressed leaves the activity only when this equals "home"; any other value is reset to
	 * "home" along with the tab fonts.
	 */
	private String currentTab = "home";
	private boolean wasRestored = false;
	// components
	private Toolbar toolbar;
	private ImageView titleImage;
	private EditText searchEdit;
	private ImageView userButton;
	// tabs
	private TextView tabHome;
	private TextView tabNearby;
	private TextView tabVoted;
	private TextView tabRecent;
	private TextView tabFavorites;
	private TextView tabMuseums;
	private TextView tabProfile;
	private FrameLayout container;
	private ImageView searchIcon;
	private ImageView closeButton;
	private MenuItem mapItem;
	// api
	private GoogleApiClient googleApiClient;
	private BroadcastReceiver receiver;
	private SearchFragment searchFragment;
	/**
	 * Caches filled by handleBroadcast; each stays null until its broadcast arrives, and fragments
	 * are built from whatever value is held at that moment.
	 */
	private ArrayList<Summary> searchElements;
	private ArrayList<Route> nearestMuseums;
	private ArrayList<Route> mostVotedMuseums;
	private ArrayList<Home> homeItems;
	/**
	 * Replaced only by a non-null fix, so it keeps the previous location, or null, when none is
	 * available.
	 */
	private Location lastLocation;
	private UserProfile user;
	private MixpanelAPI mixpanel;
	/**
	 * Wall-clock milliseconds, stamped at creation and on each nearest-museums result.
	 */
	private long lastUpdate;
	
	// search mode on/off
	public void toggleSearch() {
		// Slides the toolbar's translationY between 0 and the action bar height h over 350 ms,
		// downward to enter search and back up to leave it; if h is 112 px, entering moves it to
		// 112 and leaving returns it to 0. The keyboard and fragment changes wait for
		// onAnimationEnd, so they happen only after the slide finishes.
		float h = getResources().getDimension(
				R.dimen.abc_action_bar_default_height_material);
		if (isSearching) {
			ValueAnimator slideAnimator = ValueAnimator.ofFloat(h, 0);
			slideAnimator.setDuration(350);
			slideAnimator.setInterpolator(new AccelerateInterpolator());
			slideAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isSearching = false;
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							searchEdit.getWindowToken(), 0);
					// Leaving search returns to the screen that was open: with isHome set, a map
					// fragment built with -1, -1, true; otherwise the feed from the cached items
					// and location.
					if (isHome) {
						showFragment(MuseumMapFragment2.newInstance(-1, -1,
								true));
					} else {
						HomeFragment homeFragment = HomeFragment.newInstance(
								homeItems, lastLocation);
						showFragment(homeFragment);
					}
					// Cleared so the text watcher stops forwarding typing once search mode has
					// closed.
					searchFragment = null;
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					toolbar.setTranslationY(value);
				}
			});
			animateRotation(true);
			slideAnimator.start();
		} else {
			ValueAnimator slideAnimator = ValueAnimator.ofFloat(0, h);
			slideAnimator.setDuration(350);
			slideAnimator.setInterpolator(new AccelerateInterpolator());
			slideAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isSearching = true;
					// show keyboard
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEdit, 0);
					// Built from the last cached search results and location; typing reaches it
					// only after this assignment, so text entered during the slide is not
					// searched.
					searchFragment = SearchFragment.newInstance(searchElements, lastLocation);
					showFragment(searchFragment);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					toolbar.setTranslationY(value);
				}
			});
			animateRotation(false);
			slideAnimator.start();
		}
	}

	/**
	 * Builds the location client and starts connecting it. Both the connected and the failed
	 * callback call showHome, so the map appears with or without a location. onDestroy disconnects
	 * the client.
	 */
	protected synchronized void connectApiClient() {
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(
						new GoogleApiClient.ConnectionCallbacks() {
							@Override
							public void onConnected(Bundle bundle) {
								// Provides a simple way of getting a device's
								// location and is well suited for
								// applications that do not require a fine-grained
								// location and that do not need location
								// updates. Gets the best and most recent location
								// currently available, which may be null
								// in rare cases when a location is not available.
								Location location = LocationServices.FusedLocationApi
										.getLastLocation(googleApiClient);
								if (location != null) {
									lastLocation = location;
								}
								// location is ready, go to home
								showHome();
								// show tutorial if it wasn't completed yet
								if(!AppUtils.isTutorialDone(getApplicationContext(), "tutorial_home")){
									Intent intent = new Intent(Act_home.this, Act_single_tutorial.class);
									intent.putExtra("tutorial", R.drawable.tutorial_home);
									startActivity(intent);
									// Marked done right after starting the tutorial, so it appears
									// once even if the user leaves it at once.
									AppUtils.markTutorialDone(getApplicationContext(), "tutorial_home");
								}
							}

							@Override
							public void onConnectionSuspended(int i) {
							}
						})
				.addOnConnectionFailedListener(
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(
									ConnectionResult connectionResult) {
								showHome();
							}
						}).addApi(LocationServices.API).build();
		googleApiClient.connect();	
	}

	/**
	 * Runs two 350 ms animators together under one accelerate interpolator: a track from 1 to 0 in
	 * both cases, and a rotation track from 360 to 0 when reverse is set or from 0 to 360
	 * otherwise.
	 */
	public void animateRotation(boolean reverse) {
		if (reverse) {
			ValueAnimator transAnimation = ValueAnimator.ofFloat(1, 0);
			transAnimation.setDuration(350);
			transAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {

				}
			});
			ValueAnimator rotationAnimation = ValueAnimator.ofFloat(360, 0);
			rotationAnimation.setDuration(350);
			rotationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
				}
			});
			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new AccelerateInterpolator());
			set.playTogether(transAnimation, rotationAnimation);
			set.start();
		} else {
			ValueAnimator transAnimation = ValueAnimator.ofFloat(1, 0);
			transAnimation.setDuration(350);
			transAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
				}
			});
			ValueAnimator rotationAnimation = ValueAnimator.ofFloat(0, 360);
			rotationAnimation.setDuration(350);
			rotationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
				}
			});
			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new AccelerateInterpolator());
			set.playTogether(transAnimation, rotationAnimation);
			set.start();
		}
	}

	/**
	 * Reads the result and error extras and stores the payload only when
	 * DialogHelper.showErrorDialog returns null, which this code treats as no error. An intent
	 * without extras is ignored. Each action updates one cache; no fragment is refreshed here, so
	 * new data shows when a fragment is next created.
	 */
	public void handleBroadcast(Intent intent) {
		// check for errors
		Bundle b = intent.getExtras();
		if (b != null) {
			int result = b.getInt("result");
			String error = b.getString("error");
			if (DialogHelper.showErrorDialog(this, result, error) == null) {
				String action = intent.getAction();
				// The matching action string determines which extra is read and which field it is
				// cast into.
				if (action.equals("com.soltelio.artplacemuseum.ACTION_SEARCH_MUSEUMS")) {
					searchElements = (ArrayList<Summary>) intent
							.getSerializableExtra("search_elements");
				}
				if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_NEAREST_MUSEUMS")) {
					nearestMuseums = (ArrayList<Route>) intent
							.getSerializableExtra("museums");
					// Only the nearest-museums result stamps lastUpdate.
					lastUpdate = System.currentTimeMillis();
				}
				if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_MOST_VOTED_MUSEUMS")) {
					mostVotedMuseums = (ArrayList<Route>) intent
							.getSerializableExtra("museums");
				}
				if (action.equals("com.soltelio.artplacemuseum.ACTION_SEND_HOME")) {
					homeItems = (ArrayList<Home>) intent
							.getSerializableExtra("home");
				}
				if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_PROFILE")) {
					user = (UserProfile) intent
							.getSerializableExtra("user");
					// The analytics client is created again on each profile result; onDestroy
					// flushes whichever instance is held last.
					mixpanel = AppUtils.initMixpanel(this, getString(R.string.mixpanel_home));
				}
			}
		}
	}

	/**
	 * The flag is set right after the commit request, but FragmentTransaction.commit runs
	 * asynchronously, so the map may appear slightly later.
	 */
	public void showHome() {
		showFragment(new MuseumMapFragment());
		isHome = true;
	}

	/**
	 * Replaces whatever is in the container and adds no back stack entry, so the back key is
	 * handled by onBackPressed and not by the fragment manager.
	 */
	public void showFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(container.getId(), fragment);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		// Order matters: close search first, then go from the feed back to the map, then reset the
		// tab, and only then use default back. For example, searching from the feed takes three
		// presses to exit: close search to the feed, go to the map, then leave.
		if (isSearching) {
			toggleSearch();
		} else if (!isHome) {
			// the home feed goes back to the map
			showHome();
		} else {
			if (currentTab.equals("home")) {
				super.onBackPressed();
			} else {
				currentTab = "home";
				// The selected tab gets the font_b face and every other tab the plain font.
				tabHome.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font_b)));
				tabNearby.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font)));
				tabVoted.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font)));
				tabRecent.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font)));
				tabFavorites.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font)));
				tabMuseums.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font)));
				tabProfile.setTypeface(TypefaceCache.getTypeface(getApplicationContext(),
						getString(R.string.font)));
				showFragment(HomeFragment.newInstance(homeItems, lastLocation));
				searchIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// user touched on profile image
		if (v.getId() == userButton.getId()) {
			if (DisplayUtils.hasAccessToken(getApplicationContext())) {
				// user is logged in, go to profile
				Intent profileIntent = new Intent(
						getApplicationContext(),
						Act_profile.class);
				// Passes the cached profile, which is null if the profile broadcast has not
				// arrived yet.
				profileIntent.putExtra("user", user);
				startActivity(profileIntent);
			} else {
				// user is not logged in, go to login
				Intent loginIntent = new Intent(
						getApplicationContext(), Act_login.class);
				startActivity(loginIntent);
			}
		}
		if(v.getId() == closeButton.getId()){
			toggleSearch();
		}
		// user touched on titleImage
		if(v.getId() == titleImage.getId()){
			// on the map the title opens the home feed, on the feed it scrolls it up
			if (isHome && !isSearching) {
				isHome = false;
				showFragment(HomeFragment.newInstance(homeItems, lastLocation));
			}
			// send the "go up" broadcast
			Intent goUpIntent = new Intent(
					"com.soltelio.artplacemuseum.ACTION_GO_UP");
			// setPackage limits delivery to receivers in this app's own package.
			goUpIntent.setPackage(this.getPackageName());
			goUpIntent.putExtra("result", 200);
			sendBroadcast(goUpIntent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up before any listener is attached or connectApiClient runs, because
		// its callbacks call showHome, which reads container.
		setContentView(R.layout.act_home);
		toolbar = (Toolbar) findViewById(R.id.home_toolbar);
		titleImage = (ImageView) findViewById(R.id.home_toolbar_title);
		searchEdit = (EditText) findViewById(R.id.home_toolbar_search_edt);
		closeButton = (ImageView) findViewById(R.id.home_toolbar_search_img_close);
		userButton = (ImageView) findViewById(R.id.home_toolbar_img_user);
		container = (FrameLayout) findViewById(R.id.home_container);
		setSupportActionBar(toolbar);
		userButton.setOnClickListener(this);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(searchFragment != null){
					// Queries of three or more characters are searched, so "abc" triggers a search
					// and "ab" does not.
					if(s.length() > 2){
						searchFragment.search(s.toString());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	String search = v.getText().toString();
		        	if(search.length() > 2){
		        		// Uses the same three-character threshold as the text watcher; returning
		        		// true consumes the search action even when the query is too short.
		        		searchFragment.search(search);
		        	}
		            return true;
		        }
		        return false;
		    }
		});
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		wasRestored = savedInstanceState != null;
		closeButton.setOnClickListener(this);
		lastUpdate = System.currentTimeMillis();
		connectApiClient();
		titleImage.setOnClickListener(this);
		AppUtils.rateAfterAccesses(this);
		// ask once whether push notifications should be enabled
		SharedPreferences global = DisplayUtils.getPreferences(getApplicationContext());
		// The flag is written before the dialog appears, so the question is asked at most once
		// even if the dialog is dismissed without an answer.
		if(!global.getBoolean("pusknown", false)){
			DisplayUtils.getPreferencesEditor(getApplicationContext()).putBoolean("pusknown", true).apply();
			DisplayUtils.createAlertBuilder(this, getString(R.string.want_enable_push_notifications))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Push registration starts only when the user accepts; declining just closes
					// the dialog.
					PushRegistrar.startRegistration(getApplicationContext());
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_home, menu);
		mapItem = menu.findItem(R.id.action_home_map);
		// The map item starts hidden, and selecting it is consumed in onOptionsItemSelected with
		// no action.
		mapItem.setVisible(false);
		RelativeLayout actionSearch = (RelativeLayout) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_home_search));
		// searchIcon is assigned only here, so it stays null until the options menu has been
		// created.
		searchIcon = (ImageView) actionSearch
				.findViewById(R.id.search_img);
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleSearch();
			}
		});
		return true;
	}

	@Override
	public void onDestroy() {
		if(mixpanel != null){
			mixpanel.flush();
		}
		googleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_home_map){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so broadcasts are handled only while the
		// activity is in the foreground.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// A new receiver is created on every resume for exactly the five actions handleBroadcast
		// recognizes.
		IntentFilter filter = new IntentFilter(
				"com.soltelio.artplacemuseum.ACTION_SEARCH_MUSEUMS");
		filter.addAction("com.soltelio.artplacemuseum.ACTION_GET_NEAREST_MUSEUMS");
		filter.addAction("com.soltelio.artplacemuseum.ACTION_GET_MOST_VOTED_MUSEUMS");
		filter.addAction("com.soltelio.artplacemuseum.ACTION_SEND_HOME");
		filter.addAction("com.soltelio.artplacemuseum.ACTION_GET_PROFILE");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(intent);
			}
		};
		
		// An IllegalArgumentException from registration is swallowed, so the activity resumes
		// without broadcast updates in that case.
		try {
			registerReceiver(receiver, filter);
		} catch (IllegalArgumentException e) {
			// ignored
		}
		// load profile
		if(DisplayUtils.hasAccessToken(getApplicationContext())){
			// The profile is loaded only when an access token is stored.
			new ProfileTask(this, getApplication()).execute();
		}
		AppUtils.logScreenView(this, getString(R.string.analytics_act_home));
		super.onResume();
	}

}
