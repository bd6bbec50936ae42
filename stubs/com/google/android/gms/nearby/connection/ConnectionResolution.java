// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): how
// a connection request ended.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
  private final Status status;

  ConnectionResolution(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
