/*
 * Enum with no constants and no members, so it has no instances.
 */
package com.cyletix.vula.util;

public enum IntentHelper {
    ;
}
