/*
 * Checks NativePasskey in a build with no native passkey provider. A started request reports
 * failure through its callback exactly once. A request cancelled before the looper runs reports
 * nothing, and cancelling an id that has already answered adds nothing more.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PasskeyTest extends AppCase {
  @Test
  public void withNoProviderARequestAnswersOnceAndACancelledOneNotAtAll() {
    MainActivity a = launch(main());
    assertFalse(bridge(a).pkNative());   // this build's flavour has no native passkeys
    List<String> got = new ArrayList<>();
    NativePasskey pk = new NativePasskey(a, a.main, (id, ok, r) -> got.add(id + " " + ok + " " + r));
    pk.start("1", "{\"challenge\":\"abc\"}", "get");
    pk.start("2", "{\"challenge\":\"abc\"}", "create");
    pk.cancel("2");
    idle();
    assertEquals(1, got.size());
    assertTrue(got.get(0), got.get(0).startsWith("1 false "));
    pk.cancel("1");
    idle();
    assertEquals(1, got.size());
  }
}
