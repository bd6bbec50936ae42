// Stand-in for the Wear OS Data Layer of Google Play services, which these machines lack:
// a connected device as the phone sees it.
package com.google.android.gms.wearable;

public interface Node {
  String getId();
}
