package com.beldavel.LLActivity.util;

import android.content.Intent;

public class LLInterfaces {
    /**
     * Lifecycle events that LLActivity forwards to each registered handler.
     */
    public interface ILLActivityListener {
        /**
         * @return true when this handler claims the result, so later handlers are skipped
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
        /**
         * Unlike onActivityResult, these events cannot stop later handlers from being called.
         */
        void onStop();
        void onPause();
        void onResume();
        void onDestroy();
    }
}
