// Stand-in for Google Play Games' SnapshotsClient: saved games kept in memory for this process,
// by player id and name. A snapshot is read and written through its contents and stored, with
// its description, by commitAndClose. There are never conflicts.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    // "player id/name" -> bytes, and -> description
    private static final Map<String, byte[]> savedBytes = new HashMap<>();
    private static final Map<String, String> savedDescriptions = new HashMap<>();
    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        return open(fileName, createIfNotFound, -1); // the policy is unused: there are never conflicts
    }

    // fails with status 26570 (SNAPSHOT_NOT_FOUND) for a missing snapshot unless createIfNotFound
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        String key = account.getId() + "/" + fileName;
        synchronized (savedBytes) {
            if (!savedBytes.containsKey(key)) {
                if (!createIfNotFound) {
                    return Tasks.forException(new ApiException(new Status(26570)));
                }
                savedBytes.put(key, new byte[0]);
            }
            Snapshot snapshot = new OpenSnapshot(key, savedBytes.get(key).clone(), savedDescriptions.get(key));
            return Tasks.forResult(new DataOrConflict<>(snapshot));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        OpenSnapshot open = (OpenSnapshot) snapshot;
        synchronized (savedBytes) {
            savedBytes.put(open.key, open.bytes.clone());
            if (metadataChange.getDescription() != null) {
                open.description = metadataChange.getDescription();
                savedDescriptions.put(open.key, open.description);
            }
        }
        return Tasks.forResult(open);
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    // an opened snapshot is its own contents and metadata
    private static class OpenSnapshot implements Snapshot, SnapshotContents, SnapshotMetadata {
        final String key;
        byte[] bytes;
        String description;

        OpenSnapshot(String key, byte[] bytes, String description) {
            this.key = key;
            this.bytes = bytes;
            this.description = description;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public byte[] readFully() {
            return bytes.clone();
        }

        @Override
        public boolean writeBytes(byte[] content) {
            bytes = content.clone();
            return true;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
