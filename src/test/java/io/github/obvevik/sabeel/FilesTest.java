/*
 * Checks the bridge's file and contact calls against Robolectric's content resolver. It covers
 * saving base64 bytes into Downloads, sharing a file through the app's file provider, and reading
 * contacts into JSON for the page. Book is a content provider registered under the contacts
 * authority, so the app's contact queries receive its fixed rows. The contact calls report their
 * progress to the page by script, and the page then collects the result with contactsData.
 */
package io.github.obvevik.sabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FilesTest extends AppCase {
  /**
   * Base64 of the string's bytes, the form in which the bridge takes file content.
   */
  static String b64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes());
  }

  static String read(ContentResolver cr, Uri u) throws Exception {
    try (java.io.InputStream in = cr.openInputStream(u)) {
      return new String(in.readAllBytes());
    }
  }

  @Test
  public void saveFileWritesTheBytesToDownloadsUnderACleanName() throws Exception {
    MainActivity a = launch(main());
    // The saved display name comes out as _a_b.txt, with no directory part left from the given
    // name.
    assertTrue(bridge(a).saveFile("../a:b.txt", "text/plain", b64("hello")));
    ContentResolver cr = app.getContentResolver();
    try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE},
        null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("_a_b.txt", c.getString(1));
      assertEquals("text/plain", c.getString(2));
      // The row's id gives the content URI whose bytes are read back.
      Uri u = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
      assertEquals("hello", read(cr, u));
    }
  }

  @Test
  public void shareOffersTheFileThroughTheFileProvider() throws Exception {
    MainActivity a = launch(main());
    assertTrue(bridge(a).share("look", "n.txt", "text/plain", b64("hi")));
    idle();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The file sits under shared in the app's provider and keeps the given name. The chooser wraps
    // the send intent, which grants the receiver read access.
    assertEquals("content://example.app.lafifa.files/shared/n.txt", u.toString());
    assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("hi", read(app.getContentResolver(), u));
  }

  /** The phone's contacts: Ann with one number written two ways, Bob with one. */
  public static class Book extends ContentProvider {
    /**
     * Values are copied by position into whatever projection the app asks for. The expected output
     * shows them read as contact id, name, number, phone type and starred, with the fifth column
     * left null.
     */
    static final Object[][] ROWS = {
      {"1", "Ann", "050-123", 2, null, 1}, {"1", "Ann", "050123", 1, null, 1}, {"2", "Bob", "+1 555", 3, null, 0}
    };

    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(cols);
      // A URI ending in 9 is a single-contact lookup and yields Bob's row alone.
      boolean one = uri.getLastPathSegment().equals("9");
      for (Object[] r : ROWS) {
        if (one && !r[1].equals("Bob")) continue;
        Object[] row = new Object[cols.length];
        // Only the first cols.length values of each row are copied.
        System.arraycopy(r, 0, row, 0, cols.length);
        c.addRow(row);
      }
      return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void contactsReachThePageThroughContactsDataOnceAllowed() throws Exception {
    // Registering Book under the contacts authority makes the app's queries reach these rows.
    Robolectric.buildContentProvider(Book.class).create(ContactsContract.AUTHORITY);
    MainActivity a = launch(main());
    MainActivity.Bridge b = bridge(a);
    b.contactsAll();
    idle();
    // A refused permission tells the page denied.
    answer(a, false);
    assertTrue(js(a).contains("SabeelContacts('denied')"));
    b.contactsAll();
    idle();
    answer(a, true);
    // await keeps idling and waiting until the page has been told the read is done.
    await(() -> js(a).contains("SabeelContacts('all')"));
    // Ann's two rows merge into one entry that keeps the first number. Type 2 reads as mobile and
    // 3 as work, and starred 1 becomes fav, which is left out when the flag is 0.
    assertEquals("[{\"id\":\"a1\",\"name\":\"Ann\",\"phones\":[{\"n\":\"050-123\",\"t\":\"mobile\"}],\"fav\":true},"
        + "{\"id\":\"a2\",\"name\":\"Bob\",\"phones\":[{\"n\":\"+1 555\",\"t\":\"work\"}]}]", b.contactsData());
    // contactsData hands the list over once; a second read returns an empty array.
    assertEquals("[]", b.contactsData());

    b.contactsPick();
    idle();
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The picked URI ends in 9, so Book returns Bob alone, and the entry is marked picked.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "9")));
    await(() -> js(a).contains("SabeelContacts('pick')"));
    JSONArray one = new JSONArray(b.contactsData());
    assertEquals("Bob", one.getJSONObject(0).getString("name"));
    assertTrue(one.getJSONObject(0).getBoolean("picked"));
  }
}
