// Stand-in for Tapdaq's TapdaqPlacement: a placement tag; the ad formats it accepts only matter to the real ad servers.
package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.List;

public class TapdaqPlacement {
    private final String tag;

    private TapdaqPlacement(String tag) { this.tag = tag; }

    public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag) {
        return new TapdaqPlacement(tag);
    }

    public String getTag() { return tag; }
}
