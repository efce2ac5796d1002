/*
 * Plugs a management plugin into an OSGi runtime. On start it registers one plugin management
 * service and then loads the discovery configuration; a configuration error ends the JVM. The
 * nested management class builds its capability set and property descriptor table once, in a
 * static initializer, and shares them across all its instances. For each node's properties it
 * hands out a fresh node management object. Stop removes the registration that start created.
 */
package syvevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.util.JsonConfigException;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    /**
     * Set by start and used by stop, so stop depends on start having registered the service.
     */
    private ServiceRegistration reg;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // The service is published under the PluginMgmt interface name with no service properties.
        // Registration happens before the configuration is read, so the service already exists
        // while the read is attempted.
        reg = bundleContext.registerService(PluginMgmt.class.getName(), new SyveVikMgmt(), null);
        try {
            // Only a JsonConfigException is handled here. Any other exception thrown from start
            // propagates to the OSGi framework.
            RestfulDiscoveryConfig.readConfig();
        } catch (JsonConfigException e) {
            PluginLogger.error("Config file error found, startup abort: " + e.getMessage());
            e.printStackTrace();
            // Status 1 ends the whole JVM, not just this bundle, so every other bundle in the same
            // runtime stops too.
            System.exit(1);
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Withdraws the service so that lookups of PluginMgmt no longer return this plugin's
        // instance.
        reg.unregister();
    }

    /**
     * Carries no instance state. Every instance answers from the same static capability and
     * property objects, so any number of instances behave identically.
     */
    private static class SyveVikMgmt implements PluginMgmt {
        /**
         * Filled once during class initialization and returned as the same object on every call.
         */
        private static NodeCapabilities capabilities;
        /**
         * Built once in the static initializer. Callers get this exact array, not a copy, so
         * changes to it are seen by all callers.
         */
        private static PropertyEx[] redfishPluginProperties;

        static {
            // Declares what nodes handled by this plugin support: power reading, instant power,
            // power limit control, thermal data and grouping, followed by the monitoring entries.
            capabilities = new NodeCapabilities();
            capabilities.addCapability(NodeCapabilityType.POWER);
            capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
            capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            capabilities.addCapability(NodeCapabilityType.THERMAL);
            capabilities.addCapability(NodeCapabilityType.GROUP);

            // Health, inventory and event-log monitoring are declared here alongside the power and
            // thermal entries above.
            capabilities.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
            capabilities.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
            capabilities.addCapability(NodeCapabilityType.SEL_LOG_CAPABILITY);
            // Each PropertyEx pairs an entity property name with string-valued options. An empty
            // option array, as for the basic user, puts no constraint on that property. The
            // address is both mandatory and unique. The password is hidden and write-only. The
            // port defaults to "443" and the timeout default is the string form of
            // SyveVikImpl.defaultTimeout, made by concatenating it with an empty string. The
            // read-only entries describe values that users cannot set.
            redfishPluginProperties = new PropertyEx[]{ 
                new PropertyEx(
                    EntityProperty.HTTPS_ADDRESS.toString(),
                    new Option[] {
                        new Option(OptionType.MANDATORY, "True"),
                        new Option(OptionType.UNIQUE, "True")
                    }
                ),
                new PropertyEx(
                    EntityProperty.HTTP_BASIC_USER.toString(),
                    new Option[] {
                    }
                ),
                new PropertyEx(
                    EntityProperty.HTTP_BASIC_PASSWORD.toString(),
                    new Option[] {
                        new Option(OptionType.HIDDEN, "True"),
                        new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.HTTPS_PORT.toString(),
                    new Option[] {
                        new Option(OptionType.DEFAULT, "443")
                    }
                ),
                new PropertyEx(
                    EntityProperty.PLATFORM_ID.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
                        new Option(OptionType.UNIQUE, "True")
                    }
                ),
                new PropertyEx(
                    EntityProperty.DEVICE_TYPE.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
                        new Option(OptionType.DEFAULT, "Server")
                    }
                ),
                new PropertyEx(
                    EntityProperty.DEVICE_MODEL.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        new Option(OptionType.DEFAULT, "Restful")
                    }
                ),
                new PropertyEx(
                    EntityProperty.AUTHENTICATE_ENTITY.toString(),
                    new Option[] {
                        new Option(OptionType.DEFAULT, "False")
                    }
                ),
                new PropertyEx(
                    EntityProperty.REQUESTED_TIMEOUT.toString(),
                    new Option[] {
                        new Option(OptionType.DEFAULT, "" + SyveVikImpl.defaultTimeout )
                    }
                ),
                new PropertyEx(
                    EntityProperty.MIN_POWER_DRAW.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.MAX_POWER_DRAW.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.ASSET_TAG.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.MGMT_CONSOLE_URL.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.FIRMWARE_VERSION.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.IDRAC_LOCATION.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.DEVICE_SIZE.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.BMC_GUID.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.TMM_LICENSE.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                    }
                ),
                new PropertyEx(
                    EntityProperty.DISTINGUISHED_NAME.toString(),
                    new Option[] {
                        new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
                        new Option(OptionType.UNIQUE, "True")
                    }
                )
            };
        }

        /**
         * Creates a node management instance configured with the given node properties.
         * Returns null when no properties are given.
         */
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {
            if (nodeProperties == null) {
                return null;
            }
            // Each call builds a separate instance, so nodes never share the connection settings
            // held by another node's object.
            NodeMgmt restfulDeviceMgmt = new SyveVikImpl();
            // The properties are applied before the object is returned, so callers always receive
            // an already configured instance.
            restfulDeviceMgmt.setNodeProperties(nodeProperties);
            return restfulDeviceMgmt;
        }

        public NodeCapabilities getPluginCapabilities() {
            // Returns the shared static set, not a copy.
            return capabilities;
        }

        /**
         * Returns the shared static array, not a copy.
         */
        public PropertyEx[] getPluginProperties() {
            return redfishPluginProperties;
        }

        @Override
        public ServerMgmt getServerMgmtInstance(Properties serverProperties) throws PluginIllegalArgumentException, PluginInitializationException {
            // Server-level management is not offered. Every call returns null, whatever properties
            // are passed.
            return null;
        }
    }
}
