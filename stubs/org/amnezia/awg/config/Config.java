// Stand-in for AmneziaWG's tunnel library (org.amnezia.awg), which no registry serves: parses the
// wg-quick text with the Amnezia keys and throws on a malformed one.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    private static final List<String> INTERFACE_KEYS = Arrays.asList("privatekey", "address", "dns",
            "mtu", "listenport", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4",
            "excludedapplications", "includedapplications");
    private static final List<String> PEER_KEYS = Arrays.asList("publickey", "presharedkey",
            "endpoint", "allowedips", "persistentkeepalive");
    private static final List<String> KEYS = Arrays.asList("privatekey", "publickey", "presharedkey");
    private static final List<String> NUMBERS = Arrays.asList("mtu", "listenport", "jc", "jmin",
            "jmax", "s1", "s2", "s3", "s4", "persistentkeepalive");

    private final Map<String, String> interfaceSection = new LinkedHashMap<>();
    private final List<Map<String, String>> peers = new ArrayList<>();

    private Config() {
    }

    public static Config parse(InputStream stream) throws IOException {
        Config config = new Config();
        Map<String, String> section = null;
        boolean interfaceSeen = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment < 0 ? line : line.substring(0, comment)).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equalsIgnoreCase("[Interface]") && !interfaceSeen) {
                interfaceSeen = true;
                section = config.interfaceSection;
                continue;
            }
            if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                config.peers.add(section);
                continue;
            }
            int equals = line.indexOf('=');
            String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase();
            String value = equals < 0 ? "" : line.substring(equals + 1).trim();
            List<String> allowed = section == config.interfaceSection ? INTERFACE_KEYS : PEER_KEYS;
            if (section == null || !allowed.contains(key) || value.isEmpty()
                    || section.put(key, value) != null) {
                // Every malformed line throws IOException in this stub. The AmneziaWG parser, like
                // the WireGuard one it follows, reports such lines with its own
                // BadConfigException, which is not an IOException.
                throw new IOException("Bad config line: " + line);
            }
            check(key, value);
        }
        if (!config.interfaceSection.containsKey("privatekey")) {
            throw new IOException("Config has no [Interface] PrivateKey");
        }
        for (Map<String, String> peer : config.peers) {
            if (!peer.containsKey("publickey")) {
                throw new IOException("Peer has no PublicKey");
            }
        }
        return config;
    }

    private static void check(String key, String value) throws IOException {
        try {
            if (KEYS.contains(key) && Base64.getDecoder().decode(value).length != 32) {
                throw new IOException("Bad key length: " + key);
            }
            if (NUMBERS.contains(key)) {
                Integer.parseInt(value);
            }
        } catch (IllegalArgumentException error) {
            throw new IOException("Bad value for " + key + ": " + value, error);
        }
    }
}
