// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines). Every client is one phone, and the phones of this process all hear each other: a
// phone that advertises a service is found by those discovering it, a requested connection is
// set up once both sides accept it, and payloads go to the connected phones. Callbacks come on
// the main thread, as on a device.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectionsClient {
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final List<ConnectionsClient> air = new CopyOnWriteArrayList<>();
  private static int ids = 0;

  /** One side's view of a connection to another phone. */
  private static final class Conn {
    final ConnectionLifecycleCallback life;
    PayloadCallback payloads;
    boolean accepted, connected;

    Conn(ConnectionLifecycleCallback life) {
      this.life = life;
    }
  }

  private final String id;
  private String name, advertised, discovered;
  private ConnectionLifecycleCallback advertiser;
  private EndpointDiscoveryCallback discoverer;
  private final Map<String, Conn> conns = new ConcurrentHashMap<>();

  public ConnectionsClient() {
    synchronized (ConnectionsClient.class) {
      id = "E" + (++ids);
    }
    air.add(this);
  }

  public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback cb,
      AdvertisingOptions options) {
    this.name = name;
    advertised = serviceId;
    advertiser = cb;
    for (ConnectionsClient o : air)
      if (o != this && serviceId.equals(o.discovered)) o.found(this);
    return Tasks.forResult(null);
  }

  public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback cb, DiscoveryOptions options) {
    discovered = serviceId;
    discoverer = cb;
    for (ConnectionsClient o : air)
      if (o != this && serviceId.equals(o.advertised)) found(o);
    return Tasks.forResult(null);
  }

  private void found(ConnectionsClient o) {
    EndpointDiscoveryCallback cb = discoverer;
    String n = o.name;
    main.post(() -> cb.onEndpointFound(o.id, new DiscoveredEndpointInfo(n)));
  }

  public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback cb) {
    ConnectionsClient o = find(endpointId);
    if (o == null || o.advertised == null) return Tasks.forException(new IllegalStateException("endpoint unknown"));
    if (conns.containsKey(endpointId)) return Tasks.forException(new IllegalStateException("already connecting"));
    conns.put(o.id, new Conn(cb));
    o.conns.put(id, new Conn(o.advertiser));
    String theirs = o.name;
    ConnectionLifecycleCallback their = o.advertiser;
    main.post(() -> cb.onConnectionInitiated(o.id, new ConnectionInfo(theirs)));
    main.post(() -> their.onConnectionInitiated(id, new ConnectionInfo(name)));
    return Tasks.forResult(null);
  }

  public Task<Void> acceptConnection(String endpointId, PayloadCallback payloads) {
    Conn mine = conns.get(endpointId);
    ConnectionsClient o = find(endpointId);
    if (mine == null || o == null) return Tasks.forException(new IllegalStateException("no such connection"));
    mine.accepted = true;
    mine.payloads = payloads;
    Conn theirs = o.conns.get(id);
    if (theirs != null && theirs.accepted) {
      mine.connected = theirs.connected = true;
      main.post(() -> mine.life.onConnectionResult(endpointId, new ConnectionResolution(new Status(0))));
      main.post(() -> theirs.life.onConnectionResult(id, new ConnectionResolution(new Status(0))));
    }
    return Tasks.forResult(null);
  }

  public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
    for (String to : endpointIds) {
      ConnectionsClient o = find(to);
      Conn c = conns.get(to);
      Conn theirs = o == null ? null : o.conns.get(id);
      if (c == null || !c.connected || theirs == null) continue;
      // Only onPayloadReceived is called; the real client also reports progress through
      // onPayloadTransferUpdate, which this stub never calls.
      main.post(() -> theirs.payloads.onPayloadReceived(id, payload));
    }
    return Tasks.forResult(null);
  }

  public void stopAdvertising() {
    // Only clears the advertised service: discoverers hear nothing, where on a device they would
    // in time get onEndpointLost. Existing connections also stay up.
    advertised = null;
  }

  public void stopDiscovery() {
    discovered = null;
  }

  /** Ends every connection; the other sides hear of it. */
  public void stopAllEndpoints() {
    for (String to : new ArrayList<>(conns.keySet())) {
      conns.remove(to);
      ConnectionsClient o = find(to);
      Conn theirs = o == null ? null : o.conns.remove(id);
      if (theirs != null) main.post(() -> theirs.life.onDisconnected(id));
    }
  }

  private static ConnectionsClient find(String endpointId) {
    for (ConnectionsClient o : air) if (o.id.equals(endpointId)) return o;
    return null;
  }
}
