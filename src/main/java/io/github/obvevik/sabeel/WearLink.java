package io.github.obvevik.sabeel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone side of watch pairing. A code is shown here and on the watch, and
 * the user accepts it; only then is the link pinned.
 *
 * Wire: Wearable MessageClient, path /marsa/w, JSON envelopes. Handshake
 * frames carry tagged checks; sealed frames are JSON{c,e,t} base64 with a
 * per-direction counter.
 */
final class WearLink {
    static final String PATH = "/marsa/w";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context ctx;
    static volatile String sdk = "off"; // off | ready | none

    // Pending pair attempt (at most one). The code lives only for display.
    private static KeyPair keyPair;
    private static byte[] watchPub;
    private static byte[] ownPub;
    private static byte[] sharedSecret;
    private static byte[][] pending;          // [0]=relay key [1]=tagKey [2]=display seed
    private static String pairNode = null;
    private static long pairUntil = 0;
    private static boolean userOk = false, watchOk = false;
    // UI state machine: idle | wait | code | done | failed.
    static volatile String pairStage = "";
    static volatile String pairCode = "";     // visible only at the 'code' stage

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wear", Context.MODE_PRIVATE);
    }

    static boolean linked(Context c) {
        String s = prefs(c).getString("k", "");
        return !s.isEmpty();
    }

    static synchronized void start(Context c) {
        ctx = c.getApplicationContext();
        // Play services are probed once. Later calls only refresh ctx.
        if (!"off".equals(sdk)) return;
        try {
            int g = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(ctx);
            sdk = (g == com.google.android.gms.common.ConnectionResult.SUCCESS)
                    ? "ready" : "none";
        } catch (Throwable t) { sdk = "none"; }
    }

    // ---- pairing (user touches) ----------------------------------------

    static synchronized void pair(Context c) {
        start(c);
        // The window is 3 × 60 × 1000 = 180000 ms.
        pairUntil = System.currentTimeMillis() + 3 * 60 * 1000L;
        keyPair = null; pending = null; pairNode = null;
        userOk = false; watchOk = false;
        pairStage = "wait"; pairCode = "";
        tell();
        // The extra 500 ms makes the check run strictly after pairUntil. Only the "wait" stage
        // times out this way.
        mainHandler.postDelayed(() -> {
            if ("wait".equals(pairStage) && System.currentTimeMillis() > pairUntil) {
                pairStage = "failed"; tell();
            }
        }, 3 * 60 * 1000L + 500L);
    }

    /** The visible code is ACCEPTED only by the user, not by the code. */
    static synchronized void confirm(boolean ok) {
        if (pending == null) return;
        if (!ok) {
            send(pairNode, "{\"op\":\"no\"}");
            pending = null; pairStage = "failed"; tell();
            return;
        }
        userOk = true;
        finish();
    }

    /** Both ends OK (phone tapped yes + watch tag verified) → pin the relay. */
    private static void finish() {
        // Pinning needs the user's yes and the watch's "wok" tag. Whichever arrives second
        // triggers this, so the order does not matter.
        if (!userOk || !watchOk || pending == null || ctx == null) return;
        try {
            String blob = WatchCrypto.b64(pending[0]) + "." + WatchCrypto.b64(pending[1]);
            prefs(ctx).edit()
                    .putString("k", Watch.wrapFor(blob))
                    .putString("node", pairNode)
                    .putLong("cw", 0).putLong("cr", 0).apply();
            send(pairNode, new JSONObject().put("op", "ok")
                    .put("t", WatchCrypto.b64(WatchCrypto.tag(pending[1], "ok"))).toString());
            pairStage = "done";
        } catch (Exception e) {
            pairStage = "failed";
        }
        // The attempt is cleared on success and on failure alike, so a repeated confirm or "wok"
        // is a no-op.
        pending = null; keyPair = null;
        tell();
    }

    /** Only helps if the watch is in range and cooperating. */
    static synchronized void unlink(Context c) {
        // The "U" frame must be sealed before the prefs are cleared, because sealing reads the
        // stored key and node.
        if (linked(c)) seal(c, "U");
        c.getSharedPreferences("wear", Context.MODE_PRIVATE).edit().clear().apply();
        pairStage = "";
        tell();
    }

    // ---- the wire (from Service, on the main thread) --------------------

    static synchronized void take(Context c0, String from, byte[] data) {
        ctx = c0.getApplicationContext();
        try {
            JSONObject j = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (j.has("op")) {
                tellHandshake(from, j);
                return;
            }
            // Sealed request from the watch.
            if (!linked(ctx) || !from.equals(prefs(ctx).getString("node", ""))) return;
            long c = j.getLong("c");
            SharedPreferences p = prefs(ctx);
            // Counters must strictly increase. Only frames above the last accepted one get
            // through, so a recorded frame played again is dropped before any decryption.
            if (c <= p.getLong("cr", 0)) return; // replay guard
            byte[][] k = keys(ctx);
            // The 'W' direction byte pairs with the stored "cr" counter. Outgoing frames use 'P'
            // and "cw", so the two directions never share a counter.
            String msg = WatchCrypto.open(k[0], k[1], (byte) 'W', c,
                    WatchCrypto.unb64(j.getString("e")), WatchCrypto.unb64(j.getString("t")));
            if (msg == null) return; // wrong key / tampered: ignore, stay quiet
            // The read counter advances only after open() has verified the frame. A forged frame
            // with a huge counter therefore cannot push it up and lock out real traffic.
            p.edit().putLong("cr", c).apply();
            ask(msg);
        } catch (Exception e) { /* garbage on the wire: ignore */ }
    }

    private static void tellHandshake(String from, JSONObject j) throws Exception {
        String op = j.getString("op");
        long now = System.currentTimeMillis();
        // A "hello" counts only inside the pairing window and while no code is pending. A late or
        // second hello cannot replace keys mid-confirmation.
        if ("hello".equals(op) && now <= pairUntil && pending == null) {
            watchPub = WatchCrypto.unb64(j.getString("k"));
            keyPair = WatchCrypto.generate();
            sharedSecret = WatchCrypto.secret(keyPair.getPrivate(),
                    WatchCrypto.fromGarmin(watchPub, keyPair.getPublic()));
            ownPub = WatchCrypto.pubBytes(keyPair.getPublic());
            pairNode = from;
            send(from, new JSONObject().put("op", "hi")
                    .put("k", WatchCrypto.b64(ownPub)).toString());
            // NOTE: the user-visible code is derived only after BOTH pubs are
            // known, which is at 'conf' time — so the code is pinned there.
        } else if ("conf".equals(op) && now <= pairUntil && keyPair != null
                && from.equals(pairNode)) {
            byte[] t = WatchCrypto.unb64(j.getString("t"));
            byte[][] d = WatchCrypto.derive(sharedSecret, watchPub, ownPub);
            // Only a watch that derived the same tag key passes. Otherwise no code is ever shown.
            if (!WatchCrypto.same(t, WatchCrypto.tag(d[1], "conf"))) {
                send(from, "{\"op\":\"no\"}"); pairStage = "failed"; tell();
                return;
            }
            pending = d;
            // The code comes from the third derived part and appears only after the tag check has
            // passed.
            pairCode = WatchCrypto.code(d[2]);
            pairStage = "code";
            tell();
        } else if ("wok".equals(op) && pending != null && from.equals(pairNode)
                && WatchCrypto.same(WatchCrypto.unb64(j.getString("t")),
                        WatchCrypto.tag(pending[1], "wok"))) {
            watchOk = true;
            finish();
        }
    }

    /** Invoke the web's SabeelWatch(msg) on the live screen; else queue it or seal O. */
    private static void ask(String msg) {
        // "bye" wipes the link and the queue without sending anything back.
        if ("bye".equals(msg)) {   // deliberate unpair from the watch
            prefs(ctx).edit().clear().apply();
            pairStage = ""; tell();
            return;
        }
        MainActivity a = MainActivity.current;
        if (a != null && a.trusted()) {
            a.main.post(() -> a.js("window.SabeelWatch && SabeelWatch("
                    + JSONObject.quote(msg) + ")"));
        } else if (msg.startsWith("send\t") || msg.startsWith("read\t")
                || msg.startsWith("ping\t")) {
            // no trusted screen: ACCEPT + QUEUE, and say "queued" back to
            // the watch (except for read).
            queue(msg);
            String[] m = msg.split("\t");
            // The reply echoes the third tab field. For example, "send\tx\t7" gets "S\t7\tqueued".
            // A "read" gets no reply, and fewer than three fields means no reply.
            if (!msg.startsWith("read\t") && m.length >= 3)
                seal(ctx, "S\t" + m[2] + "\tqueued");
        } else seal(ctx, "O");
    }

    static final int QMAX = 40; // queue cap

    /** Queue blob lives in the SAME custody as the link, with a strict cap. */
    private static void queue(String msg) {
        try {
            Context c = ctx;
            String blob = Watch.unwrapFor(prefs(c).getString("q", ""), "[]");
            JSONArray q = new JSONArray(blob);
            // Once QMAX messages are waiting, new ones are dropped silently.
            if (q.length() < QMAX) q.put(msg);
            prefs(c).edit().putString("q", Watch.wrapFor(q.toString())).apply();
        } catch (Exception e) { /* queue best-effort; link survives */ }
    }

    /** Hands over the queued list and clears it. */
    static synchronized String takeWaiting(Context c) {
        try {
            String blob = Watch.unwrapFor(prefs(c).getString("q", ""), "[]");
            // The queue is removed before returning, so each batch is handed over only once.
            prefs(c).edit().remove("q").apply();
            return blob;
        } catch (Exception e) { return "[]"; }
    }

    /** Seals body with the next outgoing counter and sends it to the linked node. */
    static synchronized void seal(Context c, String body) {
        try {
            if (!linked(c)) return;
            SharedPreferences p = prefs(c);
            // The counter is stored before sending. A failed send still uses up its number, so a
            // number is never sealed twice.
            long cw = p.getLong("cw", 0) + 1;
            p.edit().putLong("cw", cw).apply();
            byte[][] k = keys(c);
            byte[][] env = WatchCrypto.seal(k[0], k[1], (byte) 'P', cw, body);
            JSONObject j = new JSONObject()
                    .put("c", cw).put("e", WatchCrypto.b64(env[0])).put("t", WatchCrypto.b64(env[1]));
            send(p.getString("node", ""), j.toString());
        } catch (Exception e) { /* phone-side seal errors never crash UI */ }
    }

    private static void send(String node, String s) {
        if (ctx == null) return;
        try {
            byte[] d = s.getBytes(StandardCharsets.UTF_8);
            // A null or empty node means the frame goes to every connected node.
            if (node != null && !node.isEmpty())
                Wearable.getMessageClient(ctx).sendMessage(node, PATH, d);
            else // no node yet → broadcast to all connected nodes
                Wearable.getNodeClient(ctx).getConnectedNodes()
                        .addOnSuccessListener(l -> {
                            for (Node n : l)
                                Wearable.getMessageClient(ctx)
                                        .sendMessage(n.getId(), PATH, d);
                        });
        } catch (Throwable ignored) {}
    }

    // ---- key material ---------------------------------------------------

    private static byte[][] keys(Context c) throws Exception {
        String s = Watch.unwrapFor(prefs(c).getString("k", ""), "");
        // This relies on the base64 parts containing no '.'. A malformed value throws, and the
        // callers catch it.
        String[] p = s.split("\\.");
        return new byte[][] { WatchCrypto.unb64(p[0]), WatchCrypto.unb64(p[1]) };
    }

    static JSONObject state(Context c) {
        try {
            return new JSONObject()
                    .put("sdk", sdk)
                    .put("linked", linked(c))
                    .put("stage", pairStage)
                    .put("code", pairCode);
        } catch (Exception e) { return new JSONObject(); }
    }

    private static void tell() {
        MainActivity a = MainActivity.current;
        if (a == null || ctx == null) return;
        String j = Watch.stateAll(ctx);
        a.main.post(() -> a.js("window.SabeelWatchState && SabeelWatchState("
                + j + ")"));
    }

    /** Manifest service: Android launches us on a message, no polling. */
    public static final class Service extends WearableListenerService {
        @Override public void onMessageReceived(MessageEvent e) {
            // Messages on other paths are ignored.
            if (!PATH.equals(e.getPath())) return;
            String from = e.getSourceNodeId();
            byte[] data = e.getData();
            // The message is handed to the main thread, where all link state is touched.
            mainHandler.post(() -> take(getApplicationContext(), from, data));
        }
    }
}
