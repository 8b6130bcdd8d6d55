// Stand-in for Firebase Auth's PlayGamesAuthProvider: makes a credential from the server auth code
// of a Play Games sign-in.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    private PlayGamesAuthProvider() {
    }

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
