// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines): what
// the phone registers to hear a watch.
package com.huawei.wearengine.p2p;

public interface Receiver {
  void onReceiveMessage(Message message);
}
