// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines):
// payloads that reach this phone.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {
  public abstract void onPayloadReceived(String endpointId, Payload payload);
}
