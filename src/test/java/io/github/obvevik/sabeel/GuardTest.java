/*
 * Checks the guard placed in front of requests by the WebViewClient and the service worker client.
 * Code files must match a hash on a signed list, plain documents pass through with nosniff, a kept
 * offline copy must hash to its name, and a one-time cleanup load runs before the first start. The
 * helper get sends a GET through shouldInterceptRequest and returns its response. The last test
 * drives CodeCheck directly: the signature, the format, the date order and which paths count as
 * code.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class GuardTest extends AppCase {
  static String body(WebResourceResponse r) throws Exception {
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  WebResourceResponse get(MainActivity a, String url, boolean mainFrame) {
    WebViewClient c = shadowOf(a.web).getWebViewClient();
    return c.shouldInterceptRequest(a.web, req(url, mainFrame, "GET"));
  }

  @Test
  public void unvouchedCodeIsRefusedWithItsReasonAndPlainDocumentsPassThrough() throws Exception {
    MainActivity a = launch(main());
    // Our own host's script returns null, which leaves the fetch to the WebView.
    assertNull(get(a, "https://marsa.chat/app.js", false));
    try (LocalHttps s = new LocalHttps()) {
      // The signature file holds a payload with no valid signature line, so no list is taken and
      // every code file fails.
      s.put("/", "text/html", "<script>evil()</script>").put("/app.js", "text/javascript", "evil()")
          .put("/code-sig.txt", "text/plain", "MARSA-CODE 1\nat 2026-01-01T00:00:00\n")
          .put("/doc.pdf", "application/pdf", "%PDF-1").put("/pic.svg", "image/svg+xml", "<svg/>");
      WebResourceResponse page = get(a, "https://host.example/", true);
      // A refused page still answers 200 with an explanation page. It names the list's reason and
      // the path's reason and gives the first 12 hex digits of the hash it got.
      assertEquals(200, page.getStatusCode());
      String html = body(page);
      assertTrue(html.contains("stopped this page"));
      assertTrue(html.contains("no signed list (signature not good)"));
      assertTrue(html.contains("not on the list"));
      assertTrue(html.contains("got " + CodeCheck.sha256("<script>evil()</script>".getBytes()).substring(0, 12)));

      WebResourceResponse js = get(a, "https://host.example/app.js", false);
      // A refused script gets 403 and an empty body under its own MIME type.
      assertEquals(403, js.getStatusCode());
      assertEquals("text/javascript", js.getMimeType());
      assertEquals("", body(js));
      // The service worker's requests are guarded alike.
      assertEquals(403, Host.ShadowServiceWorkerController.client
          .shouldInterceptRequest(req("https://host.example/app.js", false, "GET")).getStatusCode());

      // A PDF is not code, so it passes unchanged, with nosniff added so the WebView does not read
      // it as another type.
      WebResourceResponse pdf = get(a, "https://host.example/doc.pdf", true);
      assertEquals(200, pdf.getStatusCode());
      assertEquals("%PDF-1", body(pdf));
      assertEquals("nosniff", pdf.getResponseHeaders().get("X-Content-Type-Options"));
      // An SVG is treated as code and stopped like the page.
      assertTrue(body(get(a, "https://host.example/pic.svg", true)).contains("stopped this page"));
    }
  }

  @Test
  public void offlineOnlyAnIntactKeptCopyCouldRunAndNoneIsHere() throws Exception {
    // A copy whose bytes do not hash to its recorded name is never served.
    File dir = new File(app.getFilesDir(), "code");
    dir.mkdirs();
    String sha = CodeCheck.sha256("<p>kept</p>".getBytes());
    // kept.txt maps the hash to the root path, but the file named by that hash holds different
    // bytes.
    java.nio.file.Files.writeString(new File(dir, sha).toPath(), "<p>changed</p>");
    java.nio.file.Files.writeString(new File(dir, "kept.txt").toPath(), sha + " /\n");
    MainActivity b = launch(main());
    // Outside any LocalHttps block, with the kept copy failing its hash, the page gets the offline
    // notice and scripts get 403.
    WebResourceResponse r = get(b, "https://host.example/", true);
    assertEquals(200, r.getStatusCode());
    assertTrue(body(r).contains("No connection"));
    assertEquals(403, get(b, "https://host.example/app.js", false).getStatusCode());
  }

  @Test
  public void theOneTimeCleanupLoadRunsBeforeTheStartAddress() {
    // Host.launch skips the clean1 flag that AppCase.launch sets, so this start counts as a first
    // one and runs the cleanup.
    app.getSharedPreferences("move", 0).edit().putBoolean("moved", true).apply();
    MainActivity a = Host.launch(view("https://marsa.chat/c/abc"));
    // The cleanup deletes the page's caches by script and loads the signature file with clean=1,
    // holding back the requested link.
    assertTrue(js(a).contains("caches.delete"));
    assertEquals(MainActivity.HOME + "code-sig.txt?clean=1", loaded(a));
    // guardCleaned from the page releases the held link and records clean1, so the next launch
    // goes straight to HOME.
    bridge(a).guardCleaned();
    idle();
    assertEquals("https://marsa.chat/c/abc", loaded(a));
    assertTrue(app.getSharedPreferences("guard", 0).getBoolean("clean1", false));
    assertEquals(MainActivity.HOME, loaded(Host.launch(main())));
  }

  /**
   * A signed list is the base64 ECDSA signature of the payload on the first line, followed by the
   * payload.
   */
  static String sign(KeyPair k, String payload) throws Exception {
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign(k.getPrivate());
    s.update(payload.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(s.sign()) + "\n" + payload;
  }

  @Test
  public void aListCountsOnlyWhenSignedByATrustedKeyWellFormedAndNotOlder() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(256);
    KeyPair mine = g.generateKeyPair(), other = g.generateKeyPair();
    // The trusted key set is the base64 X.509 encoding of mine, ending in |.
    CodeCheck c = new CodeCheck(Base64.getEncoder().encodeToString(mine.getPublic().getEncoded()) + "|");
    String h = CodeCheck.sha256("x".getBytes());
    // The list gives the hash in upper case, and expected returns it in lower case.
    String list = "MARSA-CODE 1\nat 2026-01-02T00:00:00\n" + h.toUpperCase() + " /app.js\n";
    assertTrue(c.take(sign(mine, list)));
    assertEquals(h, c.expected("/app.js"));
    assertTrue(c.has(h));
    // A list signed by a key outside the set is refused for its signature.
    assertFalse(c.take(sign(other, list.replace("/app.js", "/b.js"))));
    assertEquals("signature not good", c.why);
    // Each of these is refused in turn: a date before the list already taken, a date far ahead, a
    // line that is not a hash and path pair, and an unknown format number.
    assertFalse(c.take(sign(mine, "MARSA-CODE 1\nat 2026-01-01T00:00:00\n")));
    assertTrue(c.why.startsWith("older than"));
    assertFalse(c.take(sign(mine, "MARSA-CODE 1\nat 2999-01-01T00:00:00\n")));
    assertTrue(c.why.startsWith("dated ahead"));
    assertFalse(c.take(sign(mine, "MARSA-CODE 1\nat 2026-01-03T00:00:00\nabc /x.js\n")));
    assertEquals("bad line", c.why);
    assertFalse(c.take(sign(mine, "MARSA-CODE 2\nat 2026-01-03T00:00:00\n")));
    assertEquals(h, c.expected("/app.js"));  // every refusal left the list whole
    assertTrue(c.take(sign(mine, list)));   // the same stamp again is taken

    // The root and nested paths count as code, as does a file under vendor. A top-level .bin file,
    // the signature file and anything under .well-known do not.
    assertTrue(CodeCheck.isCode("/"));
    assertTrue(CodeCheck.isCode("/a.v2/page"));
    assertTrue(CodeCheck.isCode("/vendor/model.bin"));
    assertFalse(CodeCheck.isCode("/model.bin"));
    assertFalse(CodeCheck.isCode("/code-sig.txt"));
    assertFalse(CodeCheck.isCode("/.well-known/x.js"));
  }
}
