package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.restfullib.RestfulContext;

/**
 * Hands the system-info answer of a context on to the caller's handler.
 */
public class GetNodeSysInfoListenersCallbackHandler implements NodeCommEventHandler {
	private final NodeCommEventHandler listener;

	public GetNodeSysInfoListenersCallbackHandler(RestfulContext context, NodeCommEventHandler listener) {
		this.listener = listener;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		return listener.handleEvent(result, e);
	}
}
