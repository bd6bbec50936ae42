// Stand-in for Nearby Connections of Google Play services (other phones' radios are not on these
// machines): one
// payload of bytes.
package com.google.android.gms.nearby.connection;

public final class Payload {
  private final byte[] bytes;

  private Payload(byte[] bytes) {
    this.bytes = bytes;
  }

  public static Payload fromBytes(byte[] b) {
    return new Payload(b.clone());
  }

  public byte[] asBytes() {
    return bytes.clone();
  }
}
