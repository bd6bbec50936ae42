// Stand-in for Block Store of Google Play services, which these machines lack: what to keep.
package com.google.android.gms.auth.blockstore;

public final class StoreBytesData {
  final byte[] bytes;
  final String key;

  private StoreBytesData(byte[] bytes, String key) {
    this.bytes = bytes;
    this.key = key;
  }

  public static final class Builder {
    private byte[] bytes = new byte[0];
    private String key = "com.google.android.gms.auth.blockstore.DEFAULT_BYTES_DATA_KEY";

    public Builder setBytes(byte[] b) {
      bytes = b.clone();
      return this;
    }

    public Builder setKey(String k) {
      key = k;
      return this;
    }

    /** No cloud is reached here, so the choice changes nothing. */
    public Builder setShouldBackupToCloud(boolean on) {
      return this;
    }

    public StoreBytesData build() {
      return new StoreBytesData(bytes, key);
    }
  }
}
