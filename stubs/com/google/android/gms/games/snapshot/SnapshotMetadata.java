// Stand-in for Google Play Games' SnapshotMetadata: the description of a saved game.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getDescription();
}
