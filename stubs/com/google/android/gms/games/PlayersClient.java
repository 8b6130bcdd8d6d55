// Stand-in for Google Play Games' PlayersClient: the current player is the signed-in account (its
// id is the player id); the friends are the other players that the service has met in this
// process, every account whose player was read here.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayersClient {
    private static final Map<String, Player> PLAYERS = new LinkedHashMap<>();

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        final GoogleSignInAccount current = account;
        Player player = new Player() {
            @Override
            public String getPlayerId() {
                return current.getId();
            }

            @Override
            public String getDisplayName() {
                return current.getDisplayName();
            }

            @Override
            public Uri getIconImageUri() {
                return current.getPhotoUrl();
            }
        };
        synchronized (PLAYERS) {
            PLAYERS.put(current.getId(), player);
        }
        return Tasks.forResult(player);
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        List<Player> friends = new ArrayList<>();
        synchronized (PLAYERS) {
            for (Player player : PLAYERS.values()) {
                if (friends.size() < pageSize && !player.getPlayerId().equals(account.getId())) {
                    friends.add(player);
                }
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(friends)));
    }

    public Task<Intent> getCompareProfileIntent(String otherPlayerId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_PROFILE").putExtra("playerId", otherPlayerId));
    }
}
