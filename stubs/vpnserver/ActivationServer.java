// Stand-in for the activation server behind ActivationManager, which can't be had here: an HTTP
// server on 127.0.0.1 keeping keys, device hashes, codes and router profiles in memory. Renewal
// codes (with their days) and router codes are given to it when it starts; each works once.
package vpnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

/**
 * Each request body under /api/ is parsed as JSON, answered by a switch on the path and written
 * back as JSON: a null answer goes out as 403 with an empty object, an unknown path or an owner
 * with no router profile as 404, and any other failure, such as bad JSON or a missing field, as
 * 400. Clients are keyed by the request's public_key. A trial needs a new key and an unseen
 * device_hash, and lasts three days. Activation adds a code's days to the later of the current
 * expiry and now. Trial clients and router configs take tunnel addresses from one shared counter,
 * so they get distinct 10.8.0.x hosts starting at .2.
 */
public final class ActivationServer {
    private static final long TRIAL_DAYS = 3;
    private static final String ENDPOINT = "127.0.0.1:51820";

    private final SecureRandom random = new SecureRandom();
    private final String serverPublicKey = new KeyPair().getPublicKey().toBase64();
    private final JSONObject amnezia = new JSONObject();
    private final Map<String, Integer> codes;
    private final Set<String> routerCodes;
    private final Set<String> deviceHashes = new HashSet<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, String> routerConfigs = new HashMap<>();
    private final HttpServer server;
    private int nextHost = 2;

    private static final class Client {
        long expiresAt;
        String userId;
        String address;
        String presharedKey;
    }

    public ActivationServer(Map<String, Integer> codes, Collection<String> routerCodes) throws Exception {
        this.codes = new HashMap<>(codes);
        this.routerCodes = new HashSet<>(routerCodes);
        amnezia.put("Jc", 3 + random.nextInt(8)).put("Jmin", 50).put("Jmax", 1000);
        for (String key : new String[] {"S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4"}) {
            amnezia.put(key, key.startsWith("S")
                    ? 15 + random.nextInt(136)
                    : (Object) String.valueOf(5 + random.nextInt(Integer.MAX_VALUE - 5)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject response;
        try {
            JSONObject request = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            response = answer(exchange.getRequestURI().getPath(), request);
            if (response == null) {
                status = 403;
            }
        } catch (NoSuchElementException missing) {
            status = 404;
            response = null;
        } catch (Exception malformed) {
            status = 400;
            response = null;
        }
        byte[] body = (response == null ? "{}" : response.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The reply for one request, or null for a refusal (403). */
    private JSONObject answer(String path, JSONObject request) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String publicKey = request.optString("public_key");
        Client client = clients.get(publicKey);
        switch (path) {
            case "/api/trial":
                if (publicKey.isEmpty() || client != null
                        || !deviceHashes.add(request.getString("device_hash"))) {
                    return null;
                }
                client = new Client();
                client.expiresAt = now + TRIAL_DAYS * 86400;
                client.userId = String.valueOf(100000 + nextHost);
                client.address = "10.8.0." + nextHost++ + "/32";
                client.presharedKey = randomKey();
                clients.put(publicKey, client);
                return new JSONObject().put("expires_at", client.expiresAt);
            case "/api/amnezia/profile":
                return client == null ? null : new JSONObject()
                        .put("address", client.address)
                        .put("mtu", 1280)
                        .put("amnezia", amnezia)
                        .put("server_public_key", serverPublicKey)
                        .put("preshared_key", client.presharedKey)
                        .put("endpoint", ENDPOINT)
                        .put("persistent_keepalive", 25)
                        .put("expires_at", client.expiresAt)
                        .put("user_id", client.userId);
            case "/api/status":
                return client == null ? null : new JSONObject()
                        .put("expires_at", client.expiresAt)
                        .put("user_id", client.userId);
            case "/api/activate":
                Integer days = client == null ? null : codes.remove(request.getString("code"));
                if (days == null) {
                    return null;
                }
                client.expiresAt = Math.max(client.expiresAt, now) + days * 86400L;
                return new JSONObject().put("expires_at", client.expiresAt);
            case "/api/router/activate":
                if (!routerCodes.remove(request.getString("code"))) {
                    return null;
                }
                String config = "[Interface]\n"
                        + "PrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\n"
                        + "Address = 10.8.0." + nextHost++ + "/32\n"
                        + "DNS = 1.1.1.1, 1.0.0.1\n"
                        + "MTU = 1280\n\n"
                        + "[Peer]\n"
                        + "PublicKey = " + serverPublicKey + "\n"
                        + "PresharedKey = " + randomKey() + "\n"
                        + "Endpoint = " + ENDPOINT + "\n"
                        + "AllowedIPs = 0.0.0.0/0\n"
                        + "PersistentKeepalive = 25\n";
                routerConfigs.put(request.getString("owner_public_key"), config);
                return new JSONObject().put("config", config);
            case "/api/router/profile":
                String routerConfig = routerConfigs.get(request.getString("owner_public_key"));
                if (routerConfig == null) {
                    throw new NoSuchElementException();
                }
                return new JSONObject().put("config", routerConfig);
            default:
                throw new NoSuchElementException();
        }
    }

    private String randomKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
