// Stand-in for Tapdaq's TMInitListener: told when the SDK has initialised.
package com.tapdaq.sdk.listeners;

public class TMInitListener {
    public void didInitialise() { }
}
