package com.rensanor.sdk;

/**
 * Listener to receive the match the game has to start.
 *
 */

public interface RensanorOpenMatchListener {
    void openMatch(RensanorMatch match);
}
