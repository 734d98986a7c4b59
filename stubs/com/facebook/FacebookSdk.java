// Stand-in for the Facebook SDK's FacebookSdk: knows the login stand-in's request code.
package com.facebook;

public final class FacebookSdk {
    public static final int LOGIN_REQUEST_CODE = 64206;

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode == LOGIN_REQUEST_CODE;
    }
}
