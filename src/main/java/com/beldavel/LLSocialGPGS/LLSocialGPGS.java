/*
 * Static facade over Google Play Games leaderboards and achievements, plus sign-in, permission and
 * auth-code calls that are passed straight to LLGoogleSignInConnector. Each public static entry
 * point forwards to one lazily created instance. The instance's private methods build a Games
 * client on every call from LLActivity.selfInstance and the last signed-in account, and get null
 * when either is missing. Results return through a BeldaVelCallbackProxy in SaveThread mode: a
 * boolean for writes, or a JSON string for loads, which is empty whenever nothing could be loaded.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLAchievementJSONConverter;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLLeaderboardScoreJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGooglePermission;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

public class LLSocialGPGS
{
    //region Vars
    private static final String TAG = "LLSocialGPGS";

    /**
     * Created once in the constructor and reused by every load-completion listener.
     */
    private LLLeaderboardScoreJSONConverter _leaderboardScoreJSONConverter;
    private LLAchievementJSONConverter _achievementJSONConverter;
    //endregion

    //region Enums
    private enum LLTimeSpan {Daily,Weekly,AllTime}
    /**
     * Constant order matters because the public entry points turn ints into these enums with
     * values()[index]: time span 0 is Daily, 1 Weekly, 2 AllTime; type 0 is CurrentPlayer, 1
     * Centered, 2 Top.
     */
    private enum LLLeaderboardType {CurrentPlayer,Centered,Top}
    //endregion

    //region Singleton
    private LLSocialGPGS()
    {
        LLCustomDebug.logDebug(TAG,"Create LLSocialGPGS");

        _leaderboardScoreJSONConverter = new LLLeaderboardScoreJSONConverter();
        _achievementJSONConverter = new LLAchievementJSONConverter();
    }

    /**
     * Holder idiom: the JVM builds instance only when Singleton is first touched, and class
     * initialization makes that creation happen once even across threads.
     */
    private static class Singleton
    {
        private static final LLSocialGPGS instance = new LLSocialGPGS();
        private static LLSocialGPGS getInstance() { return instance; }
    }

    private static LLSocialGPGS getInstance()
    {
        return Singleton.getInstance();
    }
    //endregion

    //region Inner
    private void initialize(String webClientId)
    {
        LLCustomDebug.logDebug(TAG,"Initialize LLSocialGPGS");

        // Passes whatever activity LLActivity holds at this moment, so the activity should exist
        // before init is called.
        LLLocalUserGPGS.getInstance().initialize(getCurrentActivity(),webClientId);
    }

    private void signOut()
    {
        LLGoogleSignInConnector.getInstance().signOut();
    }

    private String getServerAuthCode()
    {
        return LLGoogleSignInConnector.getInstance().getServerAuthCode();
    }

    private boolean hasPermission(int permission)
    {
        // The int is an ordinal into LLGooglePermission; an index outside its range throws
        // ArrayIndexOutOfBoundsException before the connector is reached.
        LLGooglePermission currentPermissions = LLGooglePermission.values()[permission];

        return LLGoogleSignInConnector.getInstance().hasPermission(currentPermissions);
    }

    private void requestPermission(int permission, final ILLLibSetCallback successCallback)
    {
        // Declared final so the anonymous listener below can capture it and report the connector's
        // result later.
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(successCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        LLGooglePermission currentPermissions = LLGooglePermission.values()[permission];

        LLGoogleSignInConnector.getInstance().requestPermission(currentPermissions, new ILLPermissionListener()
        {
            @Override
            public void onComplete(boolean isSuccessful)
            {
                tempCallback.OnCallback(isSuccessful);
            }
        });
    }

    private void showLeaderboardUI()
    {
        final LeaderboardsClient leaderboardsClient = getLeaderboardsClient();

        // With no activity or no signed-in account, nothing is shown and nothing is reported back.
        if(leaderboardsClient != null)
        {
            LLCustomDebug.logDebug(TAG,"Show leaderboard UI");

            Task<Intent> task = leaderboardsClient.getAllLeaderboardsIntent();

            // Only success is handled, so a failed intent request ends silently.
            task.addOnSuccessListener(new OnSuccessListener<Intent>()
            {
                @Override
                public void onSuccess(Intent intent)
                {
                    // Uses the same request code as showAchievementsUI, so the result code alone
                    // does not tell the two screens apart.
                    getCurrentActivity().startActivityForResult(intent, 4999);
                }
            });
        }
    }

    private void submitScore(long scoreValue,String leaderboardId, final ILLLibSetCallback successCallback)
    {
        // The proxy is created first so the callback still fires when no client is available.
        BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(successCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        //region Submit score
        final LeaderboardsClient leaderboardsClient = getLeaderboardsClient();

        if(leaderboardsClient != null)
        {
            LLCustomDebug.logDebug(TAG,"Submit score " + leaderboardId + " by " + scoreValue);

            // Fire-and-forget: the returned Task is not observed, so the callback below reports
            // only whether a client existed, not whether the server accepted the score.
            leaderboardsClient.submitScore(leaderboardId, scoreValue);
        }
        //endregion

        tempCallback.OnCallback(leaderboardsClient != null);
    }

    private Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> getLeaderboardTask(String leaderboardId,LLLeaderboardType leaderboardType,LLTimeSpan timeSpan,int size)
    {
        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = null;

        // CurrentPlayer and Centered issue the same player-centered query; loadScoresJSON makes
        // CurrentPlayer return only the player's own row by forcing the size to 1.
        switch (leaderboardType)
        {
            case CurrentPlayer:
            case Centered:
            {
                // Fetches its own client rather than taking the caller's, so it relies on the
                // sign-in state staying unchanged since the caller's null check.
                task = getLeaderboardsClient().loadPlayerCenteredScores(leaderboardId,getTimeSpanValue(timeSpan), 0, size);
                break;
            }
            case Top:
            {
                task = getLeaderboardsClient().loadTopScores(leaderboardId,getTimeSpanValue(timeSpan), 0, size);
                break;
            }
        }

        return task;
    }

    private void loadScoresJSON(String leaderboardId, LLLeaderboardType leaderboardType,LLTimeSpan timeSpan,int leaderboardSize, final ILLLibSetCallback jsonCallback)
    {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(jsonCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final LeaderboardsClient leaderboardsClient = getLeaderboardsClient();

        if(leaderboardsClient != null)
        {
            // Row count is capped at 25. For example, a request for 40 rows becomes 25, and a
            // CurrentPlayer request is then overridden to 1. Zero or negative sizes are passed
            // through unchanged.
            if(leaderboardSize > 25)
            {
                leaderboardSize = 25;
            }

            if(leaderboardType == LLLeaderboardType.CurrentPlayer)
            {
                leaderboardSize = 1;
            }

            LLCustomDebug.logDebug(TAG,String.format("Try loadScores with leaderboardId: %s, type: %s, rows: %s, time: %s",leaderboardId,leaderboardType,leaderboardSize,timeSpan));

            Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = getLeaderboardTask(leaderboardId,leaderboardType,timeSpan,leaderboardSize);

            if(task != null)
            {
                // The listener is scoped to the activity, so Tasks drops it when that activity
                // stops, and in that case the callback below never runs.
                task.addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task)
                    {
                        // Stays empty when the task fails or returns no data, so callers receive
                        // "" for every failure path.
                        String scores = "";

                        if(task.isSuccessful())
                        {
                            // Get result
                            AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData = task.getResult();
                            LeaderboardsClient.LeaderboardScores leaderboardScores = annotatedData.get();

                            // Convert to JSON
                            if(leaderboardScores != null)
                            {
                                scores = _leaderboardScoreJSONConverter.toJSON(leaderboardScores.getScores());

                                // The buffer is released right after conversion, so toJSON must
                                // copy everything it needs before this line.
                                leaderboardScores.release();
                            }

                            LLCustomDebug.logDebug(TAG,"LeaderboardScores data: " + scores);
                        }
                        else
                        {
                            LLCustomDebug.logDebug(TAG,"Could not get LeaderboardScores with error: " + task.getException());
                        }

                        // Called exactly once per completed task, on success and on failure alike.
                        tempCallback.OnCallback(scores);
                    }
                });
            }
            else
            {
                tempCallback.OnCallback("");
            }
        }
        else
        {
            tempCallback.OnCallback("");
        }
    }

    private void showAchievementsUI()
    {
        final AchievementsClient achievementsClient = getAchievementsClient();

        if(achievementsClient != null)
        {
            LLCustomDebug.logDebug(TAG,"Show achievements UI");

            Task<Intent> task = achievementsClient.getAchievementsIntent();

            task.addOnSuccessListener(new OnSuccessListener<Intent>()
            {
                @Override
                public void onSuccess(Intent intent)
                {
                    getCurrentActivity().startActivityForResult(intent, 4999);
                }
            });
        }
    }

    private void unlockAchievement(String achievementId, final ILLLibSetCallback successCallback)
    {
        // Same pattern as submitScore: the callback tells only whether a client was found, because
        // the unlock request's outcome is not observed.
        BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(successCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final AchievementsClient achievementsClient = getAchievementsClient();

        if(achievementsClient != null)
        {
            LLCustomDebug.logDebug(TAG,"Unlock achievement " + achievementId);

            achievementsClient.unlock(achievementId);
        }

        tempCallback.OnCallback(achievementsClient != null);
    }

    private void incrementAchievement(String achievementId,int step, final ILLLibSetCallback successCallback)
    {
        // The step is sent to the increment call unchecked, and the callback again reflects only
        // whether a client existed.
        BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(successCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final AchievementsClient achievementsClient = getAchievementsClient();

        if(achievementsClient != null)
        {
            LLCustomDebug.logDebug(TAG,"Increment achievement " + achievementId + " by " + step);

            achievementsClient.increment(achievementId,step);
        }

        tempCallback.OnCallback(achievementsClient != null);
    }

    private void loadAchievements(final ILLLibSetCallback jsonCallback)
    {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(jsonCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        if(getAchievementsClient() != null)
        {
            // Passing false lets the Games client answer from cached data instead of forcing a
            // fresh server load.
            Task<AnnotatedData<AchievementBuffer>> task = getAchievementsClient().load(false);

            if(task != null)
            {
                task.addOnCompleteListener(getCurrentActivity(),new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task)
                    {
                        // Holds the achievements JSON, and stays empty on failure or when no
                        // buffer is returned.
                        String scores = "";

                        if(task.isSuccessful())
                        {
                            // Get result
                            AnnotatedData<AchievementBuffer> annotatedData = task.getResult();
                            AchievementBuffer achievementBuffer = annotatedData.get();

                            // Convert to JSON
                            if(achievementBuffer != null)
                            {
                                scores = _achievementJSONConverter.toJSON(achievementBuffer);

                                // Released after conversion for the same reason as the leaderboard
                                // buffer: the data must already be copied into the string.
                                achievementBuffer.release();
                            }

                            LLCustomDebug.logDebug(TAG,"Achievements data: " + scores);
                        }
                        else
                        {
                            LLCustomDebug.logDebug(TAG,"Could not get Achievements with error: " + task.getException());
                        }

                        tempCallback.OnCallback(scores);
                    }
                });
            }
            else
            {
                tempCallback.OnCallback("");
            }
        }
        else
        {
            tempCallback.OnCallback("");
        }
    }

    private Activity getCurrentActivity()
    {
        // A static field owned by LLActivity; it may be null before that activity is set up, and
        // every client getter checks for that.
        return LLActivity.selfInstance;
    }

    private LeaderboardsClient getLeaderboardsClient()
    {
        LeaderboardsClient leaderboardsClient = null;

        // A new client is built on each call from the last signed-in account, so a sign-out or
        // account change takes effect on the next request.
        if((getCurrentActivity() != null) && LLGoogleSignInConnector.getInstance().isSignedIn())
        {
            leaderboardsClient = Games.getLeaderboardsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }

        return leaderboardsClient;
    }

    private AchievementsClient getAchievementsClient()
    {
        AchievementsClient achievementsClient = null;

        if((getCurrentActivity() != null) && LLGoogleSignInConnector.getInstance().isSignedIn())
        {
            achievementsClient = Games.getAchievementsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }

        return achievementsClient;
    }

    private int getTimeSpanValue(LLTimeSpan timeSpan)
    {
        // AllTime is the default, so the AllTime constant needs no case of its own.
        int timeSpanValue = LeaderboardVariant.TIME_SPAN_ALL_TIME;

        switch (timeSpan)
        {
            case Daily:
            {
                timeSpanValue = LeaderboardVariant.TIME_SPAN_DAILY;
                break;
            }
            case Weekly:
            {
                timeSpanValue = LeaderboardVariant.TIME_SPAN_WEEKLY;
                break;
            }
        }

        return timeSpanValue;
    }
    //endregion

    //region Methods
    public static void LLSocialGPGSInit(String webClientId)
    {
        // Must run before any other call that depends on LLLocalUserGPGS being set up for the
        // current activity.
        getInstance().initialize(webClientId);
    }

    public static void LLSocialGPGSUnlockAchievement(String achievementId,ILLLibSetCallback callback)
    {
        getInstance().unlockAchievement(achievementId,callback);
    }

    public static void LLSocialGPGSIncrementAchievement(String achievementId,int step,ILLLibSetCallback callback)
    {
        getInstance().incrementAchievement(achievementId,step,callback);
    }

    public static void LLSocialGPGSSubmitScore(long scoreValue,String leaderboardId,ILLLibSetCallback callback)
    {
        getInstance().submitScore(scoreValue,leaderboardId,callback);
    }

    public static void LLSocialGPGSLoadScores(String leaderboardId, int leaderboardType,int timeSpan, int leaderboardSize, ILLLibSetCallback jsonCallback)
    {
        // The ints are ordinals. For example, leaderboardType 2 with timeSpan 0 loads Top scores
        // for Daily. Out-of-range values throw here before any callback is wrapped.
        getInstance().loadScoresJSON(leaderboardId,LLLeaderboardType.values()[leaderboardType],LLTimeSpan.values()[timeSpan],leaderboardSize,jsonCallback);
    }

    public static void LLSocialGPGSLoadAchievements(ILLLibSetCallback jsonCallback)
    {
        getInstance().loadAchievements(jsonCallback);
    }

    public static void LLSocialGPGSShowAchievementsUI()
    {
        getInstance().showAchievementsUI();
    }

    public static void LLSocialGPGSShowLeaderboardUI()
    {
        getInstance().showLeaderboardUI();
    }

    public static String LLSocialGPGSGetServerAuthCode()
    {
        // Returns the connector's value directly, with no callback.
        return getInstance().getServerAuthCode();
    }

    public static boolean LLSocialGPGSHasPermission(int permissionIndex)
    {
        // The index follows LLGooglePermission's declaration order, as in hasPermission.
        return getInstance().hasPermission(permissionIndex);
    }

    public static void LLSocialGPGSRequestPermission(int permissionIndex,ILLLibSetCallback callback)
    {
        // The callback receives true or false from the connector's permission listener, delivered
        // through the proxy's thread handling.
        getInstance().requestPermission(permissionIndex,callback);
    }

    public static void LLSocialGPGSSignOut()
    {
        // Only clears the connector's sign-in; after it, the client getters return null and later
        // calls report false or "".
        getInstance().signOut();
    }
    //endregion
}
