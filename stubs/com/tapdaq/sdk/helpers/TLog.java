// Stand-in for Tapdaq's TLog: keeps the SDK's logging level; this stand-in logs nothing itself.
package com.tapdaq.sdk.helpers;

public class TLog {
    private static TLogLevel loggingLevel;

    public static void setLoggingLevel(TLogLevel level) { loggingLevel = level; }
}
