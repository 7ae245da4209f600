// Stand-in for Tapdaq's TMAdListener: the ad events the SDK sends; the app overrides those it needs.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

public class TMAdListener {
    public void didLoad() { }
    public void didFailToLoad(TMAdError error) { }
    public void didDisplay() { }
    public void didClick() { }
    public void didClose() { }
}
