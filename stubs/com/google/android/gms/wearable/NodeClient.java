// Stand-in for the Wear OS Data Layer of Google Play services, which these machines lack:
// lists the nodes connected in this process.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class NodeClient {
  NodeClient() {}

  public Task<List<Node>> getConnectedNodes() {
    List<Node> out = new ArrayList<>();
    for (String id : Wearable.peers.keySet()) out.add(() -> id);
    return Tasks.forResult(out);
  }
}
