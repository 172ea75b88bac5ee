/*
 * Shows museum search results in a RecyclerView and starts new searches. Initial results and the
 * device position come from the arguments built by newInstance. search() starts a
 * SearchMuseumsTask with the stored position. A broadcast with the search action, received between
 * onResume and onPause, goes to onSearchIntent, which either shows an error dialog or replaces
 * places and calls showResults. showResults splits the entries into cities and museums, adds
 * placeholder rows and installs a fresh SearchAdapter.
 */
package app.museum.map;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.SearchAdapter;
import app.model.Summary;
import app.museum.task.SearchMuseumsTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private ArrayList<Summary> places;
    private double latitude;
    private double longitude;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BroadcastReceiver receiver;
    private int offset = 0;
    private int limit = 20;
    private String query = null;
    private SearchMuseumsTask searchTask;

    /**
     * With a null location no coordinates are stored, so onCreateView falls back to -1 for both
     * latitude and longitude, and those values reach the task and the adapter.
     */
    public static SearchFragment newInstance(ArrayList<Summary> places, Location location) {
        SearchFragment f = new SearchFragment();
        Bundle b = new Bundle();
        b.putSerializable("search_elements", places);
        if (location != null) {
            b.putDouble("latitude", location.getLatitude());
            b.putDouble("longitude", location.getLongitude());
        }
        f.setArguments(b);
        return f;
    }

    /**
     * A non-null dialog from showErrorDialog means the result code is an error, so the list is
     * only replaced when no dialog comes back. A broadcast without extras shows the generic error
     * dialog.
     */
    public void onSearchIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int resultCode = bundle.getInt("result");
            String error = bundle.getString("error");
            Dialog dialog = DialogHelper.showErrorDialog(getActivity(), resultCode, error);
            if (dialog == null) {
                // The registered receiver only gets this action, so the check matters when
                // onSearchIntent is called directly with some other intent.
                if (intent.getAction().equals("com.soltelio.artplacemuseum.ACTION_SEARCH_MUSEUMS")) {
                    places = (ArrayList<Summary>) intent.getSerializableExtra("search_elements");
                    showResults();
                }
            } else {
                dialog.show();
            }
        } else {
            DialogHelper.showGenericErrorDialog(getActivity()).show();
        }
    }

    /**
     * A null or empty query is ignored and leaves the current results in place. Every accepted
     * query restarts at offset 0 with the fixed limit of 20, and any earlier task is cancelled
     * before being replaced in searchTask.
     */
    public void search(String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        this.query = query;
        offset = 0;
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new SearchMuseumsTask(getActivity(), getActivity().getApplication(), this.query, offset, limit, latitude, longitude);
        searchTask.execute();
    }

    /**
     * Requires onCreateView to have run, since it sets the adapter on recyclerView; with null
     * places it returns and keeps the current adapter.
     */
    public void showResults() {
        if (places == null) {
            return;
        }
        ArrayList<Summary> cities = new ArrayList<Summary>();
        ArrayList<Summary> museums = new ArrayList<Summary>();
        for (int i = 0; i < places.size(); i++) {
            // Entries are sorted by their type. Anything other than "city", "museum" or
            // "establishment" is dropped.
            if (places.get(i).getType().equals("city")) {
                cities.add(places.get(i));
            }
        }
        for (int i = 0; i < places.size(); i++) {
            // Each entry needs a non-null type, because getType() is dereferenced in both passes.
            if (places.get(i).getType().equals("museum") || places.get(i).getType().equals("establishment")) {
                museums.add(places.get(i));
            }
        }
        // placeholder entries at the top of the list
        museums.add(0, new Summary(-1L));
        // Example: with 3 cities and 5 museums the museum list becomes 3 placeholders followed by
        // 5 museums, 8 rows in all; with no cities it is 1 placeholder followed by 5 museums.
        if (cities.size() != 0) {
            museums.add(0, new Summary(-1L));
            museums.add(0, new Summary(-1L));
        }
        SearchAdapter adapter = new SearchAdapter(getActivity(), getActivity().getApplication(), museums, cities, latitude, longitude);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // places is reset from the arguments every time the view is created, so results that
        // arrived by broadcast give way to the initial ones on recreation.
        if (getArguments() != null) {
            places = (ArrayList<Summary>) getArguments().getSerializable("search_elements");
            latitude = getArguments().getDouble("latitude", -1);
            longitude = getArguments().getDouble("longitude", -1);
        }
        View v = inflater.inflate(R.layout.frag_search, null);

        recyclerView = (RecyclerView) v.findViewById(R.id.search_recyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Results are only shown here when the arguments carried a list; otherwise the list stays
        // without an adapter until a broadcast arrives.
        if (places != null) {
            showResults();
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        return v;
    }

    @Override
    public void onPause() {
        // Unregisters the receiver created in the matching onResume, so broadcasts reach
        // onSearchIntent only while the fragment is resumed.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_SEARCH_MUSEUMS");
        // A new receiver is built on every resume, and onPause unregisters that same instance.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSearchIntent(intent);
            }
        };
        try {
            getActivity().registerReceiver(receiver, filter);
        } catch (IllegalArgumentException e) {
        }
        super.onResume();
    }
}
