package com.intel.dcm.util;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public class JsonConfigException extends Exception {
    public JsonConfigException(String message) {
        super(message);
    }
}
