// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): how
// to advertising (the strategy).
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
  final Strategy strategy;

  private AdvertisingOptions(Strategy s) {
    strategy = s;
  }

  public static final class Builder {
    private Strategy strategy = Strategy.P2P_CLUSTER;

    public Builder setStrategy(Strategy s) {
      strategy = s;
      return this;
    }

    public AdvertisingOptions build() {
      return new AdvertisingOptions(strategy);
    }
  }
}
