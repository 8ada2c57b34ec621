/*
 * Stand-in for the payment SDK's shared state (the SDK is the maker's and not served): one object
 * holding the current data-collection session and whether a chooser is open.
 */
package com.pingplusplus.android;

public class PingppObject {
    private static final PingppObject INSTANCE = new PingppObject();

    public PingppDataCollection dataCollection;
    public boolean isOne;

    public static PingppObject getInstance() {
        return INSTANCE;
    }
}
