// Stand-in for Block Store of Google Play services, which these machines lack: the
// client for this app, keeping its bytes per key on the device.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
  private Blockstore() {}

  public static BlockstoreClient getClient(Context c) {
    return new BlockstoreClient(c.getApplicationContext());
  }
}
