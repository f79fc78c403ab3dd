/*
 * Stand-in for the phone's contacts store, authority "contacts" (the legacy Contacts API): one
 * SQLite table of people with a phone number and a photo. phones/filter/<number> gives the person
 * whose number matches loosely, people/<id> and photos/<id> that person's name and photo.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " display_name TEXT, number TEXT, data BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String key = uri.getLastPathSegment();
		if (!uri.getPathSegments().contains("filter"))
			return db.query("people", projection, "_id=?", new String[] { key }, null, null, null);
		MatrixCursor persons = new MatrixCursor(new String[] { "person" });
		try (Cursor c = db.query("people", new String[] { "_id", "number" }, null, null, null,
				null, "_id")) {
			while (persons.getCount() == 0 && c.moveToNext())
				if (PhoneNumberUtils.compare(c.getString(1), key))
					persons.addRow(new Object[] { c.getLong(0) });
		}
		return persons;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("people", null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Update and delete both throw here, unlike the phone's contacts provider, which changes
		// the matching rows and returns their count.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
