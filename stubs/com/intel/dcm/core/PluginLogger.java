package com.intel.dcm.core;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public class PluginLogger {
    public static void error(String message) {
        System.err.println("ERROR " + message);
    }

    public static void warn(String message) {
        System.err.println("WARN " + message);
    }
}
