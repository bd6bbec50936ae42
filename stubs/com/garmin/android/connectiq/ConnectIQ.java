// Stand-in for the Garmin Connect IQ mobile SDK, since the Garmin Connect app and a Garmin watch
// are not on these machines. It carries app messages between the phone and the watches
// connected in this process, on the main thread as the SDK does: a watch (a peer played by a test
// or a run) connects with connect(), receives what the phone sends its apps, and sends with
// deliver() to the listeners the phone registered for that watch and app.
package com.garmin.android.connectiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectIQ {
  public enum IQConnectType { WIRELESS, TETHERED }

  public enum IQSdkErrorStatus { GCM_NOT_INSTALLED, GCM_UPGRADE_NEEDED, SERVICE_ERROR }

  public enum IQMessageStatus { SUCCESS, FAILURE_DEVICE_NOT_CONNECTED }

  public interface ConnectIQListener {
    void onSdkReady();

    void onInitializeError(IQSdkErrorStatus status);

    void onSdkShutDown();
  }

  public interface IQApplicationEventListener {
    void onMessageReceived(IQDevice device, IQApp app, List<Object> message, IQMessageStatus status);
  }

  public interface IQSendMessageListener {
    void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
  }

  /** A connected watch: receives each message the phone sends to one of its apps. */
  public interface Peer {
    void onMessage(String appId, Object message);
  }

  private static final ConnectIQ INSTANCE = new ConnectIQ();
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final Map<Long, Peer> watches = new ConcurrentHashMap<>();
  // "<device>/<app>" -> the phone's listener.
  private static final Map<String, IQApplicationEventListener> listeners = new ConcurrentHashMap<>();

  private ConnectIQ() {}

  public static ConnectIQ getInstance(Context c, IQConnectType type) {
    return INSTANCE;
  }

  public void initialize(Context c, boolean autoUi, ConnectIQListener l) {
    main.post(l::onSdkReady);
  }

  public List<IQDevice> getConnectedDevices() {
    List<IQDevice> out = new ArrayList<>();
    for (Long id : watches.keySet()) out.add(new IQDevice(id));
    return Collections.unmodifiableList(out);
  }

  public void registerForAppEvents(IQDevice d, IQApp app, IQApplicationEventListener l) {
    listeners.put(d.getDeviceIdentifier() + "/" + app.getApplicationId(), l);
  }

  public void sendMessage(IQDevice d, IQApp app, Object message, IQSendMessageListener l) {
    Peer w = watches.get(d.getDeviceIdentifier());
    if (w != null) w.onMessage(app.getApplicationId(), message);
    IQMessageStatus st = w != null ? IQMessageStatus.SUCCESS : IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
    main.post(() -> l.onMessageStatus(d, app, st));
  }

  /** A watch connects to Garmin Connect. */
  public static void connect(long deviceId, Peer watch) {
    watches.put(deviceId, watch);
  }

  public static void disconnect(long deviceId) {
    watches.remove(deviceId);
  }

  /** The watch's app sends the phone a message; it reaches the phone's listener, if any. */
  public static void deliver(long deviceId, String appId, Object message) {
    IQApplicationEventListener l = listeners.get(deviceId + "/" + appId);
    if (l == null) return;
    List<Object> m = Collections.singletonList(message);
    main.post(() -> l.onMessageReceived(new IQDevice(deviceId), new IQApp(appId), m, IQMessageStatus.SUCCESS));
  }
}
