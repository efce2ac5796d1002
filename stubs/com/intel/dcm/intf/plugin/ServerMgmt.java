package com.intel.dcm.intf.plugin;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public interface ServerMgmt {
}
