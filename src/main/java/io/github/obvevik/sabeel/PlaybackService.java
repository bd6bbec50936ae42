/*
 * Runs an ExoPlayer inside a media library session so that books and Quran audio keep playing in
 * the background and can be controlled from outside the app. Player events and a five-second tick
 * on the main thread all call save. save records the position, finished flag, duration, title and
 * play time for each URI in the "listen" preferences, and skips items whose media id starts with
 * "quran:". library and the Callback read the same keys back to publish one browsable folder,
 * rebuild items by URI and resume the last book. openOn switches the session's launch intent
 * between the reader and the listen screen as items change.
 */
package io.github.obvevik.sabeel;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Media library service that plays books and the Quran reader's audio.
 * The only browsable list is the books that can be resumed.
 */
public class PlaybackService extends MediaLibraryService {

    /** Preferences file holding positions, titles and the last played item. */
    static final String PREFS = "listen";
    /** Root id of the only list we publish. */
    static final String ROOT = "sabeel-listen";

    /**
     * Both are created in onCreate and set to null in onDestroy, and save and openOn check for
     * null, so calls made after release do nothing.
     */
    ExoPlayer player;
    MediaLibrarySession session;
    /**
     * Uses the main looper, so tick runs on the same thread that created the player in onCreate.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /** Saves the position every five seconds while playing. */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            save();
            // Reposts itself only while playing, so once playback stops the loop ends after one
            // last save.
            if (player != null && player.isPlaying()) h.postDelayed(this, 5000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this)
                // media usage, speech content
                .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                                .build(), /* handleAudioFocus= */ true)
                // pulled earphones pause
                .setHandleAudioBecomingNoisy(true)
                .setSeekBackIncrementMs(15_000)
                .setSeekForwardIncrementMs(30_000)
                // a read can run past a screen lock
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                save();
                // restart the save loop
                h.removeCallbacks(tick);
                if (isPlaying) h.postDelayed(tick, 5000);
            }

            // At the end save sees STATE_ENDED, so it stores position 0 and sets done.
            @Override
            public void onPlaybackStateChanged(int state) {
                // a finished track is saved as done
                if (state == Player.STATE_ENDED) save();
            }

            // save and openOn both run on every item change, so the launch intent follows the kind
            // of item being played.
            @Override
            public void onMediaItemTransition(MediaItem newItem, int reason) {
                // every item change writes the position
                save();
                // point the session activity at the screen for the new item
                openOn(newItem);
            }
        });

        // tapping the media card opens the app
        PendingIntent open = PendingIntent.getActivity(this, 7,
                new Intent(this, MainActivity.class)
                        .setAction("io.github.obvevik.sabeel.LISTEN")
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The session is built after the listener is attached. Its first activity is the listen
        // screen with request code 7, the same code openOn uses for book items.
        session = new MediaLibrarySession.Builder(this, player, new Callback())
                .setSessionActivity(open)
                .build();
    }

    /**
     * A null-safe test for the 'quran:' id prefix, and save, openOn and onAddMediaItems all branch
     * on it.
     */
    static boolean isQuran(MediaItem item) {
        return item != null && item.mediaId != null
                && item.mediaId.startsWith("quran:");
    }

    /** Points the session activity at the Quran reader for quran items and
     *  at the listen screen otherwise. */
    void openOn(MediaItem item) {
        if (session == null) return;
        boolean doc = isQuran(item);
        Intent open = new Intent(this, MainActivity.class)
                .setAction(doc ? "io.github.obvevik.sabeel.QURAN" : "io.github.obvevik.sabeel.LISTEN")
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The separate request codes 7 and 8 keep two distinct pending intents, and
        // FLAG_UPDATE_CURRENT refreshes the one that matches.
        session.setSessionActivity(PendingIntent.getActivity(this,
                doc ? 8 : 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** A Quran track: URI, title and artist, with its id prefixed "quran:". */
    static MediaItem quranItem(String url, String title, String text) {
        // Only the media id carries the 'quran:' prefix and the URI stays bare, which lets isQuran
        // tell these apart from books, whose id is the URI itself.
        return new MediaItem.Builder()
                .setMediaId("quran:" + url)
                .setUri(Uri.parse(url))
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder()
                        .setMediaUri(Uri.parse(url)).build())
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist(text)
                        .setAlbumTitle("Mushaf")
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .build())
                .build();
    }

    /** The URI of an item: local configuration, then request metadata, then
     *  the media id. */
    String uriOf(MediaItem m) {
        if (m == null) return null;
        // The fallbacks cover items that carry only request metadata or only an id. A book's id
        // from item() is its URI, so even the last fallback gives a usable key.
        if (m.localConfiguration != null)
            return m.localConfiguration.uri.toString();
        if (m.requestMetadata.mediaUri != null)
            return m.requestMetadata.mediaUri.toString();
        return m.mediaId;
    }

    /**
     * Writes the current book's state under keys suffixed with its URI. Nothing is written when
     * there is no player, no current item, no URI, or a Quran item.
     */
    void save() {
        ExoPlayer p = player;
        if (p == null) return;
        MediaItem cur = p.getCurrentMediaItem();
        if (isQuran(cur)) return; // quran keeps no position
        String uri = uriOf(cur);
        if (uri == null) return;
        // A negative position is clamped to 0.
        long pos = Math.max(0, p.getCurrentPosition());
        long dur = p.getDuration();
        // The last five seconds count as finished. With dur 600,000 ms and pos 596,000, 596,000 >
        // 595,000, so pos is stored as 0 and done as true. A duration that isn't positive leaves
        // only STATE_ENDED to mark it done.
        boolean end = p.getPlaybackState() == Player.STATE_ENDED
                || (dur > 0 && pos > dur - 5000);
        // The 'title:' key is what library scans for, so every book saved here becomes browsable.
        // apply writes in the background without blocking this thread.
        SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putLong("pos:" + uri, end ? 0 : pos)
                .putBoolean("done:" + uri, end)
                // recency, for ordering the library
                .putLong("at:" + uri, System.currentTimeMillis())
                .putString("last", uri)
                .putString("title:" + uri, cur.mediaMetadata.title == null
                        ? "" : cur.mediaMetadata.title.toString());
        // only store a known length
        if (dur > 0) e.putLong("dur:" + uri, dur);
        e.apply();
    }

    /**
     * A book's media id is its URI, so onGetItem and onPlaybackResumption can rebuild an item from
     * a stored key alone.
     */
    static MediaItem item(String uri, String title) {
        return new MediaItem.Builder()
                .setMediaId(uri)
                .setUri(Uri.parse(uri))
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder()
                        .setMediaUri(Uri.parse(uri)).build())
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist("Sabeel")
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_AUDIO_BOOK)
                        .build())
                .build();
    }

    /** Books that can still be resumed. */
    List<MediaItem> library() {
        // Lists every URI that has a stored title, finished or not.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        List<String> uris = new ArrayList<>();
        // substring(6) strips the six-character 'title:' prefix. In the sort, a URI with no 'at:'
        // key counts as time 0 and falls after all timed ones.
        for (Map.Entry<String, ?> e : sp.getAll().entrySet())
            if (e.getKey().startsWith("title:"))
                uris.add(e.getKey().substring(6));
        // most-recently-played first
        uris.sort((a, b) -> Long.compare(sp.getLong("at:" + b, 0),
                sp.getLong("at:" + a, 0)));
        List<MediaItem> out = new ArrayList<>();
        for (String uri : uris)
            out.add(item(uri, sp.getString("title:" + uri, "")));
        return out;
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo info) {
        // Every controller that onConnect admits gets this same session.
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Saves first so the position survives if the service stops here. The service stops unless
        // it is set to play and has items, so a paused player is stopped too.
        save();
        // keep playing after the task is removed; stop only when nothing plays
        if (!(player != null && player.getPlayWhenReady()
                && player.getMediaItemCount() != 0)) stopSelf();
    }

    @Override
    public void onDestroy() {
        // save runs before the player is released and set to null because it reads the player, and
        // removing tick drops any pending save.
        save();
        h.removeCallbacks(tick);
        // The session is released before the player it wraps.
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    class Callback implements MediaLibrarySession.Callback {
        /** Only this app, trusted controllers and known system surfaces
         *  (Android Auto, system UI, Bluetooth, Wear) may connect. */
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo info) {
            // A connection is admitted for this app's own package, any controller whose
            // isTrusted() is true, and five fixed package names, and every other one is rejected.
            String pkg = info.getPackageName();
            boolean allowed = pkg.equals(getPackageName())
                    || info.isTrusted()
                    || pkg.equals("com.google.android.projection.gearhead")
                    || pkg.equals("com.android.systemui")
                    || pkg.equals("com.android.bluetooth")
                    || pkg.equals("com.google.android.wearable.app")
                    || pkg.equals("com.google.android.apps.wearables.maestro.companion");
            return allowed
                    ? MediaLibrarySession.Callback.super.onConnect(session, info)
                    : MediaSession.ConnectionResult.reject();
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                LibraryParams params) {
            // The root is one folder that is browsable but not playable, and its id ROOT is the
            // only parent onGetChildren answers.
            MediaItem root = new MediaItem.Builder()
                    .setMediaId(ROOT)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle("Listen")
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_AUDIO_BOOKS)
                            .build())
                    .build();
            return Futures.immediateFuture(
                    LibraryResult.ofItem(root, params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                String parentId, int page, int pageSize, LibraryParams params) {
            // Any other parent id gets an empty list, not an error.
            if (!ROOT.equals(parentId))
                return Futures.immediateFuture(
                        LibraryResult.ofItemList(ImmutableList.of(), params));
            List<MediaItem> all = library();
            // only the asked page, counted in long so a huge pageSize cannot overflow
            int from = (int) Math.min(all.size(), (long) page * pageSize);
            int to = (int) Math.min(all.size(), (long) from + pageSize);
            return Futures.immediateFuture(LibraryResult.ofItemList(
                    ImmutableList.copyOf(all.subList(from, to)), params));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // The root id returns the folder. Any other id is treated as a book URI, and an
            // unknown id still yields an item, with an empty title.
            if (ROOT.equals(mediaId))
                return onGetLibraryRoot(session, browser, null);
            return Futures.immediateFuture(LibraryResult.ofItem(
                    item(mediaId, sp.getString("title:" + mediaId, "")), null));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session, MediaSession.ControllerInfo browser, List<MediaItem> items) {
            // rebuild each requested item with a playable URI
            List<MediaItem> out = new ArrayList<>();
            // The result holds one item per request, in the same order. Quran items keep their
            // artist text as the excerpt, and books get the fixed artist that item() sets.
            for (MediaItem it : items) {
                String uri = uriOf(it);
                String title = it.mediaMetadata.title == null ? ""
                        : it.mediaMetadata.title.toString();
                if (PlaybackService.isQuran(it)) {
                    String excerpt = it.mediaMetadata.artist == null ? ""
                            : it.mediaMetadata.artist.toString();
                    out.add(quranItem(uri, title, excerpt));
                } else {
                    out.add(item(uri, title));
                }
            }
            return Futures.immediateFuture(out);
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition>
        onPlaybackResumption(MediaSession session, MediaSession.ControllerInfo controller) {
            // resume the last played book at its saved position
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // save never writes a Quran item to 'last', so what is resumed here comes from a saved
            // book.
            String uri = sp.getString("last", null);
            // When nothing has been saved, a failed future is returned instead of an empty list.
            if (uri == null)
                return Futures.immediateFailedFuture(
                        new IllegalStateException("nothing played yet"));
            List<MediaItem> one = new ArrayList<>();
            one.add(item(uri, sp.getString("title:" + uri, "")));
            // Starts at index 0 of the single item, at the saved position, which is 0 for a
            // finished book because save stores 0 in that case.
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                    one, 0, sp.getLong("pos:" + uri, 0)));
        }
    }
}
