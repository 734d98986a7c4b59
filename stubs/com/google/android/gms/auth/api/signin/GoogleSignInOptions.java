// Stand-in for Google Play services' GoogleSignInOptions: the builder accepts and ignores options.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {}

        public Builder requestId() { return this; }

        public Builder requestEmail() { return this; }

        public Builder requestIdToken(String serverClientId) { return this; }

        public GoogleSignInOptions build() { return DEFAULT_SIGN_IN; }
    }
}
