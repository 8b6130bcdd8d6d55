// Stand-in for Google Play services' GoogleSignInAccount: the signed-in account (never expires).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isExpired() {
        return false;
    }

    // "4/" and the id, display name and photo URL on three lines in URL-safe Base64, which the
    // FirebaseAuth stand-in reads back in signInWithCredential
    public String getServerAuthCode() {
        String account = id + "\n" + (displayName == null ? "" : displayName) + "\n" + (photoUrl == null ? "" : photoUrl);
        return "4/" + Base64.getUrlEncoder().withoutPadding().encodeToString(account.getBytes(StandardCharsets.UTF_8));
    }
}
