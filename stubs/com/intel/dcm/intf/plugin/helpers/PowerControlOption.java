package com.intel.dcm.intf.plugin.helpers;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public class PowerControlOption {
}
