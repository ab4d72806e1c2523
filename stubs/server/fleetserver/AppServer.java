/*
 * Stand-in for the fleet server, on this machine: HTTPS on localhost, serving the parts that the
 * app calls. GET /api/method/fleetix.fleetix.api.maintenance.app_version answers, as Frappe wraps
 * whitelisted returns, {"message": {"version_code", "version_name", "url"}} for the newest APK in
 * the folder it publishes (file names app-<code>-<name>.apk), or {"message": null} when there is
 * none; /files/<name> serves that file's bytes.
 *
 * Alone: java stubs/server/fleetserver/AppServer.java <apk folder> <port> <PKCS12 keystore> <password>
 * (the build makes target/localhost.p12, password changeit).
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {

    public static final String APP_VERSION = "/api/method/fleetix.fleetix.api.maintenance.app_version";
    private static final Pattern APK = Pattern.compile("app-([0-9]+)-([0-9A-Za-z.]+)\\.apk");

    private final HttpsServer http;
    private final Path folder;

    public AppServer(Path folder, int port, Path keystore, char[] password) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);

        http = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext(APP_VERSION, this::appVersion);
        http.createContext("/files/", this::file);
        http.start();
    }

    /** The address the app is given: https://localhost:port. */
    public String url() {
        return "https://localhost:" + http.getAddress().getPort();
    }

    public HttpsServer http() {
        return http;
    }

    public void stop() {
        http.stop(0);
    }

    private void appVersion(HttpExchange exchange) throws IOException {
        String message = "null";
        int newest = -1;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher apk = APK.matcher(file.getFileName().toString());
                if (apk.matches() && Integer.parseInt(apk.group(1)) > newest) {
                    newest = Integer.parseInt(apk.group(1));
                    message = "{\"version_code\": " + newest + ", \"version_name\": \"" + apk.group(2)
                            + "\", \"url\": \"" + url() + "/files/" + file.getFileName() + "\"}";
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, ("{\"message\": " + message + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = folder.resolve(name);
        if (!APK.matcher(name).matches() || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        send(exchange, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(Path.of(args[0]), Integer.parseInt(args[1]), Path.of(args[2]),
                args[3].toCharArray());
        System.out.println("Serving " + args[0] + " at " + server.url());
    }
}
