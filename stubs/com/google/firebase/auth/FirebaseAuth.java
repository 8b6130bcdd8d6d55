// Stand-in for Firebase Auth's FirebaseAuth: a sign-in service for this process that signs in the
// user of the Play Games account a credential came from.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // The stand-in GoogleSignInAccount's server auth code is "4/" and, in URL-safe Base64, the
    // account's id, display name and photo URL on three lines. The user's uid is fixed by the id.
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] account;
        try {
            String code = credential.serverAuthCode.substring(2);
            account = new String(Base64.getUrlDecoder().decode(code), StandardCharsets.UTF_8).split("\n", -1);
        } catch (RuntimeException e) {
            account = new String[0];
        }
        if (account.length != 3) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed"));
        }
        String uid = UUID.nameUUIDFromBytes(("playgames:" + account[0]).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid, account[1].isEmpty() ? null : account[1],
                account[2].isEmpty() ? null : Uri.parse(account[2]));
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
