// Stand-in for Google Play services' GoogleAuthUtil: the token is derived from the account name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        if (account == null) {
            throw new GoogleAuthException("No account");
        }
        return "google-token-" + account.name;
    }
}
