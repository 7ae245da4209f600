/*
 * Saves, loads and deletes one game-progress snapshot through Google Play Games Saved Games, using
 * static entry points that forward to one lazily created instance. Load and save carry a string
 * through the snapshot contents as bytes and report through the two callback proxies built by
 * setCallbacks, which must run before any load or save. Every operation first waits on the
 * snapshot coordinator for the named snapshot to close, then opens it. The _isSaving and
 * _isLoading flags reject overlapping requests and are cleared on each success, conflict or
 * failure path.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;
import com.beldavel.LLSocialGPGS.util.LLSnapshotCoordinator;

import java.io.IOException;

public class LLSavedGamesGPGS {
    private static final String TAG = "LLSavedGamesGPGS";
    private BeldaVelCallbackProxy _callbackSaved;
    private BeldaVelCallbackProxy _callbackLoaded;
    /**
     * Set when a save starts and cleared by writeSnapshot's completion, the conflict branch or
     * invokeCallbackFailedAndReset; it also blocks deletes.
     */
    private boolean _isSaving;
    private boolean _isLoading;

    /**
     * Load, save and delete all use this one name, so they all wait on the same coordinator entry.
     */
    private String GAME_PROGRESS_SNAPSHOT_NAME = "Game_Progress";

    private LLSavedGamesGPGS() {
        LLCustomDebug.logDebug(TAG, "Start " + TAG);
    }

    private static LLSavedGamesGPGS getInstance() {
        return LLSavedGamesGPGS.Singleton.getInstance();
    }

    /**
     * The holder class is initialized by the JVM only on first use, so the instance is built when
     * getInstance is first called and never again.
     */
    private static class Singleton {
        private static final LLSavedGamesGPGS instance = new LLSavedGamesGPGS();

        private static LLSavedGamesGPGS getInstance() {
            return instance;
        }
    }

    private void initialize() {
        LLCustomDebug.logDebug(TAG, TAG + " initialize");
    }

    private void setCallbacks(ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded) {
        // Every result reaches the caller through these proxies, so a load or save before this
        // call would dereference a null field.
        _callbackSaved = new BeldaVelCallbackProxy(callbackSaved, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackLoaded = new BeldaVelCallbackProxy(callbackLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void loadGameProgress() {
        // A request made while a load is in flight gets "" at once. The earlier load still reports
        // its own result later, so two quick calls give two callbacks.
        if (_isLoading || getSnapshotsClient() == null) {
            _callbackLoaded.OnCallback("");
            return;
        }

        _isLoading = true;
        loadSnapshot(GAME_PROGRESS_SNAPSHOT_NAME);
    }

    private void loadSnapshot(final String snapshotName) {

        waitForClosedAndOpen(snapshotName)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                        // The load flag is cleared on this path and in readSavedGame; a failed
                        // open clears it through invokeCallbackFailedAndReset instead.
                        if (result.isConflict()) {
                            // There was a conflict that wasn't resolved automatically; report an empty load.
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            _isLoading = false;
                            _callbackLoaded.OnCallback("");
                            return;
                        }
                        // There was no conflict, so we can just read the data.
                        Snapshot snapshot = result.getData();

                        // Contents can be read only while the snapshot is open, so the read comes
                        // before the discard.
                        readSavedGame(snapshot);

                        // Discard closes the snapshot without committing anything. A failure here
                        // is only logged, because the load callback has already fired.
                        LLSnapshotCoordinator.getInstance().discardAndClose(getSnapshotsClient(), snapshot)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        LLCustomDebug.logDebug(TAG, "There was a problem discarding the snapshot! " +
                                                e);
                                    }
                                });
                    }
                });
    }

    private void readSavedGame(Snapshot snapshot) {
        // The flag is cleared before the callback runs, so the callback can start a new load.
        _isLoading = false;
        String json;
        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            if (data == null)
                json = "";
            else
                json = new String(data);
            LLCustomDebug.logDebug(TAG, "Snapshot loaded. " + snapshot.getMetadata().getUniqueName() + ", json: \n" + json);
            _callbackLoaded.OnCallback(json);
        } catch (IOException e) {
            LLCustomDebug.logDebug(TAG, "Error while reading snapshot contents: " + e);
            _callbackLoaded.OnCallback("");
        }
    }

    private void saveGameProgress(String json) {
        // Do not save if locked or google services not connected
        if (_isSaving || getSnapshotsClient() == null) {
            _callbackSaved.OnCallback(false);
            return;
        }

        _isSaving = true;

        // The json must not be null. An empty string gives zero bytes, which a later load reads
        // back as "".
        byte[] data = json.getBytes();

        saveSnapshot(GAME_PROGRESS_SNAPSHOT_NAME, data);
    }

    private void saveSnapshot(final String snapshotName, final byte[] data) {

        waitForClosedAndOpen(snapshotName)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(@NonNull SnapshotsClient.DataOrConflict<Snapshot> result) {

                        if (result.isConflict()) {
                            // There was a conflict that wasn't resolved automatically; report a failed save.
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            _isSaving = false;
                            _callbackSaved.OnCallback(false);
                            return;
                        }

                        // There was no conflict, so we can just write the snapshot using the data that
                        // was passed in.
                        Snapshot snapshot = result.getData();
                        // No callback is fired here; writeSnapshot reports the result once the
                        // commit finishes.
                        writeSnapshot(snapshot, data);
                    }
                });
    }

    private void writeSnapshot(Snapshot snapshot, byte[] data) {
        // Set the data payload for the snapshot
        LLCustomDebug.logDebug(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
        snapshot.getSnapshotContents().writeBytes(data);


        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();

        // Commit the operation
        LLSnapshotCoordinator.getInstance().commitAndClose(getSnapshotsClient(), snapshot, metadataChange)
                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {

                        // Cleared before the callback, so a save started from inside the callback
                        // is not rejected as overlapping.
                        _isSaving = false;
                        if (task.isSuccessful()) {
                            LLCustomDebug.logDebug(TAG, "Snapshot saved!");
                            _callbackSaved.OnCallback(true);
                        }
                        else {
                            LLCustomDebug.logDebug(TAG, "There was a problem writing the snapshot! " +
                                    task.getException());
                            _callbackSaved.OnCallback(false);
                        }
                    }
                });
    }

    /**
     * Deletion has no callback: a request made while saving or without a client is dropped
     * silently.
     */
    private void deleteGameProgress() {
        // Do not delete if locked or google services not connected
        if (_isSaving || getSnapshotsClient() == null)
            return;

        deleteSnapshot();
    }

    private void deleteSnapshot() {
        LLCustomDebug.logDebug(TAG, "Delete game progress snapshot");

        waitForClosedAndOpen(GAME_PROGRESS_SNAPSHOT_NAME)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                        // The open creates the snapshot when it is missing, so this branch also
                        // runs when no snapshot existed before.
                        LLCustomDebug.logDebug(TAG, "Snapshot found, deleting...");

                        // A conflict has no data to delete, as in load and save; nothing is deleted.
                        if (result.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            return;
                        }
                        LLSnapshotCoordinator.getInstance().delete(getSnapshotsClient(), result.getData().getMetadata());
                    }
                });
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    private SnapshotsClient getSnapshotsClient() {
        // Returns null when there is no current activity or no signed-in account; callers treat
        // null as "not connected". The client is fetched again on every call.
        return (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()) ? Games.getSnapshotsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount()) : null;
    }

    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final String snapshotName) {
        LLCustomDebug.logDebug(TAG, "Opening snapshot using name " + snapshotName);
        // The coordinator wait must finish before opening; opening a snapshot that is still open
        // elsewhere is what this chain prevents. A failure here reports through
        // invokeCallbackFailedAndReset, and the continuation then fails too without opening.
        return LLSnapshotCoordinator.getInstance().waitForClosed(snapshotName)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LLCustomDebug.logDebug(TAG, "There was a problem waiting for the file to close! " + e);
                        invokeCallbackFailedAndReset();
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(
                            @NonNull Task<Result> task)
                            throws Exception {
                        // Rethrowing makes the returned task fail without opening. The open's own
                        // failure listener is attached only to openTask, so a failed wait reports
                        // once.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        // Open (creating if missing) with conflict resolution policy 2
                        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = LLSnapshotCoordinator
                                .getInstance()
                                .open(getSnapshotsClient(), snapshotName, true, 2);
                        return openTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                LLCustomDebug.logDebug(TAG,
                                        "There was a problem opening the current save file. Error: " + e);
                                invokeCallbackFailedAndReset();
                            }
                        });
                    }
                });
    }

    private void invokeCallbackFailedAndReset() {
        // Only one callback fires and saving takes precedence: with both flags set, only the save
        // callback reports false. Both flags are then cleared. During a delete with neither flag
        // set, nothing is reported.
        if (_isSaving)
            _callbackSaved.OnCallback(false);
        else if (_isLoading)
            _callbackLoaded.OnCallback("");
        _isLoading = false;
        _isSaving = false;
    }

    /**
     * Each static entry point forwards to the single instance, which holds the callbacks and flags
     * for all of them.
     */
    public static void LLSavedGamesGPGSInit() {
        LLSavedGamesGPGS.getInstance().initialize();
    }

    public static void LLSavedGamesGPGSSetCallbacks(ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded) {
        LLSavedGamesGPGS.getInstance().setCallbacks(callbackSaved, callbackLoaded);
    }

    public static void LLSavedGamesGPGSLoadGameProgress() {
        LLSavedGamesGPGS.getInstance().loadGameProgress();
    }

    public static void LLSavedGamesGPGSSaveGameProgress(String json) {
        LLSavedGamesGPGS.getInstance().saveGameProgress(json);
    }

    public static void LLSavedGamesGPGSDeleteGameProgress() {
        LLSavedGamesGPGS.getInstance().deleteGameProgress();
    }
}
