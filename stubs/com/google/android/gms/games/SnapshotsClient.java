// Stand-in for Play Games' SnapshotsClient: the player's saved games in GamesServer. Only this
// device writes them, so an open never meets a conflict.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class SnapshotsClient {
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    private final Player player;

    SnapshotsClient(Player player) {
        this.player = player;
    }

    /**
     * conflictPolicy is ignored in this stub, unlike Play Games, which uses it to resolve
     * conflicting saves.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] data = GamesServer.savedGames.get(key(name));
        if (data == null) {
            if (!createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
            }
            data = new byte[0];
            GamesServer.savedGames.put(key(name), data);
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name), new SnapshotContents(data))));
    }

    /**
     * metadataChange is ignored in this stub, while Play Games writes its changes, such as
     * description or played time, into the saved game's metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try {
            GamesServer.savedGames.put(key(snapshot.getMetadata().getUniqueName()), snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(snapshot.getMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        GamesServer.savedGames.remove(key(metadata.getUniqueName()));
        return Tasks.forResult(metadata.getUniqueName());
    }

    private String key(String name) {
        return player.getPlayerId() + "/" + name;
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }
}
