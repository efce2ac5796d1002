package ni.redfishlib;

import java.util.List;

/**
 * An identify rule of DISCOVERY.json: the rule the discovered properties must pass, whether its
 * name is reported as the management firmware type, the device type it gives, and the blocks read
 * once it matches.
 */
public class DiscoveryConfigBlock {
	public final String rule;
	public final boolean writeBack;
	public final String deviceType;
	public final List<RedfishConfigBlock> customizedProperties;

	/**
	 * The fourth argument is not read by any caller and is not kept.
	 */
	public DiscoveryConfigBlock(String rule, boolean writeBack, String deviceType, boolean unused,
			List<RedfishConfigBlock> customizedProperties) {
		this.rule = rule;
		this.writeBack = writeBack;
		this.deviceType = deviceType;
		this.customizedProperties = customizedProperties;
	}
}
