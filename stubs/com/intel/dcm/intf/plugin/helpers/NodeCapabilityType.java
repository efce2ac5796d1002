package com.intel.dcm.intf.plugin.helpers;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public enum NodeCapabilityType {
    POWER, INSTANT_POWER, CONTROL_POWER_LIMIT, THERMAL, GROUP, DYNAMIC_CUPS_DATA, MONITORING_HEALTH_CAPABILITY, MONITORING_INVENTORY_CAPABILITY, SEL_LOG_CAPABILITY
}
