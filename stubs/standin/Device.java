package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a managed device: an HTTPS server that answers GET /a/b with the file a/b.json of
 * a folder of JSON documents, 404 when there is none, and 401 when the basic credentials don't
 * match. Its certificate is self-signed, made by keytool at its start.
 * Arguments: port folder user password.
 */
public class Device {
    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("Device stand-in serving " + args[1] + " on port " + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free port. */
    public static HttpsServer start(int port, Path folder, String user, String password) throws Exception {
        char[] secret = "stand-in".toCharArray();
        File keyStore = File.createTempFile("device", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.getPath(), "-storepass", new String(secret), "-alias", "device",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore, secret), secret);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"device\"");
                reply(exchange, 401, new byte[0]);
            } else if (Files.isRegularFile(file)) {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
