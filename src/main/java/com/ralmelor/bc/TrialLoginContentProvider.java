/*
 * Serves the stored user name as a cursor with one column and at most one row, and gives callers a
 * static helper that reads that row back. Every write operation is a no-op.
 */
package com.ralmelor.bc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ralmelor.bc.app.BCPreferences;

/**
 * Answers a query with the login (user name) stored in the preferences, so that the full edition
 * can offer the login used in the trial edition. Read only; nothing else is exposed.
 */
public class TrialLoginContentProvider extends ContentProvider {
	static final Uri CONTENT_URI = Uri.parse("content://com.ralmelor.bct.trialloginprovider");
	static final String COLUMN_LOGIN = "login";

	/**
	 * Returns the first column of the first row. It returns null when no provider answers, the
	 * cursor is null or empty, or the query throws, and it closes the cursor in every case.
	 */
	public static String queryTrialLoginProvider(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		// There is nothing to prepare, because query reads the preferences on each call.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String login = BCPreferences.getSharedPreferences(getContext()).getString(BCPreferences.PREFS_USERNAME, null);
		// With no saved user name the cursor has the column but zero rows, so moveToFirst in
		// queryTrialLoginProvider fails and it returns null.
		MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_LOGIN});
		if (login != null)
			cursor.addRow(new Object[]{login});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are refused: insert returns no URI, and delete and update report zero rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
