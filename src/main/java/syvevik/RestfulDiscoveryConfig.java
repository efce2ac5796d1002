/*
 * Locates and parses the discovery JSON configuration into two static maps that other classes read
 * through package-level getters. readConfig works out the directory from a system property, then
 * calls readConfigFile inside a privileged action. readConfigFile splits the top-level "config"
 * object into plain property lookups, grouped by URI, and named identification rules. The getters
 * return empty maps until readConfig has run. Entries are added without clearing the maps first,
 * so a repeated call overwrites equal keys and keeps the rest.
 */
package syvevik;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.util.JsonConfigException;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ni.redfishlib.DiscoveryConfigBlock;
import ni.redfishlib.RedfishConfigBlock;

public class RestfulDiscoveryConfig {

	public static final String CONFIGFILE_NAME = "DISCOVERY.json";

	/**
	 * Key under "config" whose children are property lookups; every other key under "config" is
	 * read as a rule name.
	 */
	private static final String PROPERTIESFIELDNAME = "basicProperties";
	// follow DCM, use config file location in dcm

	public static final String ConfigRelativeFilePath = "bin//plugins//restfulConfig//";

	// Constants for DCM defined properties
	// The plugin config directory is derived from the DCM user config file path
	// given by the com.intel.dcm.configfile system property.
	private static final String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
	private static final String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
	static final String DcmConfigFile = "com.intel.dcm.configfile";
	// field name to property mapping in configuration file
	private static Map<String, LinkedHashMap<String, String>> redfishProperties = new HashMap<String, LinkedHashMap<String, String>>();

	// field name to action mapping in configuration file
	private static Map<String, DiscoveryConfigBlock> identifyRules = new HashMap<String, DiscoveryConfigBlock>();

	/**
	 * Returns the live map, not a copy; keys are URIs, and values map a property name to the field
	 * read at that URI, in file order.
	 */
	static Map<String, LinkedHashMap<String, String>> getRedfishProperties() {
		return redfishProperties;
	}

	/**
	 * Keys are the rule names taken from the config object; this is also the live map.
	 */
	static Map<String, DiscoveryConfigBlock> getIdentifyRules() {
		return identifyRules;
	}

	public static void readConfig() throws Exception {
		String configPath = System.getProperty(DcmConfigFile);
		boolean isDebug = Boolean.parseBoolean(System.getProperty("com.intel.dcm.redfish.debug", "false"));
		String pluginConfigPath = null;
		String dir;
		// A missing property, or the debug flag set to true, selects a fixed workspace directory
		// relative to the working directory.
		if (configPath == null || isDebug) {
			dir = "..\\workspace\\ni\\src\\ni\\restfullib\\restfulConfig\\";
		} else {
			// Swaps the user config file suffix for the plugin directory, e.g.
			// /x/conf/user.config.xml becomes /x/bin//plugins//restfulConfig//; the Windows form
			// is tried first, and if neither suffix occurs the path is used unchanged.
			if (configPath.contains(DcmConfigRelativeFilePathInWin)) {
				pluginConfigPath = configPath.replace(DcmConfigRelativeFilePathInWin, ConfigRelativeFilePath);
			} else {
				pluginConfigPath = configPath.replace(DcmConfigRelativeFilePathInLinux, ConfigRelativeFilePath);
			}
			dir = pluginConfigPath;
		}
		try {
			PrivilegedExceptionAction<Void> action = 
				() -> {
					readConfigFile(dir + CONFIGFILE_NAME, CONFIGFILE_NAME, redfishProperties, identifyRules);
					return null;
				};
			// The file read runs with this code's own permissions rather than those of its
			// callers.
			AccessController.doPrivileged(action); 
		} catch (PrivilegedActionException e) {
			// readConfigFile's only checked exception is JsonConfigException, so the wrapped cause
			// is cast back to it.
			throw (JsonConfigException) e.getException();
		}
		
	}

	private static void readConfigFile(String path, String type,
			Map<String, LinkedHashMap<String, String>> properties,
			Map<String, DiscoveryConfigBlock> rules) throws JsonConfigException {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Only the top-level "config" member is used; any other member of the file is ignored.
			JsonNode json = mapper.readTree(new File(path)).get("config");
			if (json == null) {
				throw new JsonConfigException(path + " error: no config field");
			}
			Iterator<Map.Entry<String, JsonNode>> i = json.fields();
			while (i.hasNext()) {
				Map.Entry<String, JsonNode> cur = i.next();
				String fieldName = cur.getKey();
				JsonNode sub = cur.getValue();
				if (fieldName.equals(PROPERTIESFIELDNAME)) {
					Iterator<String> subFieldIterator = sub.fieldNames();
					while (subFieldIterator.hasNext()) {
						String subField = subFieldIterator.next();
						// The split is at the first % only: "/redfish/v1/Systems%Model" gives URI
						// /redfish/v1/Systems and field Model, while "a%b%c" gives a and b%c.
						String[] subValue = sub.get(subField).asText()
								.split("%", 2);
						if (subValue.length < 2) {
							throw new JsonConfigException(path + " error: " + subField + " has no %");
						}
						// Lookups that share a URI are collected in one map, so the handler sends
						// a single request per URI.
						Map<String, String> exist = properties.get(subValue[0]);
						if (exist != null) {
							exist.put(subField, subValue[1]);
						} else {
							LinkedHashMap<String, String> tmp = new LinkedHashMap<String, String>();
							tmp.put(subField, subValue[1]);
							properties.put(subValue[0], tmp);
						}
					}
				} else {
					// A rule with no customizedProperties array gets an empty list.
					List<RedfishConfigBlock> customized = new ArrayList<RedfishConfigBlock>();
					JsonNode blocks = sub.get("customizedProperties");
					if (blocks != null && blocks.isArray()) {
						Iterator<JsonNode> j = blocks.elements();
						while (j.hasNext()) {
							RedfishConfigBlock item = mapper.treeToValue(
									j.next(), RedfishConfigBlock.class);
							customized.add(item);
						}
					}
					// A later rule with the same name replaces the earlier one; the fourth
					// argument is always false here.
					rules.put(fieldName, new DiscoveryConfigBlock(sub.get(
							"rule").asText(), sub.get("writeBack").asBoolean(),
							sub.get("deviceType").asText(), false, customized));
				}
			}
		} catch (IOException e) {
			// I/O and JSON parse errors are rethrown with the file path prefixed.
			throw new JsonConfigException(path + " error: " + e.getMessage());
		}
	}

}
