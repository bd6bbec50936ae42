// The start: launches MainActivity in Robolectric, the app's host here, with a plain launch, a
// VIEW intent (-Dview=<address>) or a SEND of text (-Dsend=<text>), and prints what the app did.
// Run it with: mvn -q test -Dtest=Start [-Dview=https://marsa.chat/c/abc]
package io.github.obvevik.sabeel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Application app = Host.boot();
    Intent in = new Intent(app, MainActivity.class);
    String view = System.getProperty("view", ""), send = System.getProperty("send", "");
    if (!view.isEmpty()) in.setAction(Intent.ACTION_VIEW).setData(Uri.parse(view));
    else if (!send.isEmpty()) in.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, send);
    else in.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity a = Host.launch(in);
    ShadowWebView w = shadowOf(a.web);
    System.out.println("intent:  " + in);
    System.out.println("loaded:  " + w.getLastLoadedUrl());
    Object bridge = w.getJavascriptInterface("SabeelNative");
    System.out.println("bridge:  SabeelNative = " + (bridge == null ? "none" : bridge.getClass().getName()));
    System.out.println("trusted: " + a.trusted());
    System.out.println("guard:   " + (a.guard != null ? "on" : "off"));
  }
}
