package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.text.format.Time;

import com.soltelio.artplacemuseum.R;

public class CacheRecord {
    private String label;
    private String timestamp;
    private String detail;

    public CacheRecord(Context context, String label, String detail) {
        Time now = new Time();
        now.set(System.currentTimeMillis());
        this.timestamp = now.format(context.getString(R.string.timestamp_pattern));
        this.label = label;
        this.detail = detail;
    }

    public CacheRecord(Context context, String label, String timestamp, String detail) {
        this.timestamp = timestamp;
        this.label = label;
        this.detail = detail;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }
}
