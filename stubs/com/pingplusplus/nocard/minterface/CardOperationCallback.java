/*
 * Stand-in for the card SDK's callback type (the SDK is the maker's and not served): how a host
 * answers a card operation.
 */
package com.pingplusplus.nocard.minterface;

public interface CardOperationCallback {
    void continueOperation(String json, boolean needProcess, String hint);
}
