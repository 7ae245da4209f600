// Stand-in for Tapdaq's CreativeType: the ad formats a placement accepts.
package com.tapdaq.sdk;

public enum CreativeType { INTERSTITIAL_PORTRAIT, INTERSTITIAL_LANDSCAPE }
