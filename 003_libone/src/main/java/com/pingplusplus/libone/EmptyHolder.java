/*
 * A final class with no fields, constructors or methods of its own.
 */
package com.pingplusplus.libone;

public final class EmptyHolder {
}
