package com.lotus.sametime.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the community toolkit's debug trace: written to the java.util.logging log. */
public class Debug {
    private static final Logger _logger = Logger.getLogger(Debug.class.getName());

    public static void println(String text) {
        _logger.fine(text);
    }

    /** Higher levels are finer detail. */
    public static void println(int level, String text) {
        _logger.log(level > 3 ? Level.FINEST : Level.FINE, text);
    }
}
