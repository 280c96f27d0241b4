/*
 * Severity levels for log messages, declared from SUCCESS through ERROR.
 */
package com.peltanor.dashboard.util;

public enum LogLevel {
    SUCCESS, VERBOSE, DEBUG, INFO, WARNING, ERROR
}
