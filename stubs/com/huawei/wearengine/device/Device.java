// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines): one
// watch bonded with the phone.
package com.huawei.wearengine.device;

public final class Device {
  private final String uuid;

  public Device(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
