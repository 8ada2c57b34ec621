/*
 * Callback interface that reports a changed float value to its implementer.
 */
package com.pingplusplus.libone;

public interface ValueListener {
    public void onValueChanged(float value);
}
