package ni.redfishlib;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's own config, read once from RESTFUL.json beside the library: the blocks run for each
 * category of monitoring, and the block run for each feature (INSTANT_POWER, THERMAL, DYNAMIC_CUPS,
 * GROUP).
 */
public class RedfishSpiderConfig {
	public enum ConfigCategory {
		HEALTH, INVENTORY
	}

	static final String CONFIG_RESOURCE = "/ni/restfullib/restfulConfig/RESTFUL.json";

	public Map<ConfigCategory, List<RedfishConfigBlock>> categories = new HashMap<ConfigCategory, List<RedfishConfigBlock>>();
	public Map<String, RedfishConfigBlock> features = new HashMap<String, RedfishConfigBlock>();

	private static final RedfishSpiderConfig LOADED = load();

	private static RedfishSpiderConfig load() {
		try {
			return new ObjectMapper().readValue(RedfishSpiderConfig.class.getResourceAsStream(CONFIG_RESOURCE),
					RedfishSpiderConfig.class);
		} catch (IOException e) {
			throw new UncheckedIOException(CONFIG_RESOURCE + " error: " + e.getMessage(), e);
		}
	}

	public static List<RedfishConfigBlock> getBlocks(ConfigCategory category) {
		return LOADED.categories.getOrDefault(category, List.of());
	}

	public static RedfishConfigBlock getFeature(String name) {
		return LOADED.features.get(name);
	}
}
