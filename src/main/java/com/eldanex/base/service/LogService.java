/*
 * Writes each message at the given level to one java.util.logging logger named com.eldanex.
 */
package com.eldanex.base.service;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogService {

    private static final Logger LOGGER = Logger.getLogger("com.eldanex");

    private LogService() {
    }

    public static void log(String message, Level level) {
        LOGGER.log(level, message);
    }
}
