/*
 * Drives MainActivity through Robolectric and checks what it does from outside: which address the
 * WebView loads on launch and on navigation, the timed move away from the old address, shared text
 * and files, notification and call intents, back handling, page permission requests and the file
 * chooser. Each test starts from the host booted by AppCase and a launch that skips the one-time
 * cleanup load. It then acts on the activity's WebViewClient, WebChromeClient or bridge, and reads
 * back the last loaded URL or the last evaluated script. Anything that passes through the main
 * looper is read only after an idle, which js and answer run themselves.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppTest extends AppCase {
  static final String HOME = MainActivity.HOME;

  @Test
  public void launchOpensHomeOrOurOwnLinkAndSendsOtherHostsOutside() {
    MainActivity a = launch(main());
    assertEquals(HOME, loaded(a));
    // The bridge is registered under the name the page calls, and trusted() holds for the home
    // page that the launch loaded.
    assertTrue(bridge(a) != null && a.trusted());
    assertEquals("https://marsa.chat/c/abc", loaded(launch(view("https://marsa.chat/c/abc"))));
    // A VIEW link falls back to HOME instead of being loaded when it names another host, the .apk
    // path on our host, or our host on a non-default port.
    assertEquals(HOME, loaded(launch(view("https://evil.example/x"))));
    assertEquals(HOME, loaded(launch(view("https://marsa.chat/app.apk"))));
    assertEquals(HOME, loaded(launch(view("https://marsa.chat:8443/c/abc"))));

    WebViewClient c = shadowOf(a.web).getWebViewClient();
    // A return of false lets the WebView keep our own address. A return of true means the app took
    // the request, and the next assertions show it was handed to another app as an ACTION_VIEW
    // intent.
    assertFalse(c.shouldOverrideUrlLoading(a.web, req("https://marsa.chat/c/x", true, "GET")));
    assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://other.example/p", true, "GET")));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://other.example/p", out.getDataString());
    // The .apk download is sent outside even on our own host, so the WebView itself never fetches
    // it.
    assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://marsa.chat/get/app.apk", true, "GET")));
    assertEquals("https://marsa.chat/get/app.apk", shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test
  public void oldAddressMovesHomeAfterGraceOrAtOnceOnHttpErrorAndOnlyOnce() {
    MainActivity a = launch(main());
    WebViewClient c = shadowOf(a.web).getWebViewClient();
    // Clearing the move preferences makes the move count as not yet done, so this half of the test
    // starts fresh.
    app.getSharedPreferences("move", 0).edit().clear().apply();
    a.web.loadUrl(MainActivity.OLD);
    c.onPageFinished(a.web, MainActivity.OLD);
    // The grace period ends between 11 and 13 seconds after onPageFinished: at 11 the old address
    // is still loaded, and 2 seconds later it has become HOME.
    idle(Duration.ofSeconds(11));
    assertEquals(MainActivity.OLD, loaded(a));
    idle(Duration.ofSeconds(2));
    assertEquals(HOME, loaded(a));
    // Moved once: the old address is left alone from now on.
    a.web.loadUrl(MainActivity.OLD);
    c.onPageFinished(a.web, MainActivity.OLD);
    idle(Duration.ofSeconds(13));
    assertEquals(MainActivity.OLD, loaded(a));

    app.getSharedPreferences("move", 0).edit().clear().apply();
    // An HTTP error on a main-frame request under the old address skips the grace period, and the
    // move happens within a single idle.
    c.onReceivedHttpError(a.web, req(MainActivity.OLD + "x", true, "GET"),
        new android.webkit.WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    idle();
    assertEquals(HOME, loaded(a));
  }

  @Test
  public void sharedTextGoesIntoTheAddressAndSharedFilesReachThePage() {
    Intent text = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Hi").putExtra(Intent.EXTRA_TEXT, "a b");
    // The subject and text become the title and text query parameters, with the space
    // percent-encoded as %20.
    assertEquals(HOME + "?title=Hi&text=a%20b", loaded(launch(text)));

    Uri f = Uri.parse("content://other.files/doc");
    shadowOf(app.getContentResolver()).registerInputStream(f, new ByteArrayInputStream("hey".getBytes()));
    // A file past the 25 MiB cap is left out rather than handed on cut.
    Uri big = Uri.parse("content://other.files/big");
    // The stream yields 25 MiB plus one zero byte, one byte over the cap, and then reports end of
    // stream.
    shadowOf(app.getContentResolver()).registerInputStream(big, new java.io.InputStream() {
      long left = 25L * 1024 * 1024 + 1;
      @Override public int read() { return left-- > 0 ? 0 : -1; }
    });
    Intent file = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
        .setType("text/plain")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(java.util.List.of(f, big)));
    MainActivity a = launch(file);
    // Shared files leave the start address unchanged and reach the page by script instead.
    assertEquals(HOME, loaded(a));
    // The array holds a single entry, the small file's three bytes in base64 as aGV5. The
    // oversized stream is absent from it.
    assertTrue(js(a).contains("SabeelSharedFiles([{\"name\":\"file\",\"type\":\"application\\/octet-stream\",\"b64\":\"aGV5\"}])"));
  }

  @Test
  public void notificationIntentsOpenTheChatOrSectionAndCallsNeedTheRingsNonce() {
    // On a fresh launch, a chat extra opens that chat once the page runs.
    MainActivity a = launch(main().putExtra("chat", "ab_12"));
    assertTrue(js(a).contains("SabeelOpenChat('ab_12')"));
    // An activity built and set up directly takes later intents through newIntent, which is how
    // intents reach an app that is already running.
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class, main()).setup();
    a = ac.get();
    Host.load(a);
    ac.newIntent(main().putExtra("msg", "1"));
    // A msg extra without a chat opens the chat list, passed to the page as '*'.
    assertTrue(js(a).contains("SabeelOpenChat('*')"));
    ac.newIntent(main().putExtra("chat", "a'b"));
    // A chat id containing a quote never appears in the script, so it cannot close the quoted
    // argument early.
    assertFalse(js(a).contains("a'b"));
    ac.newIntent(main().setAction("io.github.obvevik.sabeel.LISTEN"));
    assertTrue(js(a).contains("SabeelOpen('listen')"));
    ac.newIntent(main().setAction("io.github.obvevik.sabeel.QURAN"));
    assertTrue(js(a).contains("openMushaf()"));
    ac.newIntent(main().setAction("io.github.obvevik.sabeel.PRAYER_OPEN"));
    assertTrue(js(a).contains("SabeelOpen('prayer')"));
    // A reminder tapped while the app is closed starts at the prayer section.
    assertEquals(HOME + "#prayer", loaded(launch(main().setAction("io.github.obvevik.sabeel.PRAYER_OPEN"))));

    // Push.callNonce gives the nonce that a call intent must carry. A CALL_ANSWER intent with any
    // other value leaves callIntent empty.
    String n = Push.callNonce(app, true);
    ac.newIntent(main().setAction(MainActivity.CALL_ANSWER).putExtra("n", "forged"));
    assertEquals("", bridge(a).callIntent());
    ac.newIntent(main().setAction(MainActivity.CALL_ANSWER).putExtra("n", n));
    // The matching nonce makes the activity tell the page to call SabeelCallIntent. The bridge
    // returns answer on the first read and an empty string on the next.
    assertTrue(js(a).contains("SabeelCallIntent()"));
    assertEquals("answer", bridge(a).callIntent());
    assertEquals("", bridge(a).callIntent());
    // The nonce is used up: the same intent again is not accepted.
    ac.newIntent(main().setAction(MainActivity.CALL_DECLINE).putExtra("n", n));
    assertEquals("", bridge(a).callIntent());
  }

  @Test
  public void backAsksThePageThenHistoryThenLeaves() {
    MainActivity a = launch(main());
    // back() asks the page first by script, and the page's reply, a JSON string, decides the next
    // step.
    a.back();
    assertTrue(js(a).contains("SabeelBack"));
    // A reply of handled means the page dealt with it, so there is no history step and the
    // activity stays open.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    assertEquals(0, shadowOf(a.web).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(a.web).setCanGoBack(true);
    a.back();
    // A reply of none, with history available, makes the WebView go back one step.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
    assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    a.back();
    // A reply of root leaves history unused even though canGoBack is still true, and the app
    // finishes or moves its task to the back.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
  }

  @Test
  public void pagePermissionsWaitForTheOsGrantAndTheGeolocationQueueIsAnsweredWhole() {
    MainActivity a = launch(main());
    WebChromeClient wc = shadowOf(a.web).getWebChromeClient();
    List<String> got = new ArrayList<>();
    PermissionRequest mic = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(HOME); }
      @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] r) { got.add("grant " + r[0]); }
      @Override public void deny() { got.add("deny"); }
    };
    // A microphone request from the page first asks the OS for RECORD_AUDIO, and the page gets no
    // answer until the dialog result arrives.
    wc.onPermissionRequest(mic);
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // A refused dialog denies the page's request.
    answer(a, false);
    assertEquals("deny", got.get(0));
    // Once the permission is already granted, the same request is granted at once for its
    // resource, with no dialog.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    wc.onPermissionRequest(mic);
    assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, got.get(1));

    List<String> geo = new ArrayList<>();
    GeolocationPermissions.Callback cb = (origin, allow, retain) -> geo.add(origin + " " + allow);
    // Both location prompts wait on a single dialog, and neither callback is called before the
    // dialog is answered.
    wc.onGeolocationPermissionsShowPrompt("https://marsa.chat", cb);
    wc.onGeolocationPermissionsShowPrompt("https://marsa.chat/x", cb);
    assertEquals(List.of(), geo);
    // One grant answers every queued callback in arrival order and empties geoCallbacks.
    answer(a, true);
    assertEquals(List.of("https://marsa.chat true", "https://marsa.chat/x true"), geo);
    assertTrue(a.geoCallbacks.isEmpty());
  }

  @Test
  public void fileChooserHandsThePickedFilesToThePage() {
    MainActivity a = launch(main());
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {".pdf"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    WebChromeClient wc = shadowOf(a.web).getWebChromeClient();
    // A return of true means the app now owns the callback and must answer it. The .pdf accept
    // type becomes the MIME type application/pdf on an ACTION_GET_CONTENT intent.
    assertTrue(wc.onShowFileChooser(a.web, cb, p));
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("application/pdf", pick.getType());
    Uri doc = Uri.parse("content://docs/1");
    Intent data = new Intent();
    // Picks can come back as ClipData; this one holds a single item.
    data.setClipData(android.content.ClipData.newRawUri("", doc));
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
    assertEquals(doc, got[0][0]);
    // The stored callback is cleared after each answer, so a later chooser starts clean.
    assertNull(a.fileCallback);
    // One file comes as the intent's data, and a cancel gives null.
    wc.onShowFileChooser(a.web, cb, p);
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
    assertArrayEquals(new Uri[] {doc}, got[0]);
    assertNull(a.fileCallback);
    wc.onShowFileChooser(a.web, cb, p);
    shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
    assertNull(a.fileCallback);
  }
}
