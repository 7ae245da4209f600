/*
 * Wraps one ILLLibSetCallback and forwards every OnCallback overload to it on a thread chosen by
 * HandlerMode: at once on the caller, posted to a Handler of the thread that last ran setup, or on
 * the activity's UI thread. Each overload captures its arguments in a Runnable and passes it to
 * invoke, which drops the call when no callback is set. setCallback may be called again at any
 * time, and it rebinds the Handler to the current thread.
 */
package com.beldavel.LLActivity.util;

import android.os.Handler;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

/**
 * A proxy to refer to a callback.
 * ILLLibSetCallback callback should be called by invoke methods.
 */
public class BeldaVelCallbackProxy implements ILLLibSetCallback {

    /**
     * Read again inside each Runnable when it runs, so a callback replaced after a call was posted
     * receives that call, and one cleared to null drops it.
     */
    private ILLLibSetCallback callback;
    // use without null check
    private HandlerMode handlerMode;
    /**
     * Non-null only in SaveThread mode; it is created without a Looper argument, so it belongs to
     * the thread that ran setup.
     */
    private Handler handler;

    /**
     * NotControl runs the call synchronously, SaveThread posts it to the setup thread's queue, and
     * UiThread hands it to runOnUiThread on the current LLActivity.
     */
    public enum HandlerMode{
        NotControl, SaveThread, UiThread
    }

    /**
     * Starts with no callback in NotControl mode, so calls are ignored until setCallback.
     */
    public BeldaVelCallbackProxy(){
        setup(null, HandlerMode.NotControl);
    }

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode handlerMode) {
        setup(callback, handlerMode);
    }

    @Override
    public void OnCallback() {
        // Every overload follows this pattern: the arguments are final so the anonymous Runnable
        // can capture them, and the call reaches the wrapped callback only when invoke runs it.
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(); }
            }
        });
    }

    @Override
    public void OnCallback(final String message) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(message); }
            }
        });
    }

    @Override
    public void OnCallback(final String message, final boolean messageBool) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(message, messageBool); }
            }
        });
    }

    @Override
    public void OnCallback(final String messageString, final int messageInt) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageString, messageInt); }
            }
        });
    }

    @Override
    public void OnCallback(final String messageString1, final String messageString2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageString1, messageString2); }
            }
        });
    }

    @Override
    public void OnCallback(final String messageString1, final String messageString2, final int messageInt) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageString1, messageString2, messageInt); }
            }
        });
    }

    @Override
    public void OnCallback(final String messageString1, final String messageString2, final int messageInt1, final int messageInt2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageString1, messageString2, messageInt1, messageInt2); }
            }
        });
    }

    @Override
    public void OnCallback(final String messageString1, final String messageString2, final boolean messageBool1, final boolean messageBool2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageString1, messageString2, messageBool1, messageBool2); }
            }
        });
    }

    @Override
    public void OnCallback(final boolean messageBool) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageBool); }
            }
        });
    }

    @Override
    public void OnCallback(final int messageInt) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageInt); }
            }
        });
    }

    @Override
    public void OnCallback(final int messageInt, final boolean messageBool) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if (callback != null) { callback.OnCallback(messageInt, messageBool); }
            }
        });
    }

    /**
     * Runs the given runnable on the thread chosen by handlerMode, if a callback is set.
     * @param callback runnable that forwards the call to the wrapped callback
     */
    private void invoke(Runnable callback) {
        // With no callback nothing is posted; this check and the one inside each runnable guard
        // different moments.
        if (this.callback != null) {
            switch (handlerMode) {
                case SaveThread:
                    handler.post(callback);
                    break;
                case UiThread:
                    // Needs a live LLActivity instance; runOnUiThread runs the call at once when
                    // already on the UI thread and posts it otherwise.
                    LLActivity.getSelfInstance().runOnUiThread(callback);
                    break;
                case NotControl:
                default:
                    // Runs inline, so exceptions from the wrapped callback reach the caller of
                    // OnCallback.
                    callback.run();
                    break;
            }
        }
    }

    /**
     * Keeps the current mode, but setup still replaces the Handler, so in SaveThread mode later
     * calls go to the thread calling this.
     */
    public void setCallback(ILLLibSetCallback callback) { setup(callback, this.handlerMode);}
    public void setCallback(ILLLibSetCallback callback, HandlerMode handlerMode) { setup(callback, handlerMode);}

    private void setup(ILLLibSetCallback callback, HandlerMode handlerMode) {
        // The old handler is always dropped, so switching away from SaveThread leaves it null. A
        // null mode keeps the previous mode, and a kept SaveThread gets a Handler as a new one does.
        this.handler = null;
        this.callback = callback;
        if (handlerMode != null) {
            this.handlerMode = handlerMode;
        }
        if (this.handlerMode == HandlerMode.SaveThread) {
            this.handler = new Handler();
        }
    }
}
