/*
 * Lists licences as title and text pairs, taking the title from each KeyValue's key and the text
 * from its value; rows have no click handling.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.KeyValue;

import com.soltelio.artplacemuseum.R;

import java.util.ArrayList;

/**
 * Licenses adapter.
 */
public class LicenseAdapter extends RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder> {

    private ArrayList<KeyValue> licenses;
    private Activity activity;

    /**
     * Keeps the list by reference; changes to it need an adapter notify call before they show.
     */
    public LicenseAdapter(Activity act, ArrayList<KeyValue> list) {
        activity = act;
        licenses = list;
    }

    @Override
    public LicenseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_license, viewGroup, false);
        final KeyValue license = licenses.get(i);
        return new LicenseViewHolder(layoutView, activity, license);
    }

    /**
     * License view holder class.
     */
    public static class LicenseViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleText;
        protected TextView licenseText;

        public LicenseViewHolder(View v, Activity activity, KeyValue license) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.item_license_txt_title);
            licenseText = (TextView) v.findViewById(R.id.item_license_txt_license);
        }
    }

    @Override
    public int getItemCount() {
        return this.licenses.size();
    }

    @Override
    public void onBindViewHolder(LicenseViewHolder licenseViewHolder, int i) {
        // Both text views are set on every bind, so a recycled row never keeps the previous
        // entry's text.
        final KeyValue license = licenses.get(i);
        licenseViewHolder.titleText.setText(license.getKey());
        licenseViewHolder.licenseText.setText(license.getValue());
    }

}
