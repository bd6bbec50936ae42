// Stand-in for the Wear OS Data Layer of Google Play services, which these machines lack:
// sends a message to one connected node, in this process.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class MessageClient {
  private static int requests = 0;

  MessageClient() {}

  /** Hands data on path to the node; fails when that node is not connected. */
  public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
    Wearable.Peer peer = Wearable.peers.get(nodeId);
    if (peer == null) return Tasks.forException(new IllegalStateException("node not connected"));
    peer.onMessage(path, data.clone());
    synchronized (MessageClient.class) {
      return Tasks.forResult(++requests);
    }
  }
}
