/*
 * Holds one cached response with the key it is stored under and the time it was recorded; the
 * three-argument constructor stamps a new record with the current time, while the four-argument
 * one rebuilds a record from a timestamp already stored.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.text.format.Time;

import com.soltelio.artplacemuseum.R;

public class CacheRecord {
    private String md5;
    private String timestamp;
    private String response;

    public CacheRecord(Context context, String md5, String response) {
        Time now = new Time();
        now.set(System.currentTimeMillis());
        this.timestamp = now.format(context.getString(R.string.timestamp_pattern));
        this.md5 = md5;
        this.response = response;
    }

    public CacheRecord(Context context, String md5, String timestamp, String response) {
        this.timestamp = timestamp;
        this.md5 = md5;
        this.response = response;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getMd5() {
        return md5;
    }

    public String getResponse() {
        return response;
    }
}
