/*
 * Keeps a stored list of timed reminder moments in shared preferences and turns it into one alarm
 * at a time, delivered back to this same receiver. set() stores the list and calls schedule(),
 * which cancels the single standing alarm and arms the earliest future moment. When that alarm
 * fires, onReceive finds the moment just due, posts it through show() and optionally quiet(), then
 * calls schedule() again so each alarm arms the next. quiet() and unquiet() share the "quietSet"
 * preference, so Do Not Disturb is restored only when this code changed it. channelId() and
 * channel() pick and create the notification channel before each post.
 */
package io.github.obvevik.sabeel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prayer reminders. Holds the list of prayer moments, keeps one exact alarm
 * armed for the next of them, posts a notification when it fires, and can
 * switch Do Not Disturb on for a short while afterwards. The alarm is
 * re-armed after a reboot, an app update or a change of the exact-alarm
 * permission.
 */
public class Prayer extends BroadcastReceiver {
    /**
     * Action of the moment alarm built by pending(); apart from the re-arm and quiet-expiry
     * broadcasts, onReceive ignores any other action.
     */
    static final String ACTION = "io.github.obvevik.sabeel.PRAYER";
    static final String CHANNEL = "prayer";        // legacy, predates sound choice
    static final String CHANNEL_TONE = "prayer-tone";
    static final String CHANNEL_QUIET = "prayer-quiet";
    /**
     * Shared preferences file holding "list", "quietSet", "tone" and the channel name strings.
     */
    static final String PREFS = "prayer";
    /**
     * Action of the expiry alarm armed by quiet() and handled by unquiet().
     */
    static final String UNQUIET = "io.github.obvevik.sabeel.PRAYER_UNQUIET";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Alarms set through AlarmManager do not survive a reboot, so these system events only
        // rebuild the alarm and never post anything.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
                .equals(intent.getAction())) {
            // Re-arm from the persisted list.
            schedule(ctx);
            return;
        }
        if (UNQUIET.equals(intent.getAction())) {
            // The quiet window's expiry fired: put DND back.
            unquiet(ctx);
            return;
        }
        if (!ACTION.equals(intent.getAction())) return;
        // Post the moment that just fired (looking back up to ten minutes, the latest one already
        // due, else at most a minute ahead), then arm the next one.
        JSONObject next = next(ctx, System.currentTimeMillis() - 10 * 60 * 1000L);
        for (JSONObject later = next; later != null && later.optLong("at") <= System.currentTimeMillis();
                later = next(ctx, later.optLong("at"))) next = later;
        if (next != null && next.optLong("at") <= System.currentTimeMillis() + 60 * 1000L) {
            if (!next.optBoolean("silent")) show(ctx, next);
            if (next.optBoolean("quiet")) {
                quiet(ctx, next.optInt("quietMin", 20));
            }
        }
        // Runs even when nothing was posted, so a stray or very late delivery still leaves the
        // following moment armed.
        schedule(ctx);
    }

    // === Quiet hours ===
    // With notification policy access granted, a moment can switch Do Not
    // Disturb to priority-only for a few minutes; without it, the reminder
    // still arrives in the notifications.

    static boolean quietOk(Context ctx) {
        // Both quiet() and unquiet() check this because changing the interruption filter needs
        // notification policy access; a missing service also counts as no access.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    static void quiet(Context ctx, int minutes) {
        if (!quietOk(ctx)) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Only intervene over a normal mode - a quiet mode already set
            // by someone else is left alone.
            if (nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            // Remember it was this app: the expiry (and only this app)
            // turns it back on.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("quietSet", true).apply();
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 4,
                    new Intent(ctx, Prayer.class).setAction(UNQUIET),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The duration is clamped to 1..120 minutes: 0 becomes one minute, 300 becomes two
            // hours, and the default 20 gives now plus 1,200,000 ms.
            long at = System.currentTimeMillis() + Math.max(1, Math.min(120, minutes)) * 60000L;
            if (am != null) {
                // Without exact-alarm permission the expiry falls back to an inexact alarm, so DND
                // may be lifted somewhat late.
                try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
                catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
            }
        } catch (Exception ignored) {}
    }

    static void unquiet(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!sp.getBoolean("quietSet", false)) return;   // not ours to restore
        // The flag is cleared before the access check, so if access was revoked this app's claim
        // still ends and a later expiry does nothing.
        sp.edit().putBoolean("quietSet", false).apply();
        if (!quietOk(ctx)) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Only lift the mode this app set.
            if (nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            }
        } catch (Exception ignored) {}
    }

    /** The day's moments (epoch ms) as a JSON array; replaces the list. */
    static void set(Context ctx, String json) {
        // Each entry is an object with "at" and optionally "title", "text", "silent", "quiet",
        // "quietMin" and "child"; null is stored as an empty array, which leaves no alarm armed.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("list", json == null ? "[]" : json).apply();
        schedule(ctx);
    }

    static void clear(Context ctx) {
        // Only the list and the moment alarm go; a pending quiet-expiry alarm and the "quietSet"
        // flag are left as they are.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("list").apply();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // pending() rebuilds an equal PendingIntent, so this cancels whichever moment alarm is
        // armed.
        if (am != null) am.cancel(pending(ctx));
    }

    static JSONArray list(Context ctx) {
        try {
            // Unparseable stored text reads as an empty list, so next() returns null and
            // schedule() arms nothing.
            return new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("list", "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns the entry with the smallest "at" strictly greater than after. Non-object entries are
     * skipped, a missing "at" counts as 0, and on equal times the earlier array entry wins.
     * Example: times 1000, 3000, 2000 with after 1500 give the 2000 entry; with after 3000 the
     * result is null.
     */
    static JSONObject next(Context ctx, long after) {
        JSONArray a = list(ctx);
        JSONObject best = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p == null) continue;
            long at = p.optLong("at", 0);
            if (at > after && (best == null || at < best.optLong("at"))) best = p;
        }
        return best;
    }

    static PendingIntent pending(Context ctx) {
        // Same request code and intent on every call, so schedule() and clear() always address the
        // one moment alarm and re-arming replaces it.
        return PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, Prayer.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Strictly after now, so a moment at exactly the current millisecond is skipped.
        JSONObject next = next(ctx, System.currentTimeMillis());
        // Always drop the standing alarm first: with nothing ahead in the
        // list, none stays armed.
        am.cancel(pending(ctx));
        if (next == null) return;
        long at = next.optLong("at");
        try {
            // On Android 12 and later without exact-alarm permission (which an alarm-clock alarm
            // needs too), a ten-minute window is used instead, so the alarm still lands inside
            // onReceive's ten-minute look-back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setWindow(AlarmManager.RTC_WAKEUP, at, 10 * 60 * 1000L, pending(ctx));
                return;
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx));
        } catch (SecurityException e) {
            // Last resort is an inexact alarm; if that also fails, nothing stays armed because the
            // old alarm was already cancelled.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx)); } catch (Exception ig) {}
        }
    }

    /** Whether the chosen sound is the app's own tone. */
    static boolean toned(Context ctx) {
        // With no "tone" preference the default "silent" makes this false.
        return "sabeel".equals(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("tone", "silent"));
    }

    static Uri toneUri(Context ctx) {
        // An android.resource URI for the raw tone, used both as the channel sound and as the
        // pre-channel notification sound.
        return Uri.parse("android.resource://" + ctx.getPackageName()
                + "/" + R.raw.prayer_tone);
    }

    /** The channel the next notification posts on: the tone or the quiet
     *  one, or the legacy channel while the person keeps it disabled. */
    static String channelId(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Pre-O has no channels: sound is per notification.
            return toned(ctx) ? CHANNEL_TONE : CHANNEL_QUIET;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Looked up on every post, so an enabled legacy channel is deleted at the first post that
        // finds it.
        NotificationChannel plain = nm.getNotificationChannel(CHANNEL);
        if (plain != null && plain.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            // Disabled is a decision the person made: stay on the channel
            // they disabled.
            return CHANNEL;
        }
        if (plain != null) {
            // Retire the legacy channel in favour of the tone and quiet ones.
            nm.deleteNotificationChannel(CHANNEL);
        }
        return toned(ctx) ? CHANNEL_TONE : CHANNEL_QUIET;
    }

    static void channel(Context ctx, String id, String name, String info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The legacy channel is never created or updated here.
        if (CHANNEL.equals(id)) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm.getNotificationChannel(id);
        if (ch != null) {
            // Refresh the strings while reusing the id, keeping the
            // importance the channel already has.
            if (name.contentEquals(ch.getName()) && info.equals(ch.getDescription())) return;
            // Only the id, strings and existing importance are carried over; sound, vibration and
            // lights are not set on this object.
            NotificationChannel fresh = new NotificationChannel(id, name, ch.getImportance());
            fresh.setDescription(info);
            nm.createNotificationChannel(fresh);
            return;
        }
        // A new channel starts at default importance.
        ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(info);
        if (CHANNEL_TONE.equals(id)) {
            ch.setSound(toneUri(ctx), new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        } else {
            // The quiet channel clears its sound explicitly, since a new channel otherwise plays
            // the default notification sound.
            ch.setSound(null, null);
        }
        ch.enableVibration(true);
        ch.enableLights(true);
        ch.setLightColor(Push.GOLD);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static void show(Context ctx, JSONObject m) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // channelId runs first so the legacy channel is kept or retired before the chosen channel
        // is created or refreshed.
        String cid = channelId(ctx);
        channel(ctx, cid,
                // Channel name and description from the preferences, with
                // defaults.
                sp.getString(CHANNEL_QUIET.equals(cid) ? "channelSilent" : "channel",
                        CHANNEL_QUIET.equals(cid) ? "Prayer times, silent" : "Prayer times"),
                sp.getString("channelInfo", "A reminder at each prayer"));
        // Tapping opens the app.
        PendingIntent open = PendingIntent.getActivity(ctx, 3,
                new Intent(ctx, MainActivity.class).setAction("io.github.obvevik.sabeel.PRAYER_OPEN")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before channels, the tone is set on the notification itself; on
        // O+ the channel decides.
        boolean needSound = CHANNEL_TONE.equals(cid) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && toned(ctx));
        // The notification shows the moment's own time, cancels when tapped and is removed after
        // 90 minutes.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, cid)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(Push.NAVY)
                .setContentTitle(m.optString("title", "Prayer"))
                .setContentText(m.optString("text", ""))
                .setWhen(m.optLong("at", System.currentTimeMillis()))
                .setShowWhen(true)
                .setAutoCancel(true)
                .setTimeoutAfter(90 * 60 * 1000L)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open);
        // On O and later needSound has no effect here; only the channel supplies the sound.
        if (needSound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setSound(toneUri(ctx));   // pre-channel
        }
        // The full-screen intent reuses the same open intent as a tap.
        if (m.optBoolean("child")) {
            // Child moments are posted as a full-screen alarm.
            b.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(open, true);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification id means a new reminder replaces one still showing.
        if (nm != null) nm.notify(7001, b.build());
    }
}
