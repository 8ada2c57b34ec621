/*
 * Declares a public final class with no members or behavior.
 */
package com.pingplusplus.libone;

public final class EmptyMarker {
}
