/*
 * Checks saving, loading and deleting game progress, each reported through the two callbacks that
 * start registers. A save answers true or false, and a load answers the stored JSON or an empty
 * string. The tests cover calls asked together before one idle, calls made while signed out, and a
 * save made while the shared coordinator holds the same snapshot open.
 */
package com.beldavel.LLSocialGPGS;

import static com.beldavel.LLSocialGPGS.GPGSRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldavel.Callbacks;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLSocialGPGS.util.LLSnapshotCoordinator;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLSavedGamesGPGSTest {
    /**
     * Each test's own recorders; start registers their proxies as the saved and loaded callbacks.
     */
    private final Callbacks saved = new Callbacks(), loaded = new Callbacks();

    private LLActivity start(boolean signedIn) {
        LLActivity activity = GPGSRun.start(null);
        if (signedIn) {
            GPGSRun.signIn(activity, "eve@example.com");
        } else {
            // Leaves the saved-game calls with no signed-in account, which the refusal test relies
            // on.
            LLSocialGPGS.LLSocialGPGSSignOut();
        }
        LLSavedGamesGPGS.LLSavedGamesGPGSInit();
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(saved.proxy, loaded.proxy);
        return activity;
    }

    @Test
    public void progressIsSavedLoadedAndDeletedOneAtATime() {
        start(true);
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3}");
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":4}");
        idle();
        // Two saves asked in one frame are answered false and then true.
        assertEquals(List.of("false", "true"), saved.calls);

        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        // The two loads asked together come back empty and then with level 3.
        assertEquals(List.of("", "{\"level\":3}"), loaded.calls);

        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals("", loaded.last());
        // Three loads in all, and the one after the delete answers with an empty string.
        assertEquals(3, loaded.calls.size());
    }

    @Test
    public void flowsAskedInOneFrameEachGetTheirOwnAnswer() {
        start(true);
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3}");
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        // A load asked in the same frame as a save still sees the saved level.
        assertEquals(List.of("true"), saved.calls);
        assertEquals(List.of("{\"level\":3}"), loaded.calls);

        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals(List.of("{\"level\":3}", "{\"level\":3}", ""), loaded.calls);
    }

    @Test
    public void signedOutProgressIsRefused() {
        start(false);
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":1}");
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals(List.of("false"), saved.calls);
        assertEquals(List.of(""), loaded.calls);
    }

    @Test
    public void saveWaitsWhileTheSavedGameIsOpenElsewhere() {
        LLActivity activity = start(true);
        SnapshotsClient client = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        LLSnapshotCoordinator coordinator = LLSnapshotCoordinator.getInstance();
        // Opens the snapshot the manager saves to through the same coordinator and holds it, so
        // the manager's save cannot go ahead yet.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> held = coordinator.open(client, "Game_Progress", true, 2);
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":5}");
        idle();
        assertTrue(saved.calls.isEmpty());

        // Closing the held snapshot without writing lets the waiting save continue, report true
        // and store level 5.
        coordinator.discardAndClose(client, held.getResult().getData());
        idle();
        assertEquals(List.of("true"), saved.calls);
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals(List.of("{\"level\":5}"), loaded.calls);
    }
}
