// Stand-in for AmneziaWG's tunnel library (org.amnezia.awg), which no registry serves: a raw
// 32-byte Curve25519 key.
package org.amnezia.awg.crypto;

import java.util.Base64;

public final class Key {
    private final byte[] key;

    Key(byte[] key) {
        this.key = key;
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }
}
