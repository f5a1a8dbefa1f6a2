/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the editions database (SQLite).
 */
package com.sollario.readersdkv3.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

/**
 * Stored editions and their download state, in the table "editions" of ps_editions.db.
 * download_state: 0 = queued, 2 = downloading, 4 = downloaded. Values always go in as parameters.
 */
public class PS_EditionDataSource {

	public static final int STATE_QUEUED = 0;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_DOWNLOADED = 4;

	protected static final String TABLE = "editions";

	/**
	 * Opens (and creates) the database file.
	 */
	protected static class Helper extends SQLiteOpenHelper {
		public Helper(Context ctx) {
			super(ctx, "ps_editions.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (guid TEXT PRIMARY KEY, pub_guid TEXT, pub_name TEXT, name TEXT, date TEXT, "
					+ "page_count INTEGER, download_state INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	protected Helper helper;

	public PS_EditionDataSource(Context ctx) {
		helper = new Helper(ctx);
	}

	/**
	 * The stored edition, or null.
	 */
	public PS_EditionModel getEdition(String editionGuid) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "guid = ?", new String[]{editionGuid}, null, null, null);
		try {
			return cursor.moveToFirst() ? read(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * All stored editions keyed by guid, most recently stored first (every caller passes true).
	 */
	public IndexedHashMap<String, PS_EditionModel> getEditions(boolean includeUnfinished) {
		IndexedHashMap<String, PS_EditionModel> editions = new IndexedHashMap<String, PS_EditionModel>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid DESC");
		try {
			while (cursor.moveToNext()) {
				PS_EditionModel edition = read(cursor);
				editions.put(edition.guid, edition);
			}
		} finally {
			cursor.close();
		}
		return editions;
	}

	/**
	 * Stores the edition (replacing a stored one with the same guid) as queued.
	 */
	public void createEdition(String editionGuid, String pubGuid, int pageCount, String name, String date, String pubName) {
		ContentValues values = new ContentValues();
		values.put("guid", editionGuid);
		values.put("pub_guid", pubGuid);
		values.put("pub_name", pubName);
		values.put("name", name);
		values.put("date", date);
		values.put("page_count", pageCount);
		values.put("download_state", STATE_QUEUED);
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A queued edition becomes downloading; the stand-in keeps no percentage.
	 */
	public void setDownloadProgress(String editionGuid, int percent) {
		ContentValues values = new ContentValues();
		values.put("download_state", STATE_DOWNLOADING);
		helper.getWritableDatabase().update(TABLE, values, "guid = ? AND download_state = ?", new String[]{editionGuid, Integer.toString(STATE_QUEUED)});
	}

	/**
	 * Marks the edition downloaded.
	 */
	public void notifyDownloadFinished(String editionGuid) {
		ContentValues values = new ContentValues();
		values.put("download_state", STATE_DOWNLOADED);
		helper.getWritableDatabase().update(TABLE, values, "guid = ?", new String[]{editionGuid});
	}

	public void deleteEdition(String editionGuid) {
		helper.getWritableDatabase().delete(TABLE, "guid = ?", new String[]{editionGuid});
	}

	protected PS_EditionModel read(Cursor cursor) {
		PS_EditionModel edition = new PS_EditionModel();
		edition.guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
		edition.pubGuid = cursor.getString(cursor.getColumnIndexOrThrow("pub_guid"));
		edition.pubName = cursor.getString(cursor.getColumnIndexOrThrow("pub_name"));
		edition.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		edition.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
		edition.pageCount = cursor.getInt(cursor.getColumnIndexOrThrow("page_count"));
		edition.download_state = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
		return edition;
	}
}
