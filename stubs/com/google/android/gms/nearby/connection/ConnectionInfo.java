// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): the
// other side of a connection being set up.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
  private final String name;

  ConnectionInfo(String name) {
    this.name = name;
  }

  public String getEndpointName() {
    return name;
  }
}
