/*
 * Shows museum routes as cards with a name, a badge, a distance and an image. Tapping the image
 * opens Act_museum_lite or Act_museum, depending on isPaid. Building the adapter calls loadData on
 * the application, which must be a MuseumSingleton; the same object loads each card's image scaled
 * by 0.6. The holder fixes the image area's height at half the screen width, while
 * onBindViewHolder sets text, visibility and the click listener on every bind so recycled cards
 * carry nothing over.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Route;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Museum list adapter.
 */
public class MuseumAdapter extends RecyclerView.Adapter<MuseumAdapter.MuseumViewHolder> {

    private ArrayList<Route> museums;
    private Activity activity;

    /**
     * Constructor.
     * @param act Activity
     * @param routes Museum routes
     */
    public MuseumAdapter(Activity act, ArrayList<Route> routes) {
        activity = act;
        // The list is kept by reference. The next statement has the side effect of calling
        // loadData whenever an adapter is built.
        museums = routes;
        ((MuseumSingleton)act.getApplication()).loadData(act);
    }

    @Override
    public MuseumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_museum_card, viewGroup, false);
        final Route museum = museums.get(i);
        return new MuseumViewHolder(layoutView, activity, museum);
    }

    @Override
    public int getItemCount() {
        return this.museums.size();
    }

    @Override
    public void onBindViewHolder(final MuseumViewHolder museumViewHolder, final int index) {

        final Route museum = museums.get(index);

        museumViewHolder.nameText.setText(museum.getName());

        // Re-selects the name 500 ms after binding; the runnable targets this holder, whatever it
        // shows by then.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                museumViewHolder.nameText.setSelected(true);
            }
        }, 500);

        // The badge shows only for routes where isPaid() is false; both branches set visibility,
        // so recycling cannot carry it over.
        if (!museum.isPaid()) {
            museumViewHolder.badge.setVisibility(View.VISIBLE);
        } else {
            museumViewHolder.badge.setVisibility(View.GONE);
        }

        // Stays empty when the distance is hidden, so the text view is cleared too.
        StringBuilder stringBuilder = new StringBuilder();
        // Over 1000 m shows kilometres with one decimal, e.g. 2500 gives 2.5km.
        if (museum.getDistance() > 1000) {
            museumViewHolder.distanceText.setVisibility(View.VISIBLE);
            // String.format uses the default locale, so the decimal separator can be a comma.
            stringBuilder.append(String.format("%.1f", (float)(museum.getDistance() / 1000)));
            stringBuilder.append("km");
        } else if (museum.getDistance() != -1) {
            museumViewHolder.distanceText.setVisibility(View.VISIBLE);
            stringBuilder.append(String.format("%.0f", museum.getDistance()));
            stringBuilder.append("m");
        } else {
            museumViewHolder.distanceText.setVisibility(View.GONE);
        }
        museumViewHolder.distanceText.setText(stringBuilder);


        museumViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes with isPaid() true open Act_museum_lite and the rest open Act_museum;
                // both get the same id and name extras.
                if (museum.isPaid()) {
                    Intent intent = new Intent(activity, Act_museum_lite.class);
                    intent.putExtra("museum_id", museum.getId());
                    intent.putExtra("museum_name", museum.getName());
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, Act_museum.class);
                    intent.putExtra("museum_id", museum.getId());
                    intent.putExtra("museum_name", museum.getName());
                    activity.startActivity(intent);
                }
            }
        });

        ((MuseumSingleton)activity.getApplication()).loadImageGlideScaled(activity, museum.getImageUrl(), museumViewHolder.image, 0.6f);
    }

    /**
     * Museum view holder class.
     */
    public static class MuseumViewHolder extends RecyclerView.ViewHolder {

        protected RelativeLayout imageLayout;
        protected TextView nameText;
        protected TextView distanceText;
        protected ImageView image;
        protected ImageView badge;

        public MuseumViewHolder(View v, Activity activity, Route museum) {
            super(v);

            imageLayout = (RelativeLayout) v.findViewById(R.id.item_museum_card_layout_image);
            nameText = (TextView) v.findViewById(R.id.item_museum_card_txt_name);
            distanceText = (TextView) v.findViewById(R.id.item_museum_card_txt_distance);
            image = (ImageView) v.findViewById(R.id.item_museum_card_img);
            badge = (ImageView) v.findViewById(R.id.item_museum_card_img_badge);

            // The cast requires the image area's parent in item_museum_card to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageLayout.getLayoutParams();
            // Only the height changes: a 1080 px screen gives a 540 px tall image area.
            layoutParams.height = DisplayUtils.getScreenWidth(activity) / 2;
            imageLayout.setLayoutParams(layoutParams);

        }
    }

}
