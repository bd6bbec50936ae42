// Stand-in for the Garmin Connect IQ mobile SDK (the Garmin Connect app and a Garmin watch are
// not on these machines): a watch app, by its Connect IQ id.
package com.garmin.android.connectiq;

public final class IQApp {
  private final String id;

  public IQApp(String id) {
    this.id = id;
  }

  public String getApplicationId() {
    return id;
  }
}
