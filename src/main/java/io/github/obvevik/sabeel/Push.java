/*
 * Turns push messages into Android notifications: message and ping notifications with per-sender
 * counters and preview lines, ringing call notifications, and a delivery acknowledgement posted to
 * the API. onMessageReceived() routes each push. A call kind goes to showCall(), a cancelled call
 * goes to cancelCall(), and everything else goes to show() and then ackDelivered(). State lives in
 * the private "push" SharedPreferences. That includes the "names" JSON read by stored() and
 * strings(), the counters "n:<key>" and "total", the preview buffers "l:<key>", the call nonce,
 * and the wrapped notification key. Sealed content is opened by openBox(), which unwraps the
 * stored private key with an AndroidKeyStore AES-GCM key and hands it to NotifyBox.
 */
package io.github.obvevik.sabeel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every helper is static and takes a Context, keeping no instance state, so it can run with any
 * Context and not only inside this service instance.
 */
public class Push extends FirebaseMessagingService {

    /**
     * The message and ping channel ids carry suffixes because channel() deletes the earlier ids.
     * GROUP is also the tag for message, summary and ping notifications, so any cancel must pass
     * the same tag and id.
     */
    static final String CHANNEL = "marsa3", PING = "ping3", GROUP = "marsa";

    /**
     * ARGB colours: navy tints the small icon and fills the avatar circle, and gold draws the
     * avatar letter and the message channel's light.
     */
    static final int NAVY = 0xFF15284B, GOLD = 0xFFD6AB4E;
    /**
     * Changing this alias makes wrapKey() generate a new key, so an existing nk_priv record can no
     * longer be decrypted.
     */
    static final String WRAP = "marsa-notify-wrap"; // Keystore alias for the wrapped notify private key

    @Override
    public void onMessageReceived(RemoteMessage m) {
        /* If the UI is live, just wake it instead of notifying. */
        if (MainActivity.visible) {
            // Nothing is counted, shown or acknowledged while the UI is visible; the activity is
            // only woken.
            MainActivity.wake();
            return;
        }

        // f is used as the sender uuid, p equal to "1" marks a ping, and c is the sealed box
        // handed to kindOf() and show(). Without a data map, all of them stay null or false.
        String f = m.getData() != null ? m.getData().get("f") : null;
        boolean ping = m.getData() != null && "1".equals(m.getData().get("p"));
        String c = m.getData() != null ? m.getData().get("c") : null;
        String w = m.getData() != null ? m.getData().get("w") : null;

        /* Route by content kind first — an incoming call rings instead of
           going through the message notification and its counters. */
        String kind = c == null ? "" : kindOf(this, c);
        if ("call".equals(kind) || "vcall".equals(kind)) {
            // A missing sender becomes "", so showCall() falls back to the app-name string as the
            // title.
            showCall(this, f != null ? f : "", "vcall".equals(kind));
            return;   /* no ack — ackDelivered() below is for real messages only */
        }
        // There is no return here: after the ring is cancelled, the callend push still goes
        // through show() and ackDelivered() like a message.
        if ("callend".equals(kind)) cancelCall(this);   /* caller cancelled before answer */

        show(this, f != null ? f : "", ping, c, w);

        /* Confirm delivery to the server — see ackDelivered() below. */
        ackDelivered(this);
    }

    /* Confirms to the API that this device received a push.
       Fire-and-forget: swallows every failure, since none of it should ever
       affect notification display. Only posts to the known API hosts. */
    static void ackDelivered(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
            String u = p.getString("ak_u", "");
            String d = p.getString("ak_d", "");
            String k = p.getString("ak_k", "");
            String api = p.getString("ak_api", "");
            // All three credentials must already be stored; if any is empty, the acknowledgement
            // is skipped silently.
            if (u.isEmpty() || d.isEmpty() || k.isEmpty()) return;
            // The stored base must equal one of the two accepted values exactly, including the
            // trailing slash, because "pushack" is appended directly to it.
            if (!"https://api.chat.example/".equals(api) && !"https://api-next.chat.example/".equals(api)) return;

            JSONObject body = new JSONObject();
            body.put("u", u);
            body.put("d", d);
            body.put("k", k);

            // With a base ending in "/", the POST goes to the base followed by "pushack" and
            // carries the JSON {u, d, k}.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api + "pushack").openConnection();
            c.setRequestMethod("POST");
            // 8-second connect and read timeouts bound how long the receiving thread can block on
            // an unreachable server.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "SabeelApp/1.184.0");
            java.io.OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            c.getResponseCode(); /* sends the POST — the response itself is ignored */
            c.disconnect();
        } catch (Exception e) { }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored under "token" in the same "push" preferences before the activity is
        // notified.
        getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply();
        MainActivity.tokenChanged(token);
    }

    /* --- channel ---------------------------------------------------------------- */
    static void channel(Context c) {
        // Channels exist only from API 26; on older systems the builders' priority and defaults
        // decide how a notification alerts.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            /* Superseded channels are deleted — a channel's importance is fixed
               once it has been created. */
            for (String old : new String[]{"marsa", "marsa2"})
                if (nm.getNotificationChannel(old) != null) nm.deleteNotificationChannel(old);
            // The channel is created only when absent, so later changes to the localized name or
            // description do not reach a channel that already exists.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                JSONObject s = strings(c);
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                    s.optString("channel", "Messages"), NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription(s.optString("channelInfo", "New messages in Marsa"));
                ch.enableLights(true); ch.setLightColor(GOLD);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                nm.createNotificationChannel(ch);
            }
            // The same retire-then-create step runs for the ping channel ids.
            for (String old : new String[]{"ping", "ping2"})
                if (nm.getNotificationChannel(old) != null) nm.deleteNotificationChannel(old);
            if (nm.getNotificationChannel(PING) == null) {
                JSONObject s = strings(c);
                NotificationChannel ping = new NotificationChannel(PING,
                    "Ping!", NotificationManager.IMPORTANCE_HIGH);
                ping.setDescription(s.optString("pingInfo", "When someone pings you"));
                // The channel itself has no sound and no vibration; the ping's physical alert
                // comes only from buzz().
                ping.setSound(null, null);
                ping.enableVibration(false);
                ping.enableLights(true); ping.setLightColor(0xFFC0392B);
                ping.setBypassDnd(true);
                ping.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ping);
            }
        }
    }

    /* The ping buzz, best-effort: some devices won't vibrate from a background
       delivery. Two bursts of three short pulses and a long one, then a final
       long pulse. Amplitudes line up with the timings array (0 on the gaps). */
    static final long[] BUZZ = new long[]{ 0, 120, 80, 120, 80, 120, 80, 550, 300, 120, 80, 120, 80, 120, 80, 550, 300, 900 };
    /**
     * Must hold as many entries as BUZZ (18 each), since createWaveform rejects arrays of
     * different lengths. 255 is full strength. The pattern totals 6×120 + 6×80 + 2×550 + 2×300 +
     * 900 = 3800 ms.
     */
    static final int[] AMP = new int[]{ 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255 };
    static void buzz(Context c) {
        try {
            Vibrator v;
            // VibratorManager is used from API 31, and the older vibrator service lookup is the
            // fallback.
            if (Build.VERSION.SDK_INT >= 31)
                v = ((VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
            else
                v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // Devices without a vibrator return quietly, and the surrounding catch swallows any
            // failure, so buzzing never blocks the notification.
            if (v == null || !v.hasVibrator()) return;
            // Usage is marked as alarm, through VibrationAttributes on API 33+ and AudioAttributes
            // on API 26–32. The repeat index -1 plays the waveform once.
            if (Build.VERSION.SDK_INT >= 33)
                v.vibrate(VibrationEffect.createWaveform(BUZZ, AMP, -1),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            else if (Build.VERSION.SDK_INT >= 26)
                v.vibrate(VibrationEffect.createWaveform(BUZZ, AMP, -1),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            else
                v.vibrate(BUZZ, -1);    /* no amplitude control before API 26 */
        } catch (Exception e) { }
    }

    /* --- state shared with the foreground activity / JS ------------------------- */

    static JSONObject stored(Context c) {
        // A missing "names" entry parses as "{}" and corrupt JSON yields an empty object, so
        // callers never get null.
        try { return new JSONObject(c.getSharedPreferences("push", Context.MODE_PRIVATE).getString("names", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    static JSONObject strings(Context c) {
        // Localized UI strings live under "strings". Each caller passes its own English default to
        // optString, so an empty object still produces readable text.
        JSONObject n = stored(c), s = n.optJSONObject("strings");
        return s != null ? s : new JSONObject();
    }

    /**
     * Both overloads pass no content, so no preview is built and the notification shows the
     * generic count text.
     */
    static void show(Context c, String uuid) { show(c, uuid, false, null, null); }

    static void show(Context c, String uuid, boolean ping) { show(c, uuid, ping, null, null); }

    /* Shows a message (or ping) notification for the sender, with a preview
       when the sealed content can be opened. */
    static void show(Context c, String uuid, boolean ping, String content, String wrapped) {
        // Called on every show because a notification posted to a channel that doesn't exist is
        // dropped on API 26+.
        channel(c);
        JSONObject n = stored(c), names = n.optJSONObject("names"), chats = n.optJSONObject("chats");
        JSONObject s = strings(c);
        // An empty uuid or an unknown sender gives an empty name, which selects the shared "_"
        // counter slot and the app name as title.
        String name = names != null && uuid.length() > 0 ? names.optString(uuid, "") : "";

        /* Per-sender counters — one notification per known sender, unknown
           senders share the "_" slot. */
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        // Example: two pushes from unnamed senders and one from a named uuid U leave n:_ = 2, n:U
        // = 1 and total = 3.
        String key = name.length() > 0 ? uuid : "_";
        int count = p.getInt("n:" + key, 0) + 1;
        int total = p.getInt("total", 0) + 1;
        // apply() writes asynchronously, but the in-memory preferences already hold the new counts
        // for the next push.
        p.edit().putInt("n:" + key, count).putInt("total", total).apply();

        String appName = s.optString("app", "Sabeel");
        // Example: with count 3 and no localized string stored, the body reads "3 new messages";
        // with count 1 it reads "New message".
        String body = ping ? "PING!!!"
            : count > 1 ? s.optString("many", "{n} new messages").replace("{n}", String.valueOf(count))
            : s.optString("one", "New message");

        // The preview is skipped for pings, for pushes without a content box, and when the stored
        // "text" flag is false; line() returns null on any failure.
        String preview = ping || content == null || !s.optBoolean("text", true) ? null
            : line(c, content, s, names, uuid, name.length() > 0);

        /* Keep a rolling buffer of the last few previews so the notification
           can render as an InboxStyle of recent lines. */
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (preview != null) {
            try {
                JSONArray old = new JSONArray(p.getString("l:" + key, "[]"));
                // At most the last five stored lines are kept. Example: an old buffer of 8 keeps
                // indices 3–7, and with the new preview it holds 6. A corrupt buffer is dropped
                // and restarts from this preview.
                for (int i = Math.max(0, old.length() - 5); i < old.length(); i++)
                    lines.add(old.getString(i));
            } catch (Exception e) { }
            lines.add(preview);
            // The buffer persists per counter key until clear() removes the "l:" entries.
            p.edit().putString("l:" + key, new JSONArray(lines).toString()).apply();
        }

        // The chat id comes from the "chats" map for the same uuid. Without one, the tap intent
        // carries msg=1 instead of a chat extra.
        String chatId = chats != null && uuid.length() > 0 ? chats.optString(uuid, "") : "";
        Intent open = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (chatId.length() > 0) open.putExtra("chat", chatId); else open.putExtra("msg", "1");
        // The request code is the chat id's hash, so each chat gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, and chat-less pushes share request code 0.
        PendingIntent tap = PendingIntent.getActivity(c, chatId.length() > 0 ? chatId.hashCode() : 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        /* The public (lockscreen-safe) version: sender name or app name, generic
           count — the real preview lines stay behind the unlock. */
        NotificationCompat.Builder pub = new NotificationCompat.Builder(c, ping ? PING : CHANNEL)
            .setSmallIcon(R.drawable.ic_stat).setColor(NAVY)
            .setContentTitle(name.length() > 0 ? name : appName)
            .setContentText(body).setSubText(s.optString("marsa", "Marsa"))
            .setNumber(count).setContentIntent(tap);

        // This is the full version shown when unlocked. It carries the preview if there is one, an
        // avatar of the title's first letter, and auto-cancel on tap, and it joins GROUP under the
        // summary posted below.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, ping ? PING : CHANNEL)
            .setSmallIcon(R.drawable.ic_stat).setColor(NAVY)
            .setContentTitle(name.length() > 0 ? name : appName)
            .setContentText(preview != null ? preview : body)
            .setSubText(s.optString("marsa", "Marsa"))
            .setLargeIcon(avatar(name.length() > 0 ? name : appName))
            .setNumber(count).setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setAutoCancel(true).setOnlyAlertOnce(false)
            .setGroup(GROUP).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            /* Private: the lockscreen shows only the public version. */
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(pub.build())
            .setContentIntent(tap);

        // Two or more buffered lines render as an inbox list. A single line uses big text, so a
        // preview of up to 301 characters can expand instead of being cut to one row.
        if (preview != null && lines.size() > 1) {
            NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle();
            for (String line : lines) st.addLine(line);
            b.setStyle(st);
        } else if (preview != null) {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(preview));
        }

        /* A ping is silent as a notification; the app vibrates its own
           pattern through buzz() instead. */
        if (ping) {
            // The red matches the ping channel's light colour. The category set earlier to message
            // is overridden with alarm, and setDefaults(0) drops any default sound, vibration or
            // light.
            b.setColor(0xFFC0392B).setDefaults(0).setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM);
            buzz(c);
        }

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        try {
            // The id is the hash of the counter key, so each sender, or the shared "_" slot,
            // replaces its own notification instead of stacking. clear() recomputes the same hash
            // to cancel it.
            nm.notify(GROUP, key.hashCode(), b.build());
            /* the group summary */
            nm.notify(GROUP, 0, new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat).setColor(NAVY)
                .setContentTitle(appName)
                .setContentText(s.optString("many", "{n} new messages").replace("{n}", String.valueOf(total)))
                .setSubText(s.optString("marsa", "Marsa"))
                .setGroup(GROUP).setGroupSummary(true).setAutoCancel(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(tap).build());
        } catch (SecurityException e) { /* POST_NOTIFICATIONS not granted yet */ }
    }

    /* Shows a silent ping notification for the given sender name. */
    static void showPing(Context c, String name) {
        channel(c);
        // A null or empty name falls back to the localized app name, so the title and avatar
        // letter are never blank.
        if (name == null || name.isEmpty()) name = strings(c).optString("app", "Sabeel");
        // Opens the activity with no chat or msg extra, unlike the message tap intent.
        PendingIntent tap = PendingIntent.getActivity(c, 0,
            new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, PING)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFC0392B)
            .setContentTitle(name).setContentText("PING!!!")
            .setLargeIcon(avatar(name))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(0).setSilent(true).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(tap);
        try {
            /* one notification per sender name */
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Nothing is written to preferences here, so ping notifications shown this way leave
            // the counters, total and preview buffers untouched.
            nm.notify(GROUP, ("ping:" + name).hashCode(), b.build());
        } catch (SecurityException e) { }
    }

    /* Cancels the per-sender notifications and clears their bookkeeping. */
    static void clear(Context c) {
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Each "n:<key>" entry maps back to the id show() used, which is key.hashCode() under
            // the GROUP tag.
            for (String k : p.getAll().keySet())
                if (k.startsWith("n:")) nm.cancel(GROUP, k.substring(2).hashCode());
            // Id 0 under GROUP is the group summary posted by show().
            nm.cancel(GROUP, 0);
            nm.cancel(1);
        } catch (Exception e) { }
        // getAll() is read again after cancelling. Removing counters, buffers and total means the
        // next show() counts from 1 and starts a fresh preview list.
        for (String k : p.getAll().keySet())
            if (k.startsWith("n:") || k.startsWith("l:") || k.equals("total")) ed.remove(k);
        ed.apply();
    }

    /* --- call notifications ----------------------------------------------------
       Calls get their own channel with the system ringtone, separate from
       message notifications. */
    static final String CALLS = "calls1";
    static final int CALL_ID = 4242;   /* fixed: a new call replaces the old one,
                                          there is never more than one ringing */
    static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /* The kind ("k") of a sealed box, or "" when it can't be opened. */
    static String kindOf(Context c, String box) {
        try {
            // Any failure, such as a missing key, a failed GCM check or malformed JSON, collapses
            // to "", which onMessageReceived treats as an ordinary message.
            return new JSONObject(openBox(c, box)).optString("k", "");
        } catch (Exception e) { return ""; }
    }

    /* A ringing, heads-up call notification with answer/decline buttons. */
    static void showCall(Context c, String uuid, boolean video) {
        JSONObject n = stored(c), names = n.optJSONObject("names");
        JSONObject chats = n.optJSONObject("chats");
        JSONObject s = strings(c);
        String name = names != null && uuid.length() > 0 ? names.optString(uuid, "") : "";
        // An unknown caller is titled with the localized app name, which keeps the Person name
        // non-empty as CallStyle needs.
        if (name.length() == 0) name = s.optString("app", "Marsa");

        String chatId = chats != null && uuid.length() > 0 ? chats.optString(uuid, "") : "";
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        // The calls channel is created here on first ring rather than in channel(). Once it
        // exists, its ringtone and vibration pattern stay fixed.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CALLS) == null) {
            NotificationChannel ch = new NotificationChannel(CALLS,
                s.optString("callsChannel", "Calls"), NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true);
            // Starts at once, then three 800 ms buzzes separated by 600 ms pauses, 3.6 s in all.
            ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        /* A fresh nonce per ring, so intents from an earlier ring stop being
           accepted. */
        callNonce(c, true);
        // The nonce must be regenerated before these intents are built, because callIntent() reads
        // the stored one. Distinct actions and request codes 1–3 keep the three PendingIntents
        // apart, and FLAG_UPDATE_CURRENT replaces their nonce extra on every ring.
        PendingIntent show = callIntent(c, MainActivity.CALL_SHOW, chatId, 1);
        PendingIntent answer = callIntent(c, MainActivity.CALL_ANSWER, chatId, 2);
        PendingIntent decline = callIntent(c, MainActivity.CALL_DECLINE, chatId, 3);

        Person caller = new Person.Builder().setName(name)
            .setIcon(IconCompat.createWithBitmap(avatar(name)))
            .setImportant(true).build();
        // The localized text is looked up in strings.kinds under the same "call" and "vcall"
        // values that kindOf() returns, with English defaults when the map or the entry is
        // missing.
        String text = s.optJSONObject("kinds") != null
            ? s.optJSONObject("kinds").optString(video ? "vcall" : "call", video ? "Marsa video call" : "Marsa call")
            : (video ? "Marsa video call" : "Marsa call");

        // Ongoing keeps it from being swiped away while ringing, and the timeout removes it after
        // 45 s. The full-screen intent lets the system show the call screen over the lockscreen
        // where it allows that.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CALLS)
            .setSmallIcon(R.drawable.ic_stat).setColor(NAVY)
            .setContentTitle(name)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(true)
            .setTimeoutAfter(45000)   /* ring ~45s then give up */
            .setFullScreenIntent(show, true)
            .setContentIntent(show)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer).setIsVideo(video));
        try {
            nm.notify(CALL_ID, b.build());
        } catch (Exception e) { /* never let call-display failure take the push receiver down */
            // The fallback is a plain notification with no CallStyle, colour or ongoing flag.
            // Reusing CALL_ID still keeps a single ringing entry, and a second failure is dropped.
            try {
                nm.notify(CALL_ID, new NotificationCompat.Builder(c, CALLS)
                    .setSmallIcon(R.drawable.ic_stat).setContentTitle(name)
                    .setContentText(text).setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX).setTimeoutAfter(45000)
                    .setAutoCancel(true).setContentIntent(show).setFullScreenIntent(show, true).build());
            } catch (Exception e2) { }
        }
    }

    /**
     * Returns the stored call nonce, creating one when fresh is true or none is stored. 16 random
     * bytes encode to 24 URL-safe characters, 22 data plus "==" padding.
     */
    static String callNonce(Context c, boolean fresh) {
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        String n = p.getString("callNonce", "");
        if (fresh || n.isEmpty()) {
            byte[] b = new byte[16];
            new java.security.SecureRandom().nextBytes(b);
            n = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP);
            p.edit().putString("callNonce", n).apply();
        }
        return n;
    }

    /* Compares the nonce in constant time and consumes it on a match. */
    static boolean callNonceOk(Context c, String got) {
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        String want = p.getString("callNonce", "");
        // An empty stored nonce never matches, so once consumed, every later intent is rejected
        // until the next ring stores a new one. Both strings are Base64 ASCII, so byte comparison
        // equals character comparison.
        boolean ok = got != null && !want.isEmpty()
            && java.security.MessageDigest.isEqual(got.getBytes(), want.getBytes());
        // Removing the nonce on a match makes each one usable for a single accepted intent.
        if (ok) p.edit().remove("callNonce").apply();
        return ok;
    }

    /**
     * Builds an activity PendingIntent for one call action, carrying the current nonce and, when
     * known, the chat id.
     */
    static PendingIntent callIntent(Context c, String action, String chatId, int rc) {
        Intent i = new Intent(c, MainActivity.class)
            .setAction(action)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // fresh=false reuses the nonce showCall() just stored and creates one only if none exists.
        i.putExtra("n", callNonce(c, false));
        if (chatId.length() > 0) i.putExtra("chat", chatId);
        return PendingIntent.getActivity(c, rc, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels by the fixed id, so it stops whichever call is ringing regardless of the caller.
     */
    static void cancelCall(Context c) {
        try { c.getSystemService(NotificationManager.class).cancel(CALL_ID); }
        catch (Exception e) { }
    }

    /* --- the notification-key layer ---------------------------------------------
       The notification private key is stored encrypted with an AES-GCM key
       held in the AndroidKeyStore, so it never sits on disk in plaintext. */
    static SecretKey wrapKey() throws Exception { return wrapKey(WRAP); }

    /**
     * Returns the AES key under the alias, or generates a 256-bit GCM key there on first use. Only
     * a keystore handle is returned, and load(null) is required before any lookup.
     */
    static SecretKey wrapKey(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(alias)) return (SecretKey) ks.getKey(alias, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return g.generateKey();
    }

    /* Creates the notification key once; → the public key for registration. */
    static synchronized String notifyPub(Context c) {
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        String pub = p.getString("nk_pub", "");
        // Both the public key and the wrapped private key must be present. If either is missing, a
        // new pair replaces all three stored values, and boxes sealed for the old key stop
        // opening.
        if (!pub.isEmpty() && !p.getString("nk_priv", "").isEmpty()) return pub;
        // Any failure returns "" and writes nothing, so callers must treat an empty result as
        // having no key to register.
        try {
            KeyPair kp = NotifyBox.generate();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without an IV lets the keystore choose a random one. getIV() reads it
            // back so it can be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrapKey());
            byte[] iv = cipher.getIV(), ct = cipher.doFinal(kp.getPrivate().getEncoded());
            // nk_pub holds the NotifyBox.raw() form returned for registration, nk_pubx the X.509
            // encoding that openBox() parses, and nk_priv the "iv.ciphertext" record.
            pub = Base64.encodeToString(NotifyBox.raw(kp.getPublic()), B64);
            p.edit().putString("nk_pub", pub)
                .putString("nk_pubx", Base64.encodeToString(kp.getPublic().getEncoded(), B64))  /* X.509 */
                .putString("nk_priv", Base64.encodeToString(iv, B64) + "." + Base64.encodeToString(ct, B64))
                .apply();
            return pub;
        } catch (Exception e) { return ""; }
    }

    /* Decrypts a box sealed for our notification key. Throws when the local
       key is missing or unreadable. */
    static String openBox(Context c, String d) throws Exception {
        SharedPreferences p = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        String priv = p.getString("nk_priv", "");
        /* stored as "iv.ciphertext" */
        String[] parts = priv.split("\\.");
        // Base64 output never contains '.', so a valid record splits into exactly two parts. An
        // empty record splits into one part and throws here.
        if (parts.length != 2) throw new IllegalStateException("no key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag matches the keystore's default. GCM rejects a tampered record, or one
        // wrapped under a different key, with an exception instead of returning bytes.
        cipher.init(Cipher.DECRYPT_MODE, wrapKey(),
            new javax.crypto.spec.GCMParameterSpec(128, Base64.decode(parts[0], B64)));
        PrivateKey me = NotifyBox.privateFrom(cipher.doFinal(Base64.decode(parts[1], B64)));
        // The peer key passed to NotifyBox.open() is the stored public half of our own pair,
        // rebuilt from its X.509 encoding.
        PublicKey peer = KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(Base64.decode(p.getString("nk_pubx", ""), B64)));
        return NotifyBox.open(me, peer, Base64.decode(d, B64));
    }

    /* "Name: text" preview, or null when the box can't be opened or has no
       text — show() then falls back to the generic body. */
    static String line(Context c, String box, JSONObject s, JSONObject names, String uuid, boolean named) {
        try {
            JSONObject o = new JSONObject(openBox(c, box));
            // A missing "k" defaults to "text". Newlines become spaces so the preview stays on one
            // row.
            String k = o.optString("k", "text"), x = o.optString("x", "").replace('\n', ' ').trim();
            String kind = s.optJSONObject("kinds") != null ? s.optJSONObject("kinds").optString(k, "") : "";
            // Non-text kinds with a localized label get a prefix. Example: kind "call" labelled
            // "Call" with x "hi" gives "Call · hi", and with empty x just "Call".
            if (!"text".equals(k) && kind.length() > 0) x = x.length() > 0 ? kind + " · " + x : kind;
            if (x.length() == 0) return null;
            // Example: a 450-character text becomes 300 characters plus the ellipsis, 301 in all.
            if (x.length() > 300) x = x.substring(0, 300) + "…";
            // The sender comes from the stored names first, otherwise from the name carried in the
            // box under "n".
            String who = uuid != null && names != null ? names.optString(uuid, "") : "";
            if (who.length() == 0 && uuid != null) who = o.optString("n", "");
            return who.length() > 0 ? who + ": " + x : x;
        } catch (Exception e) { return null; }
    }

    /* avatar — first letter in gold on a navy circle, rendered at runtime */
    static Bitmap avatar(String name) {
        int size = 128;
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(NAVY);
        cv.drawCircle(size / 2f, size / 2f, size / 2f, p);
        // Takes the first code point rather than the first char, so a leading emoji or other
        // surrogate pair stays whole. A blank name falls back to "S".
        String ltr = name.trim().length() > 0
            ? name.trim().substring(0, name.trim().offsetByCodePoints(0, 1)).toUpperCase() : "S";
        p.setColor(GOLD);
        p.setTextSize(size * 0.48f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // from 64 and centres the glyph vertically in the 128-pixel circle.
        cv.drawText(ltr, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p);
        return bm;
    }
}
