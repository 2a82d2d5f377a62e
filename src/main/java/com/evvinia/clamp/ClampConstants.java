/*
 * Declares an empty, package-private final class that has no members.
 */
package com.evvinia.clamp;

final class ClampConstants {

}
