/*
 * Talks to the VPN server with JSON POST requests and turns its answers into stored profiles and
 * expiry times. Each public entry point queues its work on one shared single-thread executor.
 * Requests from this class therefore run one at a time, in call order, off the caller's thread.
 * The result or the exception goes to a callback on that worker thread. startTrial generates a key
 * pair, registers it, fetches an AmneziaWG profile and builds a config text that VpnManager
 * stores. The other calls read that stored public key back from VpnManager, so activate fails
 * until a profile exists.
 */
package ru.renrato.vpnwidget;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

final class ActivationManager {
    /**
     * Default server root; post appends an API path such as /api/status to it unless the system
     * property below is set.
     */
    private static final String BASE_URL = "https://vpn-server.example";
    /** System property that points the app at another server, such as a local stand-in. */
    private static final String SERVER_SETTING = "vpnwidget.server";
    /**
     * One worker thread serializes every server call made here, so a status refresh and an
     * activation never update VpnManager state at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * On success it receives the expiry in seconds since the epoch (the unit
     * ExpiryReminderScheduler assumes) and a null error; on failure the expiry passed depends on
     * the method, either 0 or the stored value.
     */
    interface Callback {
        void onComplete(long expiresAt, Exception error);
    }

    /**
     * Receives the router config text and a null error, or null and the error.
     */
    interface RouterCallback {
        void onComplete(String config, Exception error);
    }

    private ActivationManager() {
    }

    /**
     * The key pair is made locally; only the public half and a hashed device id are sent, and the
     * private key ends up only in the saved config. The /api/trial response body is ignored, and
     * the reported expiry comes from the second, profile request.
     */
    static void startTrial(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                KeyPair keyPair = new KeyPair();
                JSONObject request = new JSONObject();
                request.put("public_key", keyPair.getPublicKey().toBase64());
                request.put("device_hash", deviceHash(context));
                post("/api/trial", request);
                JSONObject response = requestAmneziaProfile(keyPair.getPublicKey().toBase64());
                saveAmneziaProfile(
                        context,
                        keyPair.getPrivateKey().toBase64(),
                        keyPair.getPublicKey().toBase64(),
                        response);
                callback.onComplete(response.getLong("expires_at"), null);
            } catch (Exception error) {
                // Failure reports 0; if a step before saveAmneziaProfile throws, no profile is
                // stored.
                callback.onComplete(0L, error);
            }
        });
    }

    /**
     * Extends access for the key that is already stored and creates no keys, so it needs a profile
     * from startTrial first.
     */
    static void activate(Context context, String rawCode, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                // Trimmed and upper-cased with Locale.US, so " abc12 " is sent as ABC12 and passes
                // the length check with 5 characters.
                String code = rawCode.trim().toUpperCase(Locale.US);
                if (code.length() < 5 || code.length() > 10) {
                    throw new IllegalArgumentException("Код должен содержать от 5 до 10 символов");
                }
                String publicKey = VpnManager.getPublicKey(context);
                if (publicKey.isEmpty()) {
                    throw new IllegalStateException("Пробный профиль ещё не создан");
                }

                JSONObject request = new JSONObject();
                request.put("code", code);
                request.put("public_key", publicKey);
                JSONObject response = post("/api/activate", request);
                long expiresAt = response.getLong("expires_at");
                // Only the expiry changes; the stored config and its keys stay as they are.
                VpnManager.updateExpiry(context, expiresAt);
                callback.onComplete(expiresAt, null);
            } catch (Exception error) {
                callback.onComplete(0L, error);
            }
        });
    }

    /**
     * With no stored key it reports 0 and no error, so there is nothing to refresh. Otherwise it
     * copies expiry and user id from /api/status and, if the stored profile is not AmneziaWG yet,
     * fetches and saves one that uses the same keys.
     */
    static void refreshStatus(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                String publicKey = VpnManager.getPublicKey(context);
                if (publicKey.isEmpty()) {
                    callback.onComplete(0L, null);
                    return;
                }

                JSONObject request = new JSONObject();
                request.put("public_key", publicKey);
                JSONObject response = post("/api/status", request);
                long expiresAt = response.getLong("expires_at");
                VpnManager.updateExpiry(context, expiresAt);
                VpnManager.updateUserId(context, response.optString("user_id", ""));
                if (!VpnManager.isAmneziaProfile(context)) {
                    migrateToAmnezia(context);
                }
                callback.onComplete(expiresAt, null);
            } catch (Exception error) {
                // On failure the caller still gets the last known expiry alongside the error, not
                // 0.
                callback.onComplete(VpnManager.getExpiresAt(context), error);
            }
        });
    }

    /**
     * Upgrades the stored profile to AmneziaWG only while access is active; expired access gets an
     * error and makes no server call.
     */
    static void ensureAmneziaProfile(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                if (!VpnManager.hasActiveAccess(context)) {
                    throw new IllegalStateException("VPN access has expired");
                }
                if (!VpnManager.isAmneziaProfile(context)) {
                    migrateToAmnezia(context);
                }
                callback.onComplete(VpnManager.getExpiresAt(context), null);
            } catch (Exception error) {
                callback.onComplete(VpnManager.getExpiresAt(context), error);
            }
        });
    }

    /**
     * Redeems a code for a router config tied to this device's public key as owner; the config
     * text goes to the caller and is not stored here.
     */
    static void activateRouter(Context context, String rawCode, RouterCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                String code = rawCode.trim().toUpperCase(Locale.US);
                if (code.length() < 5 || code.length() > 10) {
                    throw new IllegalArgumentException("Код должен содержать от 5 до 10 символов");
                }
                JSONObject request = new JSONObject();
                request.put("code", code);
                request.put("owner_public_key", VpnManager.getPublicKey(context));
                JSONObject response = post("/api/router/activate", request);
                callback.onComplete(response.getString("config"), null);
            } catch (Exception error) {
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * Fetches the router config already linked to the owner key, without a code.
     */
    static void loadRouterProfile(Context context, RouterCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("owner_public_key", VpnManager.getPublicKey(context));
                JSONObject response = post("/api/router/profile", request);
                callback.onComplete(response.getString("config"), null);
            } catch (Exception error) {
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * Sends the body as UTF-8 and parses the reply as one JSON object; connect and read timeouts
     * are both 15 seconds. Any status outside 2xx becomes an IllegalArgumentException with a
     * user-facing message: 403 gets the code-rejected or trial-already-issued text, and every
     * other status gets the server-unavailable text.
     */
    private static JSONObject post(String path, JSONObject request) throws Exception {
        // The property is read on each call, so changing it affects the next request.
        URL url = new URL(System.getProperty(SERVER_SETTING, BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        try (OutputStream output = connection.getOutputStream()) {
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String message;
            if (status == 403) {
                message = "Код недействителен, уже использован или пробный период уже выдавался";
            } else {
                message = "Сервер временно недоступен";
            }
            connection.disconnect();
            throw new IllegalArgumentException(message);
        }

        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks; joining the lines without them keeps valid JSON
            // parseable, since whitespace between tokens does not matter.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }
        return new JSONObject(body.toString());
    }

    private static JSONObject requestAmneziaProfile(String publicKey) throws Exception {
        JSONObject request = new JSONObject();
        request.put("public_key", publicKey);
        return post("/api/amnezia/profile", request);
    }

    /**
     * Reuses the stored key pair rather than creating one, so the server sees the same public key;
     * returns silently when either key is missing.
     */
    private static void migrateToAmnezia(Context context) throws Exception {
        String publicKey = VpnManager.getPublicKey(context);
        String privateKey = VpnManager.getPrivateKey(context);
        if (publicKey.isEmpty() || privateKey.isEmpty()) {
            return;
        }
        JSONObject response = requestAmneziaProfile(publicKey);
        saveAmneziaProfile(context, privateKey, publicKey, response);
    }

    /**
     * Builds a WireGuard-style INI config. The interface section holds the local private key, the
     * address, the MTU and the Jc to H4 values from the nested amnezia object. The peer section
     * sends all IPv4 traffic to the server. A missing field throws before VpnManager.saveProfile
     * is reached, so an incomplete response stores nothing.
     */
    private static void saveAmneziaProfile(
            Context context,
            String privateKey,
            String publicKey,
            JSONObject response) throws Exception {
        JSONObject amnezia = response.getJSONObject("amnezia");
        String config =
                "[Interface]\n" +
                "PrivateKey = " + privateKey + "\n" +
                "Address = " + response.getString("address") + "\n" +
                "DNS = 1.1.1.1, 1.0.0.1\n" +
                "MTU = " + response.getInt("mtu") + "\n" +
                "Jc = " + amnezia.getInt("Jc") + "\n" +
                "Jmin = " + amnezia.getInt("Jmin") + "\n" +
                "Jmax = " + amnezia.getInt("Jmax") + "\n" +
                "S1 = " + amnezia.getInt("S1") + "\n" +
                "S2 = " + amnezia.getInt("S2") + "\n" +
                "S3 = " + amnezia.getInt("S3") + "\n" +
                "S4 = " + amnezia.getInt("S4") + "\n" +
                "H1 = " + amnezia.getString("H1") + "\n" +
                "H2 = " + amnezia.getString("H2") + "\n" +
                "H3 = " + amnezia.getString("H3") + "\n" +
                "H4 = " + amnezia.getString("H4") + "\n\n" +
                "[Peer]\n" +
                "PublicKey = " + response.getString("server_public_key") + "\n" +
                "PresharedKey = " + response.getString("preshared_key") + "\n" +
                "Endpoint = " + response.getString("endpoint") + "\n" +
                "AllowedIPs = 0.0.0.0/0\n" +
                "PersistentKeepalive = " + response.getInt("persistent_keepalive") + "\n";
        VpnManager.saveProfile(
                context,
                config,
                publicKey,
                response.getLong("expires_at"),
                response.getString("user_id"));
    }

    /**
     * Hashes the ANDROID_ID behind a fixed prefix with SHA-256 and returns 64 lowercase hex
     * characters, two per byte (byte -1 formats as "ff"), so the raw id is never sent.
     */
    private static String deviceHash(Context context) throws Exception {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(
                ("serbia-vpn:" + androidId).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            result.append(String.format(Locale.US, "%02x", value));
        }
        return result.toString();
    }
}
