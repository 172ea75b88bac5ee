/*
 * Shows a vertical list of museum routes passed in as fragment arguments and loads more pages as
 * the user nears the end. onCreateView reads the arguments and calls showMuseums, which binds an
 * adapter over that list and attaches the scroll listener unless paging is turned off. Near the
 * end of a full page, the listener starts GetCityMuseumsTask and detaches itself. The result
 * arrives as a broadcast, received only between onResume and onPause, and handleBroadcast
 * refreshes the list, recomputes the offset and reattaches the listener; a clear broadcast empties
 * the list and resets the offset.
 */
package app.museum.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Route;
import app.model.Venue;

import adapter.MuseumAdapter;

import app.museum.task.GetCityMuseumsTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;

import java.util.ArrayList;

public class MuseumsFragment extends Fragment {
	private ArrayList<Route> museums;
	/**
	 * Stays -1 when the arguments do not supply a city.
	 */
	private long cityId = -1;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Count of items already shown; it is both the start index of the next request and the value
	 * checked against page boundaries.
	 */
	private int offset = 0;
	private int pageSize = 10;
	private MuseumAdapter adapter;
	private BroadcastReceiver receiver;
	/**
	 * True from the moment a page is requested until the museums broadcast arrives, so only one
	 * request runs at a time.
	 */
	private boolean loadingMore = false;
	/**
	 * Set from the museums broadcast; once true, the scroll listener requests nothing more.
	 */
	private boolean noMoreLoading = false;
	private TextView noResultsText;
	private double latitude = -1;
	private double longitude = -1;
	private double cityLatitude = -1;
	private double cityLongitude = -1;
	/**
	 * When true the scroll listener is never attached, so the list shows only the initial items.
	 */
	private boolean unsetScrollListener = false;

	/**
	 * The bundle keys must match those read in onCreateView, or the values fall back to their
	 * defaults there.
	 */
	public static MuseumsFragment newInstance(ArrayList<Route> museums, ArrayList<Venue> establishments, long id,
			long cityId, double latitude, double longitude, double cityLatitude, double cityLongitude,
			boolean onMuseum, boolean unsetScrollListener) {
		MuseumsFragment fragment = new MuseumsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("museums", museums);
		bundle.putSerializable("establishments", establishments);
		bundle.putLong("id", id);
		bundle.putLong("city_id", cityId);
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		bundle.putDouble("citylatitude", cityLatitude);
		bundle.putDouble("citylongitude", cityLongitude);
		bundle.putBoolean("onMuseum", onMuseum);
		bundle.putBoolean("unsetScrollListener", unsetScrollListener);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@SuppressWarnings("unchecked") 
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getArguments() != null)
		{
			museums = (ArrayList<Route>)getArguments().getSerializable("museums");
			cityId = getArguments().getLong("city_id", -1);
			latitude = getArguments().getDouble("latitude", -1);
			longitude =  getArguments().getDouble("longitude", -1);
			cityLatitude = getArguments().getDouble("citylatitude", -1);
			cityLongitude =  getArguments().getDouble("citylongitude", -1);
			unsetScrollListener = getArguments().getBoolean("unsetScrollListener", false);
		}

		View v = inflater.inflate(R.layout.frag_museums_cards, null);

		recyclerView = v.findViewById(R.id.museums_cards_recyclerView);
		noResultsText = v.findViewById(R.id.museums_cards_txt_no_results);

		// The scroll listener casts this field back to LinearLayoutManager, so it must stay that
		// type.
		layoutManager = new LinearLayoutManager(getActivity());
		((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		this.showMuseums();

		return v;
	}

	/**
	 * DialogHelper returns a dialog when result and error describe a failure; the list is only
	 * updated when it returns null, and intents without extras show a generic error instead.
	 */
	public void handleBroadcast(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			int result = extras.getInt("result");
			String error = extras.getString("error");
			Dialog dialog = null;
			if ((dialog=DialogHelper.showErrorDialog(getActivity(), result, error)) == null)
			{
				String action = intent.getAction();
				if (action.equals("com.soltelio.artplacemuseum.ACTION_SEND_MUSEUMS") && this.museums != null) {
					loadingMore = false;
					noMoreLoading = intent.getBooleanExtra("noMoreLoading", false);
					// The host has already appended the new page to the shared list, so the next
					// request starts after everything now shown.
					offset = this.museums.size();
					recyclerView.getAdapter().notifyDataSetChanged();

					// Re-attaches the listener that was removed when this page was requested, so
					// paging can continue, once and only where paging is on.
					recyclerView.removeOnScrollListener(this.scrollListener);
					if (!unsetScrollListener)
						recyclerView.addOnScrollListener(this.scrollListener);
				}

				// With offset at 0 the scroll listener requests nothing until a museums broadcast
				// sets the offset again.
				if (action.equals("com.soltelio.artplacemuseum.ACTION_CLEAR")) {
					if (this.museums != null) {
						this.museums.clear();
						this.adapter.notifyDataSetChanged();
					}
					offset = 0;
				}
			} else {
				dialog.show();
			}
		} else {
			DialogHelper.showGenericErrorDialog(getActivity()).show();
		}
	}

	@Override
	public void onPause()
	{
		// Pairs with the registration in onResume; a new receiver is created on each resume.
		getActivity().unregisterReceiver(this.receiver);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		IntentFilter filter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_SEND_MUSEUMS");
		// handleBroadcast has no branch for this action, so such intents only pass through the
		// error dialog check.
		filter.addAction("com.soltelio.artplacemuseum.ACTION_SEND_ESTABLISHMENTS");
		filter.addAction("com.soltelio.artplacemuseum.ACTION_CLEAR");

		this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(intent);
			}
		};
		try {
			getActivity().registerReceiver(this.receiver, filter);
		} catch (IllegalArgumentException e) {

		}
		super.onResume();
	}
	
	public void showMuseums() {
		if(this.museums!=null) {		
			// Starting from the current size makes the first request continue after the items
			// passed in.
			this.offset = this.museums.size();
			if(this.offset==0) {
				noResultsText.setVisibility(View.VISIBLE);
			}

			// The adapter shares the same list that the host and the clear action modify, so it
			// must be notified after each change.
			this.adapter = new MuseumAdapter(getActivity(), museums);
			recyclerView.setAdapter(this.adapter);
			if (!unsetScrollListener) {
				recyclerView.addOnScrollListener(this.scrollListener);
			}
		} else {
			noResultsText.setVisibility(View.VISIBLE);
		}		
	}

	private RecyclerView.OnScrollListener scrollListener =  new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// findLastVisibleItemPosition is zero-based, which the threshold below is measured
			// against.
			int lastItemPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
			// Fires once the last visible row is four before the end or further, e.g. with 10
			// items at position 6 or later, so the next page starts loading before the user
			// reaches the bottom.
			boolean lastVisible = lastItemPos >= (MuseumsFragment.this.museums.size()-4);
			// The modulo check stops paging after a short page, e.g. with pageSize 10, offset 20
			// passes (20 % 10 == 0) while offset 23 means the last page had only 3 items, so no
			// request is made.
			if(!noMoreLoading && lastVisible && !loadingMore && offset!=0 && offset%pageSize==0) {
				loadingMore = true;
				// stop listening until the next page has arrived, to prevent multiple loading
				recyclerView.removeOnScrollListener(this);
				// The task gets the current offset and pageSize; its items come back through the
				// museums broadcast handled in handleBroadcast.
				new GetCityMuseumsTask(getActivity(), getActivity().getApplication(), cityId, 
						offset, pageSize, latitude, longitude).execute();
				Toast.makeText(getActivity(), getString(R.string.loading_more), Toast.LENGTH_SHORT).show();
			}
			super.onScrolled(recyclerView,dx, dy);
		}
	};
}
