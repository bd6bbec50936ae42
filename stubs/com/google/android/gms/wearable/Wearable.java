// Stand-in for the Wear OS Data Layer of Google Play services, which these machines lack. The
// phone's clients reach the nodes connected in this process; a watch (a peer played by a test or
// a run) connects with connect() and receives what the phone sends it. What a watch sends the
// phone goes, as on a device, to the app's WearableListenerService, which the host starts.
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Wearable {
  /** A connected node: receives each message the phone sends to it. */
  public interface Peer {
    void onMessage(String path, byte[] data);
  }

  static final Map<String, Peer> peers = new ConcurrentHashMap<>();

  private Wearable() {}

  public static MessageClient getMessageClient(Context c) {
    return new MessageClient();
  }

  public static NodeClient getNodeClient(Context c) {
    return new NodeClient();
  }

  /** A watch comes in range under this node id. */
  public static void connect(String nodeId, Peer peer) {
    peers.put(nodeId, peer);
  }

  /** The watch goes out of range. */
  public static void disconnect(String nodeId) {
    peers.remove(nodeId);
  }
}
