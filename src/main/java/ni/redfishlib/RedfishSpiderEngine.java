package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads what a config block asks for out of a device's JSON answer.
 */
public class RedfishSpiderEngine {

	/**
	 * Tells whether a node passes a rule. A rule is conditions joined by "&&", all of which must
	 * hold: "path" holds when the node has a value at that path, "path==value" when that value's
	 * text equals value. A path is as in {@link RedfishConfigBlock}. An empty rule always holds.
	 */
	public static boolean parseFilter(JsonNode node, String rule) {
		if (rule == null || rule.isBlank()) {
			return true;
		}
		for (String condition : rule.split("&&")) {
			String[] parts = condition.split("==", 2);
			JsonNode value = at(node, parts[0].trim());
			if (value.isMissingNode() || (parts.length == 2 && !value.asText().equals(parts[1].trim()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds one node per item of the answer that passes the block's childFilterList, mapping each
	 * key of its values to the value at that key's path in the item (a missing path leaves the key
	 * out), and keeps the nodes that pass its valuesFilter.
	 */
	public static List<ObjectNode> extract(JsonNode answer, RedfishConfigBlock block) {
		List<ObjectNode> nodes = new ArrayList<ObjectNode>();
		Iterable<JsonNode> items = block.getChildList().isEmpty() ? List.of(answer) : at(answer, block.getChildList());
		for (JsonNode item : items) {
			if (!parseFilter(item, block.getChildFilterList())) {
				continue;
			}
			ObjectNode node = JsonNodeFactory.instance.objectNode();
			for (Map.Entry<String, String> value : block.getValues().entrySet()) {
				JsonNode found = at(item, value.getValue());
				if (!found.isMissingNode()) {
					node.set(value.getKey(), found);
				}
			}
			if (parseFilter(node, block.getValuesFilter())) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	private static JsonNode at(JsonNode node, String path) {
		return node.at("/" + path);
	}
}
