/*
 * Reads phone-number rows from the Android contacts provider and returns them as a JSON array
 * string, with one object per contact. readAll walks every phone row sorted by display name and
 * groups the rows by contact id. It merges numbers that share the same digits and embeds a limited
 * number of thumbnail avatars. readPicked builds the same shape from the first row behind one
 * chosen URI. Both use kind to label number types and photoOf to turn a thumbnail URI into a data
 * URL, and both return "[]" instead of throwing when the provider gives nothing.
 */
package io.github.obvevik.sabeel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Contacts as JSON: {@code [{id,name,phones:[{n,t}]}]}.
 *  Full book in {@link #readAll}; one picked contact in {@link #readPicked}. */
final class PhoneBook {
    private PhoneBook() {}

    /**
     * A contact object is created the first time its id appears, and later rows with that id only
     * add numbers. The LinkedHashMap keeps first-seen order, so the output follows the provider's
     * localized name sort.
     */
    static String readAll(Context context) {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        // Rows are read by index 0 to 5, so these columns must stay in exactly this order.
        String[] cols = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                // starred contacts are flagged "fav"
                ContactsContract.Contacts.STARRED};
        // Counts over the whole scan, not per contact, and goes up only when an avatar was really
        // embedded, so failed or oversized thumbnails don't use up the MAX_PHOTOS allowance.
        int photos = 0; // number of avatars embedded so far
        try (Cursor cur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
            if (cur == null) return "[]";
            while (cur.moveToNext()) {
                String id = cur.getString(0);
                String name = cur.getString(1);
                String num = cur.getString(2);
                // Rows with no contact id or a blank number are skipped, so a contact whose
                // numbers are all blank never appears.
                if (id == null || num == null || num.trim().isEmpty()) continue;
                JSONObject c = byId.get(id);
                if (c == null) {
                    c = new JSONObject();
                    // The map is keyed by the raw provider id, and only the JSON id carries the
                    // 'a' prefix.
                    c.put("id", "a" + id);
                    // The name, the fav flag and the photo come only from the row that first
                    // creates the contact.
                    c.put("name", name == null ? "" : name);
                    c.put("phones", new JSONArray());
                    if (cur.getInt(5) == 1) c.put("fav", true);
                    // thumbnail only, up to MAX_PHOTOS contacts
                    String pic = cur.getString(4);
                    if (pic != null && photos < MAX_PHOTOS) {
                        String b64 = photoOf(context.getContentResolver(), pic);
                        if (b64 != null) { c.put("photo", b64); photos++; }
                    }
                    byId.put(id, c);
                }
                JSONArray phones = c.getJSONArray("phones");
                // dedupe by digits: "050-…" and "050…" are one line
                String key = num.replaceAll("[^0-9]", "");
                boolean dup = false;
                for (int i = 0; i < phones.length(); i++) {
                    if (phones.getJSONObject(i).optString("n")
                            .replaceAll("[^0-9]", "").equals(key)) { dup = true; break; }
                }
                if (dup) continue;
                JSONObject p = new JSONObject();
                p.put("n", num.trim());
                p.put("t", kind(cur.getInt(3)));
                phones.put(p);
            }
        } catch (Exception e) {
            // whatever was read before the failure is still returned
        }
        JSONArray out = new JSONArray();
        for (JSONObject c : byId.values()) out.put(c);
        return out.toString();
    }

    /** ONE contact the user picked via the system contact chooser. Shaped
     *  like readAll's entries, flagged "picked". */
    static String readPicked(Context context, Uri contact) {
        // Only the first row behind the URI is used, so a contact with several numbers yields one
        // phone. No STARRED column is read, so no fav flag is set. Any exception returns '[]'.
        String[] cols = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        try (Cursor cur = context.getContentResolver()
                .query(contact, cols, null, null, null)) {
            if (cur == null || !cur.moveToFirst()) return "[]";
            JSONObject c = new JSONObject();
            JSONObject phone = new JSONObject();
            c.put("id", "a" + cur.getString(0));
            c.put("name", cur.getString(1) == null ? "" : cur.getString(1));
            // A null number becomes an empty string here instead of being skipped as in readAll.
            phone.put("n", cur.getString(2) == null ? "" : cur.getString(2).trim());
            phone.put("t", kind(cur.getInt(3)));
            c.put("phones", new JSONArray().put(phone));
            c.put("picked", true);
            // This avatar is not counted against MAX_PHOTOS but still goes through photoOf's byte
            // limit.
            String pic = cur.getString(4);
            String b64 = pic == null ? null :
                    photoOf(context.getContentResolver(), pic);
            if (b64 != null) c.put("photo", b64);
            return new JSONArray().put(c).toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * Maps the provider's phone type codes to short labels, and every other code, including custom
     * types, becomes 'other'.
     */
    static String kind(int t) {
        switch (t) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "main";
            default: return "other";
        }
    }

    // avatar caps: how many photos per scan, and the largest thumbnail kept
    static final int MAX_PHOTOS = 400;
    /**
     * Compared against the raw image bytes, before Base64 makes the text about a third longer.
     */
    static final int MAX_PHOTO_BYTES = 24_000;

    /** Thumbnail → "data:image/...;base64,..." or null. A missing stream,
     *  one that is too big, or one that throws means no avatar. */
    static String photoOf(ContentResolver cr, String uri) {
        try (InputStream in = cr.openInputStream(Uri.parse(uri))) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KB at a time and gives up as soon as the running total passes the cap: a
            // 24,000-byte image is kept, while a 24,001-byte one returns null on its third chunk.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_PHOTO_BYTES) return null;
            }
            byte[] b = out.toByteArray();
            // Bytes starting with 0x89 then 0x50 are labelled PNG, and anything else, including an
            // empty stream, is labelled JPEG.
            String mime = (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 0x50)
                    ? "image/png" : "image/jpeg";
            return "data:" + mime + ";base64,"
                    + Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
