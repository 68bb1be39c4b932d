/*
 * Declares an empty final class with no members.
 */
package com.calletro.debugging.network;

public final class NetworkDebugUtils {
}
