/*
 * Checks prayer reminders. prayerSet takes JSON with a tone and a list of moments and arms an
 * alarm for the soonest one ahead; each fired alarm posts notification 7001 and arms the next.
 * Also checks the quiet window through the interruption filter, re-arming on boot, disarming on
 * clear, and the inexact fallback with its request for exact-alarm permission.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PrayerTest extends AppCase {
  ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  Notification reminder() {
    for (android.service.notification.StatusBarNotification n :
        app.getSystemService(NotificationManager.class).getActiveNotifications())
      if (n.getId() == 7001) return n.getNotification();
    return null;
  }

  @Test
  public void remindersArmTheNextMomentPostItAndKeepQuietHours() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Without notification policy access the app cannot switch the interruption filter that the
    // quiet check reads.
    shadowOf(nm).setNotificationPolicyAccessGranted(true);
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    long now = System.currentTimeMillis(), hour = 3600_000L;
    // The list is out of order: Dhuhr at now + 1.5 s asks for five quiet minutes, Dhuha is at now
    // + 3 s and Asr an hour on. The earliest, Dhuhr, is armed first.
    b.prayerSet("{\"tone\":\"adhan\",\"list\":[{\"at\":" + (now + hour) + ",\"title\":\"Asr\"},"
        + "{\"at\":" + (now + 1500) + ",\"title\":\"Dhuhr\",\"quiet\":true,\"quietMin\":5},"
        + "{\"at\":" + (now + 3000) + ",\"title\":\"Dhuha\"}]}");
    assertTrue(b.prayerExact());
    ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
    assertEquals(now + 1500, next.getTriggerAtMs());

    // The app keeps the wall clock's time, which runs on.
    try { Thread.sleep(1600); } catch (InterruptedException e) { throw new AssertionError(e); }
    alarms().fireAlarm(next);
    long fired = System.currentTimeMillis();
    idle();
    Notification n = reminder();
    assertEquals("Dhuhr", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Prayer.CHANNEL_TONE, n.getChannelId());
    // The quiet flag moves the device to the priority-only interruption filter.
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    // A moment soon after the last one posts itself, not the one already shown.
    next = alarms().peekNextScheduledAlarm();
    assertEquals(now + 3000, next.getTriggerAtMs());
    // Waits until now + 3.1 s so that Dhuha is past as well when its alarm fires.
    try { Thread.sleep(Math.max(0, now + 3100 - System.currentTimeMillis())); }
    catch (InterruptedException e) { throw new AssertionError(e); }
    alarms().fireAlarm(next);
    idle();
    assertEquals("Dhuha", reminder().extras.getString(Notification.EXTRA_TITLE));
    // After Dhuha the next alarm ends the quiet window, fired + 5 × 60000 ms within a second,
    // which is well before Asr.
    ShadowAlarmManager.ScheduledAlarm unquiet = alarms().peekNextScheduledAlarm();
    assertTrue(Math.abs(fired + 5 * 60_000L - unquiet.getTriggerAtMs()) < 1000);
    alarms().fireAlarm(unquiet);
    idle();
    // Ending the window restores the ALL filter, and Asr at now + hour becomes the next alarm.
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    assertEquals(now + hour, alarms().peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void bootReArmsAndClearDisarms() {
    MainActivity a = launch(main());
    long now = System.currentTimeMillis();
    bridge(a).prayerSet("{\"list\":[{\"at\":" + (now + 60_000) + "}]}");
    // Cancels the armed alarm, leaving the app's stored list as the only source for the boot
    // receiver.
    app.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
    assertNull(alarms().peekNextScheduledAlarm());
    new Prayer().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    bridge(a).prayerClear();
    assertNull(alarms().peekNextScheduledAlarm());

    // Without exact alarms the alarm still comes within onReceive's ten-minute look-back.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    bridge(a).prayerSet("{\"list\":[{\"at\":" + (now + 60_000) + "}]}");
    // With exact alarms refused the alarm gets a ten-minute window instead.
    assertEquals(10 * 60_000L, alarms().peekNextScheduledAlarm().getWindowLengthMs());
    assertFalse(bridge(a).prayerExact());
    bridge(a).prayerAskExact();
    idle();
    Intent ask = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, ask.getAction());
    // The request opens the exact-alarm settings screen for this app's own package.
    assertEquals("package:example.app.lafifa", ask.getDataString());
  }
}
