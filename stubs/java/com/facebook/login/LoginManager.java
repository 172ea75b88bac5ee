// Stand-in for facebook-login: com.facebook.login.LoginManager.
// logInWithReadPermissions starts the host's login screen: an activity intent with action
// "com.facebook.login.LOGIN" and extra "permissions" (ArrayList<String>), for result under the
// real request code 64206. The host answers with RESULT_CANCELED (onCancel), or RESULT_OK and
// extras "access_token" (String: onSuccess) or "error" (String: onError).
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null)
                    callback.onCancel();
                else if (data.hasExtra("error"))
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                else
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"))));
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.login.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null)
                callback.onError(new FacebookException("Log in attempt failed: no login activity"));
        }
    }
}
