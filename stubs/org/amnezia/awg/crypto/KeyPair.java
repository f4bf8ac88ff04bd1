// Stand-in for AmneziaWG's tunnel library (org.amnezia.awg), which no registry serves: a fresh
// X25519 key pair from the JDK.
package org.amnezia.awg.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Arrays;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        try {
            java.security.KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            // Both standard encodings end with the raw 32-byte key.
            privateKey = new Key(last32(pair.getPrivate().getEncoded()));
            publicKey = new Key(last32(pair.getPublic().getEncoded()));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static byte[] last32(byte[] encoded) {
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
