// Stand-in for Tapdaq's TLogLevel: how much the SDK logs.
package com.tapdaq.sdk.helpers;

public enum TLogLevel { ERROR }
