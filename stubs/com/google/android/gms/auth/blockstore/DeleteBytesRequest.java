// Stand-in for Block Store of Google Play services, which these machines lack: the keys to delete.
package com.google.android.gms.auth.blockstore;

import java.util.ArrayList;
import java.util.List;

public final class DeleteBytesRequest {
  final List<String> keys;

  private DeleteBytesRequest(List<String> keys) {
    this.keys = keys;
  }

  public static final class Builder {
    private List<String> keys = new ArrayList<>();

    public Builder setKeys(List<String> k) {
      keys = new ArrayList<>(k);
      return this;
    }

    public DeleteBytesRequest build() {
      return new DeleteBytesRequest(keys);
    }
  }
}
