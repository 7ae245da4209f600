/*
 * Controls access to Google Play Games saved games by name. open marks a name open, or chains
 * itself after waitForClosed and retries once the name is freed. The closing calls wrap the
 * client's task with closeAfter, which clears the name and completes every pending wait for it.
 * _openNames and _waiting are the shared state, changed only inside synchronized methods. Each
 * successful open must be followed by one of the closing calls, or later opens and waits on that
 * name never complete.
 */
package com.beldavel.LLSocialGPGS.util;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.beldavel.LLActivity.util.LLCustomDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of which saved games are open, so that one saved game is used by one flow at a time:
 * open of a name that is open, and waitForClosed, go on once that name is closed again by
 * commitAndClose, discardAndClose or delete.
 */
public class LLSnapshotCoordinator {
    private static final String TAG = "LLSnapshotCoordinator";

    /**
     * A name is added before the client's open starts and removed only in setClosed.
     */
    private final Set<String> _openNames = new HashSet<>();
    /**
     * Per name, the tasks handed out by waitForClosed that are still pending; the list is made on
     * the first wait and removed whole when the name closes.
     */
    private final Map<String, List<TaskCompletionSource<Result>>> _waiting = new HashMap<>();

    private LLSnapshotCoordinator() {
    }

    /**
     * Holder class: the instance is built once, when this class is first loaded by the first
     * getInstance call.
     */
    private static class Singleton {
        private static final LLSnapshotCoordinator instance = new LLSnapshotCoordinator();

        private static LLSnapshotCoordinator getInstance() {
            return instance;
        }
    }

    public static LLSnapshotCoordinator getInstance() {
        return Singleton.getInstance();
    }

    public synchronized Task<Result> waitForClosed(String snapshotName) {
        if (!_openNames.contains(snapshotName)) {
            // An already completed task, so a caller chaining on it goes on at once.
            return Tasks.<Result>forResult(Status.RESULT_SUCCESS);
        }

        LLCustomDebug.logDebug(TAG, "Wait for " + snapshotName + " to close");
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        List<TaskCompletionSource<Result>> waiting = _waiting.get(snapshotName);
        if (waiting == null) {
            waiting = new ArrayList<>();
            _waiting.put(snapshotName, waiting);
        }
        waiting.add(source);
        return source.getTask();
    }

    public synchronized Task<SnapshotsClient.DataOrConflict<Snapshot>> open(final SnapshotsClient snapshotsClient, final String snapshotName, final boolean createIfNotFound, final int conflictPolicy) {
        if (_openNames.contains(snapshotName)) {
            // Retries the whole open after the close instead of opening directly, because another
            // waiter may have opened the name first; the retry then waits again.
            return waitForClosed(snapshotName).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                @Override
                public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> closed) {
                    return open(snapshotsClient, snapshotName, createIfNotFound, conflictPolicy);
                }
            });
        }

        // Marked before the client call and while holding the lock, so a second open of the same
        // name arriving now takes the waiting branch.
        _openNames.add(snapshotName);
        // A failed open leaves nothing open, so the name is closed again.
        return closeAfter(snapshotName, snapshotsClient.open(snapshotName, createIfNotFound, conflictPolicy), true);
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient snapshotsClient, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        // onlyOnFailure is false here and in discardAndClose and delete, so the name is released
        // whether the client call succeeds or fails.
        return closeAfter(snapshot.getMetadata().getUniqueName(), snapshotsClient.commitAndClose(snapshot, metadataChange), false);
    }

    public Task<Void> discardAndClose(SnapshotsClient snapshotsClient, Snapshot snapshot) {
        return closeAfter(snapshot.getMetadata().getUniqueName(), snapshotsClient.discardAndClose(snapshot), false);
    }

    public Task<String> delete(SnapshotsClient snapshotsClient, SnapshotMetadata snapshotMetadata) {
        return closeAfter(snapshotMetadata.getUniqueName(), snapshotsClient.delete(snapshotMetadata), false);
    }

    /**
     * The returned task completes after the name is closed, so listeners on it see it closed.
     */
    private <T> Task<T> closeAfter(final String snapshotName, Task<T> task, final boolean onlyOnFailure) {
        return task.continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(@NonNull Task<T> done) {
                // For open, success leaves the name open until a commit, discard or delete; any
                // other outcome closes it. For example, an open that fails with a network error
                // clears the name, so the next open of it does not wait.
                if (!onlyOnFailure || !done.isSuccessful()) {
                    setClosed(snapshotName);
                }
                // Hands back the same task, so the caller sees the client's result or exception
                // unchanged.
                return done;
            }
        });
    }

    private synchronized void setClosed(String snapshotName) {
        LLCustomDebug.logDebug(TAG, "Snapshot " + snapshotName + " closed");
        _openNames.remove(snapshotName);
        // Removing the list means a later wait on this name starts a new one.
        List<TaskCompletionSource<Result>> waiting = _waiting.remove(snapshotName);
        if (waiting != null) {
            for (TaskCompletionSource<Result> source : waiting) {
                // Every waiter completes with success whatever ended the name, so waiting opens
                // simply retry.
                source.setResult(Status.RESULT_SUCCESS);
            }
        }
    }
}
