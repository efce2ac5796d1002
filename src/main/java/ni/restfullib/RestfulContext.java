package ni.restfullib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import ni.redfishlib.RedfishConfigBlock;
import ni.redfishlib.RedfishContext;
import ni.redfishlib.RedfishSpiderConfig;
import ni.redfishlib.RedfishSpiderConfig.ConfigCategory;
import ni.redfishlib.RedfishSpiderEngine;

/**
 * A connection to one device over its RESTful HTTPS API. Answers reach the handler on the HTTP
 * client's threads, never on the caller's.
 */
public class RestfulContext implements RedfishContext {
	/**
	 * The URI connect requests to learn whether the device answers.
	 */
	public static final String ROOT_URI = "/rest/root";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private String address = "";
	private String port = "443";
	private String user = "";
	private String password = "";
	private boolean authenticate = false;
	private int timeout = 15;
	private HttpClient client;

	/**
	 * Takes the node's settings by their EntityProperty names; a missing one gets its default. With
	 * AUTHENTICATE_ENTITY false the device's certificate is not checked, since managed devices use
	 * self-signed ones. REQUESTED_TIMEOUT is in seconds.
	 */
	public void setNodePropertiesHTTPS(Properties properties) {
		address = properties.getProperty(EntityProperty.HTTPS_ADDRESS.toString(), "");
		port = properties.getProperty(EntityProperty.HTTPS_PORT.toString(), "443");
		user = properties.getProperty(EntityProperty.HTTP_BASIC_USER.toString(), "");
		password = properties.getProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString(), "");
		authenticate = Boolean.parseBoolean(properties.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString()));
		timeout = Integer.parseInt(properties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "15"));
		disconnect();
	}

	/**
	 * Requests ROOT_URI, up to tries times while the device can't be reached. Reports TRUE when the
	 * device answers with success, FALSE when it answers with another status (such as 401 for wrong
	 * credentials), and (null, error) when it can't be reached.
	 */
	public void connect(NodeCommEventHandler handler, int tries) {
		send("GET", ROOT_URI).whenComplete((answer, e) -> {
			if (e == null) {
				handler.handleEvent(answer.statusCode() / 100 == 2, null);
			} else if (tries > 1) {
				connect(handler, tries - 1);
			} else {
				handler.handleEvent(null, cause(e));
			}
		});
	}

	/**
	 * Forgets the connection; the next request makes a new one.
	 */
	public synchronized void disconnect() {
		client = null;
	}

	@Override
	public void getCustomizedData(NodeCommEventHandler handler, RedfishConfigBlock block) {
		read(handler, block, block.getNodeURI());
	}

	public int getConfigurationCount(ConfigCategory category) {
		return RedfishSpiderConfig.getBlocks(category).size();
	}

	public RedfishConfigBlock getFeatureConfig(String name) {
		return RedfishSpiderConfig.getFeature(name);
	}

	public void getInstantPowerData(NodeCommEventHandler handler, String id) {
		readFeature(handler, "INSTANT_POWER", id);
	}

	public void getThermalMeasurement(NodeCommEventHandler handler, String id) {
		readFeature(handler, "THERMAL", id);
	}

	public void getDynamicCupsData(NodeCommEventHandler handler, String id) {
		readFeature(handler, "DYNAMIC_CUPS", id);
	}

	/**
	 * Each item carries a member's UUID, its node's DISTINGUISHED_NAME.
	 */
	public void getNodesInGroup(NodeCommEventHandler handler) {
		readFeature(handler, "GROUP", "");
	}

	public void getHealthData(NodeCommEventHandler handler, String id) {
		readAll(handler, "HEALTH", RedfishSpiderConfig.getBlocks(ConfigCategory.HEALTH), id);
	}

	private void readFeature(NodeCommEventHandler handler, String feature, String id) {
		RedfishConfigBlock block = getFeatureConfig(feature);
		readAll(handler, feature, block == null ? List.of() : List.of(block), id);
	}

	/**
	 * Runs the blocks with id in place of {id} in their URIs. Once all have answered it reports the
	 * items of all of them together, or an error when none gave an item. With no block the feature
	 * is unsupported.
	 */
	@SuppressWarnings("unchecked")
	private void readAll(NodeCommEventHandler handler, String feature, List<RedfishConfigBlock> blocks, String id) {
		if (blocks.isEmpty()) {
			handler.handleEvent(null, new PluginUnsupportedOperationException(feature + " is not configured"));
			return;
		}
		List<ObjectNode> items = Collections.synchronizedList(new ArrayList<ObjectNode>());
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		AtomicInteger count = new AtomicInteger(blocks.size());
		for (RedfishConfigBlock block : blocks) {
			read((result, e) -> {
				if (e == null) {
					items.addAll((List<ObjectNode>) result);
				} else {
					error.set(e);
				}
				if (count.decrementAndGet() == 0) {
					if (items.isEmpty()) {
						handler.handleEvent(null, error.get());
					} else {
						handler.handleEvent(items, null);
					}
				}
				return 0;
			}, block, block.getNodeURI().replace("{id}", id));
		}
	}

	/**
	 * Sends the block's request to uri and reports the nodes that the block builds from the
	 * answer, or (null, PluginOperationFailedException) when the request fails or no item is found.
	 */
	private void read(NodeCommEventHandler handler, RedfishConfigBlock block, String uri) {
		send(block.getReadAction(), uri).whenComplete((answer, e) -> {
			String failure;
			if (e != null) {
				failure = cause(e).toString();
			} else if (answer.statusCode() / 100 != 2) {
				failure = "HTTP status " + answer.statusCode();
			} else {
				try {
					List<ObjectNode> items = RedfishSpiderEngine.extract(MAPPER.readTree(answer.body()), block);
					if (!items.isEmpty()) {
						handler.handleEvent(items, null);
						return;
					}
					failure = "no " + block.getTypeName() + " item in the answer";
				} catch (IOException ex) {
					failure = ex.getMessage();
				}
			}
			handler.handleEvent(null, new PluginOperationFailedException(uri + " failed: " + failure));
		});
	}

	private CompletableFuture<HttpResponse<String>> send(String method, String uri) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://" + address + ":" + port + uri))
				.timeout(Duration.ofSeconds(timeout)).method(method, HttpRequest.BodyPublishers.noBody());
		if (!user.isEmpty()) {
			String credentials = user + ":" + password;
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return client().sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private synchronized HttpClient client() {
		if (client == null) {
			HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout));
			if (!authenticate) {
				try {
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, new TrustManager[] { new AnyCertificate() }, null);
					builder.sslContext(context);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
			}
			client = builder.build();
		}
		return client;
	}

	private static Throwable cause(Throwable e) {
		return e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
	}

	/**
	 * Accepts any certificate and host name. It must be an X509ExtendedTrustManager, or the JDK
	 * still checks the host name.
	 */
	private static class AnyCertificate extends X509ExtendedTrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
