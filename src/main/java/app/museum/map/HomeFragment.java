/*
 * Shows a paged list of Home items in a RecyclerView, shifting item images slightly on scroll and
 * asking for more items near the end. Items come from the arguments or, when there are none, from
 * a HomeTask started in onResume. The results of that task and scroll-to-top requests arrive as
 * broadcasts, which onActionReceived handles while the fragment is resumed. offset, loading and
 * reachedEnd are shared between the scroll listener, which sends page requests, and
 * onActionReceived, which appends each page, advances offset and sends the full list on in an
 * ACTION_SEND_HOME broadcast.
 */
package app.museum.map;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.HomeAdapter;
import app.model.Home;
import app.museum.task.HomeTask;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.DialogHelper;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Pages are appended to this list before notifyDataSetChanged is called on the adapter.
     */
    private ArrayList<Home> homeItems;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    /**
     * Both are -1 when no location was given, because onCreateView reads them with -1 as default;
     * the location counts only when neither equals -1.
     */
    private double longitude, latitude;
    private BroadcastReceiver receiver;

    /**
     * offset is the start position sent with each page request, and pageSize is the size of a full
     * page; a page of any other size that is not a multiple of it ends paging.
     */
    private int offset = 0, pageSize = 10;
    /**
     * loading is true while a page request is out and blocks a second one; once reachedEnd is
     * true, this instance sends no more requests.
     */
    private boolean loading = false, reachedEnd = false;

    /**
     * The location is optional: without it no coordinates are stored, and onCreateView falls back
     * to -1 for both.
     */
    public static HomeFragment newInstance(ArrayList<Home> homes, Location location) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("home_items", homes);
        if (location != null) {
            args.putDouble("latitude", location.getLatitude());
            args.putDouble("longitude", location.getLongitude());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles both broadcast actions. A null dialog from DialogHelper counts as success; otherwise
     * the error is shown and the request flag is cleared. Without extras the generic error dialog
     * is shown whatever the action, so an ACTION_GO_UP broadcast needs extras to scroll.
     */
    public void onActionReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int result = extras.getInt("result");
            String error = extras.getString("error");
            Dialog errorDialog = DialogHelper.showErrorDialog(getActivity(), result, error);
            if (errorDialog == null) {
                String action = intent.getAction();
                if (action.equals("com.soltelio.artplacemuseum.ACTION_GET_HOME")) {
                    if (loading) {
                        // This is a reply to a page request. A null page marks the end and leaves
                        // loading true, so no request follows.
                        ArrayList<Home> newHomes = (ArrayList<Home>) intent.getSerializableExtra("home");
                        if (newHomes == null)
                            reachedEnd = true;
                        else {
                            // A page whose size is not a multiple of 10 is the last one: 10 items
                            // keep paging, 6 items end it. An empty page counts as a multiple, so
                            // offset stays unchanged and the same page can be requested again.
                            if (newHomes.size() % pageSize != 0)
                                reachedEnd = true;
                            loading = false;
                            homeItems.addAll(newHomes);
                            offset += newHomes.size();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        // Not loading means this is the first load from onResume, so the list is
                        // replaced and a new adapter is built. The offset is recomputed as in
                        // onCreateView: 13 items with a location give 13 - 1 - 2 = 10, and 13
                        // items without one give 12.
                        homeItems = (ArrayList<Home>) intent.getSerializableExtra("home");
                        offset = homeItems.size();
                        offset -= 1;
                        if (latitude != -1 && longitude != -1)
                            offset -= 2;
                        loadAdapter();
                    }
                    // The full list, not just the new page, is sent to receivers within this app
                    // package, with result 200.
                    Intent actionIntent = new Intent("com.soltelio.artplacemuseum.ACTION_SEND_HOME");
                    actionIntent.setPackage("com.soltelio.artplacemuseum");
                    actionIntent.putExtra("home", homeItems);
                    actionIntent.putExtra("result", 200);
                    getActivity().sendBroadcast(actionIntent);
                    progressBar.setVisibility(View.GONE);
                }
                if (action.equals("com.soltelio.artplacemuseum.ACTION_GO_UP"))
                    recyclerView.smoothScrollToPosition(0);
            } else {
                // A failed page may be asked for again by the next scroll.
                loading = false;
                errorDialog.show();
                progressBar.setVisibility(View.GONE);
            }
        } else {
            Dialog errorDialog = DialogHelper.showGenericErrorDialog(getActivity());
            errorDialog.show();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new adapter over homeItems and hides the progress bar. It does nothing while the
     * list is null, so the bar stays visible until the first broadcast arrives.
     */
    public void loadAdapter() {
        if (homeItems != null) {
            HomeAdapter adapter = new HomeAdapter(getActivity(), getActivity().getApplication(), homeItems, latitude, longitude);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            homeItems = (ArrayList<Home>) getArguments().getSerializable("home_items");
            // -1 is the default for missing coordinates, matching newInstance, which stores none
            // without a location.
            latitude = getArguments().getDouble("latitude", -1);
            longitude = getArguments().getDouble("longitude", -1);
            // The offset comes from the list size, as in onActionReceived. Paging starts only if
            // the offset ends up a non-zero multiple of pageSize: 10 items with a location give 7,
            // so the scroll listener sends no request.
            if (homeItems != null) {
                offset = homeItems.size();
                offset -= 1;
                if (latitude != -1 && longitude != -1)
                    offset -= 2;
            }
        }
        View view = inflater.inflate(R.layout.frag_museums_start, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.museums_start_recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.museums_start_pbar);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            Matrix matrix;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each child's image matrix moves by a fixed 0.85 px per scroll event, whatever
                // the size of dy. Upward scrolls move it up; all others, a dy of 0 included, move
                // it down. The loop covers last - first children, one fewer than are visible: with
                // first 2 and last 5, children 0 to 2 are shifted.
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (dy < 0) {// al contrario
                    for (int i = 0; i < (lastVisibleItem - firstVisibleItem); i++) {
                        ImageView img = (ImageView) recyclerView.getChildAt(i).findViewById(R.id.item_home_img);
                        matrix = img.getImageMatrix();
                        matrix.postTranslate(0, -0.85f);
                        img.setImageMatrix(matrix);
                        img.invalidate();
                    }
                } else {
                    for (int i = 0; i < (lastVisibleItem - firstVisibleItem); i++) {
                        ImageView img = (ImageView) recyclerView.getChildAt(i).findViewById(R.id.item_home_img);
                        matrix = img.getImageMatrix();
                        matrix.postTranslate(0, 0.85f);
                        img.setImageMatrix(matrix);
                        img.invalidate();
                    }
                }

                // A new page is requested once the last visible position is 4 before the end of
                // the list or further, so fast scrolls that skip that exact position load too.
                boolean endHasBeenReached = layoutManager.findLastVisibleItemPosition() >= (homeItems.size() - 4);
                // All five conditions must hold: not at the end, near the bottom, no request out,
                // and offset a non-zero multiple of pageSize. With offset 20, the request asks for
                // items from position 20, 10 at a time.
                if (!reachedEnd && endHasBeenReached && !loading && offset != 0 && offset % pageSize == 0) {
                    loading = true;
                    new HomeTask(getActivity(), getActivity().getApplication(), latitude, longitude, offset, pageSize).execute();
                    Toast.makeText(getActivity(), getString(R.string.loading_more), Toast.LENGTH_SHORT).show();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The layout manager is set after the listener but before loadAdapter; the listener reads
        // it only while scrolling.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        loadAdapter();
        return view;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_GET_HOME");
        filter.addAction("com.soltelio.artplacemuseum.ACTION_GO_UP");
        // A new receiver is made on each resume and kept in the field, so onPause unregisters the
        // same instance. An IllegalArgumentException from registering is ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onActionReceived(intent);
            }
        };
        try {
            ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
        }

        // With no list yet, the first page is requested here, after the receiver is registered so
        // its ACTION_GET_HOME reply can be caught. loading is false, so that reply replaces the
        // list.
        if (homeItems == null) {
            new HomeTask(getActivity(), getActivity().getApplication(), latitude, longitude, offset, pageSize).execute();
        }
        super.onResume();
    }
}
