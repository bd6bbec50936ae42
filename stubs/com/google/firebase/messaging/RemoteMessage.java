// Stand-in for Firebase Cloud Messaging, whose on-phone host (Google Play services) these
// machines lack: one push message and its data.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) {
    this.data = Collections.unmodifiableMap(new HashMap<>(data));
  }

  public Map<String, String> getData() {
    return data;
  }
}
