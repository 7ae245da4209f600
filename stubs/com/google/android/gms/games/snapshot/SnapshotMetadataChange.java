// Stand-in for Play Games' SnapshotMetadataChange: a commit's change to the metadata; the game
// changes none of it.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
