package io.github.obvevik.sabeel;

import android.content.Context;

import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Phone side of the Huawei watch link, over Huawei Wear Engine's bonded devices and peer-to-peer
 * messages. The protocol is WearLink's (Watch.Link), except that no code is confirmed on the
 * phone: the link is pinned once the watch's conf tag verifies.
 */
final class HuaweiLink {
  static final Watch.Link link = new Watch.Link("huawei", false, HuaweiLink::send);
  // The bonded watches already listened to, by uuid.
  private static final Map<String, Device> devices = new ConcurrentHashMap<>();

  private HuaweiLink() {}

  static boolean linked(Context c) {
    return link.linked(c);
  }

  /** Asks Wear Engine for the bonded watches and listens to each new one. */
  static void start(Context c) {
    Context ctx = c.getApplicationContext();
    link.ctx = ctx;
    try {
      HiWear.getDeviceClient(ctx).getBondedDevices()
          .addOnSuccessListener(list -> {
            link.sdk = "ready";
            for (Device d : list) {
              if (devices.putIfAbsent(d.getUuid(), d) != null) continue;
              HiWear.getP2pClient(ctx).registerReceiver(d,
                  m -> link.take(ctx, d.getUuid(), new String(m.getData(), StandardCharsets.UTF_8)));
            }
          })
          .addOnFailureListener(e -> link.sdk = "none");
    } catch (Throwable t) {
      link.sdk = "none";
    }
  }

  // To the watch with that uuid, or to every bonded watch for an empty one.
  private static void send(String node, String frame) {
    Context ctx = link.ctx;
    if (ctx == null) return;
    byte[] b = frame.getBytes(StandardCharsets.UTF_8);
    for (Device d : devices.values())
      if (node == null || node.isEmpty() || node.equals(d.getUuid()))
        HiWear.getP2pClient(ctx).send(d, new com.huawei.wearengine.p2p.Message.Builder().setPayload(b).build(),
            code -> { });
  }

  static void pair(Context c) {
    start(c);
    link.pair(c);
  }

  static void unlink(Context c) {
    link.unlink(c);
  }

  static void seal(Context c, String json) {
    link.seal(c, json);
  }

  static String takeWaiting(Context c) {
    return link.takeWaiting(c);
  }
}
