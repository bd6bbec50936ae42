/*
 * Runs the chat site in one full-screen WebView and gives it native features through an inner
 * Bridge, which script sees as SabeelNative. The launching intent sets the start address, and
 * onNewIntent handles later intents. The WebViewClient keeps navigation on the app's own host and
 * sends other links and downloads out to a browser. It also runs a one-time cleanup load that
 * clears caches and service workers, and it moves a restored page from OLD to HOME. Each bridge
 * method first checks trusted() against the last recorded page address, posts UI, window and
 * player work to the main Handler, and answers slow work by calling a window function through
 * js(), which does nothing unless the current page is under HOME. Permission requests are queued
 * one at a time through askPerms and routed by request code in onRequestPermissionsResult, while
 * shared files, a chat to open, contacts and player state wait in fields until the page is ready
 * or polls for them.
 */
package io.github.obvevik.sabeel;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields such as pendingCall, visible and current are shared by all instances in the
 * process; the remaining fields belong to one activity and its WebView.
 */
public class MainActivity extends Activity {

  /**
   * Everything under this prefix counts as the app's own page for trusted(), js() and the flush
   * methods. Because it ends in a slash, a longer host that only begins with the same name does
   * not match.
   */
  static final String HOME = "https://marsa.chat/";
  /**
   * The earlier address. A finished page here with no move recorded starts the delayed fallback to
   * HOME, and a main-frame HTTP error of 400 or above moves at once.
   */
  static final String OLD = "https://b98i1-pixel.github.io/Sabeel/";
  /**
   * The single Block Store key that restoreSave, restoreRead and restoreClear all use.
   */
  static final String RESTORE_KEY = "io.github.obvevik.sabeel.restore";
  /**
   * Notification actions read by takeCall: ANSWER maps to "answer", DECLINE to "decline" and SHOW
   * to "show".
   */
  static final String CALL_SHOW = "chat.marsa.CALL_SHOW";
  static final String CALL_DECLINE = "chat.marsa.CALL_DECLINE";
  static final String CALL_ANSWER = "chat.marsa.CALL_ANSWER";
  // The call action a notification opened the app with. Read once by the page.
  static volatile String pendingCall = "";
  // True while the app is on screen.
  static volatile boolean visible = false;
  // Set when the page reports that it has begun moving itself.
  volatile boolean moveSignal = false;
  /**
   * The newest instance. It is set in onCreate and onResume and cleared in onDestroy only while it
   * still points at that instance, so the static wake() and tokenChanged() reach the live page.
   */
  static MainActivity current;
  /**
   * Each entry is {String[] permissions, Integer request code}. askPerms adds at most one entry
   * per code while a dialog is up, and onRequestPermissionsResult takes one out after each answer.
   */
  private final ArrayDeque<Object[]> permQ = new ArrayDeque<>();
  /**
   * Set by meshStart before any permission prompt, so meshGo can start the mesh with it after
   * REQ_MESH is granted.
   */
  String meshUser = null;
  /**
   * Created lazily by meshGo and reused for later starts, stops and sends.
   */
  Mesh mesh;

  // Only our own pages get the native bridge.
  boolean trusted() {
    // A plain prefix test on the last address recorded by onPageStarted, doUpdateVisitedHistory or
    // onPageFinished. The address is not parsed here, unlike in ours().
    return pageUrl != null && pageUrl.startsWith(HOME);
  }

  // The host must match exactly: no subdomain, no userinfo, no other port.
  static boolean ours(String u) {
    // Any parse failure, other scheme or other host gives false. For example, a port of 8443
    // fails, while port 443 written out or no port at all passes.
    try {
      Uri x = Uri.parse(u);
      if (x == null || !"https".equals(x.getScheme())) return false;
      if (!"marsa.chat".equals(x.getHost())) return false;
      if (x.getUserInfo() != null) return false;
      int p = x.getPort();
      return p == -1 || p == 443;
    } catch (Exception e) {
      return false;
    }
  }

  // A page-supplied file name must not reach the path API as-is. Keep the
  // readable end of the name and strip anything the filesystem disallows.
  static String safeName(String n) {
    // Backslash, slash, colon, the wildcard and quote characters, angle brackets, the bar and
    // control characters become underscores, then leading dots are removed and the ends trimmed.
    // Example: "../a:b.txt" becomes ".._a_b.txt" and then "_a_b.txt".
    String s = n == null ? "" : n.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_")
        .replaceAll("^\\.+", "").trim();
    // Keeping the last 120 characters keeps the extension: a 130-character name loses its first
    // 10.
    if (s.length() > 120) s = s.substring(s.length() - 120);
    // Null, or a name made only of dots and spaces, gives "file".
    return s.isEmpty() ? "file" : s;
  }

  void go(String u) {
    // Any address that ours() rejects loads HOME instead, so this method never loads another host.
    web.loadUrl(ours(u) ? u : HOME);
  }

  // Opens an address outside the app. Our own hosts are sent to a browser
  // so they do not come straight back into this app.
  void outside(Uri u) {
    // BROWSABLE limits the match to activities that accept links from the web.
    Intent i = new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE);
    String h = u.getHost() == null ? "" : u.getHost();
    // Subdomains count here, unlike in ours(), so any address on the app's domain is pinned to a
    // browser package. If no browser is found, the intent goes out unpinned.
    if (h.equals("marsa.chat") || h.endsWith(".marsa.chat")) {
      String b = browserPkg();
      if (b != null) i.setPackage(b);
    }
    try {
      // When nothing can open the address, nothing happens.
      startActivity(i);
    } catch (ActivityNotFoundException ignored) {
    }
  }

  // The default browser, or else the first one that is not this app.
  String browserPkg() {
    try {
      PackageManager pm = getPackageManager();
      // A generic https address is used only as a probe to find which apps handle web links.
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
          .addCategory(Intent.CATEGORY_BROWSABLE);
      ResolveInfo def = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
      String p = def != null && def.activityInfo != null ? def.activityInfo.packageName : null;
      // With no default set, the resolver returns the system chooser, whose package is "android".
      // That package and this app are both skipped.
      if (p != null && !p.equals("android") && !p.equals(getPackageName())) return p;
      // Falls back to the first handler, in the system's order, that is not this app. Returns null
      // when there is none or the lookup throws.
      for (ResolveInfo r : pm.queryIntentActivities(i, 0)) {
        String q = r.activityInfo == null ? null : r.activityInfo.packageName;
        if (q != null && !q.equals(getPackageName())) return q;
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  static boolean fileLink(String u) {
    try {
      // Only the path is tested, so a query string after the extension does not hide it. A null
      // path becomes the text "null" and matches neither extension.
      String p = String.valueOf(Uri.parse(u).getPath());
      return p.endsWith(".apk") || p.endsWith(".aab");
    } catch (Exception e) {
      return false;
    }
  }

  boolean moved() {
    // A stored flag meaning the page has reached HOME. This class never clears it.
    return getSharedPreferences("move", MODE_PRIVATE).getBoolean("moved", false);
  }

  void setMoved() {
    // apply() writes in the background, but later moved() calls in the same process already see
    // true.
    getSharedPreferences("move", MODE_PRIVATE).edit().putBoolean("moved", true).apply();
  }

  void goHome() {
    // The work is posted to the main looper. The moved() test inside the post makes repeated
    // calls, such as an HTTP error and the 12-second check together, load HOME only once.
    main.post(() -> {
      if (moved()) return;
      setMoved();
      web.loadUrl(HOME);
    });
  }

  // One permission request at a time. A request made while another is
  // showing waits in permQ, once per request code.
  void askPerms(String[] perms, int req) {
    if (permBusy) {
      // Example: a REQ_GEO request made while the microphone dialog is up is queued. A second
      // REQ_GEO made before it runs is dropped together with its permission list.
      for (Object[] q : permQ) if ((Integer) q[1] == req) return;
      permQ.add(new Object[] {perms, req});
      return;
    }
    // When everything is already granted, no dialog is shown. The result handler is called at once
    // with an all-zero array, which reads as granted because PERMISSION_GRANTED is 0.
    boolean all = true;
    for (String p : perms) {
      if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) all = false;
    }
    if (all) {
      onRequestPermissionsResult(req, perms, new int[perms.length]);
      return;
    }
    // permBusy stays true until onRequestPermissionsResult, which also starts the next queued
    // request. askPerms is only called from main-thread code, so the flag is not shared across
    // threads.
    permBusy = true;
    requestPermissions(perms, req);
  }

  /**
   * Created in onCreate. js(), flushChat, flushShared and back() test it for null before use.
   */
  WebView web;
  // The native passkey. Built on first use.
  NativePasskey pk;
  /**
   * The page's camera or microphone request waiting on REQ_PERMS. It is granted or denied in
   * onRequestPermissionsResult and then cleared; a newer request replaces one still waiting.
   */
  PermissionRequest pendingPermission;
  private boolean permBusy = false;
  // Serves the page requests it applies to; null when it could not be made.
  CodeGuard guard;
  // The page's real start address, kept across the cleanup load.
  String guardStart;
  /**
   * The page's open file chooser. It gets exactly one onReceiveValue, so a new chooser first
   * answers the old one with null, and the result handler clears it after answering.
   */
  ValueCallback<Uri[]> fileCallback;
  /**
   * Request codes shared by permission requests and activity results. Each value picks a branch in
   * onRequestPermissionsResult or onActivityResult, so the values have to stay distinct.
   */
  static final int REQ_FILES = 1;
  static final int REQ_PERMS = 2;
  static final int REQ_GEO = 3;
  static final int REQ_NOTIFY = 4;
  static final int REQ_AUDIO = 5;
  static final int REQ_MESH = 6;
  static final int REQ_FOLDER = 10;
  // Device proximity wake lock, held only for the length of a call.
  private android.os.PowerManager.WakeLock proxLock;
  static final int REQ_NOTIFY_PRAYER = 7;
  static final int REQ_CONTACTS = 8;
  static final int REQ_PICK_CONTACT = 9;
  /**
   * Parallel lists: entry i of geoOrigins belongs to entry i of geoCallbacks. Both are cleared
   * together after one REQ_GEO result.
   */
  final List<String> geoOrigins = new ArrayList<>();
  final List<GeolocationPermissions.Callback> geoCallbacks = new ArrayList<>();
  // On-call state, touched from the bridge thread and the main thread.
  boolean inCall = false;

  /**
   * A JSON array of {name, type, b64} objects built by takeShared. It stays here until flushShared
   * runs on the app's page.
   */
  String pendingShare = null;
  // A chat to open once our page is loaded.
  String pendingChat = null;
  /**
   * Bridge methods run on a background thread, so they use this handler to move work onto the UI
   * thread.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the WebViewClient callbacks write it on the UI thread and trusted() reads it
   * on bridge threads.
   */
  volatile String pageUrl = "";

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Start the watch links that are already paired.
    if (Watch.linked(this)) Watch.start(this);
    // WearLink starts every time, while the other two links start only when already paired.
    WearLink.start(this);
    if (HuaweiLink.linked(this)) HuaweiLink.start(this);

    web = new WebView(this);
    // The WebView and its host both get the navy colour, so unpainted areas and the inset padding
    // below show navy.
    web.setBackgroundColor(getResources().getColor(R.color.navy, getTheme()));
    FrameLayout host = new FrameLayout(this);
    host.setBackgroundColor(getResources().getColor(R.color.navy, getTheme()));
    host.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(host);

    // Keep the WebView clear of the system bars, the display cutout and the
    // keyboard.
    if (Build.VERSION.SDK_INT >= 35) {
      // Padding the host by the combined insets shrinks the WebView to the clear area, and the
      // host background fills the padded strips. Returning CONSUMED keeps the insets from also
      // reaching the WebView.
      host.setOnApplyWindowInsetsListener((v, ins) -> {
        Insets s = ins.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(s.left, s.top, s.right, s.bottom);
        return WindowInsets.CONSUMED;
      });
      // The page is dark, so the bar icons stay light.
      WindowInsetsControllerCompat ic =
          WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      ic.setAppearanceLightStatusBars(false);
      ic.setAppearanceLightNavigationBars(false);
    }

    if (Build.VERSION.SDK_INT >= 33) {
      // From API 33, back gestures reach back() through this callback. Older releases reach it
      // through onBackPressed.
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    WebSettings s = web.getSettings();
    // JavaScript is needed for the bridge and for every js() call. With file access off, the
    // WebView cannot read file: addresses.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Audio for the jingle and the call.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);
    // Location prompts from the page go through onGeolocationPermissionsShowPrompt below.
    s.setGeolocationEnabled(true);

    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
      // Applied only when the installed WebView reports the feature; otherwise the setting stays
      // as it is.
      WebSettingsCompat.setWebAuthenticationSupport(s, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
    }

    // The suffix is added to the WebView's own agent string, so a page can tell the app from a
    // plain browser.
    s.setUserAgentString(s.getUserAgentString() + " SabeelApp/1.184.0");

    // The bridge is exposed to every page this WebView loads, which is why each method checks
    // trusted() itself.
    web.addJavascriptInterface(new Bridge(), "SabeelNative");

    // The guard answers the requests it applies to, from the page and from
    // its service worker alike.
    guard = CodeGuard.make(this);
    if (guard != null) {
      // The final copy is captured by the anonymous client, which is set on the process-wide
      // ServiceWorkerController.
      final CodeGuard g = guard;
      ServiceWorkerController.getInstance().setServiceWorkerClient(
          new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
              // Returning null lets the request go to the network as usual.
              return CodeGuard.applies(req) ? g.serve(req) : null;
            }
          });
    }

    // Downloads open outside the app.
    web.setDownloadListener((url, ua, cd, mime, len) -> outside(Uri.parse(url)));

    web.setWebViewClient(
        new WebViewClient() {
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            // The same rule as the service-worker client, but the guard field is read on each
            // request instead of being captured.
            return (guard != null && CodeGuard.applies(req)) ? guard.serve(req) : null;
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Our own pages stay in the WebView; everything else, .apk
            // links included, opens outside.
            if (ours(u.toString()) && !String.valueOf(u.getPath()).endsWith(".apk")) {
              return false;
            }
            // Returning true after outside() stops the WebView from loading the address itself.
            outside(u);
            return true;
          }

          @Override
          public void onPageStarted(WebView v, String u, Bitmap icon) {
            // Recorded at the start of a load, so trusted() already reflects the new page while it
            // loads.
            pageUrl = u == null ? "" : u;
            super.onPageStarted(v, u, icon);
          }

          // Single page apps change the address without a page load.
          // Track those too.
          @Override
          public void doUpdateVisitedHistory(WebView v, String u, boolean r) {
            pageUrl = u == null ? "" : u;
            super.doUpdateVisitedHistory(v, u, r);
          }

          @Override
          public void onPageFinished(WebView v, String u) {
            pageUrl = u == null ? "" : u;
            // The cleanup page is matched by HOME plus its marker query. The script deletes every
            // Cache Storage entry, unregisters each service worker, ignores any error, and calls
            // guardCleaned in every case.
            if (u != null && u.startsWith(HOME + "code-sig.txt?clean=1")) {
              // The cleanup load: drop every cache and service worker, then
              // let the bridge carry on to the real start address.
              v.evaluateJavascript(
                  "(async function(){try{var ks=await caches.keys();"
                      + "for(var i=0;i<ks.length;i++)await caches.delete(ks[i]);"
                      + "var rs=await navigator.serviceWorker.getRegistrations();"
                      + "for(var j=0;j<rs.length;j++)await rs[j].unregister();"
                      + "}catch(e){}SabeelNative.guardCleaned();})()", null);
              // Returning here skips the move bookkeeping and the chat and share flushes for the
              // cleanup page. They run once guardCleaned loads the real address.
              return;
            }
            // Reaching HOME counts as the move being done.
            if (u != null && u.startsWith(HOME) && !moved()) setMoved();
            // A pending chat and pending shared files are sent only after a HOME page finishes,
            // because js() drops scripts on any other page.
            if (u != null && u.startsWith(HOME)) flushChat();
            if (u != null && u.startsWith(HOME)) flushShared();
            // Still on the old address: unless the page starts moving
            // itself, move it to the new one after a grace period.
            if (u != null && u.startsWith(OLD) && !moved()) {
              // After 12000 ms the check runs again against the live address. It does nothing if
              // the page called moveStarted, the move was recorded, or the WebView has left OLD.
              main.postDelayed(() -> {
                String cur = web.getUrl();
                if (moveSignal || moved() || cur == null || !cur.startsWith(OLD)) return;
                goHome();
              }, 12000);
            }
          }

          @Override
          public void onReceivedHttpError(
              WebView v, WebResourceRequest req, WebResourceResponse res) {
            // Only a failed top-level load of an OLD address forces the move. Failed subresources
            // and errors on other addresses are ignored.
            if (req.isForMainFrame()
                && req.getUrl() != null
                && req.getUrl().toString().startsWith(OLD)
                && res.getStatusCode() >= 400) {
              goHome();
            }
          }
        });

    web.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onPermissionRequest(PermissionRequest req) {
            // Microphone and camera for calls. The app needs the OS
            // permission before the page can be granted the resource.
            List<String> need = new ArrayList<>();
            // Only audio capture and video capture map to OS permissions. Any other resource adds
            // nothing to need.
            for (String r : req.getResources()) {
              if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))
                need.add(Manifest.permission.RECORD_AUDIO);
              if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r))
                need.add(Manifest.permission.CAMERA);
            }
            List<String> missing = new ArrayList<>();
            for (String p : need) {
              if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            }
            // With nothing missing, every requested resource is granted in one call. Otherwise the
            // request is parked and answered later under REQ_PERMS.
            if (missing.isEmpty()) {
              req.grant(req.getResources());
            } else {
              pendingPermission = req;
              askPerms(missing.toArray(new String[0]), REQ_PERMS);
            }
          }

          @Override
          public boolean onShowFileChooser(
              WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // Any earlier chooser is closed with null before the new callback is stored.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            try {
              startActivityForResult(chooserIntent(p), REQ_FILES);
              return true;
            } catch (ActivityNotFoundException e) {
              // Returning false tells the WebView the chooser did not open, and the callback is
              // dropped.
              fileCallback = null;
              return false;
            }
          }

          @Override
          public void onGeolocationPermissionsShowPrompt(
              String origin, GeolocationPermissions.Callback cb) {
            // If either location permission is already held, the origin is allowed at once and the
            // choice is not kept (third argument false).
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
              cb.invoke(origin, true, false);
              return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
              cb.invoke(origin, true, false);
              return;
            }
            // Only the first prompt of a batch opens the dialog. Later prompts join the lists and
            // get the same answer when it comes.
            boolean first = geoCallbacks.isEmpty();
            geoOrigins.add(origin);
            geoCallbacks.add(cb);
            // One request for the whole queue; every callback in it gets
            // the same answer.
            if (first) {
              askPerms(
                  new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                  },
                  REQ_GEO);
            }
          }
        });

    // A pending cleanup load runs first and remembers where the app was
    // meant to start.
    if (guard != null && moved() && !getSharedPreferences("guard", MODE_PRIVATE).getBoolean("clean1", false)) {
      // The start address is worked out now from the launching intent, because guardCleaned loads
      // it only after the cleanup page finishes.
      guardStart = startUrl(getIntent());
      web.loadUrl(HOME + "code-sig.txt?clean=1");
    } else if (saved != null) {
      // Restoring brings back the WebView's history and current page after the activity is
      // recreated.
      web.restoreState(saved);
    } else {
      // On the very first launch moved() is false, so the cleanup branch above is skipped. Setting
      // the flag here means the cleanup load runs on the next launch.
      if (!moved()) setMoved();
      go(startUrl(getIntent()));
    }
    // Skipped when state is restored, so recreating the activity does not import the same shared
    // files again.
    if (saved == null) takeShared(getIntent());
    // The call and chat from the launching intent are stored now and reach the page when it asks
    // or finishes loading.
    takeCall(getIntent());
    openChat(getIntent());
    current = this;
    // Connects to the playback service asynchronously; player stays null until that finishes.
    connectPlayer();
  }

  // The registered screenshot callback, or null.
  private Object shotCb;

  // Shows the activity over the lock screen and turns the screen on, or
  // stops doing so.
  void lockShow(boolean on) {
    // setShowWhenLocked and setTurnScreenOn exist only from API 27.
    if (Build.VERSION.SDK_INT < 27) return;
    try {
      setShowWhenLocked(on);
      setTurnScreenOn(on);
    } catch (Throwable ignored) {}
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Lets the page know when a screenshot is taken.
    if (Build.VERSION.SDK_INT >= 34) {
      try {
        Activity.ScreenCaptureCallback cb =
            () -> js("window.SabeelScreenshot && window.SabeelScreenshot()");
        // Registered in onStart and removed in onStop, so screenshots are reported only while the
        // activity is visible.
        registerScreenCaptureCallback(getMainExecutor(), cb);
        shotCb = cb;
      } catch (Throwable ignored) {
        shotCb = null;
      }
    }
  }

  @Override
  protected void onStop() {
    // During a call the activity keeps showing over the lock screen after it stops; otherwise that
    // is switched off here.
    if (!inCall) lockShow(false);
    if (Build.VERSION.SDK_INT >= 34 && shotCb != null) {
      try {
        unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) shotCb);
      } catch (Throwable ignored) {
      }
      shotCb = null;
    }
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // visible is true only between onResume and onPause.
    visible = true;
    // Resuming takes current back if another instance set it in the meantime.
    current = this;
    // The screen is up, so the waiting notifications are cleared.
    Push.clear(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    visible = false;
  }

  // Turns the screen off while the phone is held to the ear during a call.
  private void callProx(boolean on) {
    try {
      // The lock is created once and reused. acquire gets a 4-hour timeout (4 × 60 × 60 × 1000 =
      // 14,400,000 ms), so the lock lets go by itself if no release comes.
      if (on) {
        if (proxLock == null) {
          android.os.PowerManager pm =
              (android.os.PowerManager) getSystemService(POWER_SERVICE);
          // Not every device offers this level. Without it the screen just
          // stays on.
          if (pm.isWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proxLock = pm.newWakeLock(
                android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "marsa:call");
          }
        }
        if (proxLock != null && !proxLock.isHeld()) proxLock.acquire(4 * 60 * 60 * 1000L);
      } else if (proxLock != null && proxLock.isHeld()) {
        // This release flag waits until nothing is near the sensor before the screen comes back
        // on.
        proxLock.release(android.os.PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  protected void onDestroy() {
    // A newer instance may already have set current, so it is cleared only while it still points
    // here.
    if (current == this) current = null;
    // Releases this screen's connection to the playback service.
    if (player != null) player.release();
    super.onDestroy();
  }

  // Nudges the page to reconnect.
  static void wake() {
    // current is copied into a local once, so a change from another thread cannot separate the
    // null check from the use.
    MainActivity a = current;
    if (a != null) a.main.post(() -> a.js("window.dispatchEvent(new Event('online'))"));
  }

  /**
   * The token goes through JSONObject.quote, so it reaches the script as a JSON string literal.
   */
  static void tokenChanged(String token) {
    MainActivity a = current;
    if (a != null)
      a.main.post(
          () ->
              a.js("window.SabeelPushRenew && window.SabeelPushRenew(" + JSONObject.quote(token) + ")"));
  }


  void js(String code) {
    // The script is dropped unless the current page passes trusted(). Callers that need delivery
    // later keep the data in a pending field instead.
    if (web != null && trusted()) web.evaluateJavascript(code, null);
  }

  /**
   * Null until connectPlayer's future completes, and it stays null if that fails. Every listen and
   * quran bridge method checks for it.
   */
  MediaController player;

  void connectPlayer() {
    com.google.common.util.concurrent.ListenableFuture<MediaController> f;
    try {
      // Building the controller binds to PlaybackService through a session token. Any failure at
      // this stage leaves player null.
      SessionToken tk = new SessionToken(this, new ComponentName(this, PlaybackService.class));
      f = new MediaController.Builder(this, tk).buildAsync();
    } catch (Throwable t) {
      // Without a player only the controls are lost, never the chat.
      return;
    }
    f.addListener(
        () -> {
          try {
            // get() does not block here, because the listener runs only after the future is done.
            player = f.get();
          } catch (Exception e) {
            return;
          }
          player.addListener(
              new Player.Listener() {
                @Override
                public void onEvents(Player p, Player.Events ev) {
                  // Every player event rebuilds playerState.
                  snapshot();
                }
              });
          snapshot();
          // Position changes fire no event, so they are polled every half
          // second, until the screen is destroyed.
          final Runnable beat =
              new Runnable() {
                public void run() {
                  // The beat is never removed from the handler, so this isDestroyed() check is
                  // what ends the loop.
                  if (isDestroyed()) return;
                  snapshot();
                  main.postDelayed(this, 500);
                }
              };
          // The poll keeps rescheduling itself every 500 ms while the screen lives.
          main.postDelayed(beat, 500);
        },
        MoreExecutors.directExecutor());
  }

  /**
   * JSON text rebuilt by snapshot() and read by listenState on bridge threads. It starts as an
   * empty object.
   */
  volatile String playerState = "{}";

  /**
   * Builds the state JSON that the page reads through listenState. Times go from milliseconds to
   * seconds: a position of 61500 ms gives pos 61.5, and a negative position is set to 0 first.
   */
  void snapshot() {
    if (player == null) return;
    try {
      JSONObject o = new JSONObject();
      MediaItem it = player.getCurrentMediaItem();
      o.put("uri", it == null ? "" : it.mediaId);
      o.put("pos", Math.max(0, player.getCurrentPosition()) / 1000.0);
      // An unknown duration is reported as zero.
      long d = player.getDuration();
      o.put("dur", d > 0 ? d / 1000.0 : 0.0);
      o.put("playing", player.isPlaying());
      o.put("ended", player.getPlaybackState() == Player.STATE_ENDED);
      o.put("rate", player.getPlaybackParameters().speed);
      o.put("idx", player.getCurrentMediaItemIndex());
      o.put("n", player.getMediaItemCount());
      // err is only a flag; the player error itself is not passed on.
      o.put("err", player.getPlayerError() != null);
      o.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING);
      playerState = o.toString();
    } catch (Exception ignored) {
    }
  }

  // The address an intent opens the app at.
  String startUrl(Intent in) {
    if (in == null) return HOME;
    // Each of the three app actions opens HOME with a fixed hash fragment.
    if ("io.github.obvevik.sabeel.LISTEN".equals(in.getAction())) return HOME + "#listen";
    if ("io.github.obvevik.sabeel.QURAN".equals(in.getAction())) return HOME + "#mushaf";
    if ("io.github.obvevik.sabeel.PRAYER_OPEN".equals(in.getAction())) return HOME + "#prayer";
    if (Intent.ACTION_VIEW.equals(in.getAction()) && in.getData() != null) {
      // Only our own addresses, and never an app package link.
      String f = in.getData().toString();
      // Example: a view link to an .aab path on the app's own host still gives HOME.
      return ours(f) && !fileLink(f) ? f : HOME;
    }
    // A SEND that carries a stream goes through takeShared instead, so the address stays HOME.
    if (Intent.ACTION_SEND.equals(in.getAction()) && sharedUris(in).isEmpty()) {
      // Shared text without files is handed to the page in the address.
      String t = in.getStringExtra(Intent.EXTRA_TEXT);
      String s = in.getStringExtra(Intent.EXTRA_SUBJECT);
      // Subject and text are encoded into query parameters, and a missing extra becomes an empty
      // value. Example: subject "a b" becomes title=a%20b.
      return HOME + "?title=" + Uri.encode(s == null ? "" : s)
          + "&text=" + Uri.encode(t == null ? "" : t);
    }
    return HOME;
  }

  // The files shared with the app, from SEND or SEND_MULTIPLE.
  List<Uri> sharedUris(Intent in) {
    // An empty list is returned for a null intent or any other action. takeShared still checks
    // each entry for null.
    List<Uri> out = new ArrayList<>();
    if (in == null) return out;
    if (Intent.ACTION_SEND.equals(in.getAction())) {
      Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM);
      if (u != null) out.add(u);
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) {
      ArrayList<Uri> us = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (us != null) out.addAll(us);
    }
    return out;
  }

  void takeShared(Intent in) {
    List<Uri> uris = sharedUris(in);
    if (uris.isEmpty()) return;
    StringBuilder json = new StringBuilder("[");
    for (Uri u : uris) {
      // Only content URIs are read; file and other schemes are skipped.
      if (u == null || !"content".equals(u.getScheme())) continue;
      // Files from our own provider are skipped.
      if (String.valueOf(u.getAuthority()).startsWith(getPackageName())) continue;
      try {
        String type = getContentResolver().getType(u);
        // A provider that reports no type gets the generic binary type.
        if (type == null) type = "application/octet-stream";
        String name = "file";
        // The name falls back to "file" when the provider returns no row or has no name column.
        try (android.database.Cursor c = getContentResolver().query(u, null, null, null, null)) {
          if (c != null && c.moveToFirst()) {
            int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (i >= 0 && c.getString(i) != null) name = c.getString(i);
          }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // 25 MiB is 26,214,400 bytes. Reading stops at the first 64 KiB chunk that crosses it, so
        // at most the cap plus 65,536 bytes are held, and a file past the cap gets no entry.
        final long cap = 25L * 1024 * 1024;
        try (InputStream stream = getContentResolver().openInputStream(u)) {
          // continue inside try-with-resources still closes the stream. A null stream skips the
          // file.
          if (stream == null) continue;
          byte[] b = new byte[65536];
          long total = 0;
          int n;
          while ((n = stream.read(b)) > 0) {
            buf.write(b, 0, n);
            total += n;
            // Stop reading once past the cap.
            if (total > cap) break;
          }
        }
        // Cut bytes are never passed on as the whole file.
        if (buf.size() > cap) continue;
        // The comma is added only after the first accepted entry, so skipped files leave no gaps
        // in the array.
        if (json.length() > 1) json.append(",");
        // Base64 adds about a third to the size: a file of 3 MiB becomes about 4 MiB of text in
        // the script.
        json
            .append("{\"name\":")
            .append(JSONObject.quote(name))
            .append(",\"type\":")
            .append(JSONObject.quote(type))
            .append(",\"b64\":\"")
            .append(android.util.Base64.encodeToString(buf.toByteArray(), android.util.Base64.NO_WRAP))
            .append("\"}");
      } catch (Exception ignored) {
      }
    }
    // If every file was skipped, "[]" is still stored and sent.
    pendingShare = json.append("]").toString();
    flushShared();
  }

  // Reads a call action from a notification. Returns true when the intent
  // was a call action, whether or not it was accepted.
  boolean takeCall(Intent in) {
    String a = in == null ? null : in.getAction();
    String k = CALL_ANSWER.equals(a) ? "answer"
        : CALL_DECLINE.equals(a) ? "decline"
        : CALL_SHOW.equals(a) ? "show" : null;
    if (k == null) return false;
    // The nonce the notification carried has to be the one the device issued.
    if (!Push.callNonceOk(this, in.getStringExtra("n"))) return true;
    pendingCall = k;
    // The call notification is cancelled for every accepted action.
    Push.cancelCall(this);
    // A decline never brings the screen up.
    if (!"decline".equals(k) && Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    return true;
  }

  // Returns true when the intent named a chat to open.
  boolean openChat(Intent in) {
    // Example: "ab_12" is kept, while "a b" or a 65-character id fails the pattern. Without msg=1
    // the intent then does not count as a chat intent.
    String id = in == null ? null : in.getStringExtra("chat");
    // The id is put into script, so only a plain id shape is accepted.
    if (id != null && id.matches("[A-Za-z0-9_-]{1,64}")) {
      pendingChat = id;
    } else if (in != null && "1".equals(in.getStringExtra("msg"))) {
      // A message alert that names no chat.
      pendingChat = "*";
    } else {
      return false;
    }
    // Sent now if the app's page is showing; otherwise onPageFinished sends it.
    flushChat();
    return true;
  }

  // Only runs on our page; otherwise the chat stays pending until it loads.
  void flushChat() {
    if (pendingChat == null || web == null || !trusted()) return;
    final String id = pendingChat;
    // The pending value is cleared before the script runs, so a second flush cannot send it twice.
    pendingChat = null;
    // Retries until the page has SabeelOpenChat and it succeeds, up to 40 times.
    js(
        "(function(){ var n = 0, go = function(){ "
            + "if (window.SabeelOpenChat && SabeelOpenChat('" + id + "')) return; "
            + "if (n++ < 40) setTimeout(go, 500); }; go(); })()");
  }

  // Only runs on our page; otherwise the files stay pending until it loads.
  void flushShared() {
    // Unlike flushChat, this retry has no limit: it polls every 500 ms until SabeelSharedFiles
    // exists.
    if (pendingShare == null || web == null || !trusted()) return;
    final String j = pendingShare;
    pendingShare = null;
    // Retries until the page has the function.
    js(
        "(function(){ var go = function(){ if (window.SabeelSharedFiles) "
            + "SabeelSharedFiles("
            + j
            + "); else setTimeout(go, 500); }; go(); })()");
  }

  // An intent arriving while the app is already open.
  @Override
  protected void onNewIntent(Intent in) {
    super.onNewIntent(in);
    // The branches are tried in order and at most one runs: app actions, then shared files, a
    // call, a chat, and finally an address.
    if ("io.github.obvevik.sabeel.LISTEN".equals(in.getAction())) {
      // Each app action uses the page's own opener when present and otherwise sets the hash.
      js("window.Sabeel && window.SabeelOpen ? SabeelOpen('listen') : (location.hash = 'listen')");
    } else if ("io.github.obvevik.sabeel.QURAN".equals(in.getAction())) {
      js(
          "window.SB_QURAN && SB_QURAN._init ? SB_QURAN.openMushaf() : "
              + "(window.SabeelOpen ? SabeelOpen('prayer') : (location.hash = 'mushaf'))");
    } else if ("io.github.obvevik.sabeel.PRAYER_OPEN".equals(in.getAction())) {
      js("window.Sabeel && window.SabeelOpen ? SabeelOpen('prayer') : (location.hash = 'prayer')");
    } else if (!sharedUris(in).isEmpty()) {
      takeShared(in);
    } else if (takeCall(in)) {
      // A call opens the chat it came from.
      openChat(in);
      js("window.SabeelCallIntent && SabeelCallIntent()");
    } else if (!openChat(in)) {
      // A view link that ours() rejects also gives HOME and is ignored here.
      String u = startUrl(in);
      // Plain launches leave the current page alone.
      if (!HOME.equals(u)) go(u);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Saves the WebView's back/forward list into the bundle that onCreate passes to restoreState.
    web.saveState(out);
  }

  @Override
  public void onBackPressed() {
    back();
  }

  // The page handles back first; then history; then the app leaves.
  void back() {
    if (web == null) {
      leave();
      return;
    }
    // evaluateJavascript returns the value JSON-encoded, for example as a quoted string, so
    // contains() is used rather than equals().
    web.evaluateJavascript(
        "(function(){try{return window.SabeelBack?SabeelBack():'none'}catch(e){return 'none'}})()",
        v -> {
          if (v != null && v.contains("handled")) return;
          // "root" means the page is at its top level, so the app leaves even if the WebView still
          // has history.
          if (v != null && v.contains("root")) {
            leave();
            return;
          }
          // Any other answer, including 'none' when the page has no SabeelBack or it throws, falls
          // back to the WebView history.
          if (web.canGoBack()) web.goBack();
          else leave();
        });
  }

  // The read runs off the UI thread.
  void readContacts() {
    new Thread(
        () -> {
          // contactsJson is volatile and written on this worker thread, so the page's later
          // contactsData() call sees the new value.
          contactsJson = PhoneBook.readAll(this);
          // The page is told only which kind of read finished; it then pulls the data with
          // contactsData().
          main.post(() -> js("window.SabeelContacts && SabeelContacts('all')"));
        })
        .start();
  }

  boolean contactsGranted() {
    return checkSelfPermission(Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
  }

  volatile String contactsJson = "[]";

  void leave() {
    // moveTaskToBack keeps the activity alive in the background. If the system refuses, the
    // activity finishes instead.
    if (!moveTaskToBack(true)) finish();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_AUDIO) {
      audioPicked(res, data);
      return;
    }
    if (req == REQ_FOLDER) {
      folderPicked(res, data);
      return;
    }
    if (req == REQ_PICK_CONTACT) {
      // A cancelled pick, or one with no data, tells the page 'cancel'.
      Uri u = (res == Activity.RESULT_OK && data != null) ? data.getData() : null;
      if (u == null) {
        js("window.SabeelContacts && SabeelContacts('cancel')");
        return;
      }
      // The picked contact is read off the main thread, the same way as readContacts.
      new Thread(
              () -> {
                contactsJson = PhoneBook.readPicked(this, u);
                main.post(() -> js("window.SabeelContacts && SabeelContacts('pick')"));
              })
          .start();
      return;
    }
    // A REQ_FILES result with no waiting callback is ignored.
    if (req != REQ_FILES || fileCallback == null) return;
    Uri[] result;
    // A multi-select returns its picks in ClipData. A single pick or a cancel goes through
    // parseResult, which gives null when the result is not OK.
    if (res == Activity.RESULT_OK
        && data != null
        && data.getClipData() != null
        && data.getClipData().getItemCount() > 0) {
      ClipData c = data.getClipData();
      result = new Uri[c.getItemCount()];
      for (int i = 0; i < result.length; i++) result[i] = c.getItemAt(i).getUri();
    } else {
      result = WebChromeClient.FileChooserParams.parseResult(res, data);
    }
    fileCallback.onReceiveValue(result);
    // Cleared after answering, so onShowFileChooser does not answer the same callback again.
    fileCallback = null;
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
    // The next queued request starts shortly after this one closes.
    permBusy = false;
    if (!permQ.isEmpty()) {
      // The queued entry goes back through askPerms, so it is answered at once if its permissions
      // were granted in the meantime.
      main.postDelayed(
          () -> {
            Object[] nx = permQ.poll();
            if (nx != null) askPerms((String[]) nx[0], (Integer) nx[1]);
          },
          400);
    }
    // ok needs at least one result and all of them granted. An empty grants array, which an
    // interrupted dialog can return, counts as refused.
    boolean ok = grants.length > 0;
    for (int g : grants) ok &= g == PackageManager.PERMISSION_GRANTED;
    if (req == REQ_PERMS && pendingPermission != null) {
      if (ok) pendingPermission.grant(pendingPermission.getResources());
      else pendingPermission.deny();
      pendingPermission = null;
    }
    // The token is fetched whether or not notifications were allowed.
    if (req == REQ_NOTIFY) fetchToken();
    if (req == REQ_CONTACTS) {
      if (ok) readContacts();
      else js("window.SabeelContacts && SabeelContacts('denied')");
    }
    if (req == REQ_MESH) {
      if (ok) meshGo();
      else js("window.SabeelMeshState && window.SabeelMeshState(false,0,'permission')");
    }
    if (req == REQ_GEO) {
      // For location one granted permission is enough, so coarse alone allows every queued origin.
      boolean any = false;
      for (int g : grants)
        if (g == PackageManager.PERMISSION_GRANTED) any = true;
      for (int i = 0; i < geoCallbacks.size(); i++)
        geoCallbacks.get(i).invoke(geoOrigins.get(i), any, false);
      geoCallbacks.clear();
      geoOrigins.clear();
    }
  }

  // Hands the page the push token, or an empty one when it cannot be had.
  void fetchToken() {
    // The result goes to tokenReceived, which sends an empty token on failure.
    com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(this::tokenReceived);
  }

  // Hands the result of a push token task to the page.
  private void tokenReceived(Task<String> task) {
    // A failed task gives an empty token, and a null result is also sent as empty.
    String tok = task.isSuccessful() ? task.getResult() : "";
    main.post(() -> js("window.SabeelPushToken && window.SabeelPushToken("
        + JSONObject.quote(tok == null ? "" : tok) + ")"));
  }

  // Hands the page each picked file's uri, name, size and duration. The
  // bytes themselves never cross the bridge here.
  void audioPicked(int res, Intent in) {
    JSONArray out = new JSONArray();
    // A cancelled pick still calls the page, with an empty array.
    if (res == Activity.RESULT_OK && in != null) {
      List<Uri> us = new ArrayList<>();
      // Multiple picks come in ClipData, a single pick in getData().
      if (in.getClipData() != null)
        for (int i = 0; i < in.getClipData().getItemCount(); i++)
          us.add(in.getClipData().getItemAt(i).getUri());
      else if (in.getData() != null) us.add(in.getData());
      for (Uri u : us) {
        // A pick whose grant cannot be kept is still listed.
        try {
          getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        try {
          JSONObject o = new JSONObject();
          o.put("uri", u.toString());
          String name = "Audio";
          long size = 0;
          try (android.database.Cursor c =
              getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
              int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
              int si = c.getColumnIndex(OpenableColumns.SIZE);
              // The name defaults to "Audio" and the size to 0 when the provider lacks the column.
              if (ni >= 0) name = c.getString(ni);
              if (si >= 0) size = c.getLong(si);
            }
          }
          o.put("name", name);
          o.put("size", size);
          double dur = 0;
          MediaMetadataRetriever mr = new MediaMetadataRetriever();
          try {
            mr.setDataSource(this, u);
            String ms = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds: "185000" becomes 185.0 seconds. Media that
            // cannot be read leaves 0.
            if (ms != null) dur = Long.parseLong(ms) / 1000.0;
          } catch (Exception ignored) {
          } finally {
            try {
              // The retriever is released in every case, even after a failed read.
              mr.release();
            } catch (Exception ignored) {
            }
          }
          o.put("dur", dur);
          out.put(o);
        } catch (Exception ignored) {
        }
      }
    }
    js("window.SabeelListenPicked && window.SabeelListenPicked(" + out.toString() + ")");
  }

  // A picked folder is kept and scanned; a cancelled pick answers null.
  void folderPicked(int res, Intent in) {
    if (res != Activity.RESULT_OK || in == null || in.getData() == null) {
      js("window.SabeelListenFolder && window.SabeelListenFolder(null)");
      return;
    }
    Uri tree = in.getData();
    try {
      // The read grant is made persistable so listenRescan can scan the same tree later. A failure
      // here does not stop the scan.
      getContentResolver()
          .takePersistableUriPermission(
              tree,
              Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (Exception ignored) {
    }
    scanTreeLater(tree);
  }

  // Walks the folder off the UI thread.
  void scanTreeLater(Uri tree) {
    new Thread(
            () -> {
              String out = scanTree(tree);
              main.post(
                  () -> js("window.SabeelListenFolder && window.SabeelListenFolder(" + out + ")"));
            })
        .start();
  }

  String scanTree(Uri tree) {
    JSONObject res = new JSONObject();
    try {
      // The tree URI's own document id is the root, and its display name becomes the folder name
      // ("Folder" if none).
      String treeDoc = DocumentsContract.getTreeDocumentId(tree);
      Uri rootDoc = DocumentsContract.buildDocumentUriUsingTree(tree, treeDoc);
      String root = "Folder";
      try (android.database.Cursor c =
          getContentResolver()
              .query(
                  rootDoc,
                  new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                  null,
                  null,
                  null)) {
        if (c != null && c.moveToFirst()) root = c.getString(0);
      }
      JSONArray out = new JSONArray();
      // walkTree fills out in place, starting at depth 0 with an empty prefix.
      walkTree(tree, treeDoc, "", out, 0);
      res.put("tree", tree.toString());
      res.put("name", root);
      res.put("files", out);
    } catch (Exception e) {
      try {
        // The page still gets an answer, with the error in it.
        res.put("tree", tree.toString());
        res.put("err", String.valueOf(e.getMessage()));
        res.put("files", new JSONArray());
      } catch (Exception ignored) {
      }
    }
    return res.toString();
  }

  // Collects audio and video files, up to 3000 of them and six folders deep.
  // Hidden entries are skipped.
  void walkTree(Uri tree, String doc, String prefix, JSONArray out, int depth) {
    // The cap is checked on entry and before each row, so recursion ends soon after 3000 files are
    // collected.
    if (out.length() >= 3000) return;
    Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc);
    String[] cols = {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_SIZE
    };
    try (android.database.Cursor c = getContentResolver().query(kids, cols, null, null, null)) {
      if (c == null) return;
      while (c.moveToNext() && out.length() < 3000) {
        String id = c.getString(0);
        String name = c.getString(1);
        String mime = c.getString(2);
        // A null size becomes 0.
        long size = c.isNull(3) ? 0 : c.getLong(3);
        // Rows without a name, and any file or folder whose name starts with a dot, are skipped.
        if (name == null || name.startsWith(".")) continue;
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          // Folders extend the prefix: a track in Album/Disc 1 gets rel "Album/Disc 1/track.mp3".
          // At depth 6, subfolders are no longer entered.
          if (depth < 6) walkTree(tree, id, prefix + name + "/", out, depth + 1);
          continue;
        }
        boolean media = mime != null && (mime.startsWith("audio/") || mime.startsWith("video/"));
        // A file whose MIME type is not audio or video is kept only if its lowercased name ends in
        // one of the listed media extensions.
        if (!media && !name.toLowerCase().matches(".*\\.(mp3|m4a|m4b|aac|wav|ogg|oga|opus|flac|wma|amr|3gp|mp4|m4v|mov|webm|mkv|avi)$"))
          continue;
        JSONObject o = new JSONObject();
        // Each file's uri is a document URI under the same tree, so the persisted tree grant
        // covers it.
        o.put("uri", DocumentsContract.buildDocumentUriUsingTree(tree, id).toString());
        o.put("name", name);
        o.put("rel", prefix + name);
        o.put("size", size);
        out.put(o);
      }
    } catch (Exception ignored) {
    }
  }

  String[] meshPerms() {
    // API 33 and up asks for nearby Wi-Fi instead of fine location. API 31 and 32 ask for the
    // three Bluetooth permissions plus fine location, and older releases ask for fine location
    // only.
    if (Build.VERSION.SDK_INT >= 33) {
      return new String[] {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.NEARBY_WIFI_DEVICES
      };
    }
    if (Build.VERSION.SDK_INT >= 31) {
      return new String[] {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
      };
    }
    return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
  }

  void meshGo() {
    // The Mesh reports through a callback whose script is posted to the main thread and run
    // through js(), so it is dropped when the page fails trusted().
    if (mesh == null)
      mesh = new Mesh(this, f -> main.post(() -> js(f)));
    mesh.start(meshUser);
  }

  // Turns the page's accept list into a picker intent. Extensions are
  // mapped to MIME types through the platform's table; an unknown one or
  // */* allows any file.
  static Intent chooserIntent(WebChromeClient.FileChooserParams p) {
    List<String> mimes = new ArrayList<>();
    boolean any = false;
    String[] accept = p.getAcceptTypes();
    if (accept != null) {
      for (String entry : accept) {
        // Each accept entry may hold several comma-separated items, which are trimmed and
        // lowercased.
        for (String t : entry.split(",")) {
          t = t.trim().toLowerCase();
          if (t.isEmpty()) continue;
          String m = t;
          if (t.startsWith(".")) {
            // The extension is looked up without its dot. An unknown extension gives null and so
            // allows any file.
            m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.substring(1));
          }
          if (m == null || m.equals("*/*")) {
            any = true;
            continue;
          }
          if (!mimes.contains(m)) mimes.add(m);
          // Some pickers label ZIP archives with the older MIME type.
          if (t.equals(".zip") && !mimes.contains("application/x-zip-compressed"))
            mimes.add("application/x-zip-compressed");
        }
      }
    }
    boolean multi = p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    // Only images and videos go to the photo picker.
    boolean imagesOnly = !any && !mimes.isEmpty();
    // A single type that is neither image nor video sends the request to the general picker.
    for (String m : mimes) if (!(m.startsWith("image/") || m.startsWith("video/"))) imagesOnly = false;
    if (imagesOnly && Build.VERSION.SDK_INT >= 33) {
      Intent photo = new Intent(MediaStore.ACTION_PICK_IMAGES);
      boolean im = false, vi = false;
      for (String m : mimes) if (m.startsWith("image/")) im = true; else vi = true;
      if (im && !vi) photo.setType("image/*");
      else if (vi && !im) photo.setType("video/*");
      if (multi)
        try {
          // The multi-select limit is the smaller of 20 and the system maximum. An error leaves
          // the picker's default.
          photo.putExtra(
              MediaStore.EXTRA_PICK_IMAGES_MAX,
              Math.min(20, MediaStore.getPickImagesMaxLimit()));
        } catch (Exception ignored) {
        }
      return photo;
    }
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    if (any || mimes.isEmpty()) {
      i.setType("*/*");
    } else if (mimes.size() == 1) {
      // One specific MIME type.
      i.setType(mimes.get(0));
    } else {
      // Several specific MIME types go in EXTRA_MIME_TYPES.
      i.setType("*/*");
      i.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
    }
    if (multi) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    return i;
  }

  void pkAnswer(String id, boolean ok, String response) {
    // id and response are quoted as JSON strings, and ok is written as a bare true or false, so
    // the page receives (string, boolean, string).
    js("window.SabeelPkAnswer&&SabeelPkAnswer(" + JSONObject.quote(id) + "," + ok + "," + JSONObject.quote(response) + ")");
  }

  /**
   * Each method runs on the WebView's bridge thread, not the main thread. Methods that touch
   * views, the window or the player post to main, and slow results return through js() rather than
   * as a return value.
   */
  class Bridge {
    // The build's flavour and version, for our page only.
    @JavascriptInterface
    public String flavor() {
      return trusted() ? BuildConfig.FLAVOR : "";
    }

    @JavascriptInterface
    public String version() {
      return trusted() ? BuildConfig.VERSION_NAME : "";
    }

    @JavascriptInterface
    public boolean pkNative() {
      // True only on the build flavour that passkey() serves.
      return trusted() && BuildConfig.FLAVOR.equals("marsa");
    }

    // Native passkey requests, on the marsa build only.
    @JavascriptInterface
    public void passkey(String id, String option, String kind) {
      if (!trusted() || !BuildConfig.FLAVOR.equals("marsa")) return;
      main.post(() -> {
        // The page may have changed since the call was made.
        if (!trusted()) return;
        // NativePasskey gets pkAnswer as its reply path, so answers return through js() and are
        // dropped if the page has changed.
        if (pk == null) pk = new NativePasskey(MainActivity.this, main, MainActivity.this::pkAnswer);
        pk.start(id, option, kind);
      });
    }

    @JavascriptInterface
    public void passkeyCancel(String id) {
      if (!trusted()) return;
      main.post(() -> {
        if (pk != null) pk.cancel(id);
      });
    }

    @JavascriptInterface
    public boolean moveOk() {
      return trusted();
    }

    @JavascriptInterface
    public boolean fileTypesOk() {
      return trusted();
    }


    // The call action a notification opened the app with, handed over once.
    @JavascriptInterface
    public String callIntent() {
      if (!trusted()) return "";
      // pendingCall is static, so the action survives the activity being recreated in the same
      // process.
      String c = pendingCall;
      pendingCall = "";
      return c;
    }

    // The page calls this once a call is connected, so the ringing stops.
    @JavascriptInterface
    public void callRingStop() {
      if (!trusted()) return;
      // Cancels the call notification through Push.
      Push.cancelCall(MainActivity.this);
    }

    // Blocks or allows screen captures of the window.
    @JavascriptInterface
    public void secure(boolean on) {
      if (!trusted()) return;
      main.post(
          () -> {
            // FLAG_SECURE also blanks the window in the recent-apps view and blocks system
            // screenshots while set.
            if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
          });
    }

    // The mobile country code of the current network. Empty when it cannot
    // be read.
    @JavascriptInterface
    public String networkMcc() {
      if (!trusted()) return "";
      try {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getNetworkOperator();
        // The operator string starts with the three-digit country code: "12345" gives "123".
        // Shorter or missing values give "".
        if (op != null && op.length() >= 3) return op.substring(0, 3);
      } catch (Exception ignored) {
      }
      return "";

    }

    // Whether screenshots can be detected.
    @JavascriptInterface
    public boolean shotsOk() {
      // Matches the API 34 check in onStart, where the screenshot callback is registered.
      return trusted() && Build.VERSION.SDK_INT >= 34;
    }

    @JavascriptInterface
    public void immersive(boolean on) {
      if (!trusted()) return;
      main.post(
          () -> {
            WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (on) {
              // A swipe at a screen edge shows the hidden bars for a moment without ending
              // immersive mode.
              c.setSystemBarsBehavior(
                  WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
              c.hide(WindowInsetsCompat.Type.systemBars());
            } else {
              c.show(WindowInsetsCompat.Type.systemBars());
            }
          });
    }

    // Keeps the screen on, or lets it sleep again.
    @JavascriptInterface
    public void keepAwake(boolean on) {
      if (!trusted()) return;
      main.post(
          () -> {
            if (on)
              getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          });
    }

    // Whether prayer reminders may silence the device.
    @JavascriptInterface
    public boolean quietOk() {
      return trusted() && Prayer.quietOk(MainActivity.this);
    }

    // Opens the system screen for Do Not Disturb access.
    @JavascriptInterface
    public void quietAsk() {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              startActivity(
                  new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } catch (Exception ignored) {
            }
          });
    }

    // Pins the app to the screen, only when the page asks.
    @JavascriptInterface
    public void lockTask(boolean on) {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              // startLockTask may ask the user to confirm pinning; any failure is ignored.
              if (on) startLockTask();
              else stopLockTask();
            } catch (Exception ignored) {
            }
          });
    }

    @JavascriptInterface
    public boolean lockTaskOn() {
      if (!trusted()) return false;
      try {
        android.app.ActivityManager am =
            (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Any lock-task mode, pinned or locked, counts as on.
        return am != null && am.getLockTaskModeState() != android.app.ActivityManager.LOCK_TASK_MODE_NONE;
      } catch (Exception e) {
        return false;
      }
    }

    // Opens this app's page in the system settings.
    @JavascriptInterface
    public void openAppSettings() {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              startActivity(
                  new Intent(
                      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                      Uri.fromParts("package", getPackageName(), null)));
            } catch (Exception ignored) {
            }
          });
    }

    // The page reports that it has begun moving itself, so the fallback
    // move is not needed.
    @JavascriptInterface
    public void moveStarted() {
      if (!trusted()) return;
      // Read by the 12-second fallback check posted from onPageFinished. Once set, it stays set
      // for this instance.
      moveSignal = true;
    }

    // Called by the cleanup load once caches are gone.
    @JavascriptInterface
    public void guardCleaned() {
      if (!trusted()) return;
      main.post(
          () -> {
            // The flag is written before the next load, so onCreate does not take the cleanup
            // branch again.
            getSharedPreferences("guard", MODE_PRIVATE).edit().putBoolean("clean1", true).apply();
            // Carry on to where the app was meant to start.
            go(guardStart != null ? guardStart : HOME);
          });
    }

    @JavascriptInterface
    public String codeCheck() {
      // Answers "on" only when the guard was built and the page passes trusted().
      if (!trusted() || guard == null) return "";
      return "on";
    }

    @JavascriptInterface
    public boolean screenShotOk() {
      // Matches the API 26 requirement of PixelCopy, which screenShot() uses.
      return trusted() && Build.VERSION.SDK_INT >= 26;
    }

    // Copies the window into a JPEG data address for the page; empty on
    // failure.
    @JavascriptInterface
    public void screenShot() {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              if (Build.VERSION.SDK_INT < 26) {
                js("window.SabeelShot && SabeelShot('')");
                return;
              }
              android.view.View root = getWindow().getDecorView();
              int w = root.getWidth(), h = root.getHeight();
              // Before layout the decor view has no size, so the page gets an empty string.
              if (w <= 0 || h <= 0) {
                js("window.SabeelShot && SabeelShot('')");
                return;
              }
              Bitmap bmp =
                  Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
              // PixelCopy reads the window surface into bmp and calls back on the main handler
              // with a status code.
              android.view.PixelCopy.request(
                  getWindow(),
                  bmp,
                  r -> {
                    String out = "";
                    if (r == android.view.PixelCopy.SUCCESS) {
                      // Scaled so the longer side is at most 720 pixels.
                      float s = Math.min(1f, 720f / Math.max(w, h));
                      Bitmap sm =
                          Bitmap.createScaledBitmap(
                              bmp, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
                      ByteArrayOutputStream bo = new ByteArrayOutputStream();
                      // Compressed as JPEG at quality 70.
                      sm.compress(Bitmap.CompressFormat.JPEG, 70, bo);
                      out =
                          "data:image/jpeg;base64,"
                              + android.util.Base64.encodeToString(
                                  bo.toByteArray(), android.util.Base64.NO_WRAP);
                    }
                    js("window.SabeelShot && SabeelShot(" + JSONObject.quote(out) + ")");
                  },
                  main);
            } catch (Exception e) {
              js("window.SabeelShot && SabeelShot('')");
            }
          });
    }

    @JavascriptInterface
    public boolean callAudioOk() {
      return trusted();
    }

    // Whether the ringer is anything but normal.
    @JavascriptInterface
    public boolean ringerSilent() {
      // Both vibrate and silent return true; a failure returns false.
      if (!trusted()) return false;
      try {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
      } catch (Exception e) {
        return false;
      }
    }

    // Switches the audio into call mode, or back to normal.
    @JavascriptInterface
    public void callAudio(boolean on) {
      if (!trusted()) return;
      // inCall is set on the bridge thread right away, before the posted audio work, and onStop
      // reads it.
      inCall = on;
      // Ending a call also stops the activity showing over the lock screen.
      if (!on) main.post(() -> lockShow(false));
      main.post(
          () -> {
            try {
              AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
              if (on) {
                // Communication mode routes audio along the voice-call path.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Volume keys act on the call stream during a call.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
              }
              else {
                // From API 31 a single call clears the chosen route. Older releases turn off the
                // speaker and Bluetooth SCO one by one.
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                else {
                  am.setSpeakerphoneOn(false);
                  am.stopBluetoothSco();
                  am.setBluetoothScoOn(false);
                }
                am.setMode(AudioManager.MODE_NORMAL);
                // Volume keys go back to the default stream.
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                // The proximity lock is released whenever call audio is switched off.
                callProx(false);
              }
            } catch (Exception ignored) {
            }
          });
    }

    // Where the call audio can be routed, and which route is on.
    @JavascriptInterface
    public String callRoutes() {
      if (!trusted()) return "";
      JSONArray out = new JSONArray();
      try {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Below API 31 the list always holds entries with ids "earpiece" and "speaker", plus
        // "bluetooth" when SCO is available; these are the ids callRoute accepts on those
        // releases.
        if (Build.VERSION.SDK_INT >= 31) {
          AudioDeviceInfo on = am.getCommunicationDevice();
          for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
            String kind;
            switch (d.getType()) {
              case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                kind = "speaker";
                break;
              case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                kind = "earpiece";
                break;
              case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
              case AudioDeviceInfo.TYPE_BLE_HEADSET:
                kind = "bluetooth";
                break;
              case AudioDeviceInfo.TYPE_WIRED_HEADSET:
              case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
              case AudioDeviceInfo.TYPE_USB_HEADSET:
                kind = "wired";
                break;
              default:
                kind = "other";
            }
            JSONObject o = new JSONObject();
            // On API 31 and up each id is the device's numeric id as text, which callRoute matches
            // against the devices available at that moment.
            o.put("id", String.valueOf(d.getId()));
            o.put("kind", kind);
            o.put("name", String.valueOf(d.getProductName()));
            o.put("on", on != null && on.getId() == d.getId());
            out.put(o);
          }
        } else {
          boolean sp = am.isSpeakerphoneOn();
          boolean bt = am.isBluetoothScoOn();
          JSONObject e = new JSONObject();
          e.put("id", "earpiece");
          // On older releases a wired headset is reported under the earpiece entry's kind, since
          // that API has no separate device.
          e.put("kind", am.isWiredHeadsetOn() ? "wired" : "earpiece");
          e.put("name", "");
          // The earpiece counts as on when neither the speaker nor SCO is on.
          e.put("on", !sp && !bt);
          out.put(e);
          JSONObject s = new JSONObject();
          s.put("id", "speaker");
          s.put("kind", "speaker");
          s.put("name", "");
          s.put("on", sp);
          out.put(s);
          if (am.isBluetoothScoAvailableOffCall()) {
            JSONObject b = new JSONObject();
            b.put("id", "bluetooth");
            b.put("kind", "bluetooth");
            b.put("name", "");
            b.put("on", bt);
            out.put(b);
          }
        }
      } catch (Exception ignored) {
      }
      return out.toString();
    }

    @JavascriptInterface
    public void callRoute(String id) {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
              // On API 31 and up, an id that matches no current device does nothing.
              if (Build.VERSION.SDK_INT >= 31) {
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                  if (String.valueOf(d.getId()).equals(id)) {
                    am.setCommunicationDevice(d);
                    return;
                  }
                }
              } else {
                // Below API 31 the speaker is on for "speaker" and off for anything else, and SCO
                // starts only for "bluetooth".
                am.setSpeakerphoneOn("speaker".equals(id));
                if ("bluetooth".equals(id)) {
                  am.startBluetoothSco();
                  am.setBluetoothScoOn(true);
                } else {
                  am.stopBluetoothSco();
                  am.setBluetoothScoOn(false);
                }
              }
            } catch (Exception ignored) {
            }
          });
    }

    // Turns the proximity screen-off on or off for a call.
    @JavascriptInterface
    public void callProximity(boolean on) {
      if (!trusted()) return;
      main.post(() -> callProx(on));
    }

    @JavascriptInterface
    public void pushEnable() {
      if (!trusted()) return;
      main.post(
          () -> {
            // Below API 33, or with the permission held, the token is fetched at once. Otherwise
            // it is fetched after the dialog, whatever the answer.
            if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
              askPerms(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            } else fetchToken();
          });
    }

    // Restore data kept in Block Store.
    @JavascriptInterface
    public boolean restoreAvailable() {
      return trusted();
    }

    @JavascriptInterface
    public void restoreSave(String data) {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              com.google.android.gms.auth.blockstore.BlockstoreClient c =
                  com.google.android.gms.auth.blockstore.Blockstore.getClient(MainActivity.this);
              // The limit counts UTF-8 bytes: 4000 one-byte characters pass, while 2001 two-byte
              // characters (4002 bytes) do not.
              byte[] bytes = (data == null ? "" : data).getBytes(java.nio.charset.StandardCharsets.UTF_8);
              // Larger payloads are not stored.
              if (bytes.length > 4000) {
                return;
              }
              c.isEndToEndEncryptionAvailable()
                  .addOnCompleteListener(
                      t -> {
                        // A failed or negative check means the bytes are kept on the device only.
                        boolean e2ee = t.isSuccessful() && Boolean.TRUE.equals(t.getResult());
                        c.storeBytes(new com.google.android.gms.auth.blockstore.StoreBytesData.Builder()
                            .setBytes(bytes)
                            .setKey(RESTORE_KEY)
                            // Backed up to the cloud only when end-to-end encrypted.
                            .setShouldBackupToCloud(e2ee)
                            .build());
                      });
            } catch (Exception ignored) {
            }
          });
    }


    @JavascriptInterface
    public void restoreRead() {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              com.google.android.gms.auth.blockstore.RetrieveBytesRequest req =
                  new com.google.android.gms.auth.blockstore.RetrieveBytesRequest.Builder()
                      .setKeys(java.util.Collections.singletonList(RESTORE_KEY))
                      .build();
              com.google.android.gms.auth.blockstore.Blockstore.getClient(MainActivity.this)
                  .retrieveBytes(req)
                  .addOnCompleteListener(
                      t -> {
                        // A missing key, a failed task or any read error all answer with an empty
                        // string.
                        String out = "";
                        try {
                          if (t.isSuccessful() && t.getResult() != null) {
                            java.util.Map<String, com.google.android.gms.auth.blockstore.RetrieveBytesResponse
                                    .BlockstoreData> m = t.getResult().getBlockstoreDataMap();
                            if (m.containsKey(RESTORE_KEY))
                              out = new String(
                                  m.get(RESTORE_KEY).getBytes(), java.nio.charset.StandardCharsets.UTF_8);
                          }
                        } catch (Exception ignored) {
                        }
                        js("window.SabeelRestore && window.SabeelRestore(" + JSONObject.quote(out) + ")");
                      });
            } catch (Exception e) {
              js("window.SabeelRestore && window.SabeelRestore('')");
            }
          });
    }


    @JavascriptInterface
    public void restoreClear() {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              com.google.android.gms.auth.blockstore.Blockstore.getClient(MainActivity.this)
                  .deleteBytes(
                      new com.google.android.gms.auth.blockstore.DeleteBytesRequest.Builder()
                          .setKeys(java.util.Collections.singletonList(RESTORE_KEY))
                          .build());
            } catch (Exception ignored) {
            }
          });
    }

    // The nearby mesh.
    @JavascriptInterface
    public boolean meshAvailable() {
      return trusted();
    }

    @JavascriptInterface
    public void meshStart(String user) {
      if (!trusted()) return;
      main.post(
          () -> {
            // The user is stored before the permission check, so the REQ_MESH result path can
            // start the mesh with it.
            meshUser = user;
            List<String> missing = new ArrayList<>();
            for (String p : meshPerms())
              if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            if (missing.isEmpty()) meshGo();
            else askPerms(missing.toArray(new String[0]), REQ_MESH);
          });
    }

    @JavascriptInterface
    public void meshStop() {
      if (!trusted()) return;
      main.post(
          () -> {
            // Stop and send do nothing until meshGo has created the mesh.
            if (mesh != null) mesh.stop();
          });
    }

    @JavascriptInterface
    public void meshSend(String frame, String payload) {
      if (!trusted()) return;
      main.post(
          () -> {
            if (mesh != null) mesh.send(frame, payload);
          });
    }

    @JavascriptInterface
    public String notifyKey() {
      return trusted() ? Push.notifyPub(MainActivity.this) : "";
    }

    @JavascriptInterface
    public boolean contactsAvailable() {
      return trusted();
    }

    @JavascriptInterface
    public boolean watchOk() {
      return trusted();
    }

    // Polled by the page. Also (re)starts every watch link.
    @JavascriptInterface
    public String watchState() {
      // An untrusted page gets an empty object rather than an empty string.
      if (!trusted()) return "{}";
      Watch.start(MainActivity.this);
      WearLink.start(MainActivity.this);
      HuaweiLink.start(MainActivity.this);
      return Watch.stateAll(MainActivity.this);
    }

    @JavascriptInterface
    public void watchPair(String device) {
      if (!trusted()) return;
      main.post(() -> {
        // Any device value other than the two named ones pairs the default Watch link.
        if ("wear".equals(device)) WearLink.pair(MainActivity.this);
        else if ("huawei".equals(device)) HuaweiLink.pair(MainActivity.this);
        else Watch.pair(MainActivity.this);
      });
    }

    @JavascriptInterface
    public void watchConfirm(String device, boolean on) {
      if (!trusted()) return;
      main.post(() -> {
        if ("wear".equals(device)) WearLink.confirm(on);
        else Watch.confirm(on);
      });
    }

    @JavascriptInterface
    public void watchUnlink(String device) {
      if (!trusted()) return;
      main.post(() -> {
        if ("wear".equals(device)) WearLink.unlink(MainActivity.this);
        else if ("huawei".equals(device)) HuaweiLink.unlink(MainActivity.this);
        else Watch.unlink(MainActivity.this);
      });
    }

    // Sends a message to every linked watch, up to 12000 characters.
    @JavascriptInterface
    public void watchSend(String json) {
      if (!trusted() || json == null || json.length() > 12000) return;
      main.post(() -> {
        // The same JSON goes to each link that is currently linked.
        if (Watch.linked(MainActivity.this)) Watch.seal(MainActivity.this, json);
        if (WearLink.linked(MainActivity.this)) WearLink.seal(MainActivity.this, json);
        if (HuaweiLink.linked(MainActivity.this)) HuaweiLink.seal(MainActivity.this, json);
      });
    }

    // Whatever is waiting from the watches, all links together.
    @JavascriptInterface
    public String watchTake() {
      if (!trusted()) return "[]";
      try {
        // Watch items come first, then WearLink, then HuaweiLink. Any parse error answers "[]".
        JSONArray a = new JSONArray(Watch.takeWaiting(MainActivity.this));
        JSONArray w = new JSONArray(WearLink.takeWaiting(MainActivity.this));
        JSONArray h = new JSONArray(HuaweiLink.takeWaiting(MainActivity.this));
        for (int i = 0; i < w.length(); i++) a.put(w.get(i));
        for (int i = 0; i < h.length(); i++) a.put(h.get(i));
        return a.toString();
      } catch (Exception e) {
        return "[]";
      }
    }

    @JavascriptInterface
    public boolean contactsAllowed() {
      return trusted() && contactsGranted();
    }

    // The whole address book, asking for the permission when needed.
    @JavascriptInterface
    public void contactsAll() {
      if (!trusted()) return;
      main.post(
          () -> {
            // With the permission held the book is read at once. Otherwise the REQ_CONTACTS result
            // reads it or reports 'denied'.
            if (contactsGranted()) readContacts();
            else askPerms(new String[] {Manifest.permission.READ_CONTACTS}, REQ_CONTACTS);
          });
    }

    // One contact, chosen in the system picker.
    @JavascriptInterface
    public void contactsPick() {
      if (!trusted()) return;
      main.post(
          () -> {
            // The picker lists phone entries, and its result is handled under REQ_PICK_CONTACT in
            // onActivityResult.
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            try {
              startActivityForResult(i, REQ_PICK_CONTACT);
            } catch (ActivityNotFoundException e) {
              js("window.SabeelContacts && SabeelContacts('cancel')");
            }
          });
    }

    // Read once, then cleared.
    @JavascriptInterface
    public String contactsData() {
      if (!trusted()) return "";
      String r = contactsJson;
      contactsJson = "[]";
      return r;
    }


    // Stores the values push acknowledgements need.
    @JavascriptInterface
    public void pushAck(String json) {
      if (!trusted()) return;
      try {
        // Missing fields are stored as empty strings, because optString defaults to "". Malformed
        // JSON changes nothing.
        JSONObject o = new JSONObject(json);
        getSharedPreferences("push", MODE_PRIVATE)
            .edit()
            .putString("ak_u", o.optString("u"))
            .putString("ak_d", o.optString("d"))
            .putString("ak_k", o.optString("k"))
            .putString("ak_api", o.optString("api"))
            .apply();
      } catch (Exception ignored) {
      }
    }

    // Stores the names notifications show.
    @JavascriptInterface
    public void pushNames(String json) {
      if (!trusted()) return;
      // The text is stored as given, without parsing; null is stored as "".
      getSharedPreferences("push", MODE_PRIVATE).edit().putString("names", json == null ? "" : json).apply();
    }

    @JavascriptInterface
    public void buzz(String fp, boolean ring) {
      if (!trusted()) return;
      main.post(
          () -> {
            // With ring false, only the vibration runs.
            if (ring) Push.showPing(MainActivity.this, fp);
            Push.buzz(MainActivity.this);
          });
    }

    @JavascriptInterface
    public void pushClear() {
      if (!trusted()) return;
      main.post(() -> Push.clear(MainActivity.this));
    }

    // Listen mode: audio and video files from the device.
    @JavascriptInterface
    public boolean listenAvailable() {
      return trusted();
    }

    @JavascriptInterface
    public void listenPick() {
      if (!trusted()) return;
      main.post(
          () -> {
            Intent i =
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"audio/*", "video/*"})
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    // A read grant that can be kept across restarts.
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
              startActivityForResult(i, REQ_AUDIO);
            } catch (ActivityNotFoundException e) {
              js("window.SabeelListenPicked && window.SabeelListenPicked([])");
            }
          });
    }

    // A whole folder, scanned for media.
    @JavascriptInterface
    public void listenPickFolder() {
      if (!trusted()) return;
      main.post(
          () -> {
            Intent i =
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
              startActivityForResult(i, REQ_FOLDER);
            } catch (ActivityNotFoundException e) {
              js("window.SabeelListenFolder && window.SabeelListenFolder(null)");
            }
          });
    }

    // Scans a kept folder again.
    @JavascriptInterface
    public void listenRescan(String tree) {
      if (!trusted()) return;
      try {
        // The scan runs on its own worker thread through scanTreeLater and answers through
        // SabeelListenFolder, the same as a fresh pick.
        scanTreeLater(Uri.parse(tree));
      } catch (Exception ignored) {
      }
    }

    @JavascriptInterface
    public void listenPlay(String file, String title, double at, boolean play) {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player == null) return;
            MediaItem cur = player.getCurrentMediaItem();
            // The item is replaced only when a different file is asked for, so calling again for
            // the playing file keeps its position.
            if (cur == null || !file.equals(cur.mediaId)) {
              // A negative position resumes from the one saved for this file.
              long pos =
                  at >= 0
                      ? (long) (at * 1000)
                      : getSharedPreferences("listen", MODE_PRIVATE).getLong("pos:" + file, 0);
              player.setMediaItem(PlaybackService.item(file, title), pos);
              player.prepare();
            }
            // With play false the file is only loaded and positioned.
            if (play) player.play();
            snapshot();
          });
    }

    @JavascriptInterface
    public void listenToggle() {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else {
              // An ended item starts again from the beginning.
              if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
              player.play();
            }
            snapshot();
          });
    }

    @JavascriptInterface
    public void listenPause() {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player != null) player.pause();
          });
    }

    @JavascriptInterface
    public void listenSeek(double at) {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player != null) {
              // Seconds become milliseconds by truncation: 3.9999 seconds seeks to 3999 ms.
              player.seekTo((long) (at * 1000));
              snapshot();
            }
          });
    }

    @JavascriptInterface
    public void listenSkip(double seconds) {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player != null) {
              // Example: at 5000 ms, skipping -10 seconds would give -5000, so the seek goes to 0.
              // There is no upper bound here.
              player.seekTo(Math.max(0, player.getCurrentPosition() + (long) (seconds * 1000)));
              snapshot();
            }
          });
    }

    @JavascriptInterface
    public void listenRate(double r) {
      if (!trusted()) return;
      main.post(
          () -> {
            // The rate is passed as speed; pitch stays at its default.
            if (player != null) player.setPlaybackParameters(new PlaybackParameters((float) r));
          });
    }

    // Answered from the last snapshot.
    @JavascriptInterface
    public String listenState() {
      return trusted() ? playerState : "";
    }

    // Qur'an recitation through the same player.
    @JavascriptInterface
    public boolean quranAvailable() {
      return trusted();
    }

    @JavascriptInterface
    public void quranPlay(String json, int at) {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player == null) return;
            try {
              // Each element needs "u", while "t" and "a" may be missing and become "". A missing
              // "u" throws, and the whole list is dropped.
              JSONArray a = new JSONArray(json);
              List<MediaItem> items = new ArrayList<>();
              for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                items.add(
                    PlaybackService.quranItem(o.getString("u"), o.optString("t"), o.optString("a")));
              }
              if (items.isEmpty()) return;
              // The whole list replaces what was playing, starting at the
              // requested item.
              int start = Math.max(0, Math.min(at, items.size() - 1));
              player.setMediaItems(items, start, 0);
              player.prepare();
              player.play();
              snapshot();
            } catch (Exception ignored) {
            }
          });
    }


    @JavascriptInterface
    public void quranStop() {
      if (!trusted()) return;
      main.post(
          () -> {
            if (player == null) return;
            // Only stops recitation, never an audiobook.
            if (PlaybackService.isQuran(player.getCurrentMediaItem())) {
              player.stop();
              player.clearMediaItems();
            }
            snapshot();
          });
    }

    @JavascriptInterface
    public String listenPositions() {
      if (!trusted()) return "";
      try {
        SharedPreferences p = getSharedPreferences("listen", MODE_PRIVATE);
        JSONObject o = new JSONObject();
        // Each "pos:<uri>" key gives one entry keyed by the URI. Its dur, done and at come from
        // sibling keys with the same URI and default to 0 or false.
        for (String k : p.getAll().keySet()) {
          if (!k.startsWith("pos:")) continue;
          String uri = k.substring(4);
          JSONObject r = new JSONObject();
          // Stored milliseconds become seconds, while "at" is passed through as stored.
          r.put("pos", p.getLong(k, 0) / 1000.0);
          r.put("dur", p.getLong("dur:" + uri, 0) / 1000.0);
          r.put("done", p.getBoolean("done:" + uri, false));
          r.put("at", p.getLong("at:" + uri, 0));
          o.put(uri, r);
        }
        return o.toString();
      } catch (Exception e) {
        return "{}";
      }
    }

    // Prayer reminders.
    @JavascriptInterface
    public boolean prayerAvailable() {
      return trusted();
    }

    // Replaces the whole schedule.
    @JavascriptInterface
    public void prayerSet(String json) {
      if (!trusted()) return;
      try {
        JSONObject o = new JSONObject(json);
        // The channel names and tone are stored for when the alarms fire.
        SharedPreferences sp = getSharedPreferences("prayer", MODE_PRIVATE);
        // Channel texts fall back to fixed English strings when absent.
        sp.edit()
            .putString("channel", o.optString("channel", "Prayer times"))
            .putString("channelInfo", o.optString("channelInfo", "A quiet reminder at each prayer"))
            .putString("channelSilent", o.optString("channelSilent", "Prayer times, silent"))
            .putString(
                "tone",
                !o.has("tone") || "silent".equals(o.optString("tone")) ? "silent" : "sabeel")
            .apply();
        JSONArray list = o.optJSONArray("list");
        // A missing list replaces the schedule with an empty one.
        Prayer.set(MainActivity.this, list == null ? "[]" : list.toString());
      } catch (Exception ignored) {
      }
      // Asks for notifications at most once a day.
      main.post(
          () -> {
            if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
              SharedPreferences sp = getSharedPreferences("prayer", MODE_PRIVATE);
              long now = System.currentTimeMillis();
              // 24 × 60 × 60 × 1000 = 86,400,000 ms. The time is stored before the dialog, so a
              // refused dialog is not shown again within that day.
              if (now - sp.getLong("notifyAsked", 0) >= 24 * 60 * 60 * 1000) {
                sp.edit().putLong("notifyAsked", now).apply();
                askPerms(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY_PRAYER);
              }
            }
          });
    }

    @JavascriptInterface
    public void prayerClear() {
      if (!trusted()) return;
      // Runs directly on the bridge thread, without posting to main.
      Prayer.clear(MainActivity.this);
    }

    @JavascriptInterface
    public boolean prayerExact() {
      if (!trusted()) return false;
      // Below API 31, exact alarms need no special grant, so the answer is always true there.
      if (Build.VERSION.SDK_INT < 31) return true;
      AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      return am != null && am.canScheduleExactAlarms();
    }

    @JavascriptInterface
    public void prayerAskExact() {
      if (!trusted() || Build.VERSION.SDK_INT < 31) return;
      main.post(
          () -> {
            try {
              startActivity(
                  new Intent(
                      Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                      Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
            }
          });
    }

    // The file's size as the provider reports it, or 0.
    @JavascriptInterface
    public long listenSize(String uri) {
      if (!trusted()) return 0;
      try (android.database.Cursor c =
          getContentResolver()
              .query(Uri.parse(uri), new String[] {OpenableColumns.SIZE},
                  null, null, null)) {
        // A row with a null size also gives 0.
        if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
      } catch (Exception ignored) {
      }
      return 0;
    }


    // Uploads a picked file with PUT; the bytes never pass through the page.
    @JavascriptInterface
    public void listenUpload(String uri, String put, String auth, String id) {
      if (!trusted()) return;
      // Only our upload addresses are accepted.
      Uri u = Uri.parse(put);
      // Only https to one of the two API hosts, with a path of exactly the upload shape (a fixed
      // segment then 8 to 24 letters or digits), passes. Anything else is answered false at once.
      boolean ok =
          "https".equals(u.getScheme())
              && ("api.marsa.chat".equals(u.getHost())
                  || "api-next.marsa.chat".equals(u.getHost()))
              && u.getPath() != null && u.getPath().matches("/garmin/f/[A-Za-z0-9]{8,24}");
      if (!ok) {
        main.post(
            () -> js(
                "window.SabeelListenUploaded && SabeelListenUploaded("
                    + JSONObject.quote(id) + ", false)"));
        return;
      }
      new Thread(
              () -> {
                boolean good = false;
                HttpURLConnection c = null;
                // The file is streamed from the content resolver straight into the request body on
                // this worker thread.
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(uri))) {
                  c = (HttpURLConnection) new URL(put).openConnection();
                  c.setRequestMethod("PUT");
                  c.setDoOutput(true);
                  c.setConnectTimeout(20_000);
                  c.setReadTimeout(120_000);
                  c.setRequestProperty("Authorization", "Bearer " + auth);
                  c.setRequestProperty("Content-Type", "application/octet-stream");
                  // A fixed length when the size is known, chunks otherwise.
                  long len = listenSize(uri);
                  // listenSize is called directly. A size of 0 means unknown and switches to 64
                  // KiB chunks.
                  if (len > 0) c.setFixedLengthStreamingMode(len);
                  else c.setChunkedStreamingMode(64 * 1024);
                  try (OutputStream out = c.getOutputStream()) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
                  }
                  int code = c.getResponseCode();
                  // Any 2xx status counts as success. Exceptions, including a connect taking over
                  // 20 s or a read gap over 120 s, count as failure.
                  good = code >= 200 && code < 300;
                } catch (Exception e) {
                  good = false;
                } finally {
                  if (c != null) c.disconnect();
                }
                final boolean fg = good;
                main.post(
                    () -> js(
                        "window.SabeelListenUploaded && SabeelListenUploaded("
                            + JSONObject.quote(id) + ", " + fg + ")"));
              })
          .start();
    }

    // Releases the file's grant and forgets its saved position.
    @JavascriptInterface
    public void listenForget(String uri) {
      if (!trusted()) return;
      main.post(
          () -> {
            try {
              getContentResolver()
                  .releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            // All five per-file keys are removed, so listenPositions no longer lists the file.
            getSharedPreferences("listen", MODE_PRIVATE)
                .edit()
                .remove("pos:" + uri)
                .remove("dur:" + uri)
                .remove("done:" + uri)
                .remove("at:" + uri)
                .remove("title:" + uri)
                .apply();
            // A forgotten file that is playing is cleared from the player.
            if (player != null
                && player.getCurrentMediaItem() != null
                && uri.equals(player.getCurrentMediaItem().mediaId)) player.clearMediaItems();
          });
    }

    // Saves base64 bytes from the page to Downloads.
    @JavascriptInterface
    public boolean saveFile(String name, String mime, String b64) {
      if (!trusted()) return false;
      // The name comes from the page, so it is cleaned first.
      String fname = safeName(name);
      try {
        // Malformed base64 throws here, and the method returns false before writing anything.
        byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.Downloads.DISPLAY_NAME, fname);
          cv.put(MediaStore.Downloads.MIME_TYPE, mime);
          // On API 29 and up the file is inserted through MediaStore into the shared Downloads
          // collection; a null URI means the insert failed.
          Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          if (u == null) return false;
          try (OutputStream os = getContentResolver().openOutputStream(u)) {
            os.write(data);
          }
        } else {
          // Older releases write to the app's own downloads folder.
          File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          // A file of the same name in that folder is overwritten.
          try (FileOutputStream os = new FileOutputStream(new File(dir, fname))) {
            os.write(data);
          }
        }
        // The toast is shown on the UI thread because this method runs on the bridge thread.
        runOnUiThread(
            () -> Toast.makeText(MainActivity.this, "Saved to Downloads: " + fname, Toast.LENGTH_LONG).show());
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    // Shares text, a file from the page, or both, through the system chooser.
    @JavascriptInterface
    public boolean share(String text, String name, String mime, String b64) {
      if (!trusted()) return false;
      String fname = safeName(name);
      try {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (b64 != null && !b64.isEmpty()) {
          // The file is written under cache/shared and offered through the
          // FileProvider.
          File dir = new File(getCacheDir(), "shared");
          //noinspection ResultOfMethodCallIgnored
          dir.mkdirs();
          // Files land in cache/shared under the cleaned name and replace any earlier file of that
          // name.
          File out = new File(dir, (fname == null || fname.isEmpty()) ? "file" : fname);
          try (FileOutputStream os = new FileOutputStream(out)) {
            os.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
          }
          // The authority is the package name plus ".files", the same prefix takeShared skips when
          // files come in.
          Uri u =
              androidx.core.content.FileProvider.getUriForFile(
                  MainActivity.this, getPackageName() + ".files", out);
          intent.putExtra(Intent.EXTRA_STREAM, u);
          intent.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          // Without a file the intent carries plain text only.
          intent.setType("text/plain");
        }
        if (text != null && !text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser has no title. It is started on the UI thread, and the method returns true
        // before the user picks a target.
        final Intent chooser = Intent.createChooser(intent, null);
        runOnUiThread(() -> startActivity(chooser));
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }
}
