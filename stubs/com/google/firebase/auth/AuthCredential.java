// Stand-in for Firebase Auth's AuthCredential: here always a Play Games credential, holding the
// server auth code it was made from.
package com.google.firebase.auth;

public class AuthCredential {
    final String serverAuthCode;

    AuthCredential(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }
}
