package com.beldavel.LLActivity.util;

import android.content.Intent;

/**
 * Activity listener that does nothing and claims no result, so a subclass overrides only the
 * events it needs.
 */
public class ActivityListenerImpl implements ActivityListener {
    /**
     * Returning false lets LLActivity offer the result to the next handler.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    @Override
    public void onStop() { }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void onDestroy() { }
}
