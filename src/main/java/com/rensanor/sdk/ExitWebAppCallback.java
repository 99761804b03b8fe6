package com.rensanor.sdk;

/**
 * Listener called when the web app is left.
 *
 */

public interface ExitWebAppCallback {
    void exitWebAppCallback();
}
