/*
 * Checks the bridge calls that change the window or reach device services, and checks that they
 * act only while our own page is loaded. The first test sets window flags, insets and lock task
 * and opens settings screens through the bridge. It then starts a page from another host and sees
 * the same calls return empty or do nothing. The second test walks a call's audio from start to
 * end: communication mode, listing and choosing a route, the proximity wake lock, the ringer state
 * and the ringing notification.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

public class DeviceTest extends AppCase {
  @Test
  public void windowAndDeviceCallsActForOurPageOnly() {
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    assertEquals("lafifa", b.flavor());
    assertEquals("1.184.0", b.version());
    assertEquals("on", b.codeCheck());
    b.secure(true);
    b.keepAwake(true);
    // Window changes take effect only after the main looper runs, so the flags are read after
    // idle.
    idle();
    int flags = a.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    b.secure(false);
    idle();
    assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    b.immersive(true);
    b.lockTask(true);
    idle();
    // Immersive mode lets the system bars show for a moment on a swipe.
    assertEquals(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        androidx.core.view.WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView())
            .getSystemBarsBehavior());
    assertTrue(shadowOf(a).isLockTask());
    b.openAppSettings();
    idle();
    Intent s = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.getAction());
    // The details screen opens for the app's own package.
    assertEquals("package:example.app.lafifa", s.getDataString());
    b.quietAsk();
    idle();
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
    // networkMcc gives the leading three digits of the operator string set just above.
    assertEquals("310", b.networkMcc());
    b.screenShot();
    // The screenshot result reaches the page through a guarded call, which runs only if the page
    // defines SabeelShot.
    assertTrue(js(a).startsWith("window.SabeelShot && SabeelShot("));

    // Another page in the WebView gets nothing.
    shadowOf(a.web).getWebViewClient().onPageStarted(a.web, "https://marsa.chat.evil.example/", null);
    // A host that merely begins with our host name counts as another page. After it starts, the
    // string getters return empty and secure(true) leaves the flag clear.
    assertEquals("", b.flavor());
    assertEquals("", b.networkMcc());
    b.secure(true);
    idle();
    assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void callAudioSwitchesModeRoutesAndProximityForTheCall() throws Exception {
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    AudioManager am = app.getSystemService(AudioManager.class);
    AudioDeviceInfo spk = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    // One speaker is offered as a communication device and proximity wake locks are marked as
    // supported, so both paths can run.
    shadowOf(am).setAvailableCommunicationDevices(java.util.List.of(spk));
    shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(
        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);

    b.callAudio(true);
    idle();
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());
    JSONArray r = new JSONArray(b.callRoutes());
    assertEquals(1, r.length());
    assertEquals("speaker", r.getJSONObject(0).getString("kind"));
    // The route starts off because no device has been chosen yet; choosing it by its id turns it
    // on.
    assertFalse(r.getJSONObject(0).getBoolean("on"));
    b.callRoute(r.getJSONObject(0).getString("id"));
    idle();
    assertTrue(new JSONArray(b.callRoutes()).getJSONObject(0).getBoolean("on"));
    b.callProximity(true);
    idle();
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    // Vibrate counts as silent and normal does not.
    assertTrue(b.ringerSilent());
    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    assertFalse(b.ringerSilent());

    // showCall posts the ringing notification that callRingStop then cancels.
    Push.showCall(app, "", false);
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    b.callRingStop();
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

    b.callAudio(false);
    idle();
    // Ending call audio returns to normal mode, releases the wake lock and clears the chosen
    // device.
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(null, am.getCommunicationDevice());
  }
}
