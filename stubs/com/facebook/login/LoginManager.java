/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here). A login starts Facebook's
 * login activity for result; that activity answers RESULT_OK with the extras access_token and
 * user_id (or error), or RESULT_CANCELED. The result, passed on through the CallbackManager,
 * makes the token current and tells the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_ERROR = "error";
    private static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String token = (data == null) ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || token == null) {
                    callback.onError(new FacebookException((data == null) ? "No login result" : data.getStringExtra(EXTRA_ERROR)));
                } else {
                    AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
