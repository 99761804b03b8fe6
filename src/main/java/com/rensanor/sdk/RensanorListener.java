package com.rensanor.sdk;

/**
 * Listener to receive whether Rensanor is enabled for the game and user.
 *
 */

public interface RensanorListener {
    void rensanorEnabledCallback(boolean enabled);
}
