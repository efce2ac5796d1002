/*
 * Adapts the plugin's management, monitoring, control and group interfaces to a REST device
 * context that carries all device traffic. setNodeProperties stores the connection settings and
 * forwards them to the context. connect or discoverConnect then runs discovery into a shared
 * string map, and getNodeSysInfo matches that map against identify rules, fetches extra data and
 * builds the system info. The monitoring and group calls read an enclosure ID from the same map
 * and send each request either to that ID or to the configured distinguished name. Many operations
 * only report an unsupported-operation error through the caller's handler, and disconnect clears
 * both caches.
 */
package syvevik;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.redfishlib.DiscoveryConfigBlock;
import ni.redfishlib.GetNodeSysInfoListenersCallbackHandler;
import ni.redfishlib.RedfishConfigBlock;
import ni.redfishlib.RedfishSpiderConfig;
import ni.redfishlib.RedfishSpiderEngine;
import ni.restfullib.RestfulContext;

public class SyveVikImpl implements NodeMgmt, NodeMonitoring, NodeControl, GroupMgmt {
	/**
	 * Every device request goes through this one context, and the discovery and sys-info handlers
	 * get the same instance.
	 */
	protected RestfulContext restfulInstance = new RestfulContext();
	/**
	 * Flat device properties as text. Discovery writes to this map because connect passes it in,
	 * identify rules are matched against it, and the monitoring calls read "enclosureID" from it;
	 * disconnect empties it.
	 */
	private Map<String, String> savedRedfishProperties = new ConcurrentHashMap<>();
	/**
	 * Sub-server JSON records keyed by the text of their UUID field, filled during sys info and
	 * looked up by dn.
	 */
	private Map<String, JsonNode> subProperties = new ConcurrentHashMap<>();

	private String address = "";
	private String user = "";
	private String password = "";
	/**
	 * Kept as text and reset to "443" whenever a property set lacks the port key.
	 */
	private String port = "443";
	private boolean enableAuth = false;
	/**
	 * Static and not final, so a change here affects the reset value for every instance.
	 */
	static int defaultTimeout = 15;
	int timeout = defaultTimeout;
	/**
	 * Null means the node is the enclosure itself; a non-null value names a sub-server record and
	 * redirects health, power and thermal requests to that ID.
	 */
	private String dn = null;

	@Override
	public void getNodePowerControlPolicy(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// Unsupported operations report through the handler with a null result and an error
		// instead of throwing, so callers always get exactly one callback.
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setNodePowerControlPolicy(final NodeCommEventHandler nceh, final ControlPolicy cp)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setNodePowerControlPolicyEx(final NodeCommEventHandler nceh, final ControlPolicy cp,
			final StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void removeNodePowerControlPolicy(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void clearAllNodePowerControlPolicies(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void getNodePowerDrawRange(final NodeCommEventHandler nceh, final StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setNodePowerDrawRange(final NodeCommEventHandler nceh, final PowerDrawRange pdr)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void removeNodePowerControlPolicyEx(final NodeCommEventHandler nceh, final StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void disableCore(final int disableCoreNumber, final NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setNodePowerEfficientPolicy(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void removeNodePowerEfficientPolicy(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void connect(final NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException, PluginInitializationException {
		// The shared property map is handed to the discovery handler, so whatever discovery learns
		// becomes visible to getNodeSysInfo and the monitoring calls.
		restfulInstance.connect(new RestfulDiscoveryHandler(nceh, restfulInstance, savedRedfishProperties), 1);
	}

	@Override
	public void discoverConnect(final NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException, PluginInitializationException {
		// Behaves exactly like connect; discovery and normal connection take the same path.
		restfulInstance.connect(new RestfulDiscoveryHandler(nceh, restfulInstance, savedRedfishProperties), 1);
	}

	@Override
	public void disconnect(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		restfulInstance.disconnect();
		// Clearing both caches forces a later getNodeSysInfo to identify the device again instead
		// of reusing stale rule matches or sub-server records.
		savedRedfishProperties.clear();
		subProperties.clear();
		// Success is reported with a null result and a null error.
		nceh.handleEvent(null, null);
	}

	@Override
	public void getNodeSysInfo(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// Wraps the caller's handler twice: the library callback handler receives the final info,
		// and start() identifies the device and issues any extra data requests.
		new GetSysInfoHandler(new GetNodeSysInfoListenersCallbackHandler(restfulInstance, nceh)).start();
	}

	@Override
	public void getNodeSysInfoBottomHalf(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// All sys-info work happens in getNodeSysInfo, so the second stage only reports success.
		nceh.handleEvent(null, null);
	}

	@Override
	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void sendTestPlatformEvent(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void getNodeSelState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler nceh, SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption option)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException {
		// No event parsing is done here; every input yields null.
		return null;
	}

	@Override
	public byte[] getNodeSNMPEngineID() {
		return null;
	}

	@Override
	public boolean setNodeProperties(final Properties nodeProperties)
			throws PluginIllegalArgumentException, PluginInitializationException {
		// An empty or null property set returns false and leaves every stored setting untouched,
		// unlike a set that merely lacks some keys.
		if (nodeProperties == null || nodeProperties.size() == 0) {
			return false;
		}

		// Becomes true when any field changes or any key is absent. An absent key resets its field
		// and counts as a change even if the field already held the default, so a set without a
		// port key returns true while the port is already "443".
		boolean ret = false;

		if (nodeProperties.containsKey(EntityProperty.HTTPS_ADDRESS.toString())) {
			final String newAddress = nodeProperties.getProperty(EntityProperty.HTTPS_ADDRESS.toString());
			// A null value from getProperty, which happens when the stored value is not a String,
			// leaves the address as it was.
			if (newAddress != null && !address.equals(newAddress)) {
				address = newAddress;
				ret = true;
			}
		} else {
			address = "";
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.HTTP_BASIC_USER.toString())) {
			final String newUserName = nodeProperties.getProperty(EntityProperty.HTTP_BASIC_USER.toString());
			if (newUserName != null && !user.equals(newUserName)) {
				user = newUserName;
				ret = true;
			}
		} else {
			user = "";
			ret = true;
		}
		if (nodeProperties.containsKey(EntityProperty.HTTP_BASIC_PASSWORD.toString())) {
			final String newPassWord = nodeProperties.getProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString());
			if (newPassWord != null && !password.equals(newPassWord)) {
				password = newPassWord;
				ret = true;
			}
		} else {
			password = "";
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.HTTPS_PORT.toString())) {
			final String newPort = nodeProperties.getProperty(EntityProperty.HTTPS_PORT.toString());
			if (newPort != null && !port.equals(newPort)) {
				port = newPort;
				ret = true;
			}
		} else {
			port = "443";
			ret = true;
		}
		if (nodeProperties.containsKey(EntityProperty.AUTHENTICATE_ENTITY.toString())) {
			// parseBoolean yields true only for "true" in any letter case; any other text,
			// including null, turns authentication off.
			final boolean toAuth = Boolean
					.parseBoolean(nodeProperties.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString()));
			if (enableAuth != toAuth) {
				enableAuth = toAuth;
				ret = true;
			}
		} else {
			enableAuth = false;
			ret = true;
		}
		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
			// A non-numeric value makes parseInt throw NumberFormatException out of this method,
			// and the fields set above stay updated.
			final int newTimeout = Integer
					.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
			if (timeout != newTimeout) {
				timeout = newTimeout;
				ret = true;
			}
		} else {
			timeout = defaultTimeout;
			ret = true;
		}
		// There is no else branch, so once dn is set, a later property set without the key keeps
		// it; comparing newdn.equals(dn) is what tolerates a null dn.
		if (nodeProperties.containsKey(EntityProperty.DISTINGUISHED_NAME.toString())) {
			final String newdn = nodeProperties.getProperty(EntityProperty.DISTINGUISHED_NAME.toString());
			if (newdn != null && !newdn.equals(dn)) {
				dn = newdn;
				ret = true;
			}
		}

		// The whole set is forwarded on every call, whether or not anything changed.
		restfulInstance.setNodePropertiesHTTPS(nodeProperties);

		return ret;
	}

	@Override
	public void getNodeCapabilities(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// Capabilities come from the context's loaded configuration, not from the device. With no
		// matching config the handler receives an empty capability set rather than an error.
		final NodeCapabilities nodeCaps = new NodeCapabilities();

		if (restfulInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.HEALTH) > 0) {
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
		}

		if (restfulInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.INVENTORY) > 0) {
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
		}
		if (restfulInstance.getFeatureConfig("INSTANT_POWER") != null) {
			nodeCaps.addCapability(NodeCapabilityType.INSTANT_POWER);
		}
		if (restfulInstance.getFeatureConfig("THERMAL") != null) {
			nodeCaps.addCapability(NodeCapabilityType.THERMAL);
		}
		if (restfulInstance.getFeatureConfig("DYNAMIC_CUPS") != null) {
			nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
		}
		if (restfulInstance.getFeatureConfig("GROUP") != null) {
			nodeCaps.addCapability(NodeCapabilityType.GROUP);
		}

		nceh.handleEvent(nodeCaps, null);

	}

	@Override
	public void recycleNodeEventResource(final NodeCommEventHandler nceh, final String pefResource)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setNodeLocationInfo(final NodeCommEventHandler nceh, final LocationInfo info)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void getStaticCUPSData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void getLoadfactors(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void setLoadfactors(final NodeCommEventHandler nceh, final Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	/**
	 * Collects the replies to the customized-data requests started by start(). The counter holds
	 * the number of outstanding replies, each callback decrements it, and once it reaches zero or
	 * below the info is completed and passed to the outer callback.
	 */
	class GetSysInfoHandler implements NodeCommEventHandler {
		private final NodeCommEventHandler callback;
		private NodeSysInfo nodeSysInfo;
		private AtomicInteger customizedPropertiesCount;

		@Override
		public int handleEvent(Object result, Throwable e) {
			// Decrementing comes first, so errors and empty replies also count toward completion.
			// With two requests, the second reply brings the count to 0; with none, start() calls
			// in directly and the count becomes -1, which also completes.
			final int count = customizedPropertiesCount.decrementAndGet();
			if (e == null && result != null) {
				// The result is taken as a list of JSON nodes, and only its first element decides
				// how the whole list is stored.
				JsonNode first = ((List<JsonNode>) result).get(0);
				if (first != null) {
					// A first element without UUID is treated as one flat object whose fields are
					// copied into the shared map as text, overwriting equal keys. Otherwise every
					// element is stored as a sub-server record under its UUID.
					if (first.get("UUID") == null) {
						Iterator<Map.Entry<String, JsonNode>> entry = first.fields();
						while (entry.hasNext()) {
							Map.Entry<String, JsonNode> cur = entry.next();
							savedRedfishProperties.put(cur.getKey(), cur.getValue().asText());
						}
					} else {
						for (JsonNode i : (List<JsonNode>) result) {
							subProperties.put(i.get("UUID").asText(), i);
						}
					}
				}
			}
			if (count <= 0) {
				// Without dn, the node is described from the shared map: a fixed model name, the
				// normalized version property, asset tag, platform ID and a fixed vendor. The
				// model name and firmware version are also written back into the map.
				if (dn == null) {
					savedRedfishProperties.put("modelName", "Oneview");
					nodeSysInfo.deviceModel = savedRedfishProperties.get("modelName");
					String fwVersion = normalizeFwVersion(savedRedfishProperties.get("oneview_version"));
					savedRedfishProperties.put("firmwareVersion", fwVersion);
					nodeSysInfo.nodeFirmwareVer = fwVersion;
					nodeSysInfo.assetTag = savedRedfishProperties.get("assetTag");
					nodeSysInfo.nodePlatformId = savedRedfishProperties.get("platformID");
					nodeSysInfo.vendor = Vendor.HP;
				} else {
					// With dn set, only the sub-server record whose UUID equals dn is used. If it
					// is missing the error is only logged, and the partly filled info still goes
					// to the callback with no error.
					JsonNode subServer = subProperties.get(dn);
					if (subServer == null) {
						PluginLogger.error("can't find oneview subserver sn:" + dn);
					} else {
						nodeSysInfo.mngFirmwareType = "OneviewSubserver";
						nodeSysInfo.deviceModel = subServer.get("model").asText();
						nodeSysInfo.nodeFirmwareVer = normalizeFwVersion(subServer.get("fw").asText());
						nodeSysInfo.deviceType = "Server";
						nodeSysInfo.nodePlatformId = dn;
					}
				}
				callback.handleEvent(nodeSysInfo, null);
			}
			// The return value is always 0, whatever the outcome.
			return 0;
		}

		public GetSysInfoHandler(final NodeCommEventHandler callback) {
			this.callback = callback;
			nodeSysInfo = new NodeSysInfo();
			// The counter starts at zero and is only set to the real count in start(), after a
			// rule matches.
			customizedPropertiesCount = new AtomicInteger();
		}

		public void start() {
			// Each rule is tested against a fresh JSON tree built from the current shared map. The
			// break below makes the first matching rule in the map's iteration order the only one
			// applied.
			for (Map.Entry<String, DiscoveryConfigBlock> i : RestfulDiscoveryConfig.getIdentifyRules().entrySet()) {
				boolean hit = RedfishSpiderEngine.parseFilter(new ObjectMapper().valueToTree(savedRedfishProperties),
						i.getValue().rule);
				if (hit) {
					nodeSysInfo.nodeDesc = "Restful API";
					// Storing the matched rule name here is what the check after the loop uses to
					// tell whether any rule matched.
					savedRedfishProperties.put("mgmtProcessorType", i.getKey());
					if (i.getValue().writeBack) {
						nodeSysInfo.mngFirmwareType = i.getKey();
					}
					savedRedfishProperties.put("deviceType", i.getValue().deviceType);
					nodeSysInfo.deviceType = i.getValue().deviceType;
					nodeSysInfo.mngConsoleURL = String.format("https://%s:%s", address, port);
					// The count is set before any request goes out, so replies that arrive while
					// the loop is still issuing requests decrement from the full total.
					customizedPropertiesCount.set(i.getValue().customizedProperties.size());
					if (customizedPropertiesCount.get() > 0) {
						for (RedfishConfigBlock block : i.getValue().customizedProperties) {
							restfulInstance.getCustomizedData(this, block);
						}
					} else {
						// no further data required, call back immediately
						this.handleEvent(null, null);
					}
					break;
				}
			}
			// When no rule matched, the properties are logged and the callback gets the info with
			// only what was already set. The key lasts in the map until disconnect, so a match
			// from an earlier call also skips this branch.
			if (savedRedfishProperties.get("mgmtProcessorType") == null) {
				StringBuilder builder = new StringBuilder();
				builder.append("Fail to identify restful device ");
				builder.append(address);
				builder.append(":");
				builder.append(savedRedfishProperties.toString());
				PluginLogger.warn(builder.toString());
				callback.handleEvent(nodeSysInfo, null);
			}
		}
	}

	/**
	 * Extracts the first run of digits followed by one or more dot-separated groups. "v4.20.01
	 * build" gives "4.20.01"; "Rev 5" has no dot, so it comes back unchanged; null gives an empty
	 * string.
	 */
	private static String normalizeFwVersion(String raw) {
		if (raw != null) {
			Pattern p = Pattern.compile("[0-9]+(\\.[A-Za-z0-9]+)+");
			Matcher m = p.matcher(raw);
			return m.find() ? m.group() : raw;
		}
		return "";
	}

	@Override
	public void getHealthData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// A null handler throws, because there is nothing to report through.
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Without an enclosure ID the device has not been identified through discovery or sys
		// info, so the call reports unsupported. Otherwise dn, when set, takes the place of the
		// enclosure ID as the request target.
		if (savedRedfishProperties.get("enclosureID") == null) {
			unSupportFunction(nceh);
		} else {
			if (dn == null) {
				restfulInstance.getHealthData(nceh, savedRedfishProperties.get("enclosureID"));
			} else {
				restfulInstance.getHealthData(nceh, dn);
			}
		}
	}

	@Override
	public void getNodeInstantaneousPowerData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		if (savedRedfishProperties.get("enclosureID") == null) {
			unSupportFunction(nceh);
		} else {
			if (dn == null) {
				restfulInstance.getInstantPowerData(nceh, savedRedfishProperties.get("enclosureID"));
			} else {
				restfulInstance.getInstantPowerData(nceh, dn);
			}
		}
	}

	@Override
	public void getNodeThermalMeasurement(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		if (savedRedfishProperties.get("enclosureID") == null) {
			unSupportFunction(nceh);
		} else {
			if (dn == null) {
				restfulInstance.getThermalMeasurement(nceh, savedRedfishProperties.get("enclosureID"));
			} else {
				restfulInstance.getThermalMeasurement(nceh, dn);
			}
		}
	}

	@Override
	public void getNodePowerMeasurementEx(final NodeCommEventHandler nceh, final StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Power data needs both an identified enclosure and a sub-server dn. Among the domains,
		// only dynamic data is requested; every other case, including the listed ones, reports
		// unsupported.
		if (savedRedfishProperties.get("enclosureID") == null || dn == null) {
			unSupportFunction(nceh);
		} else {
			switch (domainId) {
			case DYNAMIC_CUPS_DATA:
				restfulInstance.getDynamicCupsData(nceh, dn);
				break;
			case ENTIRE_PLATFORM:
				unSupportFunction(nceh);
				break;
			case CPU:
				unSupportFunction(nceh);
				break;
			case MEMORY:
				unSupportFunction(nceh);
				break;
			default:
				unSupportFunction(nceh);
				break;
			}
		}
	}

	/**
	 * Shared reply path for unsupported calls. It throws on a null handler so that the caller's
	 * error goes out before any callback.
	 */
	private void unSupportFunction(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
	}

	@Override
	public void getNodesInGroup(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Group listing only needs an identified enclosure and ignores dn, so it lists the
		// enclosure's nodes even when the node is a sub-server.
		if (savedRedfishProperties.get("enclosureID") == null) {
			unSupportFunction(nceh);
		} else {
			restfulInstance.getNodesInGroup(nceh);
		}
	}

	@Override
	public String getGroupedNodePropertyNameForID() {
		// No property name is supplied for grouped-node IDs.
		return null;
	}

	@Override
	public String disableGroupPolicyMgmt(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// Reports unsupported through the handler, then returns null to the caller.
		unSupportFunction(nceh);
		return null;
	}

	@Override
	public void getEnclosuresInGroup(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// Enclosure listing is never served, whatever the discovery state.
		unSupportFunction(nceh);
	}
}
