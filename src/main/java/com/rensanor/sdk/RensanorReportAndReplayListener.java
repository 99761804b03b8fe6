package com.rensanor.sdk;

/**
 * Listener to receive the result of a report-and-replay request.
 *
 */

public interface RensanorReportAndReplayListener {
    void reportAndReplayResultCallback(RensanorReportAndReplayResult result);
}
