/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pingplusplus.libone;

class Placeholder {

}
