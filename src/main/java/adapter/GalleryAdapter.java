/*
 * Lays out Group items as a two-column grid of images and opens Act_gallery_picture with the whole
 * list and the tapped position. Positions 0 and 1 are drawn as black bars as tall as the action
 * bar, with no image loaded. From position 2 on, each item is a square half the screen wide, with
 * margins chosen by whether the position is even or odd. The holder sets a square size when
 * created, and onBindViewHolder replaces it on every bind. A tap does nothing when the group's
 * getItems() returns null.
 */
package adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Group;
import app.model.Museum;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_gallery_picture;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Gallery / short pictures "Picture" adapter.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    /**
     * Sent whole in the intent together with the tapped position, so the opened screen receives
     * every group, not just the tapped one.
     */
    private ArrayList<Group> pictures;
    private Activity activity;
    /**
     * Used only to reach loadImageNoCache, so it must be a MuseumSingleton.
     */
    private Application application;
    private String museumName;
    /**
     * Forwarded unchanged as the "artwork" extra.
     */
    private Museum artwork;

    /**
     * Constructor.
     * @param act Activity
     * @param app Application
     * @param gallery Gallery pictures
     * @param name Museum name
     * @param museum Museum
     */
    public GalleryAdapter(Activity act, Application app, ArrayList<Group> gallery, String name, Museum museum) {
        activity = act;
        application = app;
        pictures = gallery;
        museumName = name;
        artwork = museum;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_gallery, viewGroup, false);
        final Group group = pictures.get(i);
        return new GalleryViewHolder(layoutView, activity, group);
    }

    /**
     * Gallery view holder class.
     */
    public static class GalleryViewHolder extends RecyclerView.ViewHolder {
        protected ImageView image;

        public GalleryViewHolder(View v, Activity activity, Group group) {
            super(v);
            image = (ImageView) v.findViewById(R.id.item_gallery_img);

            image.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(activity) / 2, DisplayUtils.getScreenWidth(activity) / 2));
        }

    }

    @Override
    public int getItemCount() {
        return this.pictures.size();
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder galleryViewHolder, final int i) {
        // Gutter size for the margins set on items from position 2 on.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.padding_x_small);

        final Group group = pictures.get(i);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) galleryViewHolder.image.getLayoutParams();

        // The first two positions form a top row of plain black bars: on a 1080 px screen each is
        // 540 px wide and as tall as the action bar.
        if (i < 2) {
            params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(activity) / 2, activity.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
            galleryViewHolder.image.setLayoutParams(params);

            // A color resource fills the view instead of a loaded image.
            galleryViewHolder.image.setImageResource(R.color.black);
        } else {
            params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(activity) / 2, DisplayUtils.getScreenWidth(activity) / 2);
            // Even positions get top and right margins and odd ones get top and left margins, so
            // when positions 2 and 3 sit side by side the gap between them is two paddings.
            if (i % 2 == 0) {
                params.setMargins(0, padding, padding, 0);
            } else {
                params.setMargins(padding, padding, 0, 0);
            }
            galleryViewHolder.image.setLayoutParams(params);

            ((MuseumSingleton) application).loadImageNoCache(activity, group.getPath(), galleryViewHolder.image);
        }
        // i is final and captured, so the click reports the position from this bind.
        galleryViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a group's items are null, the tap is ignored and nothing opens.
                if (group.getItems() != null) {
                    Intent intent = new Intent(activity, Act_gallery_picture.class);
                    intent.putExtra("gallery_pictures", pictures);
                    intent.putExtra("position", i);
                    intent.putExtra("artwork", artwork);
                    intent.putExtra("museum_name", museumName);
                    activity.startActivity(intent);
                }
            }
        });
    }

}
