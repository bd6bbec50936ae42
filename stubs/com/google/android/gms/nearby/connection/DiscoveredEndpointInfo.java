// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): a
// phone found advertising the service.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
  private final String name;

  DiscoveredEndpointInfo(String name) {
    this.name = name;
  }

  public String getEndpointName() {
    return name;
  }
}
