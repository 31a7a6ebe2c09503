// Stand-in for Google sign-in's status codes.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {

    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_FAILED: return "A non-recoverable sign in failure occurred";
            case SIGN_IN_CANCELLED: return "Sign in action cancelled";
            // The library names the common status codes too, where this stub gives "unknown status
            // code".
            default: return "unknown status code: " + statusCode;
        }
    }
}
