// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines):
// messages between the phone and the watches bonded in this process.
package com.huawei.wearengine.p2p;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;

public final class P2pClient {
  public static final int SENT = 207, NOT_CONNECTED = 1;

  public Task<Void> send(Device d, Message m, SendCallback cb) {
    boolean ok = HiWear.toWatch(d.getUuid(), m.getData());
    cb.onSendResult(ok ? SENT : NOT_CONNECTED);
    return Task.done(null);
  }

  public Task<Void> registerReceiver(Device d, Receiver r) {
    HiWear.listen(d.getUuid(), r);
    return Task.done(null);
  }
}
