// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines): the
// outcome of one send, 207 when the watch got it.
package com.huawei.wearengine.p2p;

public interface SendCallback {
  void onSendResult(int resultCode);
}
