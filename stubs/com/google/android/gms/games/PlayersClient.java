// Stand-in for Google Play Games' PlayersClient: the current player is the signed-in account (its
// id is the player id); the stand-in knows no friends.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        Player player = new Player() {
            @Override
            public String getPlayerId() {
                return account.getId();
            }

            @Override
            public String getDisplayName() {
                return account.getDisplayName();
            }

            @Override
            public Uri getIconImageUri() {
                return account.getPhotoUrl();
            }
        };
        return Tasks.forResult(player);
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(new ArrayList<>()), false));
    }

    public Task<Intent> getCompareProfileIntent(String otherPlayerId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_PROFILE").putExtra("playerId", otherPlayerId));
    }
}
