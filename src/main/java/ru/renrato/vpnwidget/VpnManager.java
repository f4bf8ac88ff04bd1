/*
 * Stores a single tunnel profile in private SharedPreferences and drives one shared AmneziaWG
 * tunnel through a lazily created GoBackend. Saving, reading and migrating the config all pass
 * through normalizeConfig, which rewrites the endpoint and MTU lines and replaces any
 * per-application rules with an ExcludedApplications line built from installed packages. getState,
 * toggle and reconnect run on one single-thread executor, so tunnel operations are serialized and
 * each reports back through Callback on that worker thread. Every tunnel operation first checks
 * that a config is stored and that the expiry, in epoch seconds, lies in the future.
 */
package ru.renrato.vpnwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.amnezia.awg.backend.Backend;
import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;

final class VpnManager {
    private static final String PREFS = "vpn_profile";
    private static final String CONFIG_KEY = "wireguard_config";
    private static final String PROTOCOL = "protocol";
    private static final String PROTOCOL_AMNEZIA = "amneziawg";
    private static final String PUBLIC_KEY = "public_key";
    private static final String EXPIRES_AT = "expires_at";
    private static final String USER_ID = "user_id";
    /**
     * Exact line text matched by normalizeConfig; a stored config containing this endpoint line
     * has it rewritten to CURRENT_ENDPOINT. The match is literal, so a line with other spacing is
     * left as stored.
     */
    private static final String OLD_ENDPOINT =
            "Endpoint = 203.0.113.10:51820";
    private static final String CURRENT_ENDPOINT =
            "Endpoint = 203.0.113.10:443";
    /**
     * Also matched literally, so an MTU line with any other spacing or value is left as stored.
     */
    private static final String OLD_MTU = "MTU = 1380";
    private static final String CURRENT_MTU = "MTU = 1280";
    /**
     * With one worker thread, getState, toggle and reconnect never overlap, and every callback
     * runs on this thread rather than the main thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The same Tunnel object is passed to every backend call, so the backend only ever deals with
     * this one tunnel.
     */
    private static final AppTunnel TUNNEL = new AppTunnel();
    /**
     * Created on first use by getBackend and reused afterwards; only read and written under
     * getBackend's class-level lock.
     */
    private static Backend backend;

    private VpnManager() {}

    /**
     * enabled is false whenever error is non-null; the callback runs on the executor thread.
     */
    interface Callback {
        void onComplete(boolean enabled, Exception error);
    }

    /**
     * Goes through getConfig, so a call here may also write a migrated config back to preferences.
     */
    static boolean hasConfig(Context context) {
        return !getConfig(context).isEmpty();
    }

    /**
     * The reminder is cancelled before every key in the profile file is removed, including config,
     * public key, expiry and user id.
     */
    static void clearProfile(Context context) {
        ExpiryReminderScheduler.cancel(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * The config is normalized before storing and the protocol is always set to amneziawg, so
     * isAmneziaProfile returns true afterwards. expiresAt must be in epoch seconds, since
     * hasActiveAccess compares it with currentTimeMillis / 1000.
     */
    static void saveProfile(
            Context context,
            String config,
            String publicKey,
            long expiresAt,
            String userId
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(CONFIG_KEY, normalizeConfig(context, config))
                .putString(PUBLIC_KEY, publicKey)
                .putLong(EXPIRES_AT, expiresAt)
                .putString(USER_ID, userId)
                .putString(PROTOCOL, PROTOCOL_AMNEZIA)
                .apply();
        ExpiryReminderScheduler.schedule(context, expiresAt);
    }

    static void updateExpiry(Context context, long expiresAt) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(EXPIRES_AT, expiresAt)
                .apply();
        ExpiryReminderScheduler.schedule(context, expiresAt);
    }

    static String getPublicKey(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PUBLIC_KEY, "");
    }

    /**
     * Scans the normalized config for the first trimmed line starting with "PrivateKey =" and
     * returns the rest of it, trimmed. Returns "" when no config is stored or the key line has
     * other spacing; "PrivateKey=abc" does not match.
     */
    static String getPrivateKey(Context context) {
        String config = getConfig(context);
        for (String line : config.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("PrivateKey =")) {
                return trimmed.substring("PrivateKey =".length()).trim();
            }
        }
        return "";
    }

    /**
     * 0 when no profile was saved, which hasActiveAccess treats as expired.
     */
    static long getExpiresAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(EXPIRES_AT, 0);
    }

    static String getUserId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(USER_ID, "");
    }

    static void updateUserId(Context context, String userId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(USER_ID, userId)
                .apply();
    }

    /**
     * Expiry is compared in seconds and strictly: with expiresAt 1000, a clock of 999500 ms (999
     * s) is active, while 1000000 ms (1000 s) is not.
     */
    static boolean hasActiveAccess(Context context) {
        return hasConfig(context)
                && getExpiresAt(context) > System.currentTimeMillis() / 1000;
    }

    static boolean isAmneziaProfile(Context context) {
        return PROTOCOL_AMNEZIA.equals(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString(PROTOCOL, "")
        );
    }

    /**
     * An expired profile is reported as an IllegalStateException rather than a state. When prepare
     * returns an Intent, VPN permission is not yet granted, so it reports disabled with no error
     * and does not create the backend; otherwise the result is whether the shared tunnel is UP.
     */
    static void getState(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                if (!hasActiveAccess(context)) {
                    throw new IllegalStateException("VPN access has expired");
                }
                if (VpnService.prepare(context) != null) {
                    callback.onComplete(false, null);
                    return;
                }
                Backend current = getBackend(context);
                boolean enabled = current.getState(TUNNEL) == Tunnel.State.UP;
                callback.onComplete(enabled, null);
            } catch (Exception error) {
                callback.onComplete(false, error);
            }
        });
    }

    /**
     * Reads the current state and flips it. Going down stops VpnHealthService; going up parses the
     * stored config and starts VpnHealthService only if the backend confirms UP. Any parse or
     * backend exception is reported as enabled = false together with the error.
     */
    static void toggle(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                String config = getConfig(context);
                if (config.isEmpty() || !hasActiveAccess(context)) {
                    throw new IllegalStateException("VPN access has expired");
                }

                Backend current = getBackend(context);
                boolean currentlyEnabled = current.getState(TUNNEL) == Tunnel.State.UP;
                if (currentlyEnabled) {
                    Tunnel.State state = current.setState(TUNNEL, Tunnel.State.DOWN, null);
                    context.stopService(new Intent(context, VpnHealthService.class));
                    // After asking for DOWN, enabled is reported true only if the backend still
                    // returns UP.
                    callback.onComplete(state == Tunnel.State.UP, null);
                    return;
                }

                Config wireGuardConfig = parseConfig(config);
                Tunnel.State state = current.setState(
                        TUNNEL,
                        Tunnel.State.UP,
                        wireGuardConfig
                );
                if (state == Tunnel.State.UP) {
                    context.startForegroundService(
                            new Intent(context, VpnHealthService.class)
                    );
                }
                callback.onComplete(state == Tunnel.State.UP, null);
            } catch (Exception error) {
                callback.onComplete(false, error);
            }
        });
    }

    /**
     * Forces DOWN and then UP with a freshly parsed config, whether or not the tunnel was up, so
     * the tunnel comes back with the currently stored config. The DOWN result is ignored; only the
     * UP result decides whether VpnHealthService starts and what the callback reports.
     */
    static void reconnect(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                String config = getConfig(context);
                if (config.isEmpty() || !hasActiveAccess(context)) {
                    throw new IllegalStateException("VPN access has expired");
                }

                Backend current = getBackend(context);
                current.setState(TUNNEL, Tunnel.State.DOWN, null);
                Tunnel.State state = current.setState(
                        TUNNEL,
                        Tunnel.State.UP,
                        parseConfig(config)
                );
                if (state == Tunnel.State.UP) {
                    context.startForegroundService(
                            new Intent(context, VpnHealthService.class)
                    );
                }
                callback.onComplete(state == Tunnel.State.UP, null);
            } catch (Exception error) {
                callback.onComplete(false, error);
            }
        });
    }

    /**
     * The text is handed to Config.parse as UTF-8 bytes; a malformed config surfaces as an
     * exception in the caller's catch block.
     */
    private static Config parseConfig(String config) throws Exception {
        return Config.parse(new ByteArrayInputStream(
                config.getBytes(StandardCharsets.UTF_8)
        ));
    }

    /**
     * synchronized so that only one backend is created even if several threads call this; it is
     * built from the application context rather than the caller's context.
     */
    private static synchronized Backend getBackend(Context context) {
        if (backend == null) {
            backend = new GoBackend(context.getApplicationContext());
        }
        return backend;
    }

    /**
     * Normalization depends on the packages installed right now, so the stored text can change
     * whenever that list changes, and each such change is written back here.
     */
    private static String getConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
        );
        String storedConfig = preferences.getString(CONFIG_KEY, "");
        String normalizedConfig = normalizeConfig(context, storedConfig);
        // Persist the migrated config so it only needs rewriting once.
        if (!normalizedConfig.equals(storedConfig)) {
            preferences.edit()
                    .putString(CONFIG_KEY, normalizedConfig)
                    .apply();
        }
        return normalizedConfig;
    }

    /**
     * Returns "" for null or empty input, so callers can use isEmpty as the no-profile test. The
     * steps run in this order: literal endpoint and MTU replacement, removal of all
     * Included/ExcludedApplications lines, then insertion of one ExcludedApplications line listing
     * installed packages joined by ", ". If none are installed, the config keeps no application
     * rule at all.
     */
    private static String normalizeConfig(Context context, String config) {
        if (config == null || config.isEmpty()) {
            return "";
        }

        String normalized = config
                .replace(OLD_ENDPOINT, CURRENT_ENDPOINT)
                .replace(OLD_MTU, CURRENT_MTU);
        normalized = removeExistingApplicationRules(normalized);
        List<String> excluded = RussianAppExclusions.installedPackages(context);
        if (excluded.isEmpty()) {
            return normalized;
        }

        String excludeLine = "ExcludedApplications = "
                + String.join(", ", excluded);
        return insertInterfaceLine(normalized, excludeLine);
    }

    /**
     * Lines are compared case-insensitively after trimming, so "  excludedApplications = x" is
     * dropped but "ExcludedApplications=x" without spaces is kept. Each kept line gets '\n', so
     * CRLF input comes out with LF endings and the result always ends in a newline.
     */
    private static String removeExistingApplicationRules(String config) {
        StringBuilder result = new StringBuilder();
        for (String line : config.split("\\r?\\n")) {
            String trimmed = line.trim().toLowerCase();
            if (trimmed.startsWith("excludedapplications =")
                    || trimmed.startsWith("includedapplications =")) {
                continue;
            }
            result.append(line).append('\n');
        }
        return result.toString();
    }

    /**
     * Puts the line just before the first "\n[Peer]", which keeps it in the [Interface] section
     * when that section comes first. Example: "[Interface]\nA\n[Peer]\nB" with "X" becomes
     * "[Interface]\nA\nX\n[Peer]\nB". Without a [Peer] header the line is appended at the end,
     * with a newline added first if needed.
     */
    private static String insertInterfaceLine(String config, String lineToInsert) {
        int peerIndex = config.indexOf("\n[Peer]");
        if (peerIndex < 0) {
            return config.endsWith("\n")
                    ? config + lineToInsert + "\n"
                    : config + "\n" + lineToInsert + "\n";
        }
        return config.substring(0, peerIndex)
                + "\n"
                + lineToInsert
                + config.substring(peerIndex);
    }

    /**
     * Has a fixed name for the single tunnel and ignores backend state changes, so callers learn
     * the state only from getState and setState return values.
     */
    private static final class AppTunnel implements Tunnel {
        @Override
        public String getName() {
            return "PlutarxVPN";
        }

        @Override
        public void onStateChange(State newState) {
        }
    }
}
