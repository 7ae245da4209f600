// Stand-in for Google's ad consent SDK's ConsentStatus. This stand-in never asks the user, so the status
// it reports stays unknown.
package com.google.ads.consent;

/**
 * Only UNKNOWN here; the real enum also has PERSONALIZED and NON_PERSONALIZED.
 */
public enum ConsentStatus { UNKNOWN }
