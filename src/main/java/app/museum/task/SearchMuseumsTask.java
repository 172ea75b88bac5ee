/*
 * Runs a paged museum search in the background and turns the JSON reply into a list of Summary
 * items for points of interest and cities. requestSearch builds and sends the query.
 * doInBackground classifies the response and hands the payload to parseResults. onPostExecute
 * broadcasts the code, the error and the list. results stays null until parsing reaches the body,
 * which is how doInBackground tells a readable reply from an unreadable one.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Summary;

public class SearchMuseumsTask extends AsyncTask<Void, Void, Void> {

    private Application application;
    private Context context;
    private String query;
    private int skip;
    private int take;
    /**
     * -1 is the "no location" marker. The constructor overwrites these values, so a caller passes
     * -1 to search without coordinates.
     */
    private double latitude = -1;
    private double longitude = -1;
    private Map<String, Object> response;
    private String errorMessage;
    private int result = -1003;
    private ArrayList<Summary> results;

    public SearchMuseumsTask(Context context, Application application, String query, int skip, int take,
                             double latitude, double longitude) {
        this.context = context;
        this.application = application;
        this.query = query;
        this.skip = skip;
        this.take = take;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Executes remote call and store response
     */
    public void requestSearch() {

        String endpoint = DisplayUtils.getSignature("search");
        ContentValues args = new ContentValues();
        args.put("os", "android");
        args.put("query", query);
        // Paging values go out as decimal text, for example skip 20 and take 10 become "20" and
        // "10".
        args.put("skip", Integer.toString(skip));
        args.put("take", Integer.toString(take));

        // The pair is sent only when both values differ from -1. A real coordinate of exactly -1
        // therefore also drops both.
        if (latitude != -1 && longitude != -1) {
            args.put("latitude", Double.toString(latitude));
            args.put("longitude", Double.toString(longitude));
        }

        response = ApiClient.execute(context, application, "search", args, -1, false, endpoint, true);
    }

    /**
     * Parses response and save it locally
     */
    @Override
    protected Void doInBackground(Void... params) {

        requestSearch();

        if (response != null) {
            int httpResult = (Integer) response.get("result");
            if (DisplayUtils.isSuccessCode(httpResult)) {
                if (response.containsKey("error")) {
                    result = -1003;
                    errorMessage = (String) response.get("error");
                } else {
                    JSONObject jsonPayload = (JSONObject) response.get("payload");
                    parseResults(jsonPayload);
                    // results is null only when the body could not be read. result then keeps its
                    // -1003 default on both sides of the network check.
                    if (results == null) {
                        if (!DisplayUtils.isNetworkAvailable(context)) {
                            result = -1003;
                        }
                    }
                    else {
                        result = 200;
                    }
                }
            } else {
                // A non-success status is passed through as the result, together with the server's
                // "error" text.
                result = httpResult;
                errorMessage = (String) response.get("error");
            }

        } else {
            if (DisplayUtils.isNetworkAvailable(context)) {
                result = -1003;
            } else {
                result = -1004;
            }
        }

        return null;
    }


    /**
     * Parse json response and save it
     *
     * @param jsonObject
     */
    public void parseResults(JSONObject jsonObject) {

        try {

            JSONObject body = jsonObject.getJSONObject("body");

            // The list is created only after "body" is found, so a missing body leaves results
            // null. A failure later in parsing leaves a partial, non-null list, and doInBackground
            // reports that as 200 with the items parsed so far.
            results = new ArrayList<>();

            // "poi" is required. If it is missing, a JSONException is thrown and the list stays
            // empty but non-null.
            JSONArray poiArray = body.getJSONArray("poi");

            for (int i = 0; i < poiArray.length(); i++) {
                JSONObject objInfo = poiArray.getJSONObject(i);
                int id = objInfo.getInt("id");
                String title = objInfo.getString("title");
                String subtitle = null;
                if (objInfo.has("subtitle")) {
                    subtitle = objInfo.getString("subtitle");
                }
                // -1 marks an absent coordinate pair. Both keys must be present before either
                // value is read.
                double latitude = -1;
                double longitude = -1;
                if (objInfo.has("latitude") && objInfo.has("longitude")) {
                    latitude = objInfo.getDouble("latitude");
                    longitude = objInfo.getDouble("longitude");
                }
                String imageUrl = null;
                if (objInfo.has("images")) {
                    // Only the "app" entry of "images" is used. If "images" exists without "app",
                    // the JSONException ends parsing of the remaining hits.
                    imageUrl = objInfo.getJSONObject("images").getString("app");
                }
                double distance = -1;
                if (objInfo.has("distance")) {
                    distance = objInfo.getDouble("distance");
                }
                // Each hit carries its type: an establishment stays one, a lite museum is a museum
                // marked lite, which the adapter opens on the lite screen.
                String type = objInfo.has("type") ? objInfo.getString("type") : "museum";
                // For example, "museum_lite" gives type "museum" with the lite flag true.
                // "establishment" gives "establishment" with the flag false. Any other value, or a
                // missing type, gives "museum" with the flag false.
                results.add(new Summary(id, title, subtitle, type.equals("establishment") ? type : "museum", imageUrl, distance, type.equals("museum_lite"), latitude, longitude));
            }

            // Cities come in their own array.
            JSONArray cityArray = body.has("cities") ? body.getJSONArray("cities") : new JSONArray();
            for (int i = 0; i < cityArray.length(); i++) {
                JSONObject city = cityArray.getJSONObject(i);
                // Cities are appended after all points of interest. id, title, latitude and
                // longitude are required. subtitle and image fall back to null, distance is -1 and
                // the lite flag is false.
                results.add(new Summary(city.getInt("id"), city.getString("title"), city.optString("subtitle", null), "city", city.optString("image", null), -1, false, city.getDouble("latitude"), city.getDouble("longitude")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Execute callbacks to notify task completition
     */
    @Override
    protected void onPostExecute(Void result_) {

        // Runs on the main thread. "search_elements" carries the list and is null when the body
        // could not be read, so receivers must handle a null value.
        if (context != null) {

            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_SEARCH_MUSEUMS");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", result);
            intent.putExtra("error", errorMessage);
            intent.putExtra("search_elements", results);
            context.sendBroadcast(intent);
        }
    }
}
