package com.evvinia.clamp.ui;

import com.evvinia.HostFixture;
import com.google.gson.Gson;

import java.awt.Color;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import static com.evvinia.HostFixture.at;
import static com.evvinia.HostFixture.await;
import static com.evvinia.HostFixture.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestApiTest {

    private final Gson gson = new Gson();
    private HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    private String base;

    private static String ui(int port) {
        return "clamp.ui.enabled=true\nclamp.ui.port=" + port;
    }

    /** Starts the module and waits for its API on the port. */
    private void up(HostFixture fixture, String scheme, int port) throws Exception {
        fixture.start();
        base = scheme + "://localhost:" + port;
        await(() -> {
            try {
                return call("GET", "/clamp/whoami", null) != null;
            } catch (IOException | InterruptedException e) {
                return false;
            }
        });
    }

    private HttpResponse<String> call(String method, String path, String body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), BodyHandlers.ofString());
    }

    /** The texts of the active or waiting instructions. */
    private Set<Object> texts(String list) {
        try {
            return ((List<Map<String, Object>>) gson.fromJson(call("GET", "/clamp/instructions/" + list, null).body(), List.class))
                .stream().map(view -> view.get("text")).collect(Collectors.toSet());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    @Test
    void instructions() throws Exception {
        try (HostFixture fixture = new HostFixture(ui(4601), "clamp.rest.api.authentication=false")) {
            up(fixture, "http", 4601);
            String later = "\"start\":\"" + at(30) + "\",\"duration\":10";
            int one = Integer.parseInt(call("POST", "/clamp/instructions", "{\"text\":\"one\"," + later + "}").body());
            List<Double> ids = gson.fromJson(call("POST", "/clamp/instructions", "[{\"text\":\"two\"," + later + "},"
                + "{\"text\":\"three\"," + later + ",\"relativeTo\":{\"scheduleStream\":\"cam1\"}}]").body(), List.class);
            assertEquals(2, ids.size());
            HttpResponse<String> malformed = call("POST", "/clamp/instructions", "{bad");
            assertEquals(400, malformed.statusCode());
            assertTrue(malformed.body().contains("errorMessage"));
            await(() -> texts("waiting").equals(Set.of("one", "two", "three")));

            int changed = Integer.parseInt(call("POST", "/clamp/instructions/" + one, "{\"text\":\"changed\"}").body());
            Map<String, Object> view = gson.fromJson(call("GET", "/clamp/instructions/" + changed, null).body(), Map.class);
            assertEquals("changed", view.get("text"));
            assertEquals(changed, ((Double) view.get("id")).intValue());
            assertEquals("null", call("GET", "/clamp/instructions/" + one, null).body());
            assertEquals(404, call("POST", "/clamp/instructions/12345", "{\"text\":\"x\"}").statusCode());

            Map<String, Double> batch = gson.fromJson(call("POST", "/clamp/instructions/batch", "{\"" + changed + "\":{\"text\":\"batched\"},\""
                + ids.get(0).intValue() + "\":null,\"new1\":{\"text\":\"four\"," + later + "}}").body(), Map.class);
            assertEquals(Set.of(String.valueOf(changed), "new1"), batch.keySet());
            await(() -> texts("waiting").equals(Set.of("batched", "three", "four")));
            assertEquals("true", call("DELETE", "/clamp/instructions/" + batch.get("new1").intValue(), null).body());
            assertEquals("false", call("DELETE", "/clamp/instructions/" + batch.get("new1").intValue(), null).body());
            call("DELETE", "/clamp/instructions?scheduleStream=cam1", null);
            assertEquals(Set.of("batched"), texts("waiting"));
            call("DELETE", "/clamp/instructions", null);
            assertEquals(Set.of(), texts("waiting"));

            call("POST", "/clamp/instructions", "{\"text\":\"now\",\"start\":\"" + at(-1) + "\",\"duration\":30}");
            await(() -> texts("active").equals(Set.of("now")));
        }
    }

    @Test
    void overlaysSwitchPerStream() throws Exception {
        try (HostFixture fixture = new HostFixture(ui(4602), "clamp.rest.api.authentication=false", "clamp.caption.source.file=<home>/all.txt")) {
            fixture.caption("{\"image\":\"" + fixture.image("red.png", 40, 40, Color.red) + "\",\"start\":\"" + at(-1)
                + "\",\"duration\":60,\"position\":{\"x\":100,\"y\":100}}");
            up(fixture, "http", 4602);
            fixture.host.open("cam1", 1280, 720, 25);
            fixture.host.open("cam2", 1280, 720, 25);
            await(() -> fixture.controller().getActiveInstructions().size() == 1);
            assertEquals("\"Overlays are now disabled on stream cam1\"",
                call("POST", "/clamp/control/overlays", "{\"streamName\":\"cam1\",\"enabled\":false}").body());
            fixture.host.frame("cam1");
            fixture.host.frame("cam2");
            assertEquals(0x808080, rgb(fixture.host.sourcePicture("cam1"), 120, 120));
            assertEquals(0xFF0000, rgb(fixture.host.sourcePicture("cam2"), 120, 120));
            call("POST", "/clamp/control/overlays", "{\"streamName\":\"cam1\",\"enabled\":true}");
            fixture.host.frame("cam1");
            assertEquals(0xFF0000, rgb(fixture.host.sourcePicture("cam1"), 120, 120));
        }
    }

    @Test
    void sessions() throws Exception {
        try (HostFixture fixture = new HostFixture(ui(4603))) {
            up(fixture, "http", 4603);
            assertEquals(403, call("GET", "/clamp/instructions/active", null).statusCode());
            assertEquals(403, call("GET", "/clamp/instructions/login", null).statusCode(), "only the login route itself is open");
            assertEquals(403, call("POST", "/clamp/login", "{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());
            assertEquals("\"OK\"", call("POST", "/clamp/login", "{\"username\":\"admin\",\"password\":\"secret\"}").body());
            assertTrue(call("POST", "/clamp/login", "{\"username\":\"admin\",\"password\":\"secret\"}").headers()
                .firstValue("Set-Cookie").isPresent(), "a login gets a session id of its own");
            assertEquals("You are admin", call("GET", "/clamp/whoami", null).body());
            assertEquals(200, call("GET", "/clamp/instructions/active", null).statusCode());
            call("GET", "/clamp/logout", null);
            assertEquals(403, call("GET", "/clamp/whoami", null).statusCode());
        }
    }

    @Test
    void basicAuthentication() throws Exception {
        try (HostFixture fixture = new HostFixture(ui(4604), "clamp.ui.auth.basic=true", "clamp.ui.auth.basic.user=api", "clamp.ui.auth.basic.password=pw")) {
            up(fixture, "http", 4604);
            assertEquals(401, call("GET", "/clamp/instructions/active", null).statusCode());
            assertEquals(401, call("GET", "/clamp/instructions/active", null, "Authorization", basic("admin", "secret")).statusCode());
            assertEquals(200, call("GET", "/clamp/instructions/active", null, "Authorization", basic("api", "pw")).statusCode());
        }
        client = HttpClient.newHttpClient();
        try (HostFixture fixture = new HostFixture(ui(4605), "clamp.ui.auth.basic=true")) {
            up(fixture, "http", 4605);
            assertEquals(200, call("GET", "/clamp/instructions/active", null, "Authorization", basic("admin", "secret")).statusCode());
        }
    }

    @Test
    void corsWithoutAuthentication() throws Exception {
        try (HostFixture fixture = new HostFixture(ui(4606), "clamp.rest.api.authentication=false")) {
            Files.delete(fixture.home.resolve("conf/admin.password"));
            up(fixture, "http", 4606);
            HttpResponse<String> preflight = call("OPTIONS", "/clamp/instructions", null, "Origin", "http://ui.test",
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "content-type");
            assertEquals(200, preflight.statusCode());
            assertEquals(List.of("http://ui.test"), preflight.headers().allValues("Access-Control-Allow-Origin"));
            assertEquals(List.of("true"), preflight.headers().allValues("Access-Control-Allow-Credentials"));
            assertEquals(List.of("POST"), preflight.headers().allValues("Access-Control-Allow-Methods"));
            assertEquals(List.of("content-type"), preflight.headers().allValues("Access-Control-Allow-Headers"));
            HttpResponse<String> get = call("GET", "/clamp/instructions/active", null, "Origin", "http://ui.test");
            assertEquals(List.of("http://ui.test"), get.headers().allValues("Access-Control-Allow-Origin"));
            assertEquals(List.of("true"), get.headers().allValues("Access-Control-Allow-Credentials"));
            assertNull(call("GET", "/clamp/instructions/active", null).headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals("Authorization suppressed", call("GET", "/clamp/whoami", null).body());
        }
    }

    @Test
    void ssl() throws Exception {
        try (HostFixture fixture = new HostFixture(ui(4607), "clamp.ui.ssl.enabled=true", "clamp.rest.api.authentication=false")) {
            Path keystore = fixture.home.resolve("conf/keystore.jks");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "clamp", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").start();
            assertEquals(0, keytool.waitFor());
            Files.writeString(fixture.home.resolve("conf/VHost.properties"),
                "port=443\nkeyStorePath=${com.wowza.wms.context.VHostConfigHome}/conf/keystore.jks\nkeyStorePassword=changeit\n");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            client = HttpClient.newBuilder().sslContext(context).build();
            up(fixture, "https", 4607);
            assertEquals("[]", call("GET", "/clamp/instructions/active", null).body());
        }
    }

    @Test
    void portInUseIsReportedAndTheModuleRunsOn() throws Exception {
        try (ServerSocket busy = new ServerSocket(4608); HostFixture fixture = new HostFixture(ui(4608)).start()) {
            assertTrue(fixture.log().contains("Error starting webserver on port 4608. The port is already in use."));
            assertTrue(fixture.controller().isAlive());
        }
    }
}
