/*
 * Shows home cards, each as a large image with a name and title taken from the card's first row.
 * Tapping the image opens Act_museums_cards with that row's data and the user's coordinates. The
 * holder makes the card 1.6 times the screen width and shifts it left by half the overflow so it
 * stays centred on the screen; the image is as tall as the screen and centred in a shorter card.
 * Every bind and click reads getRows().get(0), so each Home needs at least one row.
 */
package adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Home;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_museums_cards;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Home cards adapter.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

    private ArrayList<Home> homeCards;
    private Activity activity;
    private Application application;
    /**
     * The user's coordinates, sent as "latitude" and "longitude" alongside the city's own
     * coordinates from the row.
     */
    private double latitude;
    private double longitude;

    /**
     * Constructor.
     * @param act Activity
     * @param app Application
     * @param cards Home cards
     * @param lat Latitude
     * @param lon Longitude
     */
    public HomeAdapter(Activity act, Application app, ArrayList<Home> cards, double lat, double lon) {
        activity = act;
        application = app;
        homeCards = cards;
        latitude = lat;
        longitude = lon;
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_home, viewGroup, false);
        final Home home = homeCards.get(i);
        return new HomeViewHolder(layoutView, activity, home);
    }

    /**
     * Home view holder class.
     */
    public static class HomeViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout layout;
        protected TextView nameText;
        protected TextView titleText;
        protected ImageView image;
        protected LinearLayout textLayout;
        private RelativeLayout.LayoutParams imageParams;

        public HomeViewHolder(View v, Activity activity, Home home) {
            super(v);
            layout = (RelativeLayout) v.findViewById(R.id.item_home_layout);
            nameText = (TextView) v.findViewById(R.id.item_home_txt_name);
            titleText = (TextView) v.findViewById(R.id.item_home_txt_title);
            image = (ImageView) v.findViewById(R.id.item_home_img);
            textLayout = (LinearLayout) v.findViewById(R.id.item_home_layout_txt);

            // On a 1080 px screen this is 1728 px; the cast drops any fraction.
            int imageWidth = (int) (DisplayUtils.getScreenWidth(activity) * 1.6);

            // Matrix
            Matrix matrix = image.getImageMatrix();
            // Shifts the drawn image 100 px up; onBindViewHolder repeats this after a reset.
            matrix.postTranslate(0, -100);
            image.setImageMatrix(matrix);

            // Card height is screen width / 1.55: 1080 px gives 696 px after the int cast.
            layout.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, (int) (DisplayUtils.getScreenWidth(activity) / 1.55)));
            // The image is as tall as the screen and centred in the shorter card, so it extends
            // past the card above and below.
            imageParams = new RelativeLayout.LayoutParams(imageWidth, DisplayUtils.getScreenHeight(activity));
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setLayoutParams(imageParams);

            // Half the extra width: (1728 - 1080) / 2 = 324, so moving left by 324 px puts the
            // image's centre on the screen's centre.
            int margin = (imageWidth - DisplayUtils.getScreenWidth(activity)) / 2;
            image.setX(-margin);

            // Text layout
            textLayout.setX(-margin);
        }
    }

    @Override
    public int getItemCount() {
        return this.homeCards.size();
    }

    @Override
    public void onBindViewHolder(HomeViewHolder homeViewHolder, final int i) {
        final Home home = homeCards.get(i);
        homeViewHolder.nameText.setText(home.getRows().get(0).getTitle());
        homeViewHolder.titleText.setText(home.getRows().get(0).getSubtitle());
        ((MuseumSingleton) application).loadImageNoCache(activity, home.getRows().get(0).getImage(), homeViewHolder.image);

        Matrix matrix = homeViewHolder.image.getImageMatrix();
        // Reset before translating so a recycled holder does not add another 100 px shift on each
        // bind.
        matrix.reset();
        matrix.postTranslate(0, -100);
        homeViewHolder.image.setImageMatrix(matrix);

        homeViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Act_museums_cards.class);
                // Only the card id and the first row's fields are sent; other rows are not passed
                // on.
                intent.putExtra("id", home.getId());
                intent.putExtra("title", home.getRows().get(0).getTitle());
                intent.putExtra("image", home.getRows().get(0).getImage());
                intent.putExtra("citylatitude", home.getRows().get(0).getLatitude());
                intent.putExtra("citylongitude", home.getRows().get(0).getLongitude());
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                activity.startActivity(intent);
            }
        });
    }

}
