package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * A connection to one device that runs config blocks against it.
 */
public interface RedfishContext {
	/**
	 * Runs the block and reports the list of nodes it built, or (null, error), off the caller's
	 * thread.
	 */
	void getCustomizedData(NodeCommEventHandler handler, RedfishConfigBlock block);
}
