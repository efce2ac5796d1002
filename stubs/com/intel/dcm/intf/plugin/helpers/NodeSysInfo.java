package com.intel.dcm.intf.plugin.helpers;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public class NodeSysInfo {
    public String deviceModel;
    public String nodeFirmwareVer;
    public String assetTag;
    public String nodePlatformId;
    public Vendor vendor;
    public String mngFirmwareType;
    public String deviceType;
    public String nodeDesc;
    public String mngConsoleURL;
}
