// The app's host here: the Robolectric side that the start and the tests share. It gives the app
// what a device gives it and Robolectric lacks: the AndroidKeyStore provider, a
// ServiceWorkerController, the file chooser's parseResult, the binding of PlaybackService for
// the app's MediaController, and the page loads of the WebView (Robolectric's WebView loads
// nothing, so the host reports each load to the app's WebViewClient as a device's WebView would).
package io.github.obvevik.sabeel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.media3.session.MediaLibraryService;

import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import androidkeystore.AndroidKeyStoreProvider;

public final class Host {
  private Host() {}

  /** The service worker controller, which Robolectric has no shadow of. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    static ServiceWorkerClient client;
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
      if (instance == null) instance = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient c) {
          client = c;
        }
      };
      return instance;
    }
  }

  /** The file chooser's result as a device's WebView reads it (Robolectric has no provider). */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      Uri u = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
      return u == null ? null : new Uri[] {u};
    }
  }

  static ServiceController<PlaybackService> playback;

  /** The device's part, before the app starts. */
  public static Application boot() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    Application app = RuntimeEnvironment.getApplication();
    playback = Robolectric.buildService(PlaybackService.class).create();
    PlaybackService svc = playback.get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
        svc.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
    return app;
  }

  /** The device's part after a run: the playback service ends. */
  public static void end() {
    if (playback != null) playback.destroy();
    playback = null;
  }

  /** The app started with this intent, its first page loaded. */
  public static MainActivity launch(Intent in) {
    MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
    load(a);
    return a;
  }

  /** The WebView finishes loading the address last handed to it. */
  public static void load(MainActivity a) {
    ShadowLooper.idleMainLooper();
    String u = shadowOf(a.web).getLastLoadedUrl();
    WebViewClient c = shadowOf(a.web).getWebViewClient();
    c.onPageStarted(a.web, u, null);
    c.onPageFinished(a.web, u);
    ShadowLooper.idleMainLooper();
  }
}
