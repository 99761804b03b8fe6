package com.rensanor.sdk;

/**
 * Listener to receive the commands the web app hands to the game.
 *
 */

public interface DoStuffCallback {
    void doStuffCallback(String what);
}
