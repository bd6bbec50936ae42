package io.github.obvevik.sabeel;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptography of the watch links. Pairing: P-256 key pairs on both ends, ECDH, and
 * HKDF-SHA256 over the secret, bound to both public points, giving the relay key, the tag key and
 * the seed of the code shown on both screens. Sealed frames: AES-256-CTR under the relay key,
 * with the counter block made of the direction and the frame counter, then an HMAC-SHA256 tag
 * under the tag key over direction, counter and ciphertext, checked before anything is decrypted.
 */
final class WatchCrypto {
  private WatchCrypto() {}

  static String b64(byte[] b) {
    return Base64.encodeToString(b, Base64.NO_WRAP);
  }

  static byte[] unb64(String s) {
    return Base64.decode(s, Base64.NO_WRAP);
  }

  static KeyPair generate() throws GeneralSecurityException {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    return g.generateKeyPair();
  }

  /** The raw uncompressed point, 0x04 then X and Y at the field's width. */
  static byte[] pubBytes(PublicKey k) {
    ECPublicKey e = (ECPublicKey) k;
    int n = width(e.getParams());
    byte[] out = new byte[1 + 2 * n];
    out[0] = 4;
    fixed(e.getW().getAffineX(), out, 1, n);
    fixed(e.getW().getAffineY(), out, 1 + n, n);
    return out;
  }

  /**
   * A watch's raw point (0x04, X, Y, or X and Y alone) as a key on the curve of like. A point of
   * the wrong length, out of the field or off the curve is refused.
   */
  static PublicKey fromGarmin(byte[] raw, PublicKey like) throws GeneralSecurityException {
    ECParameterSpec ps = ((ECPublicKey) like).getParams();
    int n = width(ps);
    int off;
    if (raw.length == 2 * n + 1 && raw[0] == 4) off = 1;
    else if (raw.length == 2 * n) off = 0;
    else throw new GeneralSecurityException("not a point");
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, off, off + n));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, off + n, off + 2 * n));
    BigInteger p = ((ECFieldFp) ps.getCurve().getField()).getP();
    BigInteger right = x.pow(3).add(ps.getCurve().getA().multiply(x)).add(ps.getCurve().getB()).mod(p);
    if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.pow(2).mod(p).equals(right))
      throw new GeneralSecurityException("not on the curve");
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), ps));
  }

  static byte[] secret(PrivateKey own, PublicKey peer) throws GeneralSecurityException {
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(own);
    ka.doPhase(peer, true);
    return ka.generateSecret();
  }

  /** [0] relay key, [1] tag key, [2] display seed, bound to both public points. */
  static byte[][] derive(byte[] secret, byte[] watchPub, byte[] ownPub) throws GeneralSecurityException {
    byte[] okm = hkdf(secret, concat(watchPub, ownPub), "marsa-watch-1", 96);
    return new byte[][] {
      Arrays.copyOfRange(okm, 0, 32), Arrays.copyOfRange(okm, 32, 64), Arrays.copyOfRange(okm, 64, 96)
    };
  }

  /** HKDF-SHA256 (RFC 5869). */
  static byte[] hkdf(byte[] ikm, byte[] salt, String info, int len) throws GeneralSecurityException {
    byte[] prk = hmac(salt, ikm);
    byte[] out = new byte[len];
    byte[] t = new byte[0];
    for (int i = 0, done = 0; done < len; i++) {
      t = hmac(prk, t, info.getBytes(StandardCharsets.UTF_8), new byte[] {(byte) (i + 1)});
      System.arraycopy(t, 0, out, done, Math.min(t.length, len - done));
      done += t.length;
    }
    return out;
  }

  static byte[] tag(byte[] key, String label) throws GeneralSecurityException {
    return hmac(key, label.getBytes(StandardCharsets.UTF_8));
  }

  /** Compares in constant time; null never matches. */
  static boolean same(byte[] a, byte[] b) {
    return a != null && b != null && MessageDigest.isEqual(a, b);
  }

  /** The six-digit code shown on both screens. */
  static String code(byte[] seed) {
    long v = ByteBuffer.wrap(seed, 0, 4).getInt() & 0xFFFFFFFFL;
    return String.format(Locale.ROOT, "%06d", v % 1000000);
  }

  /** {ciphertext, tag} of body, sealed for direction dir with this counter. */
  static byte[][] seal(byte[] k0, byte[] k1, byte dir, long counter, String body)
      throws GeneralSecurityException {
    byte[] e = ctr(Cipher.ENCRYPT_MODE, k0, dir, counter).doFinal(body.getBytes(StandardCharsets.UTF_8));
    return new byte[][] {e, frameTag(k1, dir, counter, e)};
  }

  /** The body of a sealed frame, or null when its tag does not verify. */
  static String open(byte[] k0, byte[] k1, byte dir, long counter, byte[] e, byte[] t)
      throws GeneralSecurityException {
    if (!same(t, frameTag(k1, dir, counter, e))) return null;
    return new String(ctr(Cipher.DECRYPT_MODE, k0, dir, counter).doFinal(e), StandardCharsets.UTF_8);
  }

  // The counter block: direction, the frame counter, then seven zero bytes for the blocks of one
  // frame, so no two frames of a link share a key stream.
  private static Cipher ctr(int mode, byte[] k0, byte dir, long counter) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
    byte[] iv = ByteBuffer.allocate(16).put(dir).putLong(counter).array();
    c.init(mode, new SecretKeySpec(k0, "AES"), new IvParameterSpec(iv));
    return c;
  }

  private static byte[] frameTag(byte[] k1, byte dir, long counter, byte[] e)
      throws GeneralSecurityException {
    return hmac(k1, ByteBuffer.allocate(9).put(dir).putLong(counter).array(), e);
  }

  private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
    Mac m = Mac.getInstance("HmacSHA256");
    m.init(new SecretKeySpec(key, "HmacSHA256"));
    for (byte[] p : parts) m.update(p);
    return m.doFinal();
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  private static int width(ECParameterSpec ps) {
    return (ps.getCurve().getField().getFieldSize() + 7) / 8;
  }

  private static void fixed(BigInteger v, byte[] out, int at, int n) {
    byte[] b = v.toByteArray();
    int skip = Math.max(0, b.length - n);
    System.arraycopy(b, skip, out, at + n - (b.length - skip), b.length - skip);
  }
}
