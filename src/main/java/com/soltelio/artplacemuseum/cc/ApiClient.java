/*
 * The app's HTTP client for the backend API. Every call is addressed by its API name, appended to
 * the base URL setting (R.string.api_base_url). Reads go out as GET with a query string and their
 * answers are kept in the RequestCache, so that a read that fails on the network falls back to the
 * last answer; writes go out as a POST form. The answer map holds "result" (the HTTP status, or the
 * server's own "code", or -1000 for a network error and -1001 for a timeout), "payload" (the parsed
 * JSON object) and "error" (only when the server sent one).
 */
package com.soltelio.artplacemuseum.cc;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;

import com.soltelio.artplacemuseum.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ApiClient {

	public static final int IO_ERROR = -1000;
	public static final int TIMEOUT = -1001;
	private static final int DEFAULT_TIMEOUT = 15000;

	/**
	 * Calls the API and returns its answer map (see above).
	 *
	 * @param timeout    connect and read timeout in ms, -1 for the default
	 * @param cacheOnly  answer from the cache alone, without asking the server
	 * @param signature  request signature sent as "signature", "" for none
	 * @param read       a read: GET, cached, and answered from the cache when the network fails
	 */
	public static Map<String, Object> execute(Context context, Application application, String apiName,
			ContentValues params, int timeout, boolean cacheOnly, String signature, boolean read) {
		ContentValues values = new ContentValues(params);
		if (signature != null && !signature.isEmpty()) values.put("signature", signature);
		RequestCache cache = new RequestCache(context);
		String key = DisplayUtils.md5Hex(apiName + "?" + encode(values));
		CacheRecord cached = read ? cache.findRequest(key) : null;
		if (cacheOnly) return cached == null ? null : answer(200, cached.getResponse());

		try {
			HttpURLConnection conn = openWithMethod(context, apiName, values, read ? "GET" : "POST",
					timeout < 0 ? DEFAULT_TIMEOUT : timeout);
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? "" : DisplayUtils.readText(in);
			String authorization = conn.getHeaderField("Authorization");
			if (authorization != null) AppUtils.saveAccessToken(context, authorization);
			conn.disconnect();
			Map<String, Object> answer = answer(code, body);
			if (read && DisplayUtils.isSuccessCode(code) && !answer.containsKey("error")) {
				CacheRecord record = new CacheRecord(context, key, body);
				if (cached == null) cache.insertRequest(record); else cache.updateRequest(record);
			}
			return answer;
		} catch (SocketTimeoutException e) {
			DisplayUtils.logMessage("timeout on " + apiName);
			return cached != null ? answer(200, cached.getResponse()) : failure(TIMEOUT);
		} catch (Exception e) {
			DisplayUtils.logMessage("no answer for " + apiName + ": " + e);
			return cached != null ? answer(200, cached.getResponse()) : failure(IO_ERROR);
		}
	}

	/** Opens the call with the given method (the request is sent; the caller reads the answer). */
	public static HttpURLConnection openWithMethod(Context context, String apiName, ContentValues params,
			String method) throws IOException, PackageManager.NameNotFoundException {
		return openWithMethod(context, apiName, params, method, DEFAULT_TIMEOUT);
	}

	private static HttpURLConnection openWithMethod(Context context, String apiName, ContentValues params,
			String method, int timeout) throws IOException, PackageManager.NameNotFoundException {
		ContentValues values = new ContentValues(params);
		// Every call says which app version asks, and who asks when a user is logged in
		values.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		if (!values.containsKey("access_token") && DisplayUtils.hasAccessToken(context)) {
			values.put("access_token", DisplayUtils.getAccessToken(context));
		}
		String query = encode(values);
		String url = context.getString(R.string.api_base_url) + apiName;
		boolean get = method.equals("GET");
		HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Accept", "application/json");
		if (!get) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		return conn;
	}

	private static Map<String, Object> answer(int code, String body) {
		Map<String, Object> answer = failure(code);
		try {
			JSONObject payload = new JSONObject(body);
			answer.put("payload", payload);
			if (payload.has("code")) answer.put("result", payload.getInt("code"));
			if (payload.has("error")) answer.put("error", payload.getString("error"));
		} catch (JSONException e) {
			answer.put("error", body);
		}
		return answer;
	}

	private static Map<String, Object> failure(int code) {
		Map<String, Object> answer = new HashMap<>();
		answer.put("result", code);
		return answer;
	}

	private static String encode(ContentValues values) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String name : new java.util.TreeSet<>(values.keySet())) {
				if (sb.length() > 0) sb.append('&');
				Object value = values.get(name);
				sb.append(URLEncoder.encode(name, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
