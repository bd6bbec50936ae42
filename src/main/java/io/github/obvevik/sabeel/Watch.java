package io.github.obvevik.sabeel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone side of the Garmin watch link, over the Connect IQ mobile API, and the custody of every
 * watch link's keys and queue (wrapFor / unwrapFor). The protocol is WearLink's: within the
 * pairing window the watch says hello with its public point, the phone answers hi with its own,
 * the watch's conf tag proves it derived the same keys, the code shown on both screens is
 * confirmed by the person, and the watch's wok and the phone's ok pin the link. Then frames are
 * sealed with per-direction counters, a replayed one is dropped, and "bye" ends the link.
 */
final class Watch {
  /** The watch app's Connect IQ id. */
  static final IQApp APP = new IQApp("5b0f6f1e-8c0a-4c1e-9a57-2f3d1c6e7a10");
  static final String WRAP = "marsa-watch-wrap"; // Keystore alias of the custody key

  static final Link garmin = new Link("garmin", true, Watch::send);
  private static ConnectIQ iq;
  // The watches whose messages are already listened to.
  private static final Set<Long> heard = ConcurrentHashMap.newKeySet();

  private Watch() {}

  static boolean linked(Context c) {
    return garmin.linked(c);
  }

  /** Starts Connect IQ once; later calls listen to watches that connected since. */
  static synchronized void start(Context c) {
    Context ctx = c.getApplicationContext();
    garmin.ctx = ctx;
    if (iq != null) {
      if ("ready".equals(garmin.sdk)) listen();
      return;
    }
    try {
      iq = ConnectIQ.getInstance(ctx, ConnectIQ.IQConnectType.WIRELESS);
      iq.initialize(ctx, false, new ConnectIQ.ConnectIQListener() {
        @Override public void onSdkReady() {
          garmin.sdk = "ready";
          listen();
        }

        @Override public void onInitializeError(ConnectIQ.IQSdkErrorStatus s) {
          garmin.sdk = "none";
        }

        @Override public void onSdkShutDown() {
          synchronized (Watch.class) {
            garmin.sdk = "off";
            iq = null;
            heard.clear();
          }
        }
      });
    } catch (Throwable t) {
      garmin.sdk = "none";
    }
  }

  private static synchronized void listen() {
    try {
      for (IQDevice d : iq.getConnectedDevices()) {
        if (!heard.add(d.getDeviceIdentifier())) continue;
        iq.registerForAppEvents(d, APP, (dev, app, msg, st) -> {
          if (st != ConnectIQ.IQMessageStatus.SUCCESS) return;
          for (Object o : msg) garmin.take(garmin.ctx, String.valueOf(dev.getDeviceIdentifier()), String.valueOf(o));
        });
      }
    } catch (Exception ignored) { }
  }

  // To the watch with that id, or to every connected watch for an empty one.
  private static void send(String node, String frame) {
    ConnectIQ q = iq;
    if (q == null) return;
    try {
      for (IQDevice d : q.getConnectedDevices())
        if (node == null || node.isEmpty() || node.equals(String.valueOf(d.getDeviceIdentifier())))
          q.sendMessage(d, APP, frame, (dev, app, st) -> { });
    } catch (Exception ignored) { }
  }

  static void pair(Context c) {
    start(c);
    garmin.pair(c);
  }

  static void confirm(boolean ok) {
    garmin.confirm(ok);
  }

  static void unlink(Context c) {
    garmin.unlink(c);
  }

  static void seal(Context c, String body) {
    garmin.seal(c, body);
  }

  static String takeWaiting(Context c) {
    return garmin.takeWaiting(c);
  }

  /** The state of every watch link, as the page reads it. */
  static String stateAll(Context c) {
    try {
      return new JSONObject()
          .put("garmin", garmin.state(c))
          .put("wear", WearLink.state(c))
          .put("huawei", HuaweiLink.link.state(c))
          .toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  // ---- custody ---------------------------------------------------------

  /** s sealed with AES-GCM under the custody key in AndroidKeyStore, as "iv.ciphertext". */
  static String wrapFor(String s) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, Push.wrapKey(WRAP));
    byte[] ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
    return WatchCrypto.b64(c.getIV()) + "." + WatchCrypto.b64(ct);
  }

  /** What wrapFor sealed, or dflt for an empty or unreadable value. */
  static String unwrapFor(String s, String dflt) {
    try {
      if (s == null || s.isEmpty()) return dflt;
      String[] p = s.split("\\.");
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, Push.wrapKey(WRAP), new GCMParameterSpec(128, WatchCrypto.unb64(p[0])));
      return new String(c.doFinal(WatchCrypto.unb64(p[1])), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return dflt;
    }
  }

  // ---- one link ----------------------------------------------------------

  /**
   * One watch link over some wire: the pairing attempt, the pinned keys, counters and queue in
   * its own preferences, and the sealed frames. With code false nobody confirms a code on the
   * phone, and the link is pinned as soon as the watch's conf tag verifies.
   */
  static final class Link {
    interface Wire {
      void send(String node, String frame);   // an empty node: every connected watch
    }

    private final String name;
    private final boolean code;
    private final Wire wire;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    volatile Context ctx;
    volatile String sdk = "off"; // off | ready | none

    private KeyPair keyPair;
    private byte[] watchPub, ownPub, sharedSecret;
    private byte[][] pending;          // [0]=relay key [1]=tagKey [2]=display seed
    private String pairNode = null;
    private long pairUntil = 0;
    private boolean userOk = false, watchOk = false;
    volatile String pairStage = "";    // idle | wait | code | done | failed
    volatile String pairCode = "";     // visible only at the 'code' stage

    Link(String name, boolean code, Wire wire) {
      this.name = name;
      this.code = code;
      this.wire = wire;
    }

    SharedPreferences prefs(Context c) {
      return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    boolean linked(Context c) {
      return !prefs(c).getString("k", "").isEmpty();
    }

    synchronized void pair(Context c) {
      ctx = c.getApplicationContext();
      pairUntil = System.currentTimeMillis() + 3 * 60 * 1000L;
      keyPair = null; pending = null; pairNode = null;
      userOk = false; watchOk = false;
      pairStage = "wait"; pairCode = "";
      tell();
      mainHandler.postDelayed(() -> {
        synchronized (this) {
          if ("wait".equals(pairStage) && System.currentTimeMillis() > pairUntil) {
            pairStage = "failed"; tell();
          }
        }
      }, 3 * 60 * 1000L + 500L);
    }

    synchronized void confirm(boolean ok) {
      if (pending == null) return;
      if (!ok) {
        send(pairNode, "{\"op\":\"no\"}");
        pending = null; pairStage = "failed"; tell();
        return;
      }
      userOk = true;
      finish();
    }

    private void finish() {
      if (!userOk || !watchOk || pending == null || ctx == null) return;
      try {
        String blob = WatchCrypto.b64(pending[0]) + "." + WatchCrypto.b64(pending[1]);
        prefs(ctx).edit()
            .putString("k", wrapFor(blob))
            .putString("node", pairNode)
            .putLong("cw", 0).putLong("cr", 0).apply();
        send(pairNode, new JSONObject().put("op", "ok")
            .put("t", WatchCrypto.b64(WatchCrypto.tag(pending[1], "ok"))).toString());
        pairStage = "done";
      } catch (Exception e) {
        pairStage = "failed";
      }
      pending = null; keyPair = null;
      tell();
    }

    synchronized void unlink(Context c) {
      ctx = c.getApplicationContext();
      if (linked(c)) seal(c, "U");
      prefs(c).edit().clear().apply();
      pairStage = "";
      tell();
    }

    synchronized void take(Context c0, String from, String text) {
      ctx = c0.getApplicationContext();
      try {
        JSONObject j = new JSONObject(text);
        if (j.has("op")) {
          handshake(from, j);
          return;
        }
        SharedPreferences p = prefs(ctx);
        if (!linked(ctx) || !from.equals(p.getString("node", ""))) return;
        long c = j.getLong("c");
        if (c <= p.getLong("cr", 0)) return; // replay guard
        byte[][] k = keys(ctx);
        String msg = WatchCrypto.open(k[0], k[1], (byte) 'W', c,
            WatchCrypto.unb64(j.getString("e")), WatchCrypto.unb64(j.getString("t")));
        if (msg == null) return; // wrong key / tampered
        p.edit().putLong("cr", c).apply();
        ask(msg);
      } catch (Exception e) { /* garbage on the wire: ignore */ }
    }

    private void handshake(String from, JSONObject j) throws Exception {
      String op = j.getString("op");
      long now = System.currentTimeMillis();
      if ("hello".equals(op) && now <= pairUntil && pending == null) {
        watchPub = WatchCrypto.unb64(j.getString("k"));
        keyPair = WatchCrypto.generate();
        sharedSecret = WatchCrypto.secret(keyPair.getPrivate(),
            WatchCrypto.fromGarmin(watchPub, keyPair.getPublic()));
        ownPub = WatchCrypto.pubBytes(keyPair.getPublic());
        pairNode = from;
        send(from, new JSONObject().put("op", "hi").put("k", WatchCrypto.b64(ownPub)).toString());
      } else if ("conf".equals(op) && now <= pairUntil && keyPair != null && from.equals(pairNode)) {
        byte[][] d = WatchCrypto.derive(sharedSecret, watchPub, ownPub);
        if (!WatchCrypto.same(WatchCrypto.unb64(j.getString("t")), WatchCrypto.tag(d[1], "conf"))) {
          send(from, "{\"op\":\"no\"}"); pairStage = "failed"; tell();
          return;
        }
        pending = d;
        if (!code) {
          // Nobody confirms a code here: the verified tag pins the link.
          userOk = true; watchOk = true;
          finish();
          return;
        }
        pairCode = WatchCrypto.code(d[2]);
        pairStage = "code";
        tell();
      } else if ("wok".equals(op) && pending != null && from.equals(pairNode)
          && WatchCrypto.same(WatchCrypto.unb64(j.getString("t")), WatchCrypto.tag(pending[1], "wok"))) {
        watchOk = true;
        finish();
      }
    }

    /** Hands the request to the page on the live screen; else queues it or seals O. */
    private void ask(String msg) {
      if ("bye".equals(msg)) {
        prefs(ctx).edit().clear().apply();
        pairStage = ""; tell();
        return;
      }
      MainActivity a = MainActivity.current;
      if (a != null && a.trusted()) {
        a.main.post(() -> a.js("window.SabeelWatch && SabeelWatch(" + JSONObject.quote(msg) + ")"));
      } else if (msg.startsWith("send\t") || msg.startsWith("read\t") || msg.startsWith("ping\t")) {
        queue(msg);
        String[] m = msg.split("\t");
        if (!msg.startsWith("read\t") && m.length >= 3) seal(ctx, "S\t" + m[2] + "\tqueued");
      } else seal(ctx, "O");
    }

    private void queue(String msg) {
      try {
        JSONArray q = new JSONArray(unwrapFor(prefs(ctx).getString("q", ""), "[]"));
        if (q.length() < WearLink.QMAX) q.put(msg);
        prefs(ctx).edit().putString("q", wrapFor(q.toString())).apply();
      } catch (Exception e) { /* queue best-effort; link survives */ }
    }

    synchronized String takeWaiting(Context c) {
      String blob = unwrapFor(prefs(c).getString("q", ""), "[]");
      prefs(c).edit().remove("q").apply();
      return blob;
    }

    synchronized void seal(Context c, String body) {
      try {
        if (!linked(c)) return;
        SharedPreferences p = prefs(c);
        long cw = p.getLong("cw", 0) + 1;
        p.edit().putLong("cw", cw).apply();
        byte[][] k = keys(c);
        byte[][] env = WatchCrypto.seal(k[0], k[1], (byte) 'P', cw, body);
        send(p.getString("node", ""), new JSONObject()
            .put("c", cw).put("e", WatchCrypto.b64(env[0])).put("t", WatchCrypto.b64(env[1])).toString());
      } catch (Exception e) { /* phone-side seal errors never crash UI */ }
    }

    private void send(String node, String s) {
      if (ctx != null) wire.send(node, s);
    }

    private byte[][] keys(Context c) throws Exception {
      String[] p = unwrapFor(prefs(c).getString("k", ""), "").split("\\.");
      return new byte[][] {WatchCrypto.unb64(p[0]), WatchCrypto.unb64(p[1])};
    }

    JSONObject state(Context c) {
      try {
        return new JSONObject().put("sdk", sdk).put("linked", linked(c))
            .put("stage", pairStage).put("code", pairCode);
      } catch (Exception e) {
        return new JSONObject();
      }
    }

    private void tell() {
      MainActivity a = MainActivity.current;
      if (a == null || ctx == null) return;
      String j = stateAll(ctx);
      a.main.post(() -> a.js("window.SabeelWatchState && SabeelWatchState(" + j + ")"));
    }
  }
}
