// Stand-in for Google sign-in's client: the intent of the sign-in screen, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private static final String TAG = GoogleSignInClient.class.getSimpleName();

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage("com.google.android.gms");
        intent.putExtra("requestEmail", options.email);
        intent.putExtra("serverClientId", options.serverClientId);
        return intent;
    }

    public Task<Void> signOut() {
        // Only logs and gives a finished empty task; the library's signOut also clears the
        // signed-in account.
        Log.i(TAG, "signOut.");
        return new Task<>(null, null);
    }
}
