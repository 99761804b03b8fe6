package com.rensanor.sdk;

/**
 * Listener to receive the badge number when it changes.
 *
 */

public interface RensanorBadgeNumberListener {
    void updateBadgeNumber(long badgeNumber);
}
