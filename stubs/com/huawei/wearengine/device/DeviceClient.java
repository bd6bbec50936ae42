// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines): the
// watches bonded in this process.
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;

import java.util.ArrayList;
import java.util.List;

public final class DeviceClient {
  public Task<List<Device>> getBondedDevices() {
    List<Device> out = new ArrayList<>();
    for (String id : HiWear.bonded()) out.add(new Device(id));
    return Task.done(out);
  }
}
