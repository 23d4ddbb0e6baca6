package com.wellatro.lastmile.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import unnamed.NewsItem;
import unnamed.NewsRecords;

/**
 * The documents the app has stored, for the home-screen widget: a query with the selection
 * "docId = ?" gives the row (docId, more) of that document, more being its JSON.
 */
public class WidgetContentProvide extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.wellatro.lastmile.widget/news");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "docId", "more" });
		if (selectionArgs != null && selectionArgs.length > 0) {
			NewsItem item = NewsRecords.get(selectionArgs[0]);
			if (item != null && item.cacheJson != null) {
				cursor.addRow(new Object[] { selectionArgs[0], item.cacheJson });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.com.wellatro.lastmile.news";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
