// Stand-in for firebase-iid (before 20.x): com.google.firebase.iid.FirebaseInstanceIdService.
// Nothing on the device refreshes the token, so onTokenRefresh is not called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
