// Stand-in for Google Play services' GoogleSignIn: reads the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    // String extras of the result: the account name, or why sign-in failed.
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_ERROR = "error";

    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /** An "error" extra: failed; null data or no account: cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            return Task.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_FAILED));
        }
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null) {
            return Task.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        lastSignedInAccount = new GoogleSignInAccount(new Account(name, "com.google"));
        return Task.forResult(lastSignedInAccount);
    }
}
