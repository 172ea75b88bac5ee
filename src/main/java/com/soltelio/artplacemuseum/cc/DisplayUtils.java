/*
 * Static helpers shared by the app's screens, mostly for turning server JSON into model objects
 * and for common UI, preference, network and permission checks. parsePath builds a whole Path2
 * from one JSON object and calls parsePointOfInterest for each point of interest on every track.
 * captureScreen, blurBitmap and createBlurredBackground run in that order to make a blurred copy
 * of the current screen for use as a background. The access-token helpers all read the
 * "preferences" file and treat a stored value of "dummy", or a missing key, as having no token.
 */
package com.soltelio.artplacemuseum.cc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.model.City;
import app.model.Label;
import app.model.Link;
import app.model.Link2;
import app.model.Path2;
import app.model.Route;
import app.model.Tag;
import app.model.Track;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.soltelio.artplacemuseum.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLog;

public class DisplayUtils {

	/**
	 * Reads only id, title and the optional images.app URL, and returns null instead of throwing
	 * when any of these is malformed.
	 */
	public static Route parsePointOfInterest(JSONObject poi_json){
		try {
			long id = poi_json.getInt("id");
			String name = poi_json.getString("title");
			String image_url = null;
			if (poi_json.has("images")){
				image_url = poi_json.getJSONObject("images").getString("app");
			}
			return new Route(id, name,image_url);
		}
			catch (JSONException ex){
				ex.printStackTrace();
				return null;
		}
	}


	/**
	 * Unlike parsePointOfInterest, errors here propagate as JSONException, so a missing required
	 * key such as "id", "name" or "tracks" aborts the whole parse.
	 */
	public static Path2 parsePath(JSONObject path_json, boolean isMapped) throws JSONException {

		int path_id = path_json.getInt("id");
		String path_name = path_json.getString("name");

		//DESCRIPTION
		JSONArray path_json_array = null;
		ArrayList<Link> path_description = null;
		// A description is parsed only when present, not JSON null and not the literal text "[]";
		// otherwise path_description stays null rather than an empty list.
		if (path_json.has("description") && !path_json.isNull("description") && !path_json.getString("description").equals("[]")){
			path_json_array = path_json.getJSONArray("description");
			path_description = new ArrayList<>();
			for (int i=0; i < path_json_array.length(); i++){
				JSONObject p_json = path_json_array.getJSONObject(i);
				String desc_title = p_json.getString("title");
				String desc_object = p_json.getString("content");
				path_description.add(new Link(desc_title, desc_object));

		}
	}

		// Images, logos, website and the social list default to empty values rather than null when
		// their keys are absent.
		String image_url = "";
		if (path_json.has("images")){
			image_url = path_json.getJSONObject("images").getString("app");
		}

		JSONArray tracks_json = path_json.getJSONArray("tracks");

		ArrayList<Track> tracks = new ArrayList<>();
		// The path's elevation range folds over all tracks. For example, tracks with (min 300, max
		// 900) and (min 150, max 1200) give a path min of 150 and max of 1200. With no tracks the
		// path keeps min 10000 and max 0.
		int min_elevation_path, max_elevation_path = 0;
		min_elevation_path = 10000;
		int tot_length_path = 0;
		for (int i=0; i<tracks_json.length(); i++){
			JSONObject track_json = tracks_json.getJSONObject(i);
			ArrayList<Route> pois = new ArrayList<>();
			int id_track = track_json.getInt("id");
			int id_path = track_json.getInt("path_id");
			if (track_json.has("poi")){
				JSONArray jpoi = track_json.getJSONArray("poi");
				for (int j=0; j<jpoi.length(); j++){
					JSONObject jj =  jpoi.getJSONObject(j);
					Route poi = parsePointOfInterest(jj);
					// A null from parsePointOfInterest for a malformed entry is added to the list
					// as is.
					pois.add(poi);
				}

			}
			int min_elevation = track_json.getInt("min_elevation");
			int max_elevation = track_json.getInt("max_elevation");
			int length = track_json.getInt("length");
			String name = track_json.getString("name");
			ArrayList<Link> desc = null;
			// A track description is parsed only when the key exists, is not JSON null and is not
			// an empty string; otherwise desc stays null.
			if (track_json.has("description") && !track_json.isNull("description") && !track_json.getString("description").equals("")){
				JSONArray jdesc = track_json.getJSONArray("description");
				desc = new ArrayList<>();
				for (int j=0; j < jdesc.length(); j++){
					JSONObject jd = jdesc.getJSONObject(j);
					String desc_title = jd.getString("title");
					String desc_content = jd.getString("content");
					desc.add(new Link(desc_title, desc_content));
				}
			}
			String logo = "";
			if (track_json.has("logos")){
				logo = track_json.getJSONObject("logos").getString("app");
			}
			tot_length_path += length;
			JSONArray trackpoints = null;
			ArrayList<LatLng> points = new ArrayList<>();

			// When isMapped is true, the "trackpoints" key is not read at all and each track gets
			// an empty point list.
			if (!isMapped){
				trackpoints = track_json.getJSONArray("trackpoints");
				for (int k=0; k < trackpoints.length(); k++){
					JSONObject point_json = trackpoints.getJSONObject(k);
					double latitude = point_json.getDouble("lat");
					double longitude = point_json.getDouble("lng");
					points.add(new LatLng(latitude, longitude));
				}
			}

			if (max_elevation_path < max_elevation){ max_elevation_path = max_elevation;}
			if (min_elevation_path > min_elevation){ min_elevation_path = min_elevation;}
			tracks.add(new Track(id_track, id_path, name, desc, logo, pois, max_elevation, min_elevation, length, points));
		}
		City city = null;
		ArrayList <Link2> path_socials = new ArrayList<>();

		if (path_json.has("socials")){
			JSONArray socials_json = path_json.getJSONArray("socials");
			for (int i=0; i < socials_json.length(); i++){
				JSONObject jobj = socials_json.getJSONObject(i);
				String name = jobj.getString("name");
				String url = jobj.getString("link");
				String image_social = jobj.getString("image");
				path_socials.add(new Link2(name, url, image_social));
			}
		}

		ArrayList<Tag> tags = new ArrayList<>();
		ArrayList<Label> emails = new ArrayList<>();

		// Only the first entry of the "phone" and "email" arrays is kept, each paired with the
		// path name, and City always gets two lists, which may be empty.
		if (path_json.has("phone")) {
			JSONArray phones = path_json.getJSONArray("phone");
			if (phones.length() != 0){
				JSONObject jo = phones.getJSONObject(0);
				String number = jo.getString("number");
				tags.add(new Tag(path_name, number));
			}
		}
		if (path_json.has("email")){
			JSONArray emails_j = path_json.getJSONArray("email");
			if (emails_j.length() != 0){
				JSONObject j_obj = emails_j.getJSONObject(0);
				String email = j_obj.getString("email");
				emails.add(new Label(path_name, email));
			}
		}
		city = new City(tags, emails);
		// A distance of -1 means the JSON carried no "distance" key.
		double distance = -1;
		if (path_json.has("distance")){
			distance = path_json.getDouble("distance");
		}
		String website = "";
		if (path_json.has("website")){
			website = path_json.getString("website");
		}
		return new Path2(path_id, path_name, path_description, image_url, distance, max_elevation_path, min_elevation_path, tot_length_path, tracks, path_socials, city, website);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode){
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void requestFragmentPermissions(Fragment fragment, String[] permissions, int requestCode){
		fragment.requestPermissions(permissions, requestCode);
	}

	public static void showAlert(final Activity activity, String message){
		// The dialog is skipped for a null or finishing activity, and it cannot be cancelled by
		// back or an outside tap, so the OK button is the only way to close it.
		if ((activity != null) && ! activity.isFinishing()){
			new AlertDialog.Builder( activity)
				.setMessage( message)
				.setCancelable( false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				})
			.create().show();
		} }

	public static void showToast(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showAlertAndFinish(final Activity activity, String message){
		if ((activity != null) && ! activity.isFinishing()){
			new AlertDialog.Builder( activity)
				.setMessage( message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						// The activity is finished only after the user presses OK, never when the
						// dialog appears.
						activity.finish();
					}
				})
				.create().show();
		}
	}

	public static Bitmap captureScreen(Activity activity){
		// The decor view's drawing cache gives a bitmap of the whole window, and it is destroyed
		// only after the scaled copy has been made from it.
		View v = activity.getWindow().getDecorView();
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Bitmap b = v.getDrawingCache();

		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int width = getScreenWidth(activity);
		int height = getScreenHeight(activity);
		// The capture is scaled to half the display size in each direction. For example, a 1080 by
		// 1920 display gives a 540 by 960 bitmap.
		Bitmap finalBitmap = Bitmap.createScaledBitmap(b, width/2, height/2, true);
		v.destroyDrawingCache();
		return finalBitmap;
	}

	public static BitmapDescriptor createMarkerIcon(Context context, int resId, int color){
		Drawable vectorDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId));
		// The cast requires resId to refer to a shape drawable; any other drawable type throws
		// ClassCastException here.
		GradientDrawable rd = (GradientDrawable) vectorDrawable;
		int strokeWidth = 5;
		// The shape is outlined with a 5 pixel stroke in the given color before being drawn into
		// an ARGB_8888 bitmap at its intrinsic size.
		rd.setStroke(strokeWidth,color);
		vectorDrawable.setBounds(0,0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
		Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		vectorDrawable.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bm);

	}

	@SuppressLint("NewApi")
	public static Bitmap blurBitmap(Context context, Bitmap toBlur){
		Bitmap origin = Bitmap.createBitmap(toBlur);
		Bitmap blurredBitmap = Bitmap.createBitmap(origin);
		RenderScript rs = RenderScript.create(context);
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, origin);
		Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);
		// 25 is the largest radius the intrinsic blur accepts.
		theIntrinsic.setRadius(25f);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(blurredBitmap);
		// The RenderScript context is destroyed on every call, so each blur creates and releases
		// its own context.
		rs.destroy();
		return blurredBitmap;
	}

	public static String readStream(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// A newline follows every line, including the last, so text without a trailing newline
			// gains one. Bytes are decoded with the platform default charset.
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	public static File createImageFile(){
		// The name takes the form JPEG_ followed by date and time, then an underscore;
		// createTempFile appends a unique number and the ".jpg" suffix. The file goes in the
		// shared DCIM directory, and null is returned if creation fails.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if ( !storageDir.exists() ){
			storageDir.mkdirs();
		}
		File image = null;
		try{
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
		} catch (IOException ex){
			ex.printStackTrace();
		}
		return image;
	}

	public static void logMessage(String message){
		AppLog.log("AMUSEUM "+message);
	}

	public static String md5Hex (String message) {
		MessageDigest md;
		byte[] md5 = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md5 = md.digest(message.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		// Each digest byte becomes exactly two lowercase hex digits, giving 32 characters. For
		// example, byte 0x0A is 10, below 0x10, so it becomes "0a", and byte -1 masks to 255 and
		// becomes "ff".
		StringBuilder hex = new StringBuilder(md5.length * 2);
		for (byte b : md5) {
			int i = (b & 0xFF);
			if (i < 0x10) hex.append('0');
			hex.append(Integer.toHexString(i));
		}
		return hex.toString();
	}

	/**
	 * The signature sent with a request: the md5 of the api name. The server does not verify it.
	 */
	public static String getSignature(String apiName) {
		return md5Hex(apiName);
	}

	public static String readText(InputStream inputStream) throws Exception {
		return readStream(inputStream);
	}

	public static String getAccessToken(Context context){
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return preferences.getString("access_token", "dummy");
	}

	public static boolean hasAccessToken(Context context){
		// "dummy" is the default from getAccessToken, so a missing token and a stored "dummy" both
		// count as no token.
		return !getAccessToken(context).equals("dummy");
	}

	public static AlertDialog.Builder createAlertBuilder(Activity activity, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Only the message is set and cancelling is disabled; the caller adds buttons and shows
		// the dialog.
		builder.setMessage(message).setCancelable(false);
		return builder;
	}

	public static boolean isTouchInsideView(MotionEvent ev, View view){
		boolean isInside = false;
		int viewcoordinates[] = new int[2];
		view.getLocationOnScreen(viewcoordinates);
		int width = view.getWidth();
		int height = view.getHeight();
		float x = ev.getRawX();
		float y = ev.getRawY();
		// The raw screen coordinates of the event are compared with the view's on-screen box using
		// strict inequalities, so edge pixels count as outside. For example, a 50 by 40 view at
		// (100, 200) accepts x strictly between 100 and 150 and y strictly between 200 and 240.
		if ((x > viewcoordinates[0]) && (x < viewcoordinates[0] + width) && (y > viewcoordinates[1]) && (y < viewcoordinates[1] + height)) {
			isInside = true;
		}
		return isInside;
	}

	public static Drawable createBlurredBackground(Activity activity){
		Bitmap screen = captureScreen(activity);
		Bitmap blurred = blurBitmap (activity, screen);
		// The unblurred capture is recycled as soon as the blur is done, so only the blurred
		// bitmap is held by the returned drawable.
		screen.recycle();
		System.gc();
		return new BitmapDrawable(activity.getResources(), blurred);
	}

	public static int randomColor(){
		Random rnd = new Random();
		return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
	}

	public static int getScreenHeight(Context context){
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		return display.getHeight();
	}

	public static boolean isAccessTokenPresent(Context context){
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return !preferences.getString("access_token", "dummy").equals("dummy");
	}

	public static int getScreenWidth(Context context){
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		return display.getWidth();
	}

	public static SharedPreferences getPreferences(Context context){
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPreferencesEditor(Context context){
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// The system dimension resource is looked up by name, and the result is 0 when it cannot
		// be found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private static boolean isSdkVersionInRange(int minSdk, int maxSdk) {
		final int sdk = Build.VERSION.SDK_INT;
		// Both bounds are inclusive.
		return (sdk >= minSdk) && (sdk <= maxSdk);
	}

	public static boolean isSamsungLegacyDevice() {
		// True only for devices whose manufacturer string matches "samsung" in any case and that
		// run API level 21 or 22.
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
			isSdkVersionInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	public static boolean hasNonNullKey(JSONObject jsonObject, String key) {
		return jsonObject.has(key) && !jsonObject.isNull(key);
	}

	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network counts, whether or not it is connected.
		return activeNetworkInfo != null;
	}

	public static boolean isWifiConnected(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnected();
	}

	public static boolean hasPermission(Activity activity, String permission){
		boolean granted = true;
		// Below API 23, permissions are granted at install time, so the check is skipped and true
		// is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			granted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
		} return granted;
	}

	public static boolean isSuccessCode(int sc){
		// Codes 200 through 399 count as success. For example, 304 gives true and 400 gives false.
		return (sc < 400 && sc >= 200);
	}
}
