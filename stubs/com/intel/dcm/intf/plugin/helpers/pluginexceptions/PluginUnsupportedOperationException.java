package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public class PluginUnsupportedOperationException extends Exception {
    public PluginUnsupportedOperationException(String message) {
        super(message);
    }
}
