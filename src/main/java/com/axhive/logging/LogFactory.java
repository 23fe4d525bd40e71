/*
 * One shared Logger writes every message. The level is a single static value read on each call, so
 * setLogLevel takes effect for all classes at once.
 */
package com.axhive.logging;

import android.util.Log;

/**
 * Leveled logger over android.util.Log. Levels are the android.util.Log priorities: a message is
 * written only when its priority is at least the level set, so 0 lets everything through. The tag
 * is the simple name of the class passed with the message.
 */
public class LogFactory {

    /**
     * Volatile so that a level set on one thread is seen by loggers on other threads; it starts at
     * VERBOSE, so nothing the logger writes is filtered.
     */
    private static volatile int logLevel = Log.VERBOSE;

    private static final Logger logger = new Logger();

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static Logger get() {
        return logger;
    }

    public static class Logger {

        public void i(Class<?> clazz, String message) {
            log(Log.INFO, clazz, message, null);
        }

        public void w(Class<?> clazz, String message) {
            log(Log.WARN, clazz, message, null);
        }

        public void w(Class<?> clazz, String message, Throwable error) {
            log(Log.WARN, clazz, message, error);
        }

        public void e(Class<?> clazz, String message) {
            log(Log.ERROR, clazz, message, null);
        }

        public void e(Class<?> clazz, String message, Throwable error) {
            log(Log.ERROR, clazz, message, error);
        }

        private void log(int priority, Class<?> clazz, String message, Throwable error) {
            // E.g. with the level at Log.WARN, i calls are dropped, while w and e are written.
            if (priority < logLevel) {
                return;
            }
            // A null message is written as the text null.
            String text = String.valueOf(message);
            if (error != null) {
                // The stack trace follows the message on its own line.
                text += '\n' + Log.getStackTraceString(error);
            }
            Log.println(priority, tagOf(clazz), text);
        }

        // Anonymous classes have an empty simple name, so they are tagged by their full name.
        private static String tagOf(Class<?> clazz) {
            if (clazz == null) {
                return "(no class)";
            }
            String name = clazz.getSimpleName();
            return name.length() > 0 ? name : clazz.getName();
        }
    }
}
