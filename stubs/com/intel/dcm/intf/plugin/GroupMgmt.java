/*
 * Declares group-listing calls that report through a NodeCommEventHandler.
 */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/** Stand-in for the host's plug-in API: only what this plug-in uses. */
public interface GroupMgmt {
    void getNodesInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    String getGroupedNodePropertyNameForID();

    String disableGroupPolicyMgmt(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getEnclosuresInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
