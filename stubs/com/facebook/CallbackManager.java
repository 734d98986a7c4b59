// Stand-in for the Facebook SDK's CallbackManager: hands the login result to the callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** False if the result is not a login result or no callback is registered. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!FacebookSdk.isFacebookRequestCode(requestCode) || callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        String error = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ERROR);
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException(error != null ? error : "Login failed"));
        }
        return true;
    }
}
