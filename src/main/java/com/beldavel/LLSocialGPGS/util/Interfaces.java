package com.beldavel.LLSocialGPGS.util;

public class Interfaces {
    /**
     * Told the outcome of each sign-in attempt of LLGoogleSignInConnector.
     */
    public interface ILLSignInListener {
        /**
         * Called for every attempt, not only the first.
         */
        void onComplete(boolean isSuccessful);
    }

    /**
     * Told once whether a requested permission was granted.
     */
    public interface ILLPermissionListener {
        void onComplete(boolean isSuccessful);
    }
}
