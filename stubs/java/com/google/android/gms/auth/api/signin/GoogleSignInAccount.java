// Stand-in for Google sign-in's account, read from the extras of the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

public class GoogleSignInAccount {

    private final Bundle fields;

    GoogleSignInAccount(Bundle fields) {
        this.fields = fields;
    }

    public String getId() {
        return fields.getString("id");
    }

    /**
     * Ignores the options, unlike Google sign-in, which gives null unless the options requested an
     * ID token.
     */
    public String getIdToken() {
        return fields.getString("idToken");
    }

    public String getDisplayName() {
        return fields.getString("displayName");
    }

    public String getEmail() {
        return fields.getString("email");
    }

    public String getFamilyName() {
        return fields.getString("familyName");
    }

    public String getGivenName() {
        return fields.getString("givenName");
    }

    public Uri getPhotoUrl() {
        String photoUrl = fields.getString("photoUrl");
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getServerAuthCode() {
        return fields.getString("serverAuthCode");
    }
}
