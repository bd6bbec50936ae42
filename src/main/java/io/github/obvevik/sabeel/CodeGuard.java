package io.github.obvevik.sabeel;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Guards the web code loaded from HOST. A guarded request is fetched, hashed
 * and served only if the installed signed list vouches for that hash; if it
 * does not, the list is refreshed (at most once per 15 s) and checked again.
 * Served code is kept on the device, so offline the kept copy is served as
 * long as no newer list pins other bytes. Anything else gets a refusal.
 */
final class CodeGuard {

  /** The one host whose code is guarded. */
  static final String HOST = "host.example";

  private final Context ctx;
  private final CodeCheck check;
  private final File dir;          // app-private: list.txt, kept.txt and <sha256> copies
  private long refreshedAt = 0;    // refresh-storm limiter (15 s)

  /** The last list-fetch failure, shown on the refusal page. */
  private volatile String listErr = "";

  // path -> the sha256 this device last vouched and kept a copy of
  // (persisted in kept.txt, one "sha256 path" per line).
  private final Map<String, String> kept = new HashMap<String, String>();

  private CodeGuard(Context ctx, CodeCheck check) {
    // The application context is kept so the guard holds no activity alive.
    this.ctx = ctx.getApplicationContext();
    this.check = check;
    this.dir = new File(this.ctx.getFilesDir(), "code");
    dir.mkdirs();
    // The persisted signed list: take() re-verifies it with the installed key,
    // so a corrupted or swapped file just fails to load -> pages refuse until
    // the next online refresh.
    try {
      String raw = read(new File(dir, "list.txt"));
      if (raw != null) check.take(raw);
    } catch (Exception ignored) { }
    // The vouched set, one "sha256 path" per line: a malformed line is skipped.
    try {
      String k = read(new File(dir, "kept.txt"));
      if (k != null) for (String line : k.split("\n")) {
        int sp = line.indexOf(' ');
        // Lines follow the same 64-character hash rule as list lines, with the path after the
        // first space.
        if (sp == 64) kept.put(line.substring(sp + 1), line.substring(0, sp));
      }
    } catch (Exception ignored) { }
  }

  /** The guard for this build, or null when the build has no signing key. */
  static CodeGuard make(Context c) {
    if (BuildConfig.CODE_KEY.trim().isEmpty()) return null;
    try { return new CodeGuard(c, new CodeCheck(BuildConfig.CODE_KEY)); }
    catch (Exception e) { return null; }   // malformed baked key -> no guard
  }

  /** True when this request should reach the guard rather than bypass it. */
  static boolean applies(WebResourceRequest req) {
    Uri u = req.getUrl();
    // Only https on exactly HOST is guarded. A subdomain or plain http fails this test and
    // bypasses the guard.
    if (u == null || !"https".equals(u.getScheme()) || !HOST.equals(u.getHost())) return false;
    String p = u.getPath();
    if (p == null || p.isEmpty()) p = "/";
    // Main documents are always guarded; other requests only when they are
    // GETs for code.
    return req.isForMainFrame() || ("GET".equalsIgnoreCase(req.getMethod()) && CodeCheck.isCode(p));
  }

  /** Serve one guarded request: a verified 200, or a non-executable refusal
   *  (200 html page for documents, empty 403 for embedded code). */
  WebResourceResponse serve(WebResourceRequest req) {
    Uri u = req.getUrl();
    String path = u.getPath();
    if (path == null || path.isEmpty()) path = "/";
    // fetch() only issues GETs, so any other method gets the refusal page rather than unchecked
    // content.
    if (!"GET".equalsIgnoreCase(req.getMethod())) return refuse(true, path, false);
    // A main-frame document that is not code is passed through.
    if (req.isForMainFrame() && !CodeCheck.isCode(path)) return other(u, path);
    // Documents and extensionless routes get a readable refusal page.
    boolean showPage = req.isForMainFrame()
        || !path.substring(path.lastIndexOf('/') + 1).contains(".") || path.endsWith(".html");

    byte[] body;
    // This stays true for any fetch failure, including a non-200 status or a timeout, which sends
    // the request to the kept-copy path.
    boolean offline = true;
    try {
      body = fetch(u.toString(), req.getRequestHeaders());
      offline = false;
    } catch (Exception e) {
      body = null;
    }
    if (!offline) {
      String got = CodeCheck.sha256(body);
      // The second check runs only if refresh() installed a newer list. A refusal from the rate
      // limit, the same stamp or a fetch error skips it.
      if (!matches(path, got) && (!refresh() || !matches(path, got))) {
        // No list vouches these bytes: never serve them, and say WHY so it
        // can be seen on a device.
        String have = check.expected(path);
        return refuse(showPage, path, false,
            (check.ready() ? "list " + check.at() + ", " + check.size() + " files"
                           : "no signed list" + (listErr.isEmpty() ? "" : " (" + listErr + ")"))
            + " · " + (have == null ? "not on the list" : "expected " + have.substring(0, 12))
            + " · got " + got.substring(0, 12) + " (" + body.length + " bytes)");
      }
      // Only bytes that matched the list are kept, so every offline copy was vouched when it was
      // stored.
      keep(path, got, body);
      return ok(path, body);
    }
    // The fetch failed: run this device's own vouched copy of the page if it
    // still matches its signed pin; anything never vouched here has no copy.
    byte[] copy = keptCopy(path);
    if (copy != null) return ok(path, copy);
    return refuse(showPage, path, offline);
  }

  /**
   * A main-frame document that is not code, passed through from the host. The
   * signed list itself (/code-sig.txt) is passed on only if it verifies or is
   * the installed one; anything else that would render as markup or script is
   * refused, since no list vouches for it. Network failures give the offline
   * refusal page.
   */
  private WebResourceResponse other(Uri base, String path) {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(base.toString()).openConnection();
      conn.setConnectTimeout(12000);
      conn.setReadTimeout(60000);
      conn.setInstanceFollowRedirects(true);
      conn.setUseCaches(false);
      int code = conn.getResponseCode();
      String mime = conn.getContentType() == null
          ? "application/octet-stream" : conn.getContentType().toLowerCase();
      if (code != 200) { conn.disconnect(); return refuse(true, path, false); }
      byte[] body;
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        body = out.toByteArray();
      } finally {
        conn.disconnect();
      }
      if (path.equals("/code-sig.txt")) {
        String text = new String(body, StandardCharsets.UTF_8);
        // The list is passed on only if it installs or equals the installed text exactly. Only
        // refresh() writes list.txt, so a list installed here is not persisted.
        if (!check.take(text) && !text.equals(check.raw())) return refuse(true, path, false);
        mime = "text/plain";
      } else if (mime.contains("html") || mime.contains("xml") || mime.contains("svg")
          || mime.contains("javascript")) {
        return refuse(true, path, false);
      }
      // Parameters such as charset are dropped. The encoding passed is always utf-8.
      String clean = mime.split(";")[0].trim();
      WebResourceResponse out = new WebResourceResponse(clean, "utf-8",
          new ByteArrayInputStream(body));
      Map<String, String> h = new HashMap<String, String>();
      h.put("Cache-Control", "no-store");
      h.put("X-Content-Type-Options", "nosniff");  // no sniffing upgrades to active code
      // Installers are offered as downloads, never shown inline.
      if (path.endsWith(".apk") || path.endsWith(".aab")) {
        h.put("Content-Disposition", "attachment");
      }
      out.setStatusCodeAndReasonPhrase(200, "OK");
      out.setResponseHeaders(h);
      return out;
    } catch (Exception e) {
      return refuse(true, path, true);
    }
  }

  // -- core checks ---------------------------------------------------------

  private synchronized boolean matches(String path, String sha256) {
    String have = check.expected(path);
    return have != null && have.equals(sha256);
  }

  /** Fetch a fresh signed list and offer it to the check; true only when a
   *  list with a new stamp was installed (and persisted). Limited to one
   *  attempt per 15 s. */
  private synchronized boolean refresh() {
    long now = System.currentTimeMillis();
    // The limit is 15 s. For example, after a refresh at t=10 s, a call at t=20 s returns false
    // without fetching, and one at t=26 s fetches again.
    if (now - refreshedAt < 15000) return false;
    // This is set before fetching, so a failed fetch also uses up the 15 s.
    refreshedAt = now;
    try {
      // The changing query keeps any cache on the way from answering with an older list.
      byte[] b = fetch("https://" + HOST + "/code-sig.txt?t=" + now, null);
      String got = new String(b, StandardCharsets.UTF_8);
      String prev = check.at();
      // A list with the same stamp installs but is not new. It returns false and list.txt is not
      // rewritten.
      if (check.take(got) && !check.at().equals(prev)) {
        listErr = "";
        write(new File(dir, "list.txt"), got.getBytes(StandardCharsets.UTF_8));
        return true;   // the guard now vouches a newer list
      }
      // Record why the fetched list was refused — unless it simply IS the list
      // already installed.
      if (!check.raw().equals(got)) listErr = check.why;
      else if (check.ready()) return false;   // already current; nothing to record
    } catch (Exception e) {
      listErr = "fetch " + e.getMessage();
    }
    return false;
  }

  /** Record that this device vouched these bytes for this path: write the
   *  immutable byte-copy, then register it in the persisted vouched set. */
  private synchronized void keep(String path, String sha256, byte[] body) {
    try {
      File copy = new File(dir, sha256);
      // Copies are named by their hash, so each version is written once.
      if (!copy.exists()) write(copy, body);
      // kept.txt is rewritten whole only when a path's hash changes. Copies of replaced versions
      // are not deleted.
      if (!sha256.equals(kept.get(path))) {
        kept.put(path, sha256);
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : kept.entrySet())
          b.append(e.getValue()).append(' ').append(e.getKey()).append('\n');
        write(new File(dir, "kept.txt"), b.toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ignored) { }
  }

  /** This device's vouched byte-copy of a path for offline use, or null — also
   *  null if the installed list now pins a different hash for it. */
  private synchronized byte[] keptCopy(String path) {
    String sha = kept.get(path);
    if (sha == null) return null;
    String have = check.expected(path);
    // An unlisted path (have is null) still gets its kept copy. Only a different pinned hash
    // withholds it.
    if (have != null && !have.equals(sha)) return null;   // a newer list pins other bytes
    try {
      File copy = new File(dir, sha);
      byte[] b = readBytes(copy);
      // The copy is re-hashed on read, so a damaged copy file is refused rather than served.
      return b != null && CodeCheck.sha256(b).equals(sha) ? b : null;
    } catch (Exception e) {
      return null;
    }
  }

  // -- network -------------------------------------------------------------

  /** Bounded HTTPS GET, returning the body only on 200 (else throws). Default
   *  socket factory validates the server cert; no custom trust anywhere. */
  private static byte[] fetch(String url, Map<String, String> hdrs) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(12000);
    conn.setReadTimeout(20000);
    conn.setInstanceFollowRedirects(true);
    conn.setUseCaches(false);
    // Code is checked byte for byte against the list, so ask every cache and
    // proxy on the way for an untransformed copy from the origin.
    conn.setRequestProperty("Cache-Control", "no-cache, no-transform");
    conn.setRequestProperty("Accept", "*/*");
    if (hdrs != null) {
      for (Map.Entry<String, String> e : hdrs.entrySet()) {
        String k = e.getKey();
        // Only these two headers are forwarded from the page request. Cookies and all others are
        // not sent.
        if (k != null && (k.equalsIgnoreCase("Accept-Language")
            || k.equalsIgnoreCase("User-Agent")))
          conn.setRequestProperty(k, e.getValue());
      }
    }
    int code = conn.getResponseCode();
    // Any non-200 status throws, and serve() treats that as offline.
    if (code != 200) { conn.disconnect(); throw new IOException("http " + code); }
    try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    } finally { conn.disconnect(); }
  }

  // -- responses -----------------------------------------------------------

  /** MIME type of a guarded path, by its extension (pages otherwise). */
  private static String mime(String path) {
    String p = path.toLowerCase();
    if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".webmanifest")) return "application/manifest+json";
    // Extensionless routes and .html fall through to here.
    return "text/html";
  }

  /** A verified 200: not cached, not sniffed, not framed. */
  private static WebResourceResponse ok(String path, byte[] body) {
    Map<String, String> h = new HashMap<String, String>();
    h.put("Cache-Control", "no-store");
    h.put("X-Content-Type-Options", "nosniff");
    h.put("X-Frame-Options", "DENY");
    WebResourceResponse r = new WebResourceResponse(mime(path), "utf-8", new ByteArrayInputStream(body));
    r.setStatusCodeAndReasonPhrase(200, "OK");
    r.setResponseHeaders(h);
    return r;
  }

  /** A refusal. For a document this is a friendly 200 page; for embedded code
   *  it is an empty 403, so the code doesn't run. */
  private static WebResourceResponse refuse(boolean page, String path, boolean offline) {
    return refuse(page, path, offline, "");
  }
  private static WebResourceResponse refuse(boolean page, String path, boolean offline, String detail) {
    String html = offline
        ? "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
            + "<body style='font:16px system-ui;padding:32px;background:#0b1427;color:#fff'>"
            + "<h2>No connection</h2><p>Nubra needs the internet once to check this part of the app. "
            + "Try again when you are online.</p><p><a style='color:#d6ab4e' href='" + path.replace("'", "") + "'>Try again</a></p>"
        : "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
            + "<body style='font:16px system-ui;padding:32px;background:#0b1427;color:#fff'>"
            + "<h2>Nubra stopped this page</h2><p>Its code did not match the version Nubra signed, "
            + "so it was not run. This can happen for a minute while an update goes out. If it stays, "
            + "tell Nubra's team.</p><p style='opacity:.7;font-size:13px'>" + path.replace("<", "")
            + (detail.isEmpty() ? "" : "<br>" + detail.replace("<", "").replace("&", "")) + "</p>"
            + "<p><a style='color:#d6ab4e' href='" + path.replace("'", "") + "'>Try again</a></p>";
    // Embedded code gets an empty body with its own type and a 403, so nothing runs.
    byte[] body = page ? html.getBytes(StandardCharsets.UTF_8) : new byte[0];
    WebResourceResponse r = new WebResourceResponse(page ? "text/html" : mime(path), "utf-8",
        new ByteArrayInputStream(body));
    r.setStatusCodeAndReasonPhrase(page ? 200 : 403, page ? "OK" : "Not checked");
    Map<String, String> h = new HashMap<String, String>();
    h.put("Cache-Control", "no-store");
    r.setResponseHeaders(h);
    return r;
  }

  // -- file helpers (app-private; write to tmp, then rename) ---------------

  private static void write(File f, byte[] data) throws Exception {
    File tmp = new File(f.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
    // renameTo may not replace an existing file. In that case the old file is deleted and the
    // rename retried.
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
  }

  private static byte[] readBytes(File f) throws Exception {
    // A missing file reads as null, not an error.
    if (!f.exists()) return null;
    try (InputStream in = new FileInputStream(f); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16384]; int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    }
  }

  private static String read(File f) throws Exception {
    byte[] b = readBytes(f);
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }
}
