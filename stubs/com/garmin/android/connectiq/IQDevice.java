// Stand-in for the Garmin Connect IQ mobile SDK (the Garmin Connect app and a Garmin watch are
// not on these machines): one watch known to Garmin Connect.
package com.garmin.android.connectiq;

public final class IQDevice {
  private final long id;

  public IQDevice(long id) {
    this.id = id;
  }

  public long getDeviceIdentifier() {
    return id;
  }
}
