// Stand-in for Block Store of Google Play services, which these machines lack. The bytes
// are kept per key on this device, in the app's own storage; nothing reaches a cloud here, so
// end-to-end encryption is never available.
package com.google.android.gms.auth.blockstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class BlockstoreClient {
  /** The most bytes one key may hold. */
  static final int MAX_SIZE = 4096;

  private final SharedPreferences store;

  BlockstoreClient(Context c) {
    store = c.getSharedPreferences("blockstore", Context.MODE_PRIVATE);
  }

  public Task<Boolean> isEndToEndEncryptionAvailable() {
    return Tasks.forResult(false);
  }

  /** Keeps the bytes under the key; answers how many were kept. */
  public Task<Integer> storeBytes(StoreBytesData data) {
    if (data.bytes.length > MAX_SIZE)
      return Tasks.forException(new IllegalArgumentException("more than " + MAX_SIZE + " bytes"));
    store.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).apply();
    return Tasks.forResult(data.bytes.length);
  }

  public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest req) {
    Map<String, RetrieveBytesResponse.BlockstoreData> out = new HashMap<>();
    for (String k : req.keys) {
      String v = store.getString(k, null);
      if (v != null) out.put(k, new RetrieveBytesResponse.BlockstoreData(Base64.decode(v, Base64.NO_WRAP)));
    }
    return Tasks.forResult(new RetrieveBytesResponse(out));
  }

  /** Deletes the keys; answers whether any was there. */
  public Task<Boolean> deleteBytes(DeleteBytesRequest req) {
    boolean any = false;
    SharedPreferences.Editor e = store.edit();
    for (String k : req.keys) {
      any |= store.contains(k);
      e.remove(k);
    }
    e.apply();
    return Tasks.forResult(any);
  }
}
