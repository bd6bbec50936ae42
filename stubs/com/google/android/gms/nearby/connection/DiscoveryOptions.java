// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): how
// to discovery (the strategy).
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
  final Strategy strategy;

  private DiscoveryOptions(Strategy s) {
    strategy = s;
  }

  public static final class Builder {
    private Strategy strategy = Strategy.P2P_CLUSTER;

    public Builder setStrategy(Strategy s) {
      strategy = s;
      return this;
    }

    public DiscoveryOptions build() {
      return new DiscoveryOptions(strategy);
    }
  }
}
