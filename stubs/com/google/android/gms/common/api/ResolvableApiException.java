// Stand-in for Google Play services' ResolvableApiException: a failed call the user can resolve
// by starting the PendingIntent of its Status.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }

    public PendingIntent getResolution() {
        return getStatus().getResolution();
    }
}
