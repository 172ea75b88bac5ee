/*
 * Turns a list of Museum objects, each one an artwork, into picture cards with a square image, a
 * title and an optional subtitle, and opens Act_artwork for the tapped card. The holder sizes the
 * image area once when it is created. onBindViewHolder then fills the text and image for a
 * position and replaces the click listener, so everything a card shows comes from its latest bind.
 * Images are loaded through the activity's application cast to MuseumSingleton, so that
 * application must be of that class.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Museum;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_artwork;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Museum artworks adapter.
 */
public class ArtworkAdapter extends RecyclerView.Adapter<ArtworkAdapter.ArtworkViewHolder> {

    /**
     * Kept by reference: getItemCount and binding read this list directly, so the caller must
     * notify the adapter after changing it.
     */
    private ArrayList<Museum> artworks;
    private Activity activity;
    /**
     * Passed unchanged to Act_artwork as the "museum_name" extra.
     */
    private String museumName;

    /**
     * Constructor.
     * @param act Activity
     * @param artworks Museum artworks
     * @param name Museum name
     */
    public ArtworkAdapter(Activity act, ArrayList<Museum> artworks, String name) {
        activity = act;
        this.artworks = artworks;
        museumName = name;
    }

    @Override
    public ArtworkViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_picture, viewGroup, false);
        return new ArtworkViewHolder(layoutView, activity);
    }

    @Override
    public int getItemCount() {
        return this.artworks.size();
    }

    @Override
    public void onBindViewHolder(final ArtworkViewHolder artworkViewHolder, int i) {

        final Museum artwork = artworks.get(i);

        artworkViewHolder.titleText.setText(artwork.getTitle());
        // Clearing the selected state first means a recycled title starts unselected; the delayed
        // post below sets it again after 500 ms.
        artworkViewHolder.titleText.setSelected(false);

        // A null subtitle hides the view instead of leaving the previous item's text on a recycled
        // view.
        if (artwork.getSubtitle() != null) {
            artworkViewHolder.subtitleText.setVisibility(View.VISIBLE);
            artworkViewHolder.subtitleText.setText(artwork.getSubtitle());
        } else {
            artworkViewHolder.subtitleText.setVisibility(View.GONE);
        }

        final Handler handler = new Handler();
        // The runnable holds the holder, not the position, so it selects whatever title that
        // holder shows when it fires.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                artworkViewHolder.titleText.setSelected(true);
            }
        }, 500);



        ((MuseumSingleton)activity.getApplication()).loadImageNoCache(activity, artwork.getImageUrl(), artworkViewHolder.image);

        // The listener captures this bind's artwork; binding the holder again installs a new
        // listener for the new item.
        artworkViewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Act_artwork.class);
                // This putExtra call only accepts a Museum because it is Serializable or
                // Parcelable, so it must stay one of those.
                intent.putExtra("picture", artwork);
                intent.putExtra("museum_name", museumName);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Artwork view holder class.
     */
    public static class ArtworkViewHolder extends RecyclerView.ViewHolder {
        protected CardView card;
        protected RelativeLayout imageLayout;
        protected TextView titleText;
        protected TextView subtitleText;
        protected ImageView image;

        public ArtworkViewHolder(View v, Activity activity) {
            super(v);

            card = (CardView) v.findViewById(R.id.item_picture_layout);
            imageLayout = (RelativeLayout) v.findViewById(R.id.item_picture_img_layout);
            titleText = (TextView) v.findViewById(R.id.item_picture_txt_title);
            subtitleText = (TextView) v.findViewById(R.id.item_picture_txt_subtitle);
            image = (ImageView) v.findViewById(R.id.item_picture_img);

            // Integer division: a 1080 px wide screen gives a 540 x 540 image area. It is set once
            // per holder, so it is not recalculated on bind.
            imageLayout.getLayoutParams().width = DisplayUtils.getScreenWidth(activity) / 2;
            imageLayout.getLayoutParams().height = DisplayUtils.getScreenWidth(activity) / 2;

        }

    }

}
