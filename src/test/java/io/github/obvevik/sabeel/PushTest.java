/*
 * Checks push handling: the token and notify key handed to the page, the credentials stored from
 * the page's ack, and the Push service turning incoming messages into per-sender notifications,
 * call rings and acknowledgements. seal plays the sending side by encrypting a JSON body to the
 * page's notify key, and LocalHttps receives the ack requests. The last tests cover a visible
 * page, token renewal, and the restore slot with its 4000-byte limit.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppCase {
  /** What the server does: seals json to the key the page registered. */
  static String seal(String notifyKey, String json) throws Exception {
    // The notify key decodes from unpadded base64url to 65 raw bytes.
    byte[] raw = Base64.getUrlDecoder().decode(notifyKey);
    KeyPair eph = WatchCrypto.generate();
    PublicKey to = WatchCrypto.fromGarmin(raw, eph.getPublic());
    byte[] ephRaw = WatchCrypto.pubBytes(eph.getPublic());
    // A fresh ephemeral key pair is agreed with the page's key, and hkdf turns the shared secret,
    // the two public keys concatenated and NotifyBox.INFO into a 32-byte AES key.
    byte[] key = WatchCrypto.hkdf(WatchCrypto.secret(eph.getPrivate(), to), WatchCrypto.concat(ephRaw, raw),
        NotifyBox.INFO, 32);
    // AES-GCM takes a random 12-byte nonce here, with a 128-bit tag.
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    // The box is the ephemeral public key, then the nonce, then the ciphertext with its tag, sent
    // as unpadded base64url.
    byte[] box = WatchCrypto.concat(WatchCrypto.concat(ephRaw, nonce), c.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(box);
  }

  static RemoteMessage msg(String... kv) {
    Map<String, String> m = new HashMap<>();
    // Arguments come as key, value pairs; an odd count throws on the last key.
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return new RemoteMessage(m);
  }

  NotificationManager nm() {
    return app.getSystemService(NotificationManager.class);
  }

  Notification posted(String tag, int id) {
    for (android.service.notification.StatusBarNotification n : nm().getActiveNotifications())
      if (java.util.Objects.equals(n.getTag(), tag) && n.getId() == id) return n.getNotification();
    return null;
  }

  static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void pushSetUpHandsThePageTheTokenAndTheNotifyKey() {
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    b.pushEnable();
    idle();
    // Refuses notification permission; the token script still reaches the page.
    answer(a, false);
    String first = js(a);
    // The token must be at least twenty base64url characters.
    assertTrue(first.matches("window.SabeelPushToken && window.SabeelPushToken\\(\"[A-Za-z0-9_-]{20,}\"\\)"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    b.pushEnable();
    // Enabling again after the grant hands the page the same token.
    assertEquals(first, js(a));
    String key = b.notifyKey();
    assertEquals(65, Base64.getUrlDecoder().decode(key).length);
    // The key stays the same across calls.
    assertEquals(key, b.notifyKey());

    b.pushAck("{\"u\":\"me\",\"d\":\"dev\",\"k\":\"key\",\"api\":\"https://api.chat.example/\"}");
    assertEquals("https://api.chat.example/", app.getSharedPreferences("push", 0).getString("ak_api", ""));
    b.buzz("Ann", true);
    idle();
    // A ping is tagged with Push.GROUP and its id is the hash of "ping:" plus the name.
    Notification ping = posted(Push.GROUP, "ping:Ann".hashCode());
    assertEquals("PING!!!", text(ping));
    assertEquals(Push.PING, ping.getChannelId());
    // An empty sender goes to the shared "_" slot.
    Push.show(app, "");
    assertEquals("New message", text(posted(Push.GROUP, "_".hashCode())));
    b.pushClear();
    idle();
    assertNull(posted(Push.GROUP, "_".hashCode()));
    // Clearing removes both the sender slot and the summary with id 0.
    assertNull(posted(Push.GROUP, 0));
  }

  @Test
  public void messagesNotifyPerSenderWithCountPreviewAndSummaryAndAreAcked() throws Exception {
    MainActivity a = launch(main());
    String key = bridge(a).notifyKey();
    bridge(a).pushNames("{\"names\":{\"u1\":\"Ann\"},\"chats\":{\"u1\":\"c1\"},\"strings\":{\"kinds\":{\"file\":\"File\"}}}");
    bridge(a).pushAck("{\"u\":\"me\",\"d\":\"dev\",\"k\":\"key\",\"api\":\"https://api.chat.example/\"}");
    a.finish();
    // With the app hidden, messages post notifications instead of waking the page.
    MainActivity.visible = false;
    Push push = Robolectric.buildService(Push.class).create().get();
    try (LocalHttps s = new LocalHttps()) {
      // "f" names the sender and "c" carries the sealed body, whose "k" gives the kind and "x" the
      // text.
      push.onMessageReceived(msg("f", "u1", "c", seal(key, "{\"k\":\"text\",\"x\":\"hi\"}")));
      Notification n = posted(Push.GROUP, "u1".hashCode());
      assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Ann: hi", text(n));
      assertEquals("New message", text(n.publicVersion));
      assertEquals("c1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("chat"));
      // Each handled message sends one POST /pushack carrying the stored device id.
      assertEquals(1, s.seen.size());
      assertTrue(s.seen.get(0).startsWith("POST /pushack {"));
      assertTrue(s.seen.get(0).contains("\"d\":\"dev\""));

      // A second message from u1 updates the same notification: the public version counts 2, and
      // kind "file" takes its label "File" from the stored strings.
      push.onMessageReceived(msg("f", "u1", "w", "u1", "c", seal(key, "{\"k\":\"file\",\"x\":\"a.pdf\"}")));
      n = posted(Push.GROUP, "u1".hashCode());
      assertEquals("2 new messages", text(n.publicVersion));
      assertEquals("Ann: File · a.pdf", text(n));
      // The summary with id 0 shows the total across senders.
      assertEquals("2 new messages", text(posted(Push.GROUP, 0)));

      // A box that does not open falls back to the generic text; an unknown sender shares one slot.
      push.onMessageReceived(msg("f", "u9", "c", seal(bridge(a).notifyKey(), "x").substring(3)));
      assertEquals("New message", text(posted(Push.GROUP, "_".hashCode())));
      // "p" set to 1 makes a ping.
      push.onMessageReceived(msg("f", "u1", "p", "1"));
      assertEquals("PING!!!", text(posted(Push.GROUP, "u1".hashCode())));
      // Four acks so far: every handled message is acked, including the unreadable one and the
      // ping.
      assertEquals(4, s.seen.size());

      // Without the stored credentials, or to another address, nothing is sent.
      app.getSharedPreferences("push", 0).edit().putString("ak_api", "https://api.evil.example/").apply();
      // Neither a changed api base nor a missing "ak_k" sends an ack, so the count stays at four.
      push.onMessageReceived(msg("f", "u1"));
      app.getSharedPreferences("push", 0).edit().putString("ak_api", "https://api.chat.example/").remove("ak_k").apply();
      push.onMessageReceived(msg("f", "u1"));
      assertEquals(4, s.seen.size());
    }
  }

  @Test
  public void aCallRingsWithTheRingsNonceAnsweredOnceAndCallendStopsIt() throws Exception {
    // With no current activity a call rings as a notification.
    MainActivity.current = null;
    String key = Push.notifyPub(app);
    app.getSharedPreferences("push", 0).edit().putString("names", "{\"names\":{\"u1\":\"Ann\"},\"chats\":{\"u1\":\"c1\"}}").apply();
    Push push = Robolectric.buildService(Push.class).create().get();
    // Kind "vcall" posts a call-category notification with two actions, each carrying the stored
    // call nonce as extra "n".
    push.onMessageReceived(msg("f", "u1", "c", seal(key, "{\"k\":\"vcall\"}")));
    Notification ring = posted(null, Push.CALL_ID);
    assertEquals("Ann", ring.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.CATEGORY_CALL, ring.category);
    assertEquals(2, ring.actions.length);
    String nonce = app.getSharedPreferences("push", 0).getString("callNonce", "");
    Intent answer = null;
    for (Notification.Action act : ring.actions) {
      Intent i = shadowOf(act.actionIntent).getSavedIntent();
      assertEquals(nonce, i.getStringExtra("n"));
      if (MainActivity.CALL_ANSWER.equals(i.getAction())) answer = i;
    }
    // The first launch with the answer intent reports "answer" and removes the ring; a second
    // launch with the same nonce gets "".
    MainActivity a = launch(answer);
    assertEquals("answer", bridge(a).callIntent());
    assertNull(posted(null, Push.CALL_ID));
    MainActivity b = launch(answer);
    assertEquals("", bridge(b).callIntent());

    // Each new call stores a fresh nonce.
    push.onMessageReceived(msg("f", "u1", "c", seal(key, "{\"k\":\"call\"}")));
    assertFalse(nonce.equals(app.getSharedPreferences("push", 0).getString("callNonce", "")));
    // "callend" removes the ring.
    push.onMessageReceived(msg("f", "u1", "c", seal(key, "{\"k\":\"callend\"}")));
    assertNull(posted(null, Push.CALL_ID));
  }

  @Test
  public void withTheAppVisibleThePageIsWokenAndANewTokenReachesIt() {
    MainActivity a = launch(main());
    Push push = Robolectric.buildService(Push.class).create().get();
    assertTrue(MainActivity.visible);
    push.onMessageReceived(msg("f", "u1"));
    // While the page is visible, a message raises an online event on the page and posts no
    // notification.
    assertEquals("window.dispatchEvent(new Event('online'))", js(a));
    assertEquals(0, nm().getActiveNotifications().length);
    push.onNewToken("tok-2");
    // A new token is both stored under "token" and passed to the page.
    assertEquals("window.SabeelPushRenew && window.SabeelPushRenew(\"tok-2\")", js(a));
    assertEquals("tok-2", app.getSharedPreferences("push", 0).getString("token", ""));
  }

  @Test
  public void restoreKeepsOnePayloadOnTheDeviceUpTo4000Bytes() {
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    b.restoreSave("x");
    idle();
    b.restoreRead();
    assertEquals("window.SabeelRestore && window.SabeelRestore(\"x\")", js(a));
    b.restoreClear();
    idle();
    b.restoreRead();
    assertEquals("window.SabeelRestore && window.SabeelRestore(\"\")", js(a));
    // A payload of 4001 characters is over the limit; reading back afterwards gives "".
    b.restoreSave(new String(new char[4001]).replace('\0', 'a'));
    idle();
    b.restoreRead();
    assertEquals("window.SabeelRestore && window.SabeelRestore(\"\")", js(a));
  }
}
