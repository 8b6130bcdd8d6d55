// Stand-in for Google Play Games' FriendsResolutionRequiredException: loading friends needs the
// user's consent, asked for by the resolution's PendingIntent (the stand-in never needs it).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class FriendsResolutionRequiredException extends ResolvableApiException {
    FriendsResolutionRequiredException(Status status) {
        super(status);
    }
}
