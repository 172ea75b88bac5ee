/*
 * Loads the paths inside a map bounding box from the getAroundPaths API, filters out those the
 * caller already holds, and broadcasts the remaining Path2 list with a result code. The flow
 * matches the museums lookup. doInBackground calls fetch, which builds the request, maps the
 * response to a code and, on a clean success, has parsePaths fill the paths field. onPostExecute
 * then sends that field. Turning each JSON item into a Path2 is left to DisplayUtils.parsePath.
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

import app.model.Path2;

public class GetAroundPathsTask extends AsyncTask<Void, Void, Void> {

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
     * A value of -1 marks an unknown position coordinate.
     */
    private double latitude;
    private double longitude;

    private ArrayList<Path2> paths;
    /**
     * Paths whose ids match entries here are skipped; null disables the filter.
     */
    private ArrayList<Path2> excludedPaths;

    public GetAroundPathsTask(Context context, Application application, double latitude, double longitude, double latitudeSW, double longitudeSW, double latitudeNE, double longitudeNE, ArrayList<Path2> excludedPaths){
        this.context = context;
        this.application = application;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeSW = latitudeSW;
        this.longitudeSW = longitudeSW;
        this.latitudeNE = latitudeNE;
        this.longitudeNE = longitudeNE;
        this.excludedPaths = excludedPaths;
    }

    public void fetch(){
        String apiName = "getAroundPaths";
        String sign = DisplayUtils.getSignature(apiName);
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("latitudeSW", Double.toString(latitudeSW));
        params.put("longitudeSW",  Double.toString(longitudeSW));
        params.put("latitudeNE", Double.toString(latitudeNE));
        params.put("longitudeNE", Double.toString(longitudeNE));
        // Both coordinates must differ from -1; if either one is -1, neither is sent.
        if(latitude!=-1 && longitude!=-1) {
            params.put("latitude", Double.toString(latitude));
            params.put("longitude", Double.toString(longitude));
        }
        response = ApiClient.execute(context, application, apiName, params, -1, false, sign, true);
        if(response!=null){
            if( DisplayUtils.isSuccessCode((Integer)response.get("result"))){
                if (!response.containsKey("error")) {
                    // paths is null only when the body array cannot be read. A JSONException
                    // partway through keeps the paths already added and leads to 200.
                    parsePaths((JSONObject)response.get("payload"));
                    if(paths==null){
                        // As in the null-response branch: -1003 with network, -1004
                        // without it.
                        if(DisplayUtils.isNetworkAvailable(context)){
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

    public void parsePaths(JSONObject payload){
        try {
            JSONArray body = payload.getJSONArray("body");
            // The list is created only after the body array is read. That lets fetch tell an
            // unreadable payload (null, mapped to -1003 or -1004) from an empty one (200 with no
            // items).
            paths = new ArrayList<>();
            for(int i=0; i<body.length(); i++)
            {
                JSONObject item = body.getJSONObject(i);
                Path2 path = DisplayUtils.parsePath(item, false);
                if(excludedPaths!=null){
                    boolean found = false;
                    for(int j=0; j<excludedPaths.size(); j++){
                        // Compares ids one by one and stops at the first match: excluded ids 2 and
                        // 9 against items 2, 4 and 9 keep only item 4.
                        if(excludedPaths.get(j).getId()==path.getId()){
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                        paths.add(path);
                }else
                    paths.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // No context means no broadcast, so the fetched list is discarded.
        if(this.context!=null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_AROUND_PATHS");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            // Sent as a Serializable extra; it is null whenever the result code is not 200.
            intent.putExtra("items", paths);
            this.context.sendBroadcast(intent);
        }
    }
}
