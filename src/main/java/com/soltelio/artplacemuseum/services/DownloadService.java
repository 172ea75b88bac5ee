package com.soltelio.artplacemuseum.services;

import android.app.IntentService;
import android.content.Intent;

import app.model.Poi;

import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;

import java.util.ArrayList;

/**
 * Started by WifiBRec when downloads are allowed again: runs the queued downloads (file
 * "downloadTodo") in the background and clears the queue.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<Poi> todo = AppUtils.loadDownloadTodo(this);
        if (!todo.isEmpty()) {
            ((MuseumSingleton) getApplication()).downloadMuseumsInBackground(this, todo);
            deleteFile("downloadTodo");
        }
    }
}
