package com.peltanor.dashboard.util;

/**
 * A log message with LogLevel, message and timestamp.
 */
public class LogMessage {

    public LogMessage(LogLevel level, String message) {
        this.level = level;
        this.message = message;
        // The timestamp is fixed and formatted when the message is created, not when it is shown.
        this.timestamp = Utils.toHumanReadable(System.currentTimeMillis());
    }

    public LogLevel level;
    public String message;
    public String timestamp;
}
