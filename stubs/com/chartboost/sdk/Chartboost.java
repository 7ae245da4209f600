// Stand-in for Chartboost's SDK entry point, a mediated ad network: keeps whether data collection is restricted.
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    private static boolean dataCollectionRestricted;

    public static void restrictDataCollection(Context context, boolean restrict) { dataCollectionRestricted = restrict; }

    public static boolean isDataCollectionRestricted() { return dataCollectionRestricted; }
}
