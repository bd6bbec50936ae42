package io.github.obvevik.sabeel;

import android.content.Context;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.Strategy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The nearby mesh over Nearby Connections. Every phone advertises and discovers under one service
 * id, with the user as its endpoint name, and connects to each phone it finds; each frame goes
 * with its payload to every connected phone. The page hears, as script handed to out, each frame
 * that arrives (window.SabeelMeshFrame(frame, payload, from)) and the state
 * (window.SabeelMeshState(on, peers, reason)).
 */
final class Mesh {
  static final String SERVICE = "chat.marsa.mesh";

  private final Context ctx;
  private final Consumer<String> out;
  private ConnectionsClient net;
  private String user;
  private boolean on = false;
  // The connected phones, by endpoint id. Callbacks come on the main thread, as do the bridge's
  // calls, so this is touched on that thread alone.
  private final Set<String> peers = new LinkedHashSet<>();

  Mesh(Context c, Consumer<String> out) {
    this.ctx = c.getApplicationContext();
    this.out = out;
  }

  private final PayloadCallback payloads = new PayloadCallback() {
    @Override public void onPayloadReceived(String from, Payload p) {
      try {
        JSONObject j = new JSONObject(new String(p.asBytes(), StandardCharsets.UTF_8));
        out.accept("window.SabeelMeshFrame && window.SabeelMeshFrame(" + JSONObject.quote(j.optString("f"))
            + "," + JSONObject.quote(j.optString("p")) + "," + JSONObject.quote(from) + ")");
      } catch (Exception ignored) { /* not a frame of ours */ }
    }
  };

  private final ConnectionLifecycleCallback life = new ConnectionLifecycleCallback() {
    @Override public void onConnectionInitiated(String id, ConnectionInfo info) {
      if (on) net.acceptConnection(id, payloads);
    }

    @Override public void onConnectionResult(String id, ConnectionResolution r) {
      if (!on || !r.getStatus().isSuccess()) return;
      peers.add(id);
      state("peer");
    }

    @Override public void onDisconnected(String id) {
      if (peers.remove(id)) state("lost");
    }
  };

  private final EndpointDiscoveryCallback found = new EndpointDiscoveryCallback() {
    @Override public void onEndpointFound(String id, DiscoveredEndpointInfo info) {
      // Both phones find each other; a request to one already connecting is refused.
      if (on && !peers.contains(id)) net.requestConnection(user, id, life);
    }

    @Override public void onEndpointLost(String id) {}
  };

  void start(String user) {
    if (on) stop();
    this.user = user == null || user.isEmpty() ? "?" : user;
    net = Nearby.getConnectionsClient(ctx);
    on = true;
    net.startAdvertising(this.user, SERVICE, life,
        new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        .addOnFailureListener(e -> fail("advertise"));
    net.startDiscovery(SERVICE, found,
        new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        .addOnFailureListener(e -> fail("discover"));
    state("on");
  }

  void send(String frame, String payload) {
    if (!on || peers.isEmpty()) return;
    try {
      byte[] b = new JSONObject().put("f", frame).put("p", payload).toString()
          .getBytes(StandardCharsets.UTF_8);
      net.sendPayload(new ArrayList<>(peers), Payload.fromBytes(b));
    } catch (Exception ignored) { }
  }

  void stop() {
    end();
    state("off");
  }

  private void fail(String why) {
    if (!on) return;
    end();
    state(why);
  }

  private void end() {
    if (net != null) {
      net.stopAdvertising();
      net.stopDiscovery();
      net.stopAllEndpoints();
    }
    peers.clear();
    on = false;
  }

  private void state(String reason) {
    out.accept("window.SabeelMeshState && window.SabeelMeshState(" + on + "," + peers.size() + ","
        + JSONObject.quote(reason) + ")");
  }
}
