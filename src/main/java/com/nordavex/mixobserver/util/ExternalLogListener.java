/*
 * Callback contract through which the player passes on each statistics event name together with
 * its parameter string.
 */
package com.nordavex.mixobserver.util;

/**
 * Receives the statistics events of the player (event name and its parameters); the application
 * stores them in its event log.
 */
public interface ExternalLogListener {
    void externalLog(String event, String eventParams);
}
