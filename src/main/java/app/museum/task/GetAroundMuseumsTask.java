/*
 * Loads the museums inside a map bounding box from the getAroundMuseums API, drops any the caller
 * already has, and broadcasts the list with a result code. doInBackground only calls fetch. fetch
 * sends the south-west and north-east corners, plus the user position when it is known, and maps
 * the response to a result code. On a clean success it lets parseMuseums build Route objects into
 * the museums field. onPostExecute sends that field, which is null whenever the result code is not
 * 200.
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

import app.model.Banner;
import app.model.Route;

public class GetAroundMuseumsTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Application application;

    private Map<String, Object> response;
    private int resultCode = -1003;
    private String errorMessage;

    private double latitudeSW;
    private double longitudeSW;
    private double latitudeNE;
    private double longitudeNE;

    /**
     * A value of -1 in either coordinate means the position is unknown; see fetch.
     */
    private double latitude;
    private double longitude;

    private ArrayList<Route> museums;

    private String cacheKey = "dataHomeElements";
    /**
     * Museums with these ids are left out of the result; null means nothing is excluded.
     */
    private ArrayList<Route> excludedMuseums;

    public GetAroundMuseumsTask(Context context, Application application, double latitude, double longitude, double latitudeSW, double longitudeSW, double latitudeNE, double longitudeNE, ArrayList<Route> excludedMuseums){
        this.context = context;
        this.application = application;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeSW = latitudeSW;
        this.longitudeSW = longitudeSW;
        this.latitudeNE = latitudeNE;
        this.longitudeNE = longitudeNE;
        this.excludedMuseums = excludedMuseums;
    }

    public void fetch(){
        String apiName = "getAroundMuseums";
        String sign = DisplayUtils.getSignature(apiName);
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("latitudeSW", Double.toString(latitudeSW));
        params.put("longitudeSW",  Double.toString(longitudeSW));
        params.put("latitudeNE", Double.toString(latitudeNE));
        params.put("longitudeNE", Double.toString(longitudeNE));
        // The position is sent only if neither coordinate is exactly -1. With latitude 45.0 and
        // longitude -1, both are omitted and only the box goes out.
        if(latitude!=-1 && longitude!=-1) {
            params.put("latitude", Double.toString(latitude));
            params.put("longitude", Double.toString(longitude));
        }
        response = ApiClient.execute(context, application, apiName, params, -1, false, sign, true);
        if(response!=null){
            if( DisplayUtils.isSuccessCode((Integer)response.get("result"))){
                if (!response.containsKey("error")) {
                    // museums stays null when the body array itself cannot be read. A
                    // JSONException on a later item keeps the items already added and still yields
                    // 200.
                    parseMuseums((JSONObject)response.get("payload"));
                    if(museums==null){
                        if(DisplayUtils.isNetworkAvailable(context)){
                            // As in the null-response branch: -1003 with network, -1004
                            // without it.
                            resultCode = -1003;
                        }else{
                            resultCode = -1004;
                        }
                    }else {
                        resultCode = 200;
                    }
                } else {
                    resultCode = -1003;
                    errorMessage = (String)response.get("error");
                }
            }else{
                resultCode = (Integer)response.get("result");
                errorMessage = (String)response.get("error");
            }
        }else{
            if(!DisplayUtils.isNetworkAvailable(context)){
                resultCode = -1004;
            }else{
                resultCode = -1003;
            }
        }

    }
    @Override
    protected Void doInBackground(Void... voids) {
        fetch();
        return null;
    }

    /**
     * Each body item becomes a Route with address as its subtitle. images.app, distance and
     * categoria are optional, while id, title, address, latitude and longitude are required, and a
     * missing one ends the loop through the catch below.
     */
    public void parseMuseums(JSONObject payload){
        try {
            JSONArray body = payload.getJSONArray("body");
            museums = new ArrayList<>();
            for(int i=0; i<body.length(); i++)
            {
                JSONObject item = body.getJSONObject(i);
                long id = item.getLong("id");
                String title = item.getString("title");
                String subtitle =item.getString("address");
                String imageUrl = null;
                if(item.has("images")) {
                    JSONObject images = item.getJSONObject("images");
                    imageUrl = images.getString("app");
                }
                // A missing distance is passed on as -1.
                double distance = -1;
                if(item.has("distance"))
                    distance = item.getDouble("distance");
                // When present, categoria must carry all five fields, or the JSONException ends
                // parsing.
                Banner topic = null;
                if(item.has("categoria")){
                    JSONObject categoria = item.getJSONObject("categoria");
                    long categoiraId = categoria.getLong("id");
                    String categoriaName = categoria.getString("name");
                    String categoriaImage = categoria.getString("image");
                    String createdAt = categoria.getString("created_at");
                    String updatAt = categoria.getString("updated_at");
                    topic = new Banner(categoiraId, categoriaName, categoriaImage, createdAt, updatAt);
                }
                double lat = item.getDouble("latitude");
                double lng = item.getDouble("longitude");
                Route route = new Route(id, title, title, imageUrl, subtitle, topic, distance, false, lat, lng);
                // Linear scan by id: with excluded ids 3 and 7 and items 3 and 5, only item 5 is
                // added. The cost grows with the number of items times the number of excluded
                // entries.
                if(excludedMuseums!=null){
                    boolean found = false;
                    for(int j=0; j<excludedMuseums.size(); j++){
                        if(excludedMuseums.get(j).getId()==route.getId()){
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                        museums.add(route);
                }else
                    museums.add(route);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after fetch; with no context the result is dropped.
        if(this.context!=null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_AROUND_MUSEUMS");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            // The list goes out as a Serializable extra and is null on any non-200 result.
            intent.putExtra("items", museums);
            this.context.sendBroadcast(intent);
        }
    }
}
