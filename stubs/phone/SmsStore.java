/*
 * Stand-in for the phone's SMS store, authority "sms": one SQLite table of the columns the app
 * reads and writes. content://sms/ is every row, content://sms/inbox the rows of type 1.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Unlike the phone's SMS provider, this table has no date or thread columns, so a query or
		// sort on them fails here.
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
				+ " body TEXT, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		return "inbox".equals(uri.getLastPathSegment())
				? DatabaseUtils.concatenateWhere("type=1", selection) : selection;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = db.query("sms", projection, where(uri, selection), selectionArgs, null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("sms", null, values));
		changed(row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db.update("sms", values, where(uri, selection), selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = db.delete("sms", where(uri, selection), selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
