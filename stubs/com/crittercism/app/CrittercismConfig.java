// Stand-in for the Crittercism crash-report SDK (com.crittercism.app), which no registry serves:
// the options given to Crittercism.initialize.
package com.crittercism.app;

public class CrittercismConfig {

    /**
     * These flags are only shown by toString here; the SDK acts on them.
     */
    private boolean logcatReportingEnabled;
    private boolean ndkCrashReportingEnabled;

    public void setLogcatReportingEnabled(boolean enabled) {
        logcatReportingEnabled = enabled;
    }

    public void setNdkCrashReportingEnabled(boolean enabled) {
        ndkCrashReportingEnabled = enabled;
    }

    @Override
    public String toString() {
        return "logcat=" + logcatReportingEnabled + ", ndk=" + ndkCrashReportingEnabled;
    }
}
