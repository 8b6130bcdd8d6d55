// Stand-in for Google Play services' GoogleSignInApi: reads the sign-in screen's result Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
