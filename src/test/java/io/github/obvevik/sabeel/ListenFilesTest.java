/*
 * Checks that audio chosen through the system document pickers reaches the page as JSON, and that
 * an upload goes to one expected host only. The first test registers the fake provider Docs under
 * the authority "docs" and drives the file and folder pickers through the bridge. It hands results
 * back through Robolectric's shadow activity, then parses the argument of the script the page
 * received. The second test serves the upload path from LocalHttps and checks which requests it
 * recorded.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ListenFilesTest extends AppCase {
  /** A documents app: a folder "Books" with a.mp3, a hidden file, notes and a folder sub with b.m4a. */
  public static class Docs extends ContentProvider {
    /**
     * Answers by projection and path. A null projection is the single-file metadata query,
     * returning the last path segment as name and 1234 as size. A one-column projection gets the
     * root's name or, for any other path, a bare size. Children paths fill four columns of id,
     * name, MIME type and size, so callers must ask for exactly four columns there.
     */
    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
      String p = uri.getPath();
      if (cols == null) {
        MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size"});
        c.addRow(new Object[] {uri.getLastPathSegment(), 1234L});
        return c;
      }
      MatrixCursor c = new MatrixCursor(cols);
      if (p.endsWith("/document/root")) c.addRow(new Object[] {"Books"});
      else if (p.endsWith("/document/root/children")) {
        c.addRow(new Object[] {"a", "a.mp3", "audio/mpeg", 10L});
        c.addRow(new Object[] {"h", ".hidden.mp3", "audio/mpeg", 10L});
        c.addRow(new Object[] {"t", "notes.txt", "text/plain", 10L});
        // The folder row has a null size, and its id "sub" is the one whose children the next
        // branch lists.
        c.addRow(new Object[] {"sub", "sub", DocumentsContract.Document.MIME_TYPE_DIR, null});
      } else if (p.endsWith("/document/sub/children")) {
        // The test expects this file to be found even though its MIME type is not an audio type.
        c.addRow(new Object[] {"b", "b.m4a", "application/octet-stream", null});
      } else if (cols.length == 1) c.addRow(new Object[] {1234L});
      return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Cuts out the argument of a script shaped "window.F && F(arg)", taking everything from the
   * first '(' after "&&" to the last ')'. For "window.F && F([1])" it returns "[1]".
   */
  static String arg(String script) {
    return script.substring(script.indexOf('(', script.indexOf("&&")) + 1, script.lastIndexOf(')'));
  }

  @Test
  public void pickedFilesAndAScannedFolderReachThePage() throws Exception {
    Robolectric.buildContentProvider(Docs.class).create("docs");
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    b.listenPick();
    idle();
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    Intent got = new Intent();
    // Two picked items travel in the ClipData rather than in the intent's data, as a multiple
    // selection does.
    ClipData two = ClipData.newRawUri("", Uri.parse("content://docs/file/x.mp3"));
    two.addItem(new ClipData.Item(Uri.parse("content://docs/file/y.mp3")));
    got.setClipData(two);
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, got);
    // Each picked file comes back with the name and size from the provider's null-projection
    // query, so y.mp3 reports 1234.
    JSONArray files = new JSONArray(arg(js(a)));
    assertEquals(2, files.length());
    assertEquals("y.mp3", files.getJSONObject(1).getString("name"));
    assertEquals(1234, files.getJSONObject(1).getLong("size"));
    assertEquals(1234, b.listenSize("content://docs/file/x.mp3"));

    b.listenPickFolder();
    idle();
    Intent folder = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folder.getAction());
    // A tree URI on document "root", whose one-column query answers with the folder name "Books".
    Uri tree = DocumentsContract.buildTreeDocumentUri("docs", "root");
    shadowOf(a).receiveResult(folder, Activity.RESULT_OK, new Intent().setData(tree));
    // The folder scan answers later than the result call, so the test polls for the script instead
    // of idling once.
    await(() -> js(a).contains("SabeelListenFolder"));
    JSONObject scan = new JSONObject(arg(js(a)));
    assertEquals("Books", scan.getString("name"));
    JSONArray found = scan.getJSONArray("files");
    // Only a.mp3 and sub/b.m4a are expected: the hidden file, the text file and the folder row
    // itself are not listed. A file in a subfolder gets a rel path prefixed with that folder's
    // name.
    assertEquals(2, found.length());
    assertEquals("a.mp3", found.getJSONObject(0).getString("rel"));
    assertEquals("sub/b.m4a", found.getJSONObject(1).getString("rel"));
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "b").toString(), found.getJSONObject(1).getString("uri"));

    // Sends a different script first, so the wait below can only pass on a fresh folder result.
    a.js("before the rescan");
    b.listenRescan(tree.toString());
    await(() -> js(a).contains("SabeelListenFolder"));
    // Rescanning the same tree must give the same JSON as the first scan.
    assertEquals(scan.toString(), new JSONObject(arg(js(a))).toString());
  }

  @Test
  public void uploadPutsTheFileToOurUploadAddressOnly() throws Exception {
    MainActivity a = launch(main());
    Uri f = Uri.parse("content://up/book");
    // The content URI reads back as the five bytes "bytes".
    shadowOf(a.getContentResolver()).registerInputStream(f, new ByteArrayInputStream("bytes".getBytes()));
    try (LocalHttps s = new LocalHttps()) {
      // An empty body makes LocalHttps answer 200 with no content.
      s.put("/garmin/f/abcdefgh12", "text/plain", "");
      bridge(a).listenUpload(f.toString(), "https://api.marsa.chat/garmin/f/abcdefgh12", "tok", "u1");
      await(() -> js(a).contains("SabeelListenUploaded"));
      assertEquals("window.SabeelListenUploaded && SabeelListenUploaded(\"u1\", true)", js(a));
      // LocalHttps records each request as "METHOD path body", so this shows the file's bytes were
      // sent as the PUT body.
      assertEquals("PUT /garmin/f/abcdefgh12 bytes", s.seen.get(0));
      // A target on another host gets false for "u2" at once, with no wait, and the server still
      // has only its first request.
      bridge(a).listenUpload(f.toString(), "https://api.evil.example/garmin/f/abcdefgh12", "tok", "u2");
      assertEquals("window.SabeelListenUploaded && SabeelListenUploaded(\"u2\", false)", js(a));
      assertEquals(1, s.seen.size());
    }
  }
}
