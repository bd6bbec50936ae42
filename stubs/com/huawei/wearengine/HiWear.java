// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines). The
// Health app's part is played in this process: a watch (a peer played by a test or a run) bonds
// with bond(), receives what the phone sends it, and sends with deliver() to the receiver the
// phone registered for it, on the main thread.
package com.huawei.wearengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.Receiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HiWear {
  /** A bonded watch: receives each message the phone sends it. */
  public interface Peer {
    void onMessage(byte[] data);
  }

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final Map<String, Peer> watches = new ConcurrentHashMap<>();
  private static final Map<String, Receiver> receivers = new ConcurrentHashMap<>();

  private HiWear() {}

  public static DeviceClient getDeviceClient(Context c) {
    return new DeviceClient();
  }

  public static P2pClient getP2pClient(Context c) {
    return new P2pClient();
  }

  public static void bond(String uuid, Peer watch) {
    watches.put(uuid, watch);
  }

  public static void unbond(String uuid) {
    watches.remove(uuid);
    receivers.remove(uuid);
  }

  /** The watch sends the phone a message. */
  public static void deliver(String uuid, byte[] data) {
    Receiver r = receivers.get(uuid);
    Message m = new Message.Builder().setPayload(data).build();
    if (r != null) main.post(() -> r.onReceiveMessage(m));
  }

  public static List<String> bonded() {
    return new ArrayList<>(watches.keySet());
  }

  public static boolean toWatch(String uuid, byte[] data) {
    Peer w = watches.get(uuid);
    if (w != null) w.onMessage(data);
    return w != null;
  }

  public static void listen(String uuid, Receiver r) {
    receivers.put(uuid, r);
  }
}
