/*
 * Shows news entries as rows with a title, date, content and an image, and opens Act_news with the
 * entry and the museum id and name when a row is tapped. The image size is worked out once in the
 * constructor into a single LayoutParams object that every bound image then shares.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Diary;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_news;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Museum news adapter.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private ArrayList<Diary> newsList;
    private Activity activity;
    /**
     * Forwarded with museumName to Act_news; not used for display.
     */
    private long museumId;
    private String museumName;

    /**
     * One instance shared by all image views, so changing it affects every row.
     */
    private LinearLayout.LayoutParams itemParams;

    public NewsAdapter(Activity act, ArrayList<Diary> news, long id, String name) {
        activity = act;
        newsList = news;
        museumId = id;
        museumName = name;

        int margin = act.getResources().getDimensionPixelOffset(R.dimen.padding_medium);
        // A third of the screen wide and a quarter tall: 1080 px gives 360 x 270, with a left
        // margin of padding_medium.
        itemParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScreenWidth(act) / 3,
                DisplayUtils.getScreenWidth(act) / 4);
        itemParams.setMargins(margin, 0, 0, 0);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, viewGroup, false);
        final Diary news = newsList.get(i);
        return new NewsViewHolder(layoutView, activity, news);
    }

    @Override
    public int getItemCount() {
        return this.newsList.size();
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder newsViewHolder, int i) {
        final Diary news = newsList.get(i);
        newsViewHolder.titleText.setText(news.getTitle());
        // The date is shown exactly as the string Diary returns.
        newsViewHolder.dateText.setText(news.getDate());
        newsViewHolder.descText.setText(news.getContent());

        // Set on each bind so every row uses the same size regardless of the inflated layout.
        newsViewHolder.image.setLayoutParams(itemParams);

        // The whole row layout takes the tap, not just the image.
        newsViewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Act_news.class);
                // Diary must be Serializable or Parcelable for this putExtra call to compile.
                intent.putExtra("news", news);
                intent.putExtra("museum_id", museumId);
                intent.putExtra("museum_name", museumName);
                activity.startActivity(intent);
            }
        });

        ((MuseumSingleton)activity.getApplication()).loadImageGlide(activity, news.getImage(), newsViewHolder.image);
    }

    /**
     * News view holder class.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout layout;
        protected TextView titleText;
        protected TextView descText;
        protected TextView dateText;
        protected ImageView image;

        public NewsViewHolder(View v, Activity activity, Diary news) {
            super(v);

            layout = (LinearLayout) v.findViewById(R.id.item_news_layout);
            titleText = (TextView) v.findViewById(R.id.item_news_txt_title);
            descText = (TextView) v.findViewById(R.id.item_news_txt_desc);
            dateText = (TextView) v.findViewById(R.id.item_news_txt_date);
            image = (ImageView) v.findViewById(R.id.item_news_img);
        }
    }
}
