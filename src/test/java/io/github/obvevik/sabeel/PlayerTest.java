/*
 * Drives playback through the bridge and the media session under Robolectric, using twenty-second
 * silent WAV files written to the cache directory. Tests read the player's state back as JSON and
 * check seeking, skipping, rate, play and pause, saved positions, a Quran queue and its clearing,
 * and a destroyed activity's polling. The last test connects a MediaBrowser to PlaybackService to
 * list books from its preferences and resume the last one.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;

public class PlayerTest extends AppCase {
  /** A book of twenty seconds of silence, as a WAV file on the device. */
  String book(String name) throws Exception {
    // Mono 16-bit audio at 8000 samples a second takes two bytes a sample, so twenty seconds is
    // 8000 × 20 × 2 = 320000 data bytes.
    int rate = 8000, n = rate * 20 * 2;
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // The 44-byte RIFF header holds chunk size 36 + n, a 16-byte fmt chunk with PCM format 1, one
    // channel, the rate, byte rate rate × 2, block align 2 and 16 bits, then the data chunk of n
    // bytes.
    h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(n);
    File f = new File(app.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(h.array());
      out.write(new byte[n]);
    }
    return Uri.fromFile(f).toString();
  }

  MainActivity start() {
    MainActivity a = launch(main());
    // The player is set up asynchronously after launch, so callers wait for it before using the
    // bridge.
    await(() -> a.player != null);
    return a;
  }

  /**
   * Waits with the clock standing still. Robolectric's audio track takes a whole book at once, so
   * a player that the clock moves on runs to the end at once; held still, it starts but makes no
   * progress, and what is checked is not overtaken by the book's end.
   */
  static void still(java.util.function.BooleanSupplier check) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about five seconds; the final assert makes a timeout fail the
    // test.
    for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
      idle();
      Thread.sleep(10);
    }
    assertTrue(check.getAsBoolean());
  }

  static JSONObject state(MainActivity a) throws Exception {
    idle();
    // Idles and takes a snapshot before reading listenState, so the JSON is checked after pending
    // player work has run.
    a.snapshot();
    return new JSONObject(bridge(a).listenState());
  }

  @Test
  public void listenPlaysAFileThroughThePlaybackServiceAndKeepsItsPosition() throws Exception {
    MainActivity a = start();
    MainActivity.Bridge b = bridge(a);
    String uri = book("one.wav");
    // Opens the book at 3.0 seconds without playing, so the reported position stays at 3.0.
    b.listenPlay(uri, "One", 3.0, false);
    await(() -> a.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
    JSONObject s = state(a);
    assertEquals(uri, s.getString("uri"));
    assertEquals(3.0, s.getDouble("pos"), 0.01);
    assertEquals(20.0, s.getDouble("dur"), 0.01);
    // Skipping back 10 seconds from 3.0 is expected to stop at 0, not go negative.
    b.listenSkip(-10);
    assertEquals(0.0, state(a).getDouble("pos"), 0.01);
    b.listenSeek(2.5);
    assertEquals(2.5, state(a).getDouble("pos"), 0.01);
    b.listenRate(1.5);
    await(() -> a.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
    b.listenToggle();
    still(() -> a.player.isPlaying());
    s = state(a);
    assertTrue(s.getBoolean("playing"));
    assertEquals(1.5, s.getDouble("rate"), 0.001);
    b.listenPause();
    still(() -> !a.player.isPlaying());
    // Saved positions are keyed by the book's URI and carry its duration of 20 seconds.
    JSONObject saved = new JSONObject(b.listenPositions());
    assertTrue(saved.has(uri));
    assertEquals(20.0, saved.getJSONObject(uri).getDouble("dur"), 0.01);
    b.listenForget(uri);
    still(() -> a.player.getMediaItemCount() == 0);
    assertFalse(new JSONObject(b.listenPositions()).has(uri));
  }

  @Test
  public void quranPlaysItsListAndStopClearsIt() throws Exception {
    MainActivity a = start();
    String one = book("1.wav"), two = book("2.wav");
    // A two-item queue started at index 1; the second item has only its "u" field.
    bridge(a).quranPlay("[{\"u\":\"" + one + "\",\"t\":\"1:1\",\"a\":\"Al-Fatiha\"},{\"u\":\"" + two + "\"}]", 1);
    await(() -> a.player.getMediaItemCount() == 2);
    JSONObject s = state(a);
    // The current Quran item reports its URI prefixed with "quran:".
    assertEquals("quran:" + two, s.getString("uri"));
    assertEquals(1, s.getInt("idx"));
    bridge(a).quranStop();
    await(() -> a.player.getMediaItemCount() == 0);
    assertEquals(0, state(a).getInt("n"));

    // A destroyed screen stops polling its player.
    org.robolectric.android.controller.ActivityController<MainActivity> ac =
        org.robolectric.Robolectric.buildActivity(MainActivity.class, main()).setup();
    MainActivity gone = ac.get();
    await(() -> gone.player != null);
    ac.destroy();
    // Writes a marker after the destroy; if the marker survives two seconds of idling, the
    // destroyed activity has stopped writing its player state.
    gone.playerState = "gone";
    idle(java.time.Duration.ofSeconds(2));
    assertEquals("gone", gone.playerState);
  }

  @Test
  public void theLibraryListsTheBooksMostRecentFirstAndResumesTheLast() throws Exception {
    String one = book("one.wav"), two = book("two.wav");
    // Seeds the service's preferences: per-book title, "at" ordering value and "pos" in
    // milliseconds, plus "last". Two's "at" of 200 beats One's 100, and 2000 ms is the 2.0 s
    // expected on resume.
    app.getSharedPreferences(PlaybackService.PREFS, 0).edit()
        .putString("title:" + one, "One").putLong("at:" + one, 100)
        .putString("title:" + two, "Two").putLong("at:" + two, 200)
        .putString("last", two).putLong("pos:" + two, 2000).apply();
    MainActivity a = start();
    ListenableFuture<MediaBrowser> f = new MediaBrowser.Builder(app,
        new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
    await(f::isDone);
    MediaBrowser browser = f.get();
    ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> kids =
        browser.getChildren(PlaybackService.ROOT, 0, 10, null);
    await(kids::isDone);
    ImmutableList<MediaItem> books = kids.get().value;
    assertEquals(2, books.size());
    // The book with the larger "at" value lists first.
    assertEquals(two, books.get(0).mediaId);
    assertEquals("One", String.valueOf(books.get(1).mediaMetadata.title));

    // Playing with no item set resumes the "last" book at its saved position.
    browser.play();
    still(() -> a.player.getMediaItemCount() == 1 && a.player.getPlaybackState() != androidx.media3.common.Player.STATE_IDLE);
    JSONObject s = state(a);
    assertEquals(two, s.getString("uri"));
    assertEquals(2.0, s.getDouble("pos"), 0.1);
    browser.release();
  }
}
