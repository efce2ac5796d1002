/*
 * Runs the plug-in end to end. One HTTPS device server is started for the whole class from the
 * files under stubs/device, with user admin and password secret. A fresh framework and PluginMgmt
 * are made for each test. Node managers are built from Host.nodeProperties over the device's
 * address, port, credentials and an optional distinguished name, and node() also runs
 * discoverConnect so the discovered properties are in place. Handler-based calls mostly go through
 * Host.call, whose Answer pairs the handler's result and error. Item lists are compared as sets of
 * JSON text, so their order does not matter.
 */
package syvevik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;
import com.intel.dcm.util.JsonConfigException;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import standin.Device;
import standin.Host;
import standin.Host.Answer;

/**
 * The plug-in as the host joins it: Activator started in Felix, PluginMgmt from the registry, node
 * managers against the device stand-in serving stubs/device.
 */
class PluginTest {
	/**
	 * The UUID passed as the distinguished name to address one sub-server of the enclosure; the
	 * device's group answer lists it as a member with model Blade 460 Gen10.
	 */
	static final String SUB_SERVER = "30343536-3138-584d-5137-333430414243";
	/**
	 * Shared by every test of the class; properties() reads its actual port back from getAddress
	 * rather than using a fixed number.
	 */
	static HttpsServer device;
	/**
	 * Made anew before each test and stopped after it, so the plug-in starts from a new bundle
	 * every time.
	 */
	Framework framework;
	PluginMgmt plugin;

	@BeforeAll
	static void startDevice() throws Exception {
		device = Device.start(0, Path.of("stubs/device"), "admin", "secret");
	}

	@AfterAll
	static void stopDevice() {
		device.stop(0);
	}

	@BeforeEach
	void startFramework() throws Exception {
		framework = Host.startFramework(Path.of(""));
		plugin = Host.plugin(framework);
	}

	@AfterEach
	void stopFramework() throws Exception {
		// waitForStop(0) waits with no time limit, so the next test's framework starts only after
		// this one is fully down.
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Builds node settings in this argument order: host, port, user, password, then any
	 * distinguished-name parts; only the password varies, so tests can give a wrong one.
	 */
	Properties properties(String password, String... dn) {
		List<String> args = new ArrayList<String>(List.of("localhost", "" + device.getAddress().getPort(), "admin", password));
		args.addAll(List.of(dn));
		return Host.nodeProperties(args.toArray(new String[0]));
	}

	/** A node of the device, discovered. */
	NodeMgmt node(String... dn) throws Exception {
		NodeMgmt node = plugin.getNodeMgmtInstance(properties("secret", dn));
		// Answer(true, null) means the device answered the connect request with success;
		// failedConnectAnswersWithoutHanging shows the false and error cases.
		assertEquals(new Answer(true, null), Host.call(node::discoverConnect));
		return node;
	}

	/**
	 * Fails the test on any reported error, so callers can cast the result without checking it.
	 */
	static Object result(Answer answer) {
		assertNull(answer.error());
		return answer.result();
	}

	@SuppressWarnings("unchecked")
	static Set<String> items(Answer answer) {
		// Turns each JsonNode into its compact JSON text, the form the expected sets below are
		// written in; a set also ignores the order in which blocks' items arrive.
		return ((List<JsonNode>) result(answer)).stream().map(JsonNode::toString).collect(Collectors.toSet());
	}

	@Test
	void bundleStartsReadingDiscoveryAndStops() throws Exception {
		assertNotNull(plugin);
		// The Oneview identify rule read from DISCOVERY.json holds only when both oneview_version
		// and enclosureID are present.
		assertEquals("oneview_version&&enclosureID", RestfulDiscoveryConfig.getIdentifyRules().get("Oneview").rule);
		ServiceReference<?> reference = framework.getBundleContext().getServiceReference(PluginMgmt.class.getName());
		framework.stop();
		framework.waitForStop(0);
		// getBundle() gives null once the service is unregistered, showing the plug-in's service
		// went away when the framework stopped.
		assertNull(reference.getBundle());
	}

	@Test
	void pluginDescribesItself() {
		// A subset check: the plug-in may declare capabilities beyond these four.
		assertTrue(plugin.getPluginCapabilities().getCapabilities().containsAll(EnumSet.of(NodeCapabilityType.INSTANT_POWER,
				NodeCapabilityType.THERMAL, NodeCapabilityType.GROUP, NodeCapabilityType.MONITORING_HEALTH_CAPABILITY)));
		// Keys each property's options by its name; toMap would throw if two properties shared a
		// name.
		Map<String, Option[]> options = Arrays.stream(plugin.getPluginProperties())
				.collect(Collectors.toMap(PropertyEx::name, PropertyEx::options));
		// The address must be mandatory and unique, and the password hidden and write-only, each
		// as a pair of options in exactly this order.
		assertArrayEquals(new Option[] { new Option(OptionType.MANDATORY, "True"), new Option(OptionType.UNIQUE, "True") },
				options.get("HTTPS_ADDRESS"));
		assertArrayEquals(new Option[] { new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") },
				options.get("HTTP_BASIC_PASSWORD"));
	}

	@Test
	void nodePropertiesReportChanges() throws Exception {
		Properties properties = properties("secret");
		properties.setProperty("AUTHENTICATE_ENTITY", "False");
		properties.setProperty("REQUESTED_TIMEOUT", "15");
		NodeMgmt node = plugin.getNodeMgmtInstance(properties);
		// Same values as at creation, so setNodeProperties reports that nothing changed.
		assertFalse(node.setNodeProperties(properties));
		properties.setProperty("HTTPS_PORT", "1");
		// Changing only the port makes it report a change.
		assertTrue(node.setNodeProperties(properties));
	}

	@Test
	void discoveryReadsBasicProperties() throws Exception {
		// Reads the savedRedfishProperties field by reflection after node() has discovered; the
		// map must hold exactly these four properties.
		Field saved = SyveVikImpl.class.getDeclaredField("savedRedfishProperties");
		saved.setAccessible(true);
		assertEquals(Map.of("oneview_version", "Version 4.10.01-b2", "assetTag", "RACK-12-ENC", "platformID", "SGH7340ABC",
				"enclosureID", "enc-7"), saved.get(node()));
		// Each reply arrives before the next request is sent: discovery still answers once.
		List<Object> answers = new ArrayList<Object>();
		NodeCommEventHandler answer = (result, error) -> {
			answers.add(result);
			return 0;
		};
		// The reader, shaped like getCustomizedData, answers each block with an empty list on
		// another thread and joins it, so each reply is handled before the next request goes out;
		// the handler starts as if connect had reported true.
		new RestfulDiscoveryHandler(answer, (reply, block) -> CompletableFuture.runAsync(() -> reply.handleEvent(List.of(), null)).join(),
				new HashMap<>()).handleEvent(true, null);
		// Exactly one answer, true, even though every block came back empty.
		assertEquals(List.of(true), answers);
	}

	@Test
	void sysInfoIdentifiesEnclosureAndSubServer() throws Exception {
		NodeSysInfo enclosure = (NodeSysInfo) result(Host.call(node()::getNodeSysInfo));
		// The firmware version 4.10.01 is cut from the discovered oneview_version text; the model
		// and management firmware type are both the matched rule's name, Oneview.
		assertEquals(List.of("Oneview", "4.10.01", "RACK-12-ENC", "SGH7340ABC", "Oneview", "Enclosure"),
				List.of(enclosure.deviceModel, enclosure.nodeFirmwareVer, enclosure.assetTag, enclosure.nodePlatformId,
						enclosure.mngFirmwareType, enclosure.deviceType));
		// The console URL is the node's address and port, with no path.
		assertEquals("https://localhost:" + device.getAddress().getPort(), enclosure.mngConsoleURL);
		assertEquals(Vendor.HP, enclosure.vendor);
		// A node given SUB_SERVER reports that blade's own model and firmware, with the UUID as
		// its platform ID.
		NodeSysInfo subServer = (NodeSysInfo) result(Host.call(node(SUB_SERVER)::getNodeSysInfo));
		assertEquals(List.of("Blade 460 Gen10", "2.30.4", SUB_SERVER),
				List.of(subServer.deviceModel, subServer.nodeFirmwareVer, subServer.nodePlatformId));
	}

	@Test
	void capabilitiesComeFromLibraryConfig() throws Exception {
		NodeCapabilities capabilities = (NodeCapabilities) result(Host.call(node()::getNodeCapabilities));
		// An exact match, unlike the plug-in-wide check in pluginDescribesItself: a discovered
		// node also reports DYNAMIC_CUPS_DATA.
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.THERMAL, NodeCapabilityType.GROUP,
				NodeCapabilityType.DYNAMIC_CUPS_DATA, NodeCapabilityType.MONITORING_HEALTH_CAPABILITY), capabilities.getCapabilities());
	}

	@Test
	void instantPower() throws Exception {
		// A single item holding only the watts key.
		assertEquals(Set.of("{\"watts\":3120}"), items(Host.call(((NodeMonitoring) node())::getNodeInstantaneousPowerData)));
	}

	@Test
	void thermal() throws Exception {
		// Two sensor items from one answer, compared as a set.
		assertEquals(Set.of("{\"sensor\":\"Ambient\",\"celsius\":24}", "{\"sensor\":\"Exhaust\",\"celsius\":38}"),
				items(Host.call(((NodeMonitoring) node())::getNodeThermalMeasurement)));
	}

	@Test
	void dynamicCupsOfSubServer() throws Exception {
		NodeMonitoring node = (NodeMonitoring) node(SUB_SERVER);
		// getNodePowerMeasurementEx also takes a statistics domain, so a lambda is used where the
		// other tests pass a method reference.
		assertEquals(Set.of("{\"cpu\":61,\"memory\":45,\"io\":12,\"cupsIndex\":39}"),
				items(Host.call(handler -> node.getNodePowerMeasurementEx(handler, StatisticsDomainId.DYNAMIC_CUPS_DATA))));
	}

	@Test
	void groupMembers() throws Exception {
		Set<String> members = items(Host.call(((GroupMgmt) node())::getNodesInGroup));
		// Each member item pairs a UUID with its blade model; the first member is SUB_SERVER.
		assertEquals(Set.of("{\"UUID\":\"" + SUB_SERVER + "\",\"model\":\"Blade 460 Gen10\"}",
				"{\"UUID\":\"30343536-3138-584d-5137-333430414244\",\"model\":\"Blade 480 Gen9\"}"), members);
	}

	@Test
	void health() throws Exception {
		// HEALTH items reported together, including one whose health is Warning.
		assertEquals(Set.of("{\"component\":\"Enclosure\",\"health\":\"OK\"}", "{\"component\":\"Fan 3\",\"health\":\"Warning\"}"),
				items(Host.call(((NodeMonitoring) node())::getHealthData)));
	}

	@Test
	void disconnectForgetsDiscovery() throws Exception {
		NodeMgmt node = node();
		// disconnect answers with neither a result nor an error.
		assertEquals(new Answer(null, null), Host.call(node::disconnect));
		// After disconnect a power read is unsupported, as for a node that was never discovered
		// (see dataWithoutEnclosureIdIsUnsupported).
		assertInstanceOf(PluginUnsupportedOperationException.class,
				Host.call(((NodeMonitoring) node)::getNodeInstantaneousPowerData).error());
	}

	@Test
	void unsupportedOperation() throws Exception {
		// The unsupported case arrives as the handler's error rather than as a thrown exception.
		assertInstanceOf(PluginUnsupportedOperationException.class, Host.call(((NodeMonitoring) node())::getStaticCUPSData).error());
	}

	// Error paths

	@Test
	void failedConnectAnswersWithoutHanging() throws Exception {
		NodeMgmt wrongPassword = plugin.getNodeMgmtInstance(properties("wrong"));
		// A wrong password still gets an answer: false, with no error.
		assertEquals(new Answer(false, null), Host.call(wrongPassword::discoverConnect));
		int closedPort;
		// The socket is closed when the try block ends, leaving a local port with nothing
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Properties unreachable = properties("secret");
		unreachable.setProperty("HTTPS_PORT", "" + closedPort);
		// An unreachable device must give an error; its type is not checked.
		assertNotNull(Host.call(plugin.getNodeMgmtInstance(unreachable)::discoverConnect).error());
	}

	@Test
	void unidentifiedDeviceStillAnswersSysInfo() throws Exception {
		// Without discoverConnect, sysinfo still comes back, but with no device model.
		NodeSysInfo info = (NodeSysInfo) result(Host.call(plugin.getNodeMgmtInstance(properties("secret"))::getNodeSysInfo));
		assertNull(info.deviceModel);
	}

	@Test
	void dataWithoutEnclosureIdIsUnsupported() throws Exception {
		// Never discovered, so no enclosure ID is known and the power read is unsupported.
		NodeMonitoring node = (NodeMonitoring) plugin.getNodeMgmtInstance(properties("secret"));
		assertInstanceOf(PluginUnsupportedOperationException.class, Host.call(node::getNodeInstantaneousPowerData).error());
	}

	@Test
	void missingDocumentFails() throws Exception {
		// The second group member's UUID; the device answers 404 for its power request, which
		// becomes a PluginOperationFailedException whose message carries the status.
		NodeMonitoring node = (NodeMonitoring) node("30343536-3138-584d-5137-333430414244");
		Throwable error = Host.call(node::getNodeInstantaneousPowerData).error();
		assertInstanceOf(PluginOperationFailedException.class, error);
		assertTrue(error.getMessage().contains("HTTP status 404"));
	}

	@Test
	void nullHandlerIsIllegal() throws Exception {
		// A null handler is rejected by a thrown exception at once, not reported through a
		// handler.
		assertThrows(PluginIllegalArgumentException.class, () -> ((NodeMonitoring) node()).getHealthData(null));
	}

	@Test
	void invalidDiscoveryFileIsReported(@TempDir Path root) throws Exception {
		// Lays out DISCOVERY.json under bin/plugins/restfulConfig of a temporary root, with
		// truncated JSON as its content.
		Path file = Files.createDirectories(root.resolve("bin/plugins/restfulConfig")).resolve("DISCOVERY.json");
		Files.writeString(file, "{ \"config\": ");
		// readConfig is expected to locate the file through this config-file setting under the
		// same root.
		System.setProperty("com.intel.dcm.configfile", root.resolve("conf/user.config.xml").toString());
		JsonConfigException error = assertThrows(JsonConfigException.class, RestfulDiscoveryConfig::readConfig);
		// The error must name the file that failed to parse.
		assertTrue(error.getMessage().contains("DISCOVERY.json"));
	}
}
