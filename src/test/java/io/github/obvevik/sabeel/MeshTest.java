/*
 * Exercises the nearby-device mesh with the Nearby Connections client under Robolectric. The first
 * test sets up a second endpoint that advertises Mesh.SERVICE, accepts every connection and
 * records events in order. It then starts the app's mesh through the bridge and checks a frame in
 * each direction and the state scripts sent to the page. The second test checks that the page is
 * told when permissions are refused and that no mesh is kept.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MeshTest extends AppCase {
  @Test
  public void meshConnectsToANearbyPhoneAndCarriesFramesBothWays() throws Exception {
    // The second phone: advertises the mesh and takes every connection.
    ConnectionsClient peer = Nearby.getConnectionsClient(app);
    // The test reads entries by index: the connecting name first, then the received frame, then
    // "gone" on disconnect.
    List<String> got = new ArrayList<>();
    // A one-element array, so the anonymous callback can store the app's endpoint id for the reply
    // later.
    String[] app1 = new String[1];
    PayloadCallback in = new PayloadCallback() {
      @Override public void onPayloadReceived(String from, Payload p) {
        got.add(new String(p.asBytes(), StandardCharsets.UTF_8));
      }
    };
    peer.startAdvertising("bob", Mesh.SERVICE, new ConnectionLifecycleCallback() {
      @Override public void onConnectionInitiated(String id, ConnectionInfo info) {
        app1[0] = id;
        got.add("from " + info.getEndpointName());
        peer.acceptConnection(id, in);
      }
      @Override public void onConnectionResult(String id, ConnectionResolution r) { }
      @Override public void onDisconnected(String id) { got.add("gone"); }
    }, new AdvertisingOptions.Builder().build());

    MainActivity a = launch(main());
    // Grants each permission that meshPerms names, so meshStart proceeds without a prompt.
    for (String p : a.meshPerms()) shadowOf(app).grantPermissions(p);
    MainActivity.Bridge b = bridge(a);
    b.meshStart("ann");
    idle();
    // The state arguments read as on, one connected endpoint and the "peer" status.
    assertEquals("window.SabeelMeshState && window.SabeelMeshState(true,1,\"peer\")", js(a));
    assertEquals("from ann", got.get(0));
    b.meshSend("F1", "P1");
    idle();
    // The peer receives the frame as a JSON object whose "f" and "p" fields hold the two meshSend
    // arguments.
    JSONObject frame = new JSONObject(got.get(1));
    assertEquals("F1", frame.getString("f"));
    assertEquals("P1", frame.getString("p"));
    peer.sendPayload(List.of(app1[0]), Payload.fromBytes("{\"f\":\"F2\",\"p\":\"P2\"}".getBytes()));
    // The page's call starts with the frame's two fields; the check stops there because further
    // arguments follow.
    assertTrue(js(a).startsWith("window.SabeelMeshFrame && window.SabeelMeshFrame(\"F2\",\"P2\","));
    b.meshStop();
    idle();
    assertEquals("window.SabeelMeshState && window.SabeelMeshState(false,0,\"off\")", js(a));
    assertEquals("gone", got.get(2));
    peer.stopAdvertising();
  }

  @Test
  public void meshWithThePermissionsRefusedTellsThePage() {
    MainActivity a = launch(main());
    bridge(a).meshStart("ann");
    idle();
    // Refuses the permission request, after which the page hears state "permission" and the
    // activity holds no mesh.
    answer(a, false);
    assertEquals("window.SabeelMeshState && window.SabeelMeshState(false,0,'permission')", js(a));
    assertEquals(null, a.mesh);
  }
}
