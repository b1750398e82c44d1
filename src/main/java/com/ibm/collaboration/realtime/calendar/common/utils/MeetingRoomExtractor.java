/*
 * Finds the first substring of a text that matches a regular expression given at construction,
 * used to pull a meeting room reference out of calendar text. Each instance compiles its pattern
 * once and reuses it for every call. The main method runs the extractor with
 * CalendarEntry.MEETING_ROOM_EXPRESSION on its first argument and logs the result.
 */
package com.ibm.collaboration.realtime.calendar.common.utils;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeetingRoomExtractor {
    /**
     * Compiled once in the constructor and shared by every findMeetingRoom call on this instance.
     */
    Pattern pattern = null;

    private static final Logger logger;
    static Class loggerClass;
    static {
        // Resolves this class by name so that the logger can be named after its package; a lookup
        // failure becomes a NoClassDefFoundError.
        if (loggerClass == null) {
            try {
                loggerClass = Class.forName("com.ibm.collaboration.realtime.calendar.common.utils.MeetingRoomExtractor");
            } catch (ClassNotFoundException ex) {
                NoClassDefFoundError ncdfe = new NoClassDefFoundError(ex.getMessage());
                throw ncdfe;
            }
        }
        logger = Logger.getLogger(loggerClass.getPackage().getName());
    }

    /**
     * Pattern.compile throws PatternSyntaxException for an invalid expression, so a bad pattern
     * fails here rather than on first use.
     */
    public MeetingRoomExtractor(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Returns the whole text of the first match, found with Matcher.find anywhere in buffer, or ""
     * (not null) when nothing matches.
     */
    public String findMeetingRoom(String buffer) {
        String room = "";
        Matcher matcher = pattern.matcher(buffer);
        if (matcher.find()) {
            room = matcher.group();
        }
        return room;
    }

    /**
     * Needs at least one argument; args[0] is the text to search.
     */
    public static void main(String[] args) {
        MeetingRoomExtractor re = new MeetingRoomExtractor(CalendarEntry.MEETING_ROOM_EXPRESSION);
        String room = re.findMeetingRoom(args[0]);
        if (room != null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "found room url of: " + room);
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "no room found");
            }
        }
    }
}
