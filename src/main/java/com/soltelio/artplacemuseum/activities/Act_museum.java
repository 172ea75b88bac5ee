/*
 * Shows one museum and its tour controls. onCreate wires the views, the purchase manager and two
 * broadcast receivers. onResume registers those receivers and starts a MuseumLoader while no
 * museum is held. The loaded Route comes back as a broadcast to handleResult, which posts
 * bindMuseum to fill the toolbar and buttons and to show the first MuseumFragment. The museum
 * field stays null until then, so click and menu handlers check it first. Starting a tour takes a
 * free, purchased, server-validated or buy-ticket path, and check-ins and favourites flip local
 * state at once before firing background tasks.
 */
package com.soltelio.artplacemuseum.activities;

import androidx.core.view.MenuItemCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.Poi;
import app.model.Route;
import app.museum.task.MuseumLoader;
import app.museum.task.ScanPathTask;
import app.museum.task.SetLikeTask;
import app.museum.task.SetVisitedTask;
import app.museum.task.TourValidityTask;
import app.museum.task.UnsetLikeTask;
import app.museum.task.UnsetVisitedTask;
import app.museum.ui.MuseumFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.PurchaseManager;

import java.util.ArrayList;

public class Act_museum extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Used only around the blurred backdrop: fade-in when a dialog opens, fade-out on dismiss, and
	 * the fade-out listener set in onCreate hides the view when it ends.
	 */
	private Animation fadeInAnimation, fadeOutAnimation;
	/**
	 * museumReceiver is registered from onResume to onPause and routes results to handleResult;
	 * reloadReceiver only raises needsReload, which onResume acts on.
	 */
	private BroadcastReceiver museumReceiver, reloadReceiver;
	/**
	 * Decides which toolbar items showFragment makes visible; onBackPressed sets it back to
	 * "home".
	 */
	private String currentTab = "home";
	/**
	 * isFirstFragment makes the first showFragment call add rather than replace; needsReload is
	 * set by reloadReceiver and consumed in onResume.
	 */
	private boolean ready = false, isFirstFragment = true, needsReload = false, isBusy = false;
	private Button tourButton;
	private FloatingActionButton checkInButton;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private IntentFilter museumFilter, reloadFilter;
	private ImageView blurredBackground;
	private MenuItem searchMenuItem, floorMenuItem, favouriteMenuItem;
	/**
	 * Null until an ACTION_GET_MUSEUM broadcast delivers it; every handler that touches it runs
	 * after that or checks for null.
	 */
	private Route museum;
	/**
	 * Read from the "museum_id" extra with -1 as the default; reused by reload, the loader, the
	 * purchase manager and the check-in tasks.
	 */
	private long museumId;
	/**
	 * A PurchaseManager bound in onCreate and unbound in onDestroy; startTour asks it whether the
	 * tour is purchased, and onActivityResult forwards results to it.
	 */
	private PurchaseManager museumLoader;
	private Toolbar toolbar;
	private TextView titleText;
	private View statusBarPadding;
	private com.mixpanel.android.mpmetrics.MixpanelAPI mixpanelTracker;
	/**
	 * Filled in onResume only when an access token exists, so it can still be null while logged
	 * out; bindMuseum checks for that.
	 */
	private ArrayList<Poi> favourites;
	/**
	 * Two drawables of the same colour so the toolbar and the status-bar padding can carry
	 * separate callbacks but fade together through setHeaderAlpha.
	 */
	private ColorDrawable toolbarBackground, pathViewBackground;
	
	// Fading toolbar
	public void setHeaderAlpha (float alpha, int barAlpha)
	{
		// The title uses a View alpha from 0 to 1 while the backgrounds use a drawable alpha from
		// 0 to 255, so setHeaderAlpha(0.5f, 128) leaves both at about half opacity.
		titleText.setAlpha(alpha);
		toolbarBackground.setAlpha(barAlpha);
		pathViewBackground.setAlpha(barAlpha);
	}
	
	/**
	 * Flips the visited flag locally first, then chooses icon and task from the new value: an
	 * unvisited museum becomes visited, gets the full icon and starts SetVisitedTask.
	 */
	public void toggleCheckIn()
	{
		// If the user isn't logged in, show a Dialog prompting him to log in
		if (DisplayUtils.hasAccessToken(getApplicationContext()))
		{
			museum.setVisited(!museum.isVisited());
			
			if (museum.isVisited())
			{
				checkInButton.setImageResource(R.drawable.icon_check_in_full);
				new SetVisitedTask(getApplicationContext(), getApplication(), museumId, "museum").execute();
			}
			else
			{
				checkInButton.setImageResource(R.drawable.icon_check_in);
				new UnsetVisitedTask(getApplicationContext(), getApplication(), museumId, "museum").execute();
			}
		}
		else
		{
			// While logged out nothing is flipped and no task is started.
			AppUtils.showLoginRequiredDialog(this, false);
		}
	}
	
	
	// When you click the start tour button
	public void startTour()
	{
		// Free tours start right away
		if (museum.getTitle().equals("free"))
		{
			// From Android 12 (S) both Bluetooth scan and connect permissions must be granted
			// before the tour activity opens; otherwise they are requested under code 111 and
			// nothing else happens. Older versions skip the check. The same gate repeats in each
			// branch below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (DisplayUtils.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN) &&
					DisplayUtils.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)))
			{
				// The Route goes along as a serializable extra under "museum".
				Intent tourIntent = new Intent(getApplicationContext(), Act_tour_kontakt.class);
				tourIntent.putExtra("museum", museum);
				startActivity(tourIntent);
			}
			else
			{
				DisplayUtils.requestPermissions(this, new String[]{
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT}, 111);
			}
		}
		// If the tour is already purchased, launch it
		else if (museumLoader.isPurchased())
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (DisplayUtils.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN) &&
					DisplayUtils.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)))
			{
				Intent tourIntent = new Intent(getApplicationContext(), Act_tour_kontakt.class);
				tourIntent.putExtra("museum", museum);
				startActivity(tourIntent);
			}
			else
			{
				DisplayUtils.requestPermissions(this, new String[]{
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT}, 111);
			}
		}
		// If it's not, and the user is logged in
		else if (DisplayUtils.hasAccessToken(getApplicationContext()))
		{
			// Not marked as purchased locally: the server check answers with an
			// ACTION_IS_TOUR_VALID broadcast, and handleResult dismisses this progress dialog.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (DisplayUtils.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN) &&
					DisplayUtils.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)))
			{
				// Check whether the tour was purchased from this device
				new TourValidityTask(getApplicationContext(), getApplication(), museum.getId()).execute();
				progressDialog.show();
			}
			else
			{
				DisplayUtils.requestPermissions(this, new String[]{
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT}, 111);
			}
		}
		else
		{
			AppUtils.showLoginRequiredDialog(this, false);
		}
	}
	
	
	public boolean isReady() { return ready; }
	
	
	// Results of individual requests
	public void handleResult (Intent resultIntent)
	{
		// Missing extras are treated as a failure: a generic error dialog is shown and both
		// progress indicators are hidden.
		Bundle extras = resultIntent.getExtras();
		if (extras != null)
		{
			// A null dialog means the result code and error carry no error; any returned dialog is
			// shown in the else branch below.
			Dialog alertDialog = DialogHelper.showErrorDialog(this, extras.getInt("result"), extras.getString("error"));
			// If there aren't any errors
			if (alertDialog == null)
			{
				String action = resultIntent.getAction();
				// If we've loaded a museum
				if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_MUSEUM"))
				{
					// If no Route arrives, museum stays null and the next onResume starts the
					// loader again.
					museum = (Route)resultIntent.getSerializableExtra("museum");
					
					// Bound after the toolbar menu exists: a copy read offline can arrive before it
					if (museum != null)
						toolbar.post(this::bindMuseum);
				}
				
				// Valid means the tour opens at once; otherwise the buy-ticket dialog is opened
				// with request code 5589, which onActivityResult matches when the purchase
				// returns.
				if (action.equals("com.soltelio.artplacemuseum.ACTION_IS_TOUR_VALID"))
				{
					progressDialog.dismiss();
					// The tour has been purchased from this device
					if (resultIntent.getBooleanExtra("isValid", false))
					{
						Intent tourIntent = new Intent(getApplicationContext(), Act_tour_kontakt.class);
						tourIntent.putExtra("museum", museum);
						startActivity(tourIntent);
					}
					// Needs to be purchased
					else
						AppUtils.showBuyTicketDialog(this, 5589, museumLoader, museum.getTitle(), false);
				}
				
				// Opens the tour and clears the progress dialog, which onActivityResult shows when
				// it starts ScanPathTask.
				if (action.equals("com.soltelio.artplacemuseum.ACTION_START_TOUR"))
				{
					Intent tourIntent = new Intent(this, Act_tour_kontakt.class);
					tourIntent.putExtra("museum", museum);
					startActivity(tourIntent);
					
					progressDialog.dismiss();
				}
			}
			else
			{
				alertDialog.show();
				progressBar.setVisibility(View.GONE);
				progressDialog.dismiss();
			}
		}
		else
		{
			DialogHelper.showGenericErrorDialog(this).show();
			progressBar.setVisibility(View.GONE);
			progressDialog.dismiss();
		}
	}
	
	
	// Load the relevant fragment
	public void showFragment (Fragment fragment)
	{
		// Sets the toolbar items from currentTab: "all" shows only search, "home" only favourite,
		// "map" only floor, and "news", "contacts", "favourites" and "social" hide all three. The
		// null checks cover calls made before onCreateOptionsMenu has stored the items. An unknown
		// tab leaves visibility unchanged.
		if (currentTab.equals("all"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(true);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(false);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(false);
		}
		
		if (currentTab.equals("news"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(false);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(false);
		}
		
		if (currentTab.equals("contacts"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(false);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(false);
		}
		
		if (currentTab.equals("favourites"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(false);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(false);
		}
		
		if (currentTab.equals("home"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(false);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(true);
		}
		
		if (currentTab.equals("map"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(true);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(false);
		}
		
		if (currentTab.equals("social"))
		{
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			
			if (floorMenuItem != null)
				floorMenuItem.setVisible(false);
			
			if (favouriteMenuItem != null)
				favouriteMenuItem.setVisible(false);
		}
		
		// The container starts empty, so the first fragment is added; later ones replace it so
		// only one fragment sits in the container.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (isFirstFragment)
		{
			transaction.add(R.id.museum_container, fragment);
			isFirstFragment = false;
		}
		else
		{
			transaction.replace(R.id.museum_container, fragment);
		}
		transaction.commit();
	}
	
	
	/**
	 * Finishing and restarting with the same museum_id drops all state; the new instance loads the
	 * museum again in its onResume.
	 */
	public void reload()
	{
		finish();
		
		Intent museumIntent = new Intent(getApplicationContext(), Act_museum.class);
		museumIntent.putExtra("museum_id", museumId);
		startActivity(museumIntent);
	}
	
	
	// We're done loading a museum, so hide the progress bar
	public void hideProgress()
	{
		progressBar.setVisibility(View.GONE);
	}
	
	
	// Setup the toolbar
	public void setupToolbar (Toolbar toolbar)
	{
		// Bind to the toolbar
		setSupportActionBar(toolbar);
		// The native title is hidden because titleText shows the name and fades on its own.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Prepare the backgrounds to fade in and out
		toolbarBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
		pathViewBackground = new ColorDrawable(getResources().getColor(R.color.login_blue));
		// Both backgrounds start fully transparent; setHeaderAlpha raises them as the header fades
		// in.
		toolbarBackground.setAlpha(0);
		pathViewBackground.setAlpha(0);
		
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			toolbar.setBackground(toolbarBackground);
			statusBarPadding.setBackground(pathViewBackground);
		}
		else
		{
			toolbar.setBackgroundDrawable(toolbarBackground);
			statusBarPadding.setBackgroundDrawable(pathViewBackground);
		}
		
		// For Android 4.1 and below
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// On versions below API 17 the callbacks re-apply a drawable to its view whenever it
			// is invalidated, so alpha changes made by setHeaderAlpha show up.
			toolbarBackground.setCallback(toolbarCallback);
			pathViewBackground.setCallback(pathViewCallback);
		}
	}
	
	
	// Show a dialog over the blurred background
	public void showBlurredDialog (Dialog dialog)
	{
		// A blurred snapshot goes behind the dialog and fades in; dismissing the dialog fades it
		// out, and the end listener set in onCreate sets it to GONE. The dismiss listener set here
		// replaces any the caller set on the dialog.
		blurredBackground.setImageDrawable(DisplayUtils.createBlurredBackground (this));
		blurredBackground.setVisibility(View.VISIBLE);
		blurredBackground.startAnimation(fadeInAnimation);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				blurredBackground.startAnimation(fadeOutAnimation);
			}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Called on the toolbar's message queue from handleResult, so the menu normally exists. The
	 * floor block has no braces: its else belongs to the floors check, so nothing about floors
	 * runs while floorMenuItem is null. With two or more floors the item is titled with the first
	 * floor; with one floor or none it is hidden and the menu rebuilt.
	 */
	public void bindMuseum()
	{
		titleText.setText(museum.getName());
		
		// If the museum is divided into multiple segments
		// (the menu does not exist yet when the museum arrives before the first frame)
		if (floorMenuItem != null)
		if (museum.getFloors() != null)
		{
			if (museum.getFloors().size() > 1)
				floorMenuItem.setTitle(getString(R.string.floor_abbr) + museum.getFloors().get(0).getFloor());
			else
			{
				floorMenuItem.setVisible(false);
				invalidateOptionsMenu();
			}
		}
		else
		{
			floorMenuItem.setVisible(false);
			invalidateOptionsMenu();
		}
		
		// If the museum doesn't have a tour, move the check-in button to the bottom
		if (museum.getTitle() == null)
		{
			// A null title means there is no tour: the tour button goes and the check-in button is
			// anchored to the bottom of its parent.
			tourButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)checkInButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			checkInButton.setLayoutParams(params);
		}
		else
			tourButton.setVisibility(View.VISIBLE);
		
		// If the user has checked in already
		if (museum.isVisited())
			checkInButton.setImageResource(R.drawable.icon_check_in_full);
		
		// The check-in button stays hidden until a museum is bound.
		checkInButton.setVisibility(View.VISIBLE);
		
		// If the museum is already a favourite
		if (favourites != null)
		{
			// Matches by id and only ever sets the favourite flag to true; a museum with id 7 is
			// marked favourite if any saved Poi has id 7.
			for (int i = 0; i < favourites.size(); i++)
			{
				if (museum.getId() == favourites.get(i).getId())
				{
					museum.setFavorite(true);
					break;
				}
			}
		}
		
		// Show the fragment
		// Give the UI a head start with a 50ms delay
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs 50 ms later on the main thread, so the favourite icon and the fragment
				// follow the rest of the binding.
				if (museum.isFavorite())
					favouriteMenuItem.setIcon(R.drawable.t_icon_favourite_full);
				
				showFragment(MuseumFragment.newInstance(museum));
			}
		}, 50);
		
		// Set Mixpanel tracking
		mixpanelTracker = AppUtils.initMixpanel(this, getString(R.string.mixpanel_museum) + " " + museumId + ": " + museum.getName());
	}
	
	
	// Re-apply the backgrounds when the drawables are invalidated
	private Drawable.Callback toolbarCallback = new Drawable.Callback()
	{
		// Only invalidation matters for these colour backgrounds, so the scheduling methods do
		// nothing.
		@Override
		public void invalidateDrawable(Drawable who)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				toolbar.setBackground(who);
			else
				toolbar.setBackgroundDrawable(who);
		}
		
		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {}
		
		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {}
	};
	
	/**
	 * Same as toolbarCallback, but for the status-bar padding view.
	 */
	private Drawable.Callback pathViewCallback = new Drawable.Callback()
	{
		@Override
		public void invalidateDrawable(Drawable who)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				statusBarPadding.setBackground(who);
			else
				statusBarPadding.setBackgroundDrawable(who);
		}
		
		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {}
		
		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {}
	};
	
	
	
	/**
	 * Code 5589 is the buy-ticket request: on success its "code" extra goes with the museum id to
	 * ScanPathTask, and the progress dialog stays up until a later broadcast dismisses it. Any
	 * other code can be a login return, and it is always passed on to the purchase manager.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		
		// Coming back from buying a ticket
		if (requestCode == 5589)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String payload = data.getStringExtra("code");
				new ScanPathTask (this, getApplication(), museum.getId(), payload, false).execute();
				progressDialog.show();
			}
		}
		else
		{
			// Reload the museum when you come back from a login request
			if (requestCode == AppUtils.loginRequestCode && resultCode == Activity.RESULT_OK)
			{
				// Tell all the fragments to reload so they transition between the log-in/account menus
				Intent reloadIntent = new Intent("com.soltelio.artplacemuseum.ACTION_NEED_TO_RELOAD");
				// Limiting the broadcast to this package keeps it inside the app's own receivers.
				reloadIntent.setPackage(getPackageName());
				sendBroadcast(reloadIntent);
				
				// The method keeps running after reload, so the purchase manager below still sees
				// this result.
				reload();
			}
			if (museumLoader != null)
				museumLoader.onPurchaseResult(requestCode, resultCode, data);
		}
	}
	
	
	@Override
	public void onBackPressed()
	{
		// While isBusy is set, the back button is swallowed.
		if (isBusy)
			return;
		else
		{
			// If the current tab isn't the home fragment, load that instead
			if (currentTab != "home")
			{
				// Back from any other tab returns to a fresh home fragment; only on home does it
				// leave the activity.
				currentTab = "home";
				showFragment(MuseumFragment.newInstance(museum));
			}
			else
				super.onBackPressed();
		}
	}
	
	
	/**
	 * Pressing the tour button checks login here and again inside startTour.
	 */
	@Override
	public void onClick(View v)
	{
		// Do nothing while the museum is loading
		if (museum == null)
			return;
		
		if (v.getId() == tourButton.getId())
		{
			// If the user isn't logged in, show a Dialog prompting him to log in
			if (DisplayUtils.hasAccessToken(getApplicationContext()))
				startTour();
			else
				AppUtils.showLoginRequiredDialog(this, false);
		}
		
		if (v.getId() == checkInButton.getId())
			toggleCheckIn();
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_museum);
		
		// Without extras only the layout is set; views, dialogs, receivers and the purchase
		// manager stay unassigned.
		if (getIntent().getExtras() == null)
			return;
		
		// A missing id reads as -1.
		museumId = getIntent().getLongExtra("museum_id", -1);
		
		// Assign references to views
		toolbar = (Toolbar)findViewById(R.id.museum_toolbar);
		titleText = (TextView)findViewById(R.id.museum_toolbar_title);
		statusBarPadding = findViewById(R.id.path_view_padding_status);
		progressBar = (ProgressBar)findViewById(R.id.museum_pbar);
		tourButton = (Button)findViewById(R.id.museum_btn_tour);
		checkInButton = (FloatingActionButton)findViewById(R.id.museum_btn_check_in);
		blurredBackground = (ImageView)findViewById(R.id.museum_img_blurred_bg);
		tourButton.setOnClickListener(this);
		checkInButton.setOnClickListener(this);
		
		// The ProgressDialog to use when we're purchasing a tour
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		
		// Prepare the purchase manager
		museumLoader = new PurchaseManager(this, museumId, progressDialog, false);
		// Binding here pairs with unbindService in onDestroy.
		museumLoader.bindBillingService();
		
		// If the tutorial for this fragment hasn't been done yet, show it
		if (!AppUtils.isTutorialDone(getApplicationContext(), "tutorial_museum"))
		{
			// The tutorial is marked done as soon as it is launched, so it shows at most once even
			// if the user leaves it early.
			Intent tutorialIntent = new Intent(this, Act_single_tutorial.class);
			tutorialIntent.putExtra("tutorial", R.drawable.tutorial_museum);
			startActivity(tutorialIntent);
			AppUtils.markTutorialDone(getApplicationContext(), "tutorial_museum");
		}
		
		// From KitKat the padding view is sized to the status bar height so the fading background
		// covers the status bar too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			statusBarPadding.setVisibility(View.VISIBLE);
			statusBarPadding.getLayoutParams().height = DisplayUtils.getStatusBarHeight(getApplicationContext());
		}
		
		setupToolbar(toolbar);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener ()
		{
			@Override
			public void onAnimationEnd (Animation animation)
			{
				blurredBackground.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart (Animation animation) { }
		});
		
		// The three actions all go to handleResult, which tells them apart by action string.
		museumFilter = new IntentFilter ("com.soltelio.artplacemuseum.ACTION_GET_MUSEUM");
		museumFilter.addAction ("com.soltelio.artplacemuseum.ACTION_IS_TOUR_VALID");
		museumFilter.addAction ("com.soltelio.artplacemuseum.ACTION_START_TOUR");
		
		reloadFilter = new IntentFilter ("com.soltelio.artplacemuseum.ACTION_NEED_TO_RELOAD");
		
		// Everything that happens when we receive a result from the individual requests
		museumReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				handleResult (intent);
			}
		};
		
		// Only sets a flag, so the reload itself happens on the next onResume and not during a
		// broadcast.
		reloadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				needsReload = true;
			}
		};
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		getMenuInflater().inflate(R.menu.act_museum, menu);
		
		// Kept so showFragment and bindMuseum can change visibility and titles later.
		favouriteMenuItem = menu.findItem(R.id.action_museum_add_favourite);
		searchMenuItem = menu.findItem(R.id.action_museum_search);
		floorMenuItem = menu.findItem(R.id.action_museum_floor);
		
		// Search the pictures fragment
		((SearchView)MenuItemCompat.getActionView(searchMenuItem)).setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit (String query)
			{
				// Search the current fragment
				Intent searchIntent = new Intent("com.soltelio.artplacemuseum.ACTION_SEARCH_ALL_PICTURES");
				searchIntent.setPackage(getPackageName());
				searchIntent.putExtra("search_string", query);
				// The receiving fragment gets the query under "search_string" together with a
				// result code of 200.
				searchIntent.putExtra("result", 200);
				
				sendBroadcast(searchIntent);
				
				return false;
			}
			
			@Override
			public boolean onQueryTextChange (String newText)
			{
				return false;
			}
		});
		
		return true;
	}
	
	
	@Override
	protected void onDestroy()
	{
		if (museumLoader != null)
			museumLoader.unbindService();
		
		if (mixpanelTracker != null)
			mixpanelTracker.flush();
		
		// reloadReceiver is unregistered only here, so reload requests sent while the activity is
		// paused still set the flag.
		unregisterReceiver (reloadReceiver);
		super.onDestroy();
	}
	
	
	/**
	 * The favourite toggle needs a loaded museum, a network connection and a login, in that order.
	 * It flips the flag, swaps the icon, updates favourites by id, starts a like or unlike task
	 * and saves the list.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_museum_add_favourite:
			{
				// Nothing to mark while the museum is still loading
				if (museum == null)
					break;
				
				// If the device is online
				if (DisplayUtils.isNetworkAvailable(this))
				{
					// If the user isn't logged in, show a Dialog prompting him to log in
					if (DisplayUtils.hasAccessToken(this))
					{
						museum.setFavorite(!museum.isFavorite());
						
						// Remove the museum from saved Faves
						if (!museum.isFavorite())
						{
							favouriteMenuItem.setIcon(R.drawable.t_icon_favourite_empty);
							
							// Removes only the first entry whose id matches the museum.
							for (int i = 0; i < favourites.size(); i++)
							{
								if (favourites.get(i).getId() == museum.getId())
								{
									favourites.remove(i);
									break;
								}
							}
							new UnsetLikeTask(this, getApplication(), museum.getId(), false, "museum").execute();
						}
						// Add it
						else
						{
							favouriteMenuItem.setIcon(R.drawable.t_icon_favourite_full);
							// Stores the museum as a Poi of type "museum" so bindMuseum can match
							// it by id later.
							favourites.add(new Poi (museum.getId(), "museum", museum.getName(), museum.getImageUrl(), -1));
							new SetLikeTask(this, getApplication(), museum.getId(), false, "museum").execute();
						}
						
						// Save changes to file
						AppUtils.saveFavMuseums(this, favourites);
					}
					else
						AppUtils.showLoginRequiredDialog (this, false);
				}
				else
					Toast.makeText(this, R.string.fav_no_internet, Toast.LENGTH_LONG).show();
				
				break;
			}
			
			case R.id.action_museum_floor:
			{
				// Popup item ids and orders are floor indexes, so picking the third entry (id 2)
				// reads floors.get(2) for the title and sends index 2 in the broadcast.
				View menuItemView = findViewById(R.id.action_museum_floor);
				if (museum != null && museum.getFloors() != null && museum.getFloors().size() > 1)
				{
					final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(this, menuItemView);
					
					for (int i = 0; i < museum.getFloors().size(); i++)
					{
						popup.getMenu().add(0, i, i, getString(R.string.floor) + " " + museum.getFloors().get(i).getFloor());
					}
					
					popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							floorMenuItem.setTitle(getString(R.string.floor_abbr) + museum.getFloors().get(item.getItemId()).getFloor());
							// Send out a notification to load a different floor
							Intent floorIntent = new Intent("com.soltelio.artplacemuseum.ACTION_CHOOSE_FLOOR");
							floorIntent.setPackage(getPackageName());
							floorIntent.putExtra("floor", item.getItemId());
							floorIntent.putExtra("result", 200);
							// The broadcast is limited to this package and carries the floor index
							// with a result code of 200.
							sendBroadcast(floorIntent);
							return true;
						}
					});
					
					popup.show();
				}
				break;
			}
			
			// Every case, this one included, falls through to the superclass handler.
			case android.R.id.home:  finish();  break;
		}
		
		return super.onOptionsItemSelected (item);
	}
	
	
	@Override
	protected void onPause()
	{
		// Results sent while the activity is paused are not delivered to handleResult.
		unregisterReceiver (museumReceiver);
		super.onPause();
	}
	
	
	@Override
	protected void onResume()
	{
		try
		{
			// From Android 13 a receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
			// keeps these to the app's own broadcasts. Any IllegalArgumentException from
			// registration is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver (museumReceiver, museumFilter, Context.RECEIVER_NOT_EXPORTED);
				registerReceiver (reloadReceiver, reloadFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver (museumReceiver, museumFilter);
				registerReceiver (reloadReceiver, reloadFilter);
			}
		}
		catch (IllegalArgumentException e) {}
		
		// reload finishes this instance, but the rest of this method still runs.
		if (needsReload)
			reload();
		
		// A load starts only while no museum is held; its result returns through museumReceiver as
		// ACTION_GET_MUSEUM.
		if (museum == null)
			new MuseumLoader(this, getApplication(), museumId, false).execute();
		
		// Load the list of saved favourites
		if (DisplayUtils.hasAccessToken(getApplicationContext()))
		{
			// Uses the application's stored museum list, or an empty list when it has none.
			if ((favourites = ((MuseumSingleton)getApplication()).getMuseums()) == null)
				favourites = new ArrayList<Poi>();
		}
		
		AppUtils.logScreenView(this, getString(R.string.analytics_act_museum));
		super.onResume();
	}
}
