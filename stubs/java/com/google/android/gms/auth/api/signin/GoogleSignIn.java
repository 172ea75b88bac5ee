// Stand-in for play-services-auth: com.google.android.gms.auth.api.signin.GoogleSignIn.
// The sign-in screen is the host's: it answers the intent of GoogleSignInClient.getSignInIntent()
// with a result intent whose extras are "idToken" (String, the account's ID token) and, for a
// failed or cancelled sign-in, "statusCode" (int, e.g. 12501 cancelled; absent or 0 = signed in).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null)
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        int statusCode = data.getIntExtra("statusCode", 0);
        if (statusCode != 0)
            return Tasks.forException(new ApiException(new Status(statusCode)));
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("idToken")));
    }
}
