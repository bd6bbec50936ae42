// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): the
// shape of the network; every phone here reaches every other, so each strategy is carried alike.
package com.google.android.gms.nearby.connection;

public final class Strategy {
  public static final Strategy P2P_CLUSTER = new Strategy();

  private Strategy() {}
}
