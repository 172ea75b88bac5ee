/*
 * Feeds a RecyclerView of search results from one list of Summary items, where each adapter
 * position reads the same index in that list, plus a separate list of cities drawn as one
 * horizontally scrolling strip. onBindViewHolder picks a row kind from the position and from
 * whether cities is empty, then hands the shared ViewHolder to bindCities, bindMuseum or one of
 * three separator methods. Each of those toggles the same set of child views and applies one of
 * the layout params built once in the constructor. Tapping a city or a museum image starts another
 * activity, passing ids, names and coordinates as intent extras.
 */
package adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Summary;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_establishment;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.activities.Act_museums_cards;
import com.soltelio.artplacemuseum.cc.CustomTypefaceSpan;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.TypefaceCache;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private Activity activity;
    private Application application;
    /**
     * Holds header and strip slots as well as museum rows, because every position indexes this
     * list directly; getItemCount therefore counts those slots too.
     */
    private ArrayList<Summary> results;
    /**
     * Its emptiness decides what positions 0 to 2 show, and its entries are all drawn inside the
     * single strip row at position 1.
     */
    private ArrayList<Summary> cities;
    /**
     * User coordinates from the constructor, forwarded unchanged to the city screen on each city
     * tap.
     */
    private double user_latitude;
    private double user_longitude;
    private LayoutInflater inflater;
    /**
     * Built once in the constructor and reused by every row that needs them, so rebinding never
     * recomputes sizes.
     */
    private RelativeLayout.LayoutParams matchWrapParams,actionBarParams;
    private LinearLayout.LayoutParams cityParams, singleCityParams;
    private RelativeLayout.LayoutParams museumRowParams;



    /**
     * Traced: with two cities and five results, 0 is the cities header, 1 the city strip, 2 the
     * points header, and 3 and 4 are museum rows. With no cities and three results, 0 is the
     * points header and 1 and 2 are museum rows.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Covers position 1 and every position from 3 up; without cities, position 1 is already a
        // museum row.
        if (position!=0 && position!=2) {
            if (position==1 && cities.size()!=0) {
                bindCities(holder, position);
            } else {
                bindMuseum(holder, position);
            }
        }
        else if (cities.size()!=0 && position==0) {
            // Only reached at position 0 when there are cities.
            showHeader(holder, position, R.string.cities);
        }
        else if (position==2 && cities.size()==0) {
            // Without cities there is no strip, so index 2 holds a museum.
            bindMuseum(holder, position);
        }
        else if (cities.size()!=0 && results.size()==3) {
            // Reached only at position 2 with cities; exactly three results means the list holds
            // just the cities header, strip and points slot, so the points header is shown blank.
            showBlank(holder);
        }
        else if (results.size()==1) {
            // Reached only at position 0 with no cities; a single entry is just the header slot,
            // so the no results message replaces it.
            showNoResults(holder);
        }
        else {
            // Points header: position 0 without cities, or position 2 with cities and museum rows
            // after it.
            showHeader(holder, position, R.string.poi);
        }

    }

    /**
     * Rebuilds the strip from scratch on each bind, inflating one item_city view per city in list
     * order and giving each its own click listener.
     */
    public void bindCities(final ViewHolder holder, int position) {
        holder.container.setVisibility(View.VISIBLE);
        holder.museumLayout.setVisibility(View.GONE);
        holder.citiesScroll.setVisibility(View.VISIBLE);
        holder.separatorText.setVisibility(View.GONE);

        holder.container.setLayoutParams(matchWrapParams);

        // A recycled holder still holds the city views of its earlier bind, and without clearing
        // them every city would appear twice.
        holder.citiesLayout.removeAllViews();
        for (int x=0; x<cities.size(); x++) {
            final Summary city = cities.get(x);
            // Inflated with a null parent, so the view only has the LayoutParams set just below.
            View view = inflater.inflate(R.layout.item_city, null);
            RelativeLayout cityLayout = (RelativeLayout) view.findViewById(R.id.item_city_layout);
            ImageView city_img = (ImageView) view.findViewById(R.id.item_city_img);
            TextView city_txt = (TextView) view.findViewById(R.id.item_city_txt);
            // A TextView runs a marquee only while selected, so this lets long city text scroll
            // when the layout uses marquee ellipsizing.
            city_txt.setSelected(true);
            // A lone city takes the full screen width; otherwise each card is two thirds of it. At
            // 1080 px wide: one city is 1080 x 635, several are 720 x 635 each.
            if (cities.size()==1)
                cityLayout.setLayoutParams(singleCityParams);
            else
                cityLayout.setLayoutParams(cityParams);

            // Builds "Name, Subtitle" and applies the R.string.font_b typeface over characters 0
            // to name length only; for a five-character name that is characters 0 to 4, and
            // EXCLUSIVE_EXCLUSIVE keeps the span from spreading over text inserted at its edges.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(city.getName());
            stringBuilder.append(", ");
            stringBuilder.append(city.getSubtitle());
            stringBuilder.setSpan(new CustomTypefaceSpan("", TypefaceCache.getTypeface(activity, activity.getString(R.string.font_b))), 0, city.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            city_txt.setText(stringBuilder);

            ((MuseumSingleton)application).loadImageNoCache(activity, city.getImageUrl(), city_img);
            // Each listener captures its own city, and both the city's and the user's coordinates
            // travel as extras to the cities screen.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(activity.getApplicationContext(), Act_museums_cards.class);
                    in.putExtra("id", city.getId());
                    in.putExtra("title", city.getName());
                    in.putExtra("image", city.getImageUrl());
                    in.putExtra("citylatitude", city.getLatitude());
                    in.putExtra("citylongitude", city.getLongitude());
                    in.putExtra("latitude", user_latitude);
                    in.putExtra("longitude", user_longitude);
                    activity.startActivity(in);
                }
            });
            holder.citiesLayout.addView(view);
            // Removes any listener an earlier bind left on the container, so only the individual
            // city views react to taps.
            holder.container.setOnClickListener(null);
        }
    }


    /**
     * Shows the museum part of the shared layout for results.get(position), so position must be a
     * valid index there; the row is one third of the screen width high.
     */
    public void bindMuseum(final ViewHolder holder, int position) {
        final Summary item = results.get(position);

        holder.container.setVisibility(View.VISIBLE);
        holder.museumLayout.setVisibility(View.VISIBLE);
        holder.citiesScroll.setVisibility(View.GONE);
        holder.separatorText.setVisibility(View.GONE);

        holder.container.setLayoutParams(museumRowParams);

        holder.overlay.setBackgroundResource(R.color.black_alpha_soft);
        StringBuilder distance = new StringBuilder();
        // The distance is in metres, and -1 means it is unknown. For example, 2500
        // shows "2.5km" and 800 shows "800m".
        if (item.getDistance()>1000) {
            holder.distanceText.setVisibility(View.VISIBLE);
            // Dividing before the cast, 1049 gives 1.049 and prints "1.0km"; String.format uses
            // the default locale, so the decimal mark can be a comma.
            distance.append(String.format("%.1f",(float)(item.getDistance()/1000)));
            distance.append("km");
        }
        else if (item.getDistance()!=-1) {
            // Exactly 1000 is not above 1000 and lands here, printing "1000m".
            holder.distanceText.setVisibility(View.VISIBLE);
            distance.append(String.format("%.0f", item.getDistance()));
            distance.append("m");
        }
        else {
            // The builder stays empty and is still set as the label's text below, so a recycled
            // row never keeps an old distance.
            holder.distanceText.setVisibility(View.GONE);
        }
        holder.nameText.setText(item.getName());
        // Clearing the selection and setting it again 500 ms later through a Handler on the
        // binding thread's looper restarts the name's marquee on each bind.
        holder.nameText.setSelected(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.nameText.setSelected(true);
            }
        }, 500);
        holder.distanceText.setText(distance);
        ((MuseumSingleton)application).loadImageNoCache(activity,item.getImageUrl(),holder.image);

        // The "museum" type marks museum rows. Full museums show the badge and open the
        // full museum screen, while lite ones open the lite screen.
        if (item.getType().equals("museum")) {
            if (item.isLite()) {
                holder.badge.setVisibility(View.GONE);
            } else {
                holder.badge.setVisibility(View.VISIBLE);
            }
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        // Only the image takes taps, not the whole row; the branch is decided at tap time from the
        // captured item, and getType must not be null or equals throws.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getType().equals("museum")) {
                    if (item.isLite()) {
                        Intent in = new Intent(activity.getApplicationContext(), Act_museum_lite.class);
                        in.putExtra("museum_id", item.getId());
                        in.putExtra("museum_name", item.getName());
                        activity.startActivity(in);
                    } else {
                        Intent in = new Intent(activity.getApplicationContext(), Act_museum.class);
                        in.putExtra("museum_id", item.getId());
                        in.putExtra("museum_name", item.getName());
                        activity.startActivity(in);
                    }
                } else {
                    // Non-museum items open the establishment screen with their own extra keys,
                    // and this intent is built from the activity rather than the application
                    // context.
                    Intent in = new Intent(activity, Act_establishment.class);
                    in.putExtra("establishment_id", item.getId());
                    in.putExtra("establishment_name", item.getName());
                    activity.startActivity(in);
                }
            }
        });
    }


    /**
     * Shown when there are no cities and results holds only its header slot; the bar uses
     * action-bar height.
     */
    public void showNoResults(final ViewHolder holder) {
        holder.container.setVisibility(View.VISIBLE);
        holder.museumLayout.setVisibility(View.GONE);
        holder.citiesScroll.setVisibility(View.GONE);
        holder.separatorText.setVisibility(View.VISIBLE);

        holder.container.setLayoutParams(actionBarParams);
        holder.separatorText.setText(R.string.no_results);
    }


    /**
     * Keeps an action-bar-height bar with empty text where the points header would be.
     */
    public void showBlank(final ViewHolder holder) {
        holder.container.setVisibility(View.VISIBLE);
        holder.museumLayout.setVisibility(View.GONE);
        holder.citiesScroll.setVisibility(View.GONE);
        holder.separatorText.setVisibility(View.VISIBLE);

        holder.container.setLayoutParams(actionBarParams);
        holder.separatorText.setText("");
    }


    /**
     * Separator rows reuse the shared layout: museum part and city strip are hidden, and text is a
     * string resource id.
     */
    public void showHeader(final ViewHolder holder, int position, int text) {
        holder.container.setVisibility(View.VISIBLE);
        holder.museumLayout.setVisibility(View.GONE);
        holder.citiesScroll.setVisibility(View.GONE);
        holder.separatorText.setVisibility(View.VISIBLE);

        holder.container.setLayoutParams(actionBarParams);
        holder.separatorText.setText(text);
    }


    /**
     * Includes header and strip slots, since they occupy indices in results.
     */
    @Override
    public int getItemCount() {
        return results.size();
    }


    /**
     * Computes every layout param once from the screen width; at 1080 px, city cards are 720 x
     * 635, a single city 1080 x 635, museum rows 360 high, and separators full width at the
     * action-bar height dimension.
     */
    public SearchAdapter(Activity activity,
                         Application application,
                         ArrayList<Summary> list,
                         ArrayList<Summary> cities,
                         double user_latitude,
                         double user_longitude) {
        this.activity = activity;
        this.application = application;
        this.results = list;
        this.cities = cities;
        this.user_latitude = user_latitude;
        this.user_longitude = user_longitude;
        // Inflater bound to the activity, used for the city item views.
        inflater = LayoutInflater.from(activity);

        matchWrapParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,activity.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
        cityParams = new LinearLayout.LayoutParams(
                (int)(DisplayUtils.getScreenWidth(activity)/ 1.5), (int)(DisplayUtils.getScreenWidth(activity)/1.7));
        singleCityParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScreenWidth(activity), (int)(DisplayUtils.getScreenWidth(activity)/1.7));
        museumRowParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,DisplayUtils.getScreenWidth(activity)/3);
    }


    /**
     * One layout serves every row kind, since the bind methods only toggle visibility. The int i
     * is the view type RecyclerView passes, not a position, and the item is read from results at
     * that index.
     */
    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing the parent
        // still lets the layout's size attributes resolve against it.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_museums_with_h_cities, viewGroup, false);
        Summary item = results.get(i);
        return new ViewHolder(v, activity,item);
    }


    /**
     * Caches the children of item_search_museums_with_h_cities once, so each rebind only changes
     * visibility, params and content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        protected TextView nameText;
        protected LinearLayout citiesLayout;
        protected RelativeLayout museumLayout;
        protected LinearLayout container;
        protected TextView distanceText;
        protected ImageView image;
        protected ImageView badge;
        protected View overlay;
        protected TextView separatorText;
        protected HorizontalScrollView citiesScroll;


        public ViewHolder(View v, final Activity activity, final Summary item) {
            super(v);
            // Each cast must match the view type in the layout, or construction throws
            // ClassCastException.
            container = (LinearLayout) v.findViewById(R.id.item_search_museums_layout);
            nameText = (TextView)v.findViewById(R.id.item_search_museums_txt_name);
            citiesLayout = (LinearLayout)v.findViewById(R.id.item_search_museums_sview_llayout);
            citiesScroll = (HorizontalScrollView)v.findViewById(R.id.item_search_museums_sview);

            museumLayout = (RelativeLayout) v.findViewById(R.id.item_search_museums_layout_museum);
            distanceText = (TextView)v.findViewById(R.id.item_search_museums_txt_distance);
            image = (ImageView)v.findViewById(R.id.item_search_museums_img);
            badge = (ImageView)v.findViewById(R.id.item_search_museums_img_badge);
            overlay = v.findViewById(R.id.item_search_museums_black);
            separatorText = (TextView) v.findViewById(R.id.item_search_museums_txt_separator);
        }


    }

}
