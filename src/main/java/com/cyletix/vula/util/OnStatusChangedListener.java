/*
 * Callback with no arguments, used to signal that a status has changed.
 */
package com.cyletix.vula.util;

public interface OnStatusChangedListener {

    void onStatusChanged();
}
