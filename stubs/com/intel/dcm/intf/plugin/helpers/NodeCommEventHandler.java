package com.intel.dcm.intf.plugin.helpers;

/** Stand-in for the host's plug-in API: takes an operation's answer, or its error. */
public interface NodeCommEventHandler {
    int handleEvent(Object result, Throwable error);
}
