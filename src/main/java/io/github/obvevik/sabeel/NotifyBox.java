package io.github.obvevik.sabeel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sealed box a push message's content comes in. The server seals it to the P-256 key whose
 * raw point the page registered (notifyKey()): its ephemeral public point (65 bytes), a 12-byte
 * nonce, then AES-256-GCM ciphertext and tag, under the key HKDF-SHA256 derives from the ECDH
 * secret, bound to the ephemeral point and ours.
 */
final class NotifyBox {
  static final String INFO = "marsa-notify-1";

  private NotifyBox() {}

  static KeyPair generate() throws GeneralSecurityException {
    return WatchCrypto.generate();
  }

  /** The public point the page registers. */
  static byte[] raw(PublicKey k) {
    return WatchCrypto.pubBytes(k);
  }

  static PrivateKey privateFrom(byte[] pkcs8) throws GeneralSecurityException {
    return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
  }

  /** The JSON text in a box sealed to mine; throws on a box that does not open. */
  static String open(PrivateKey me, PublicKey mine, byte[] box) throws GeneralSecurityException {
    if (box.length < 65 + 12 + 16) throw new GeneralSecurityException("short box");
    byte[] eph = Arrays.copyOfRange(box, 0, 65);
    byte[] key = WatchCrypto.hkdf(WatchCrypto.secret(me, WatchCrypto.fromGarmin(eph, mine)),
        WatchCrypto.concat(eph, raw(mine)), INFO, 32);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, box, 65, 12));
    return new String(c.doFinal(box, 77, box.length - 77), StandardCharsets.UTF_8);
  }
}
