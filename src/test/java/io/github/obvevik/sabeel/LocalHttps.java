package io.github.obvevik.sabeel;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS server that the fixed hosts reach in tests: the build's hosts file points them at
 * this machine and its trust store holds this server's certificate. Answers each path with what
 * a test put there (404 otherwise) and keeps each request as "METHOD path body".
 */
final class LocalHttps implements AutoCloseable {
  final Map<String, Object[]> pages = new ConcurrentHashMap<>();   // path -> {type, bytes}
  final List<String> seen = new CopyOnWriteArrayList<>();
  private final HttpsServer server;

  LocalHttps() throws Exception {
    File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", x -> {
      seen.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " "
          + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
      Object[] p = pages.get(x.getRequestURI().getPath());
      byte[] body = p == null ? new byte[0] : (byte[]) p[1];
      if (p != null) x.getResponseHeaders().set("Content-Type", (String) p[0]);
      x.sendResponseHeaders(p == null ? 404 : 200, body.length == 0 ? -1 : body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
  }

  LocalHttps put(String path, String type, String body) {
    pages.put(path, new Object[] {type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8)});
    return this;
  }

  @Override public void close() {
    server.stop(0);
  }
}
