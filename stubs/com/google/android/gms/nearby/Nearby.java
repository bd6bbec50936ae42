// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): the
// client through which this phone advertises, discovers and connects.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
  private Nearby() {}

  /** Each client is one phone: a second phone in a test is a second client. */
  public static ConnectionsClient getConnectionsClient(Context c) {
    return new ConnectionsClient();
  }
}
