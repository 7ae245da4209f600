/*
 * Callback contract with one OnCallback overload per argument shape; BeldaVelCallbackProxy
 * implements every overload to forward calls across threads, and LLActivity sends it boolean
 * visibility changes and no-argument popup button clicks.
 */
package com.beldavel.LLActivity;

public interface ILLLibSetCallback {
    void OnCallback();
    void OnCallback(int messageInt);
    void OnCallback(int messageInt, boolean messageBool);
    void OnCallback(boolean messageBool);
    void OnCallback(String message);
    void OnCallback(String messageString1, String messageString2);
    void OnCallback(String messageString1, String messageString2, int messageInt);
    void OnCallback(String messageString1, String messageString2, int messageInt1, int messageInt2);
    void OnCallback(String messageString, boolean messageBool);
    void OnCallback(String messageString, int messageInt);
    void OnCallback(String messageString1, String messageString2, boolean messageBool1, boolean messageBool2);
}
