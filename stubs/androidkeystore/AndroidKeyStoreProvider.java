// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name,
// registered by the Robolectric side (the start and the tests) as a device has it. It holds the
// keys in this process: a KeyStore of named secret keys and an AES KeyGenerator that takes a
// KeyGenParameterSpec and keeps the key it makes under the spec's alias.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /**
   * Keys live only in this static map, shared by every provider instance and gone when the process
   * ends, whereas a device's key store keeps them across restarts.
   */
  static final Map<String, Key> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "in-process stand-in for the phone's key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      keys.put(alias, key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) {}
    @Override public void engineLoad(InputStream in, char[] password) {}
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int size = 256;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom r) {
      throw new IllegalStateException("a KeyGenParameterSpec is needed");
    }

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
        throws InvalidAlgorithmParameterException {
      if (!(spec instanceof KeyGenParameterSpec))
        throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
      KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
      alias = k.getKeystoreAlias();
      if (k.getKeySize() > 0) size = k.getKeySize();
      if (r != null) random = r;
    }

    @Override protected void engineInit(int keySize, SecureRandom r) {
      throw new IllegalStateException("a KeyGenParameterSpec is needed");
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] b = new byte[size / 8];
      random.nextBytes(b);
      // The key is a plain SecretKeySpec whose bytes can be read back, unlike a key from the real
      // Android key store, whose material stays inside the store and is not handed out.
      SecretKey k = new SecretKeySpec(b, "AES");
      keys.put(alias, k);
      return k;
    }
  }
}
