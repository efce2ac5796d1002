/*
 * Checks parseFilter on one parsed node: the empty rule, presence and equality conditions joined
 * by &&, and rules that fail.
 */
package ni.redfishlib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class RedfishSpiderEngineTest {
	@Test
	void filterRules() throws Exception {
		JsonNode node = new ObjectMapper().readTree("{ \"status\": \"OK\", \"fan\": { \"speed\": 40 } }");
		assertTrue(RedfishSpiderEngine.parseFilter(node, ""));
		// Spaces around && and == are trimmed, and the number 40 matches because its text is "40".
		assertTrue(RedfishSpiderEngine.parseFilter(node, "status && fan/speed == 40"));
		assertFalse(RedfishSpiderEngine.parseFilter(node, "status&&name"));
		assertFalse(RedfishSpiderEngine.parseFilter(node, "status==Warning"));
	}
}
