// Stand-in for Firebase Cloud Messaging, whose on-phone host (Google Play services) these
// machines lack. getToken() issues this install's registration token once, as random bytes, and
// keeps it in the application's storage, so every later call answers the same token.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private FirebaseMessaging() {}

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public synchronized Task<String> getToken() {
    try {
      // The library finds the application itself; so does this stand-in.
      Application app = (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      SharedPreferences p = app.getSharedPreferences("fcm-install", 0);
      String t = p.getString("token", "");
      if (t.isEmpty()) {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        t = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        p.edit().putString("token", t).apply();
      }
      return Tasks.forResult(t);
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }
}
