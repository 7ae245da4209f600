// Stand-in for IronSource's Placement: the named ad placement that a rewarded video event comes from.
package com.ironsource.mediationsdk.model;

public class Placement {
    /**
     * Only the name is kept, with no getter; IronSource's Placement also gives the reward's name
     * and amount.
     */
    private final String placementName;

    public Placement(String placementName) { this.placementName = placementName; }
}
