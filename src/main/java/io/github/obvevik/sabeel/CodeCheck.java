package io.github.obvevik.sabeel;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed web-code list: a list of web paths and the sha256 of their bytes,
 * accepted only when signed by one of the baked-in trusted keys and no older
 * than the list already installed.
 */
public final class CodeCheck {
  private final List<PublicKey> keys = new ArrayList<PublicKey>();

  // The installed list: web path -> expected sha256 (hex), its signed stamp,
  // and the exact raw signed text (what this list is written as on disk).
  private Map<String, String> files = new HashMap<String, String>();
  private String at = "";
  private String raw = "";

  // Why the last take() refused (diagnostics only — never drives a decision).
  public volatile String why = "";

  public CodeCheck(String base64Keys) throws Exception {
    // One build can trust several keys, | separated, PEM or bare.
    for (String k : base64Keys.replace("-----END PUBLIC KEY-----", "|")
        .replaceAll("-----[A-Z ]+-----", "").split("\\|")) {
      byte[] der = b64(k);
      // A part too short to be an encoded EC key, such as the empty one after a trailing |, is
      // skipped rather than parsed.
      if (der.length < 60) continue;
      keys.add(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
    }
    if (keys.isEmpty()) throw new IllegalArgumentException("no key");
  }

  /**
   * Verify a signed list and install it. raw = base64 signature line, then the
   * signed payload: "MARSA-CODE 1" · "at <stamp>" · "<sha256> <path>" lines.
   * The stamp must be at or after the installed list's stamp and no more than
   * a day ahead of now.
   */
  public synchronized boolean take(String raw) {
    try {
      int nl = raw.indexOf('\n');
      if (nl < 0) return false;
      // The signature is everything before the first newline. The payload after it is verified as
      // its UTF-8 bytes, so any re-encoding of the text breaks the signature.
      byte[] sig = b64(raw.substring(0, nl));
      String payload = raw.substring(nl + 1);
      boolean genuine = false;
      // Verify the signature against any trusted key, THEN read the list.
      for (PublicKey k : keys) {
        java.security.Signature vr = java.security.Signature.getInstance("SHA256withECDSA");
        vr.initVerify(k);
        vr.update(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (vr.verify(sig)) { genuine = true; break; }
      }
      if (!genuine) { why = "signature not good"; return false; }
      // From here it matters only whether the signed text is a valid, newer list.
      String[] lines = payload.split("\n");
      if (lines.length < 2 || !lines[0].trim().equals("MARSA-CODE 1")
          || !lines[1].startsWith("at ")) { why = "not a list"; return false; }
      String stamp = lines[1].substring(3).trim();
      // Stamps compare as strings, so they must all share one fixed-width form for string
      // order to be time order. The ceiling below uses yyyy-MM-ddTHH:mm:ss. An equal stamp is
      // accepted, so the installed list can be taken again.
      if (!at.isEmpty() && stamp.compareTo(at) < 0) { why = "older than " + at; return false; }
      // Reject a stamp more than a day ahead — a far-future stamp would
      // block every later list.
      String ceiling = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT) {{
        setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }}
        .format(new java.util.Date(System.currentTimeMillis() + 86400000L));
      if (stamp.compareTo(ceiling) > 0) { why = "dated ahead " + stamp; return false; }
      Map<String, String> m = new HashMap<String, String>();
      for (int i = 2; i < lines.length; i++) {
        String line = lines[i].trim();
        if (line.isEmpty()) continue;
        int sp = line.indexOf(' ');
        // The hash is exactly the 64 characters before the first space, and the path is
        // everything after it, so a path may hold spaces. One bad line rejects the whole list.
        if (sp != 64) { why = "bad line"; return false; }  // sha256 is 64 hex chars
        // A duplicate path keeps its last line. Hashes are lowercased to compare with sha256()
        // output.
        m.put(line.substring(sp + 1), line.substring(0, sp).toLowerCase());
      }
      // Nothing is installed until every line has parsed, so a refusal always leaves the
      // previous list whole.
      this.files = m;
      this.at = stamp;
      this.raw = raw;
      this.why = "";
      return true;
    } catch (Exception e) { why = "error " + e; return false; }
  }

  public synchronized boolean ready() { return !files.isEmpty(); }
  public synchronized int size() { return files.size(); }
  public synchronized String at() { return at; }
  // The exact signed text of the installed list (what persists is these bytes).
  public synchronized String raw() { return raw; }

  /** The sha256 the installed list vouches for this path, or null if unlisted. */
  public synchronized String expected(String webPath) {
    return files.get(webPath);
  }

  /** True if any installed path vouches for this hash. */
  public synchronized boolean has(String sha256Hex) {
    // This is an exact match, so callers must pass lowercase hex, as sha256() returns.
    return files.containsValue(sha256Hex);
  }

  // -- helpers (kept here so CodeCheck works standalone in tests) -------------

  static byte[] b64(String s) {
    // Lenient: skip anything not in the base64 alphabet (padding,
    // whitespace, punctuation) instead of throwing — an odd signature
    // must fail VERIFICATION and leave the installed list intact.
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    int buf = 0, bits = 0;
    for (int i = 0; i < s.length(); i++) {
      int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(s.charAt(i));
      if (v < 0) continue;
      // Each character adds 6 bits, and a byte is written once 8 are buffered. Four characters
      // give 24 bits, which is 3 bytes. Fewer than 8 leftover bits at the end are dropped.
      buf = (buf << 6) | v; bits += 6;
      if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xFF); }
    }
    return out.toByteArray();
  }

  public static String sha256(byte[] data) {
    try {
      byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(data);
      StringBuilder sb = new StringBuilder();
      for (byte b : h) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      // An empty result never equals a listed hash, which is always 64 characters.
      return "";
    }
  }

  /**
   * True for the web code a trusted list may vouch for. The signature file
   * itself and the well-known endpoint can never be vouched — they are the
   * bootstrap.
   */
  public static boolean isCode(String webPath) {
    if (webPath == null || webPath.startsWith("/.well-known/")
        || webPath.equals("/code-sig.txt")) return false;
    // Only the last segment counts, so a dot in a directory name is ignored.
    String name = webPath.substring(webPath.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    // The root "/" has an empty name and counts as a page.
    if (dot < 0) return true;   // extensionless routes are pages
    String ext = name.substring(dot + 1).toLowerCase();
    // Data files under /vendor/ are vouched exactly like code.
    if (webPath.contains("/vendor/") && (ext.equals("json") || ext.equals("bin"))) return true;
    // Otherwise only executable/interpreted web code is vouched.
    return ext.equals("html") || ext.equals("js") || ext.equals("mjs") || ext.equals("css")
        || ext.equals("webmanifest");
  }
}
