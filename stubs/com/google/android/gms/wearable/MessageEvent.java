// Stand-in for the Wear OS Data Layer of Google Play services, which these machines lack:
// one message that a connected device sent to the phone.
package com.google.android.gms.wearable;

public interface MessageEvent {
  String getPath();

  String getSourceNodeId();

  byte[] getData();
}
