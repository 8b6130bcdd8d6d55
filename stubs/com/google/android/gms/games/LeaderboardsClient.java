// Stand-in for Google Play Games' LeaderboardsClient: keeps in memory, for this process, each
// player's best score per leaderboard (time span and collection are not told apart).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    // leaderboard id -> player id -> best score
    private static final Map<String, Map<String, Long>> leaderboards = new HashMap<>();
    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /**
     * Always keeps the higher score, while the real service also supports leaderboards where the
     * lower score wins.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (leaderboards) {
            Map<String, Long> scores = leaderboards.computeIfAbsent(leaderboardId, id -> new HashMap<>());
            scores.merge(account.getId(), score, Math::max);
        }
    }

    // the data is null when the player has no score on the leaderboard
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span,
            int leaderboardCollection) {
        Long score;
        synchronized (leaderboards) {
            score = leaderboards.getOrDefault(leaderboardId, new HashMap<>()).get(account.getId());
        }
        return Tasks.forResult(new AnnotatedData<>(score == null ? null : score(score)));
    }

    // the best maxResults scores, highest first
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span,
            int leaderboardCollection, int maxResults) {
        List<Long> values;
        synchronized (leaderboards) {
            values = new ArrayList<>(leaderboards.getOrDefault(leaderboardId, new HashMap<>()).values());
        }
        values.sort((a, b) -> Long.compare(b, a));
        List<LeaderboardScore> scores = new ArrayList<>();
        // The real client requires maxResults from 1 to 25, while here zero or less just gives an
        // empty list.
        for (int i = 0; i < values.size() && i < maxResults; i++) {
            scores.add(score(values.get(i)));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(scores))));
    }

    private static LeaderboardScore score(long rawScore) {
        return () -> rawScore;
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
