/*
 * Tests the phone's watch pairing and sealed messaging over the wear, garmin and huawei links.
 * Each link is driven by a FakeWatch, which plays the watch's side with the app's own WatchCrypto.
 * Each link test first registers the watch with the stub SDK, so that frames the phone sends land
 * in FakeWatch.got, and drops that registration at the end. pairAndUse runs the shared path: pair,
 * the hello/hi/conf exchange, code confirmation except on huawei, the ok check, then queuing,
 * replay and tamper refusal, page delivery, watchSend and unlink. The last test checks
 * WatchCrypto's point checks and sealed frames directly.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garmin.android.connectiq.ConnectIQ;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.huawei.wearengine.HiWear;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WatchTest extends AppCase {
  /** The watch's side of the protocol, played with the app's own WatchCrypto. */
  static final class FakeWatch {
    /**
     * Every frame the phone sends this watch, as text and in arrival order; last() parses only the
     * newest.
     */
    final List<String> got = new CopyOnWriteArrayList<>();
    final KeyPair kp;
    final byte[] pub;
    /**
     * Null until conf() runs, so op, sealed and open throw before it. keys[0] and keys[1] go to
     * seal and open, keys[1] alone tags ops, and keys[2] yields the pairing code.
     */
    byte[][] keys;
    /**
     * Watch-side counter, raised before each seal, so the first sealed frame carries c=1; the
     * phone refuses a frame whose counter it has already seen, as the replay below shows.
     */
    long cw = 0;

    FakeWatch() throws Exception {
      kp = WatchCrypto.generate();
      pub = WatchCrypto.pubBytes(kp.getPublic());
    }

    JSONObject last() throws Exception {
      // Idles first so that posted sends reach got before the read; if nothing has arrived, get
      // throws rather than returning null.
      idle();
      return new JSONObject(got.get(got.size() - 1));
    }

    String hello() throws Exception {
      return new JSONObject().put("op", "hello").put("k", WatchCrypto.b64(pub)).toString();
    }

    /** Takes the phone's hi; answers conf. */
    String conf() throws Exception {
      JSONObject hi = last();
      assertEquals("hi", hi.getString("op"));
      byte[] phone = WatchCrypto.unb64(hi.getString("k"));
      // The shared secret comes from this watch's private key and the phone's key, which is read
      // with fromGarmin against the watch's public key. The secret is then derived together with
      // both public keys, the watch's first; tags only match if the phone derives with the same
      // inputs.
      keys = WatchCrypto.derive(WatchCrypto.secret(kp.getPrivate(), WatchCrypto.fromGarmin(phone, kp.getPublic())), pub, phone);
      return op("conf");
    }

    String op(String op) throws Exception {
      return new JSONObject().put("op", op).put("t", WatchCrypto.b64(WatchCrypto.tag(keys[1], op))).toString();
    }

    String sealed(String body) throws Exception {
      // 'W' marks the watch-to-phone direction and open uses 'P'; a frame opened with the other
      // direction byte gives null.
      byte[][] env = WatchCrypto.seal(keys[0], keys[1], (byte) 'W', ++cw, body);
      return new JSONObject().put("c", cw).put("e", WatchCrypto.b64(env[0])).put("t", WatchCrypto.b64(env[1])).toString();
    }

    String open(JSONObject f) throws Exception {
      return WatchCrypto.open(keys[0], keys[1], (byte) 'P', f.getLong("c"),
          WatchCrypto.unb64(f.getString("e")), WatchCrypto.unb64(f.getString("t")));
    }
  }

  JSONObject state(MainActivity a, String link) throws Exception {
    idle();
    return new JSONObject(bridge(a).watchState()).getJSONObject(link);
  }

  /** Pairs the watch over the link, then runs every job of a linked watch through it. */
  void pairAndUse(MainActivity a, String link, FakeWatch w, Consumer<String> toPhone) throws Exception {
    MainActivity.Bridge b = bridge(a);
    b.watchPair(link);
    idle();
    // The pairing must move through the stages wait, then code (except on huawei), then done.
    assertEquals("wait", state(a, link).getString("stage"));
    toPhone.accept(w.hello());
    idle();
    toPhone.accept(w.conf());
    idle();
    // The huawei link has no code step: the phone answers ok straight after a conf whose tag
    // verifies.
    if (!link.equals("huawei")) {
      JSONObject st = state(a, link);
      assertEquals("code", st.getString("stage"));
      // The phone shows the code made from the third derived key, so a match proves that both
      // sides derived the same keys.
      assertEquals(WatchCrypto.code(w.keys[2]), st.getString("code"));
      assertFalse(st.getBoolean("linked"));
      b.watchConfirm(link, true);
      idle();
      toPhone.accept(w.op("wok"));
      idle();
    }
    // On huawei this ok came in answer to conf, and on the other links in answer to wok.
    JSONObject ok = w.last();
    assertEquals("ok", ok.getString("op"));
    assertTrue(WatchCrypto.same(WatchCrypto.tag(w.keys[1], "ok"), WatchCrypto.unb64(ok.getString("t"))));
    assertTrue(state(a, link).getBoolean("linked"));
    assertEquals("done", state(a, link).getString("stage"));

    // No page: a send is queued and answered "queued"; the page takes it once.
    shadowOf(a.web).getWebViewClient().onPageStarted(a.web, "https://elsewhere.example/", null);
    String send = w.sealed("send\tx\t7");
    toPhone.accept(send);
    // The sealed answer echoes the request's last field, 7, with the status queued.
    assertEquals("S\t7\tqueued", w.open(w.last()));
    // Counted so that the replay and the tampered frame below can be shown to get no answer at
    // all.
    int frames = w.got.size();
    toPhone.accept(send);                                   // replayed
    JSONObject tampered = new JSONObject(w.sealed("send\ty\t8"));
    // Swaps the ciphertext for other bytes while keeping the counter and tag, so the tag check
    // fails and the frame is dropped.
    tampered.put("e", WatchCrypto.b64("send\tz\t9".getBytes()));
    toPhone.accept(tampered.toString());                    // tampered
    idle();
    assertEquals(frames, w.got.size());
    shadowOf(a.web).getWebViewClient().onPageStarted(a.web, MainActivity.HOME, null);
    // watchTake hands over the queued requests as a JSON array once; a second call gives an empty
    // array.
    assertEquals(new JSONArray().put("send\tx\t7").toString(), b.watchTake());
    assertEquals("[]", b.watchTake());

    // With the page there, the request goes to it.
    toPhone.accept(w.sealed("ping\tq"));
    // The request reaches the page as a JSON string, with its tab escaped, passed to SabeelWatch
    // only if the page defines it.
    assertEquals("window.SabeelWatch && SabeelWatch(\"ping\\tq\")", js(a));
    b.watchSend("{\"n\":1}");
    assertEquals("{\"n\":1}", w.open(w.last()));
    b.watchUnlink(link);
    // Unlinking sends the watch a sealed "U" and clears linked.
    assertEquals("U", w.open(w.last()));
    assertFalse(state(a, link).getBoolean("linked"));
  }

  @Test
  public void wearWatchPairsWithTheConfirmedCodeAndTalksSealed() throws Exception {
    MainActivity a = launch(main());
    FakeWatch w = new FakeWatch();
    Wearable.connect("node-1", (path, data) -> w.got.add(new String(data, StandardCharsets.UTF_8)));
    WearLink.Service svc = Robolectric.buildService(WearLink.Service.class).create().get();
    // Frames from the watch are fed straight to the service's onMessageReceived, as a MessageEvent
    // on WearLink.PATH from node-1.
    pairAndUse(a, "wear", w, s -> svc.onMessageReceived(new MessageEvent() {
      @Override public String getPath() { return WearLink.PATH; }
      @Override public String getSourceNodeId() { return "node-1"; }
      @Override public byte[] getData() { return s.getBytes(StandardCharsets.UTF_8); }
    }));
    assertEquals("none", state(a, "wear").getString("sdk"));
    Wearable.disconnect("node-1");
  }

  @Test
  public void garminWatchPairsAndTalksTheSameWayAndARefusedCodeFails() throws Exception {
    MainActivity a = launch(main());
    FakeWatch w = new FakeWatch();
    ConnectIQ.connect(42, (app, msg) -> w.got.add(String.valueOf(msg)));
    // The stub posts each delivery to the main looper, which is why pairAndUse idles after every
    // frame.
    pairAndUse(a, "garmin", w, s -> ConnectIQ.deliver(42, Watch.APP.getApplicationId(), s));
    assertEquals("ready", state(a, "garmin").getString("sdk"));

    // A second watch on the same garmin link, device 43, pairs afresh after the first was unlinked
    // at the end of pairAndUse.
    FakeWatch w2 = new FakeWatch();
    ConnectIQ.connect(43, (app, msg) -> w2.got.add(String.valueOf(msg)));
    bridge(a).watchState();
    bridge(a).watchPair("garmin");
    idle();
    ConnectIQ.deliver(43, Watch.APP.getApplicationId(), w2.hello());
    idle();
    ConnectIQ.deliver(43, Watch.APP.getApplicationId(), w2.conf());
    idle();
    // Refusing the code sends "no" and fails the pairing; a wok arriving afterwards must not link
    // the watch.
    bridge(a).watchConfirm("garmin", false);
    assertEquals("no", w2.last().getString("op"));
    assertEquals("failed", state(a, "garmin").getString("stage"));
    ConnectIQ.deliver(43, Watch.APP.getApplicationId(), w2.op("wok"));
    assertFalse(state(a, "garmin").getBoolean("linked"));
    ConnectIQ.disconnect(42);
    ConnectIQ.disconnect(43);
  }

  @Test
  public void huaweiWatchIsPinnedOnceItsConfTagVerifies() throws Exception {
    MainActivity a = launch(main());
    FakeWatch w = new FakeWatch();
    HiWear.bond("hw-1", data -> w.got.add(new String(data, StandardCharsets.UTF_8)));
    pairAndUse(a, "huawei", w, s -> HiWear.deliver("hw-1", s.getBytes(StandardCharsets.UTF_8)));
    HiWear.unbond("hw-1");
  }

  @Test
  public void watchCryptoRefusesBadPointsAndForgedFrames() throws Exception {
    KeyPair k = WatchCrypto.generate();
    byte[] pub = WatchCrypto.pubBytes(k.getPublic());
    // 65 bytes, a format byte followed by two 32-byte coordinates; fromGarmin also accepts the 64
    // bytes without the format byte and gives back the same key.
    assertEquals(65, pub.length);
    assertEquals(k.getPublic(), WatchCrypto.fromGarmin(java.util.Arrays.copyOfRange(pub, 1, 65), k.getPublic()));
    byte[] off = pub.clone();
    off[64] ^= 1;
    // A 65-byte key with its last byte changed and a key cut to 33 bytes must both throw
    // GeneralSecurityException.
    for (byte[] bad : new byte[][] {off, java.util.Arrays.copyOf(pub, 33)}) {
      try {
        WatchCrypto.fromGarmin(bad, k.getPublic());
        throw new AssertionError("taken");
      } catch (GeneralSecurityException expected) { }
    }
    byte[] k0 = new byte[32], k1 = new byte[32];
    byte[][] env = WatchCrypto.seal(k0, k1, (byte) 'P', 5, "hi");
    assertEquals("hi", WatchCrypto.open(k0, k1, (byte) 'P', 5, env[0], env[1]));
    // Opening with the other direction, another counter or a tag key changed in one byte gives
    // null rather than throwing.
    assertNull(WatchCrypto.open(k0, k1, (byte) 'W', 5, env[0], env[1]));   // other direction
    assertNull(WatchCrypto.open(k0, k1, (byte) 'P', 6, env[0], env[1]));   // other counter
    k1[0] = 1;
    assertNull(WatchCrypto.open(k0, k1, (byte) 'P', 5, env[0], env[1]));   // other key
    assertFalse(WatchCrypto.same(env[1], null));
    // code gives six characters for a tag as well as for a derived key.
    assertEquals(6, WatchCrypto.code(env[1]).length());
  }
}
