package standin;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import syvevik.Activator;

/**
 * Stand-in for the host program that loads this plug-in: it starts the OSGi framework with the
 * plug-in's Activator, takes the PluginMgmt service, makes one node and runs each job on it.
 * Arguments: address port user password [DISTINGUISHED_NAME of a sub-server].
 */
public class Host {
    /** An operation's answer: its result, or its error. */
    public record Answer(Object result, Throwable error) {
    }

    public interface Call {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        Framework framework = startFramework(Path.of(""));
        PluginMgmt plugin = plugin(framework);
        System.out.println("Plug-in capabilities: " + plugin.getPluginCapabilities().getCapabilities());
        System.out.println("Plug-in node properties:");
        for (PropertyEx property : plugin.getPluginProperties()) {
            System.out.println("  " + property.name() + " " + Arrays.toString(property.options()));
        }
        NodeMgmt node = plugin.getNodeMgmtInstance(nodeProperties(args));
        NodeMonitoring monitoring = (NodeMonitoring) node;
        show("discoverConnect", call(node::discoverConnect));
        show("getNodeSysInfo", call(node::getNodeSysInfo));
        show("getNodeCapabilities", call(node::getNodeCapabilities));
        show("getNodeInstantaneousPowerData", call(monitoring::getNodeInstantaneousPowerData));
        show("getNodeThermalMeasurement", call(monitoring::getNodeThermalMeasurement));
        show("getNodePowerMeasurementEx(DYNAMIC_CUPS_DATA)",
                call(handler -> monitoring.getNodePowerMeasurementEx(handler, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
        show("getNodesInGroup", call(((GroupMgmt) node)::getNodesInGroup));
        show("getHealthData", call(monitoring::getHealthData));
        show("getStaticCUPSData", call(monitoring::getStaticCUPSData));
        show("disconnect", call(node::disconnect));
        framework.stop();
        framework.waitForStop(0);
    }

    /**
     * Starts Felix with the plug-in's Activator on the system bundle. The host's config file is
     * root/conf/user.config.xml, so the plug-in reads root/bin/plugins/restfulConfig/DISCOVERY.json.
     */
    public static Framework startFramework(Path root) throws Exception {
        System.setProperty("com.intel.dcm.configfile", root.toAbsolutePath().resolve("conf/user.config.xml").toString());
        Map<String, Object> config = new HashMap<>();
        config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, List.of(new Activator()));
        config.put(Constants.FRAMEWORK_STORAGE, root.toAbsolutePath().resolve("target/felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new Felix(config);
        framework.start();
        return framework;
    }

    /** The registered PluginMgmt service, or null. */
    public static PluginMgmt plugin(Framework framework) {
        BundleContext context = framework.getBundleContext();
        ServiceReference<?> reference = context.getServiceReference(PluginMgmt.class.getName());
        return reference == null ? null : (PluginMgmt) context.getService(reference);
    }

    /** A node's properties from: address port user password [DISTINGUISHED_NAME]. */
    public static Properties nodeProperties(String... args) {
        Properties properties = new Properties();
        properties.setProperty(EntityProperty.HTTPS_ADDRESS.toString(), args[0]);
        properties.setProperty(EntityProperty.HTTPS_PORT.toString(), args[1]);
        properties.setProperty(EntityProperty.HTTP_BASIC_USER.toString(), args[2]);
        properties.setProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString(), args[3]);
        if (args.length > 4) {
            properties.setProperty(EntityProperty.DISTINGUISHED_NAME.toString(), args[4]);
        }
        return properties;
    }

    /** Runs an operation and waits for the answer it gives its handler. */
    public static Answer call(Call operation) throws Exception {
        CompletableFuture<Answer> answer = new CompletableFuture<>();
        operation.run((result, error) -> {
            answer.complete(new Answer(result, error));
            return 0;
        });
        return answer.get(60, TimeUnit.SECONDS);
    }

    private static void show(String operation, Answer answer) throws IllegalAccessException {
        System.out.println(operation + ":");
        if (answer.error() != null) {
            System.out.println("  error: " + answer.error());
        } else if (answer.result() instanceof NodeSysInfo info) {
            for (Field field : NodeSysInfo.class.getFields()) {
                System.out.println("  " + field.getName() + ": " + field.get(info));
            }
        } else if (answer.result() instanceof NodeCapabilities capabilities) {
            System.out.println("  " + capabilities.getCapabilities());
        } else if (answer.result() instanceof List<?> items) {
            items.forEach(item -> System.out.println("  " + item));
        } else {
            System.out.println("  " + answer.result());
        }
    }
}
