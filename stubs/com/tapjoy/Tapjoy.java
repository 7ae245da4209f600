// Stand-in for Tapjoy's SDK entry point, a mediated ad network: keeps the user's consent, "1" given, "0" not.
package com.tapjoy;

public class Tapjoy {
    private static String userConsent;

    public static void setUserConsent(String value) { userConsent = value; }

    public static String getUserConsent() { return userConsent; }
}
