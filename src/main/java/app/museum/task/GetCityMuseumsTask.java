/*
 * Loads one page of museums for a city, with a per-city file in app storage as an offline
 * fallback, and broadcasts the list with a result code. doInBackground checks connectivity first.
 * Offline, it reads the list back with loadFromCache. Online, it calls fetch, which requests the
 * page, has parseMuseums fill museums and imageUrls, writes the list to the cache file with
 * saveCache, and hands the image URLs to the application for background download. onPostExecute
 * sends the museums field, which may come from either source.
 */
package app.museum.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soltelio.artplacemuseum.cc.ApiClient;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Route;

public class GetCityMuseumsTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Application application;

    private Map<String, Object> response;
    private int resultCode = -1003;
    private String errorMessage;

    private long cityId;
    private int skip;
    private int take;

    private double latitude;
    private double longitude;

    private ArrayList<Route> museums;
    private ArrayList<String> imageUrls;

    /**
     * The constructor adds the city id as a suffix, so city 12 uses dataHomeElementsMuseums12 and
     * each city has its own cache file.
     */
    private String cacheFileName = "dataHomeElementsMuseums";

    public GetCityMuseumsTask(Context context, Application application, long cityId, int skip, int take, double latitude, double longitude){
        this.context = context;
        this.application = application;
        this.cityId = cityId;
        this.skip = skip;
        this.take = take;
        this.latitude = latitude;
        this.longitude = longitude;
        this.cacheFileName = this.cacheFileName+Long.toString(cityId);
    }

    /**
     * Serializes the whole museums list into the private file and replaces any earlier content, so
     * the cache holds only the most recent page fetched for the city, whatever its skip and take.
     * Write errors are printed and otherwise ignored.
     */
    private void saveCache(Context context){
        try {
            FileOutputStream outStream = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream);
            objectOutputStream.writeObject(this.museums);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void fetch(){
        String apiName = "getCityMuseums";
        String sign = DisplayUtils.getSignature(apiName);
        ContentValues params = new ContentValues();
        params.put("os", "android");
        params.put("city_id", Long.toString(cityId));
        params.put("skip", Integer.toString(skip));
        params.put("take", Integer.toString(take));
        params.put("type", "museum");
        // The position goes out only when neither coordinate equals -1.
        if(latitude!=-1 && longitude!=-1) {
            params.put("latitude", Double.toString(latitude));
            params.put("longitude", Double.toString(longitude));
        }
        response = ApiClient.execute(context, application, apiName, params, -1, false, sign, true);
        if(response!=null){
            if( DisplayUtils.isSuccessCode((Integer)response.get("result"))){
                if (!response.containsKey("error")) {
                    parseMuseums((JSONObject)response.get("payload"));
                    // Either way resultCode ends at -1003: offline it is set here, and online the
                    // initial -1003 is kept.
                    if(museums==null){
                        if (!DisplayUtils.isNetworkAvailable(context))
                            resultCode = -1003;
                    }else {
                        resultCode = 200;
                        // The cache is written before the download starts, and only for a parsed
                        // list. The cast below requires the Application passed in to be a
                        // MuseumSingleton and throws otherwise.
                        saveCache(context);
                        ((MuseumSingleton)application).downloadFilesInBackground(context,imageUrls);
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
        // Connectivity decides the source: the cache is read only while offline, and an online run
        // never reads it.
        if (!DisplayUtils.isNetworkAvailable(context))
            return loadFromCache(context);
        else
            fetch();
        return null;
    }

    /**
     * The catch order matters. FileNotFoundException, InvalidClassException and
     * StreamCorruptedException are all IOExceptions, so they must come before the IOException
     * handler to get their own outcomes (-1004, -1081, a fresh fetch).
     */
    private Void loadFromCache(Context context){
        try {
            FileInputStream reader = context.openFileInput(cacheFileName);
            ObjectInputStream objectInputStream = new ObjectInputStream(reader);
            // The cast is unchecked, so the element types are not verified here.
            museums = (ArrayList<Route>) objectInputStream.readObject();
            // Set before close; if close throws, the IOException handler turns it into -1003 while
            // museums keeps the loaded list.
            resultCode = 200;
            objectInputStream.close();
        } catch (FileNotFoundException e) {
            //if no file saved face error
            resultCode = -1004;
        }catch (InvalidClassException e) {
            resultCode = -1081;
        } catch (StreamCorruptedException e) {
            fetch();//Loading fails, therefore execute fetch
        } catch (IOException e) {
            resultCode = -1003;
        } catch (ClassNotFoundException e) {
            fetch();//Loading fails, therefore execute fetch
        }
        return null;
    }

    public void parseMuseums(JSONObject payload){
        try {
            JSONArray body = payload.getJSONArray("body");
            museums = new ArrayList<>();
            // imageUrls collects only items that have images, so it can be shorter than museums.
            // Both lists stay null if the body array cannot be read.
            imageUrls = new ArrayList<>();
            for(int i=0; i<body.length(); i++)
            {
                JSONObject item = body.getJSONObject(i);
                long id = item.getLong("id");
                String title = item.getString("title");
                // The subtitle is optional here and stays null when the item has none.
                String subtitle = null;
                if (item.has("subtitle"))
                    subtitle =item.getString("subtitle");
                String imageUrl = null;
                if(item.has("images")) {
                    JSONObject images = item.getJSONObject("images");
                    imageUrl = images.getString("app");
                    imageUrls.add(imageUrl);
                }
                double distance = -1;
                if(item.has("distance"))
                    distance = item.getDouble("distance");
                Route museum = new Route(id, title, subtitle, imageUrl, "", distance, false);
                museums.add(museum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(this.context!=null) {
            Intent intent = new Intent("com.soltelio.artplacemuseum.ACTION_GET_CITY_MUSEUMS");
            intent.setPackage("com.soltelio.artplacemuseum");
            intent.putExtra("result", resultCode);
            intent.putExtra("error", errorMessage);
            // Sent under the key museums; it may be a cached list, a fresh page, or null on
            // failure.
            intent.putExtra("museums", museums);
            this.context.sendBroadcast(intent);
        }
    }
}
