// Stand-in for the Wear OS Data Layer of Google Play services, which these machines lack: the
// service that the host starts when a connected device sends the phone a message.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
  public void onMessageReceived(MessageEvent event) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
