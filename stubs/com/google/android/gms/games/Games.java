// Stand-in for Google Play Games' Games: hands out the in-memory clients for a signed-in account.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount signInAccount) {
        return new LeaderboardsClient(signInAccount);
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount signInAccount) {
        return new PlayersClient(signInAccount);
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount signInAccount) {
        return new SnapshotsClient(signInAccount);
    }
}
