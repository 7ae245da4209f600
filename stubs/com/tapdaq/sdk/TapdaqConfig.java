// Stand-in for Tapdaq's TapdaqConfig: the placements the app will load ads for.
package com.tapdaq.sdk;

import com.tapdaq.sdk.ads.TapdaqPlacement;

public class TapdaqConfig {
    private TapdaqPlacement[] placements = new TapdaqPlacement[0];

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        this.placements = placements;
        return this;
    }

    boolean supports(String tag) {
        for (TapdaqPlacement placement : placements) {
            if (placement.getTag().equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
