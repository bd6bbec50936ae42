// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines):
// phones found advertising the service, and lost again.
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {
  public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

  public abstract void onEndpointLost(String endpointId);
}
