package com.soltelio.artplacemuseum.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import adapter.LoadingWebViewClient;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The webview activity used to show websites inside the app, including its own loading bar.
 */
public class Act_webview extends AppCompatActivity {

	/** the url to show */
	private String      url;
	/** the title to show */
	private String      title;
	/** the webview */
	private WebView     webView;
	/** the loading bar */
	private ProgressBar progressBar;
	/** the top toolbar view */
	private Toolbar     toolbar;
	/** the title on top toolbar */
	private TextView    titleView;


	/**
	 * Override to change back button action to go back on the webview too.
	 */
	@Override
	public void onBackPressed() {

		// Back goes through the WebView's history before it closes the activity.
		if (webView.canGoBack())
			webView.goBack();
		else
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
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webview);

		// Without extras the views are never bound, and webView stays null for onBackPressed and
		// onStop.
		if (getIntent().getExtras() == null) return;
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");

		toolbar = (Toolbar)findViewById(R.id.webview_toolbar);
		titleView = (TextView)findViewById(R.id.webview_toolbar_title);
		webView = (WebView)findViewById(R.id.webview_webview);
		progressBar = (ProgressBar)findViewById(R.id.webview_pb);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new LoadingWebViewClient(webView, progressBar));

		// On recreation the saved WebView state is restored instead of the url being reloaded,
		// which keeps the navigation history.
		if (savedInstanceState == null)
			webView.loadUrl(url);
		else
			webView.restoreState(savedInstanceState);

		if (title != null)
			titleView.setText(title);

		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}


	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return true for the menu to be displayed; if you return false it will
	 * not be shown.
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.act_webview, menu);
		return true;
	}


	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * Home closes the activity, the show action opens the url in an external app.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				break;

			// This case falls through to the end of the switch. A missing app for the link is
			// reported with a toast instead of crashing.
			case R.id.action_webview_show:
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
				}
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Saves the WebView state, which onCreate restores on recreation.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
	}


	/**
	 * Logs the screen view to analytics.
	 */
	@Override
	public void onResume() {

		AppUtils.logScreenView(this, getString(R.string.analytics_act_webview));
		super.onResume();
	}


	/**
	 * Calls the WebView's onStop method through reflection; failures are ignored.
	 */
	@Override
	public void onStop() {

		try {
			final Class<?> clazz = Class.forName("android.webkit.WebView");
			final Method method = clazz.getMethod("onStop");
			// Failures to find or call onStop are swallowed, so stopping the activity always
			// continues.
			method.invoke(webView, (Object[])null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException iae) {
		}

		super.onStop();
	}

}
