// Stand-in for Huawei Wear Engine (the Huawei Health app and a Huawei watch are not on these
// machines): one
// peer-to-peer message and its bytes.
package com.huawei.wearengine.p2p;

public final class Message {
  private final byte[] data;

  private Message(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data.clone();
  }

  public static final class Builder {
    private byte[] data = new byte[0];

    public Builder setPayload(byte[] b) {
      data = b.clone();
      return this;
    }

    public Message build() {
      return new Message(data);
    }
  }
}
