package io.github.obvevik.sabeel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the host booted, the app launched, the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  Application app;

  @Before
  public void boot() {
    app = Host.boot();
    MainActivity.visible = false;
  }

  @After
  public void end() {
    Host.end();
  }

  Intent main() {
    return new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN);
  }

  Intent view(String url) {
    return new Intent(app, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
  }

  /** A start after the one-time cleanup load, as on every start but the first few. */
  MainActivity launch(Intent in) {
    app.getSharedPreferences("guard", 0).edit().putBoolean("clean1", true).apply();
    return Host.launch(in);
  }

  static MainActivity.Bridge bridge(MainActivity a) {
    return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("SabeelNative");
  }

  /** The script the app last ran in the page, after the main thread's work is done. */
  static String js(MainActivity a) {
    idle();
    return String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript());
  }

  static String loaded(MainActivity a) {
    return shadowOf(a.web).getLastLoadedUrl();
  }

  /** The person answers the app's last permission dialog, as the system hands the answer back. */
  static void answer(MainActivity a, boolean yes) {
    org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    int[] grants = new int[r.requestedPermissions.length];
    java.util.Arrays.fill(grants, yes ? 0 : -1);
    if (yes) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
    Intent d = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
    shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, -1, d);
    idle();
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }

  static void idle(Duration d) {
    ShadowLooper.idleMainLooper(d.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** Runs the main thread until the check holds, giving other threads time; fails after 10 s. */
  static void await(java.util.function.BooleanSupplier check) {
    // Counted in tries, as Robolectric's clock stands still unless the main looper moves it; each
    // try moves it on a little, so that other threads' delayed work (the player's) comes due.
    for (int i = 0; ; i++) {
      idle(Duration.ofMillis(10));
      if (check.getAsBoolean()) return;
      if (i > 500) throw new AssertionError("not reached in time");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static WebResourceRequest req(String url, boolean mainFrame, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
  }
}
