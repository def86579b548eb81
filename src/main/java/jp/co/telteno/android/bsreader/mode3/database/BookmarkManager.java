/*
 * Stores reading positions per content ID in the SQLite database that DBHelper opens for the given
 * Type: one automatic resume point and a limited set of manual slots. Every public method except
 * the constructor is synchronized on the manager. Each write builds its row through createValues,
 * which stamps the current time and picks page or frame mode from the frame number. SQLExceptions
 * are rethrown as BSException with an error code for the operation.
 */
package jp.co.telteno.android.bsreader.mode3.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant;
import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant.Auto;
import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant.Manual;
import jp.co.telteno.android.bsreader.mode3.database.data.AutoBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.data.ManualBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.helper.DBHelper;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;

/**
 * ブックマーク管理.
 * 自動ブックマーク(コンテンツごとに1件の続きから位置)と手動ブックマーク(しおり。コンテンツごとに
 * MAX_MANUAL_BOOKMARK 個の枠)を DBHelper のDBに保存する。
 * contentsId が null のときは、取得は「なし」、削除は何もせず、登録は BSException となる。
 */
public class BookmarkManager {

	/** 手動ブックマークの最大数(しおりの枠数) */
	private static final int MAX_MANUAL_BOOKMARK = 2;

	/** 取得列(DatabaseConstant の *_COLUMN_INDEX の順) */
	private static final String[] COLUMNS = { Auto.BOOKMARK_ID, Auto.CONTENTS_ID, Auto.VIEW_MODE,
			Auto.PAGE_NO, Auto.FRAME_NO, Auto.REGISTER_DATETIME };

	/**
	 * close() closes this helper, and later calls reopen the database through getReadableDatabase
	 * or getWritableDatabase.
	 */
	private DBHelper mHelper;

	public BookmarkManager(Context context, DBHelper.Type type) {
		mHelper = new DBHelper(context, type);
	}

	/**
	 * 自動ブックマークを取得.
	 * @param contentsId コンテンツID
	 * @return 自動ブックマーク。無い場合は null
	 */
	public synchronized AutoBookmarkData getAutoBookmark(String contentsId) throws BSException {
		AutoBookmarkData data = null;
		if (contentsId != null) {
			Cursor c = null;
			try {
				// Rows are ordered by BOOKMARK_ID and only the first is read, so if one content
				// had several automatic rows, the lowest ID would win.
				c = mHelper.getReadableDatabase().query(Auto.TABLE_NAME, COLUMNS, Auto.CONTENTS_ID + " = ?",
						new String[] { contentsId }, null, null, Auto.BOOKMARK_ID);
				if (c.moveToFirst()) {
					data = new AutoBookmarkData();
					data.setBookmarkId(c.getInt(Auto.BOOKMARK_ID_COLUMN_INDEX));
					data.setContentsID(c.getString(Auto.CONTENTS_ID_COLUMN_INDEX));
					data.setViewerMode(c.getInt(Auto.VIEW_MODE_COLUMN_INDEX));
					data.setPageNo(c.getInt(Auto.PAGE_NO_COLUMN_INDEX));
					data.setFrameNo(c.getInt(Auto.FRAME_NO_COLUMN_INDEX));
					data.setDateTime(c.getString(Auto.REGISTER_DATETIME_COLUMN_INDEX));
				}
			} catch (SQLException e) {
				throw new BSException(e, ErrorCode.GET_AUTO_BOOKMARK);
			} finally {
				if (c != null) c.close();
			}
		}
		return data;
	}

	/**
	 * 現在のページ・フレームを自動ブックマークとして登録(あれば上書き).
	 */
	public synchronized void registerAutoBookmark(String contentsId, int pageNo, int frameNo) throws BSException {
		if (contentsId == null) {
			// A null ID fails with the same code as a database error during the update.
			throw new BSException(ErrorCode.UPDATE_AUTO_BOOKMARK);
		}
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues values = createValues(contentsId, pageNo, frameNo);
			// Update first and insert only when no row matched: the first save for a content
			// inserts, and each later save overwrites the existing row in place and keeps its
			// BOOKMARK_ID.
			if (db.update(Auto.TABLE_NAME, values, Auto.CONTENTS_ID + " = ?", new String[] { contentsId }) == 0) {
				db.insertOrThrow(Auto.TABLE_NAME, null, values);
			}
		} catch (SQLException e) {
			throw new BSException(e, ErrorCode.UPDATE_AUTO_BOOKMARK);
		}
	}

	/**
	 * ページ単位(フレームなし)で自動ブックマークを登録.
	 */
	public synchronized void registerAutoBookmark(String contentsId, int pageNo) throws BSException {
		registerAutoBookmark(contentsId, pageNo, DatabaseConstant.INVALID_VALUE);
	}

	/**
	 * 自動ブックマークを削除.
	 */
	public synchronized void deleteAutoBookmark(String contentsId) throws BSException {
		if (contentsId != null) {
			try {
				mHelper.getWritableDatabase().delete(Auto.TABLE_NAME, Auto.CONTENTS_ID + " = ?", new String[] { contentsId });
			} catch (SQLException e) {
				throw new BSException(e, ErrorCode.DELETE_AUTO_BOOKMARK);
			}
		}
	}

	/**
	 * 手動ブックマークを取得.
	 * @param contentsId コンテンツID
	 * @return ブックマークID昇順のリスト(添字が枠番号)。無い場合は空のリスト
	 */
	public synchronized List<ManualBookmarkData> getManualBookmark(String contentsId) throws BSException {
		List<ManualBookmarkData> list = new ArrayList<ManualBookmarkData>();
		if (contentsId != null) {
			Cursor c = null;
			try {
				// The row is read with COLUMNS, which is built from Auto names, and with Manual's
				// column index constants.
				c = mHelper.getReadableDatabase().query(Manual.TABLE_NAME, COLUMNS, Manual.CONTENTS_ID + " = ?",
						new String[] { contentsId }, null, null, Manual.BOOKMARK_ID);
				// moveToNext from the initial position visits every row in ascending BOOKMARK_ID
				// order; when there are no rows the list stays empty.
				while (c.moveToNext()) {
					ManualBookmarkData data = new ManualBookmarkData();
					data.setBookmarkId(c.getInt(Manual.BOOKMARK_ID_COLUMN_INDEX));
					data.setContentsID(c.getString(Manual.CONTENTS_ID_COLUMN_INDEX));
					data.setViewerMode(c.getInt(Manual.VIEW_MODE_COLUMN_INDEX));
					data.setPageNo(c.getInt(Manual.PAGE_NO_COLUMN_INDEX));
					data.setFrameNo(c.getInt(Manual.FRAME_NO_COLUMN_INDEX));
					data.setDateTime(c.getString(Manual.REGISTER_DATETIME_COLUMN_INDEX));
					list.add(data);
				}
			} catch (SQLException e) {
				throw new BSException(e, ErrorCode.GET_MANUAL_BOOKMARK);
			} finally {
				if (c != null) c.close();
			}
		}
		return list;
	}

	/**
	 * 手動ブックマークの枠を追加.
	 * @throws BSException 枠が MAX_MANUAL_BOOKMARK 個ある場合は MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK
	 */
	public synchronized void registerManualBookmark(String contentsId, int pageNo, int frameNo) throws BSException {
		if (contentsId == null) {
			throw new BSException(ErrorCode.INSERT_MANUAL_BOOKMARK);
		}
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// Example: with 2 rows stored for a content, the count 2 reaches MAX_MANUAL_BOOKMARK,
			// and MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK is thrown before any insert.
			if (DatabaseUtils.queryNumEntries(db, Manual.TABLE_NAME, Manual.CONTENTS_ID + " = ?",
					new String[] { contentsId }) >= MAX_MANUAL_BOOKMARK) {
				throw new BSException(ErrorCode.MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK);
			}
			db.insertOrThrow(Manual.TABLE_NAME, null, createValues(contentsId, pageNo, frameNo));
		} catch (SQLException e) {
			throw new BSException(e, ErrorCode.INSERT_MANUAL_BOOKMARK);
		}
	}

	/**
	 * 手動ブックマークの枠を上書き.
	 * @throws BSException 枠がそのコンテンツのものでない場合は MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK
	 */
	public synchronized void registerManualBookmark(int bookmarkId, String contentsId, int pageNo, int frameNo) throws BSException {
		if (contentsId == null) {
			throw new BSException(ErrorCode.MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK);
		}
		int count;
		try {
			// Matching on both bookmarkId and contentsId means an ID that belongs to another
			// content, or that does not exist, updates nothing, and count == 0 then reports
			// MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK.
			count = mHelper.getWritableDatabase().update(Manual.TABLE_NAME, createValues(contentsId, pageNo, frameNo),
					Manual.BOOKMARK_ID + " = ? and " + Manual.CONTENTS_ID + " = ?",
					new String[] { String.valueOf(bookmarkId), contentsId });
		} catch (SQLException e) {
			throw new BSException(e, ErrorCode.UPDATE_MANUAL_BOOKMARK);
		}
		if (count == 0) {
			throw new BSException(ErrorCode.MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK);
		}
	}

	/**
	 * ページ単位(フレームなし)で手動ブックマークの枠を上書き. pageNo -1 で空の枠に戻す。
	 */
	public synchronized void registerManualBookmark(int bookmarkId, String contentsId, int pageNo) throws BSException {
		registerManualBookmark(bookmarkId, contentsId, pageNo, DatabaseConstant.INVALID_VALUE);
	}

	/**
	 * DBを閉じる.
	 */
	public synchronized void close() {
		mHelper.close();
	}

	/**
	 * 登録値を作る. フレーム番号があればフレーム単位、なければページ単位。
	 */
	private static ContentValues createValues(String contentsId, int pageNo, int frameNo) {
		ContentValues values = new ContentValues();
		// All three tables share these column names, so the Auto constants also serve manual rows.
		values.put(Auto.CONTENTS_ID, contentsId);
		// A frameNo of 0 or more gives FRAME and any negative frameNo gives PAGE, for example 3
		// gives FRAME and -1 gives PAGE; the enum ordinal is what gets stored, so reordering
		// ViewerMode changes the meaning of existing rows.
		values.put(Auto.VIEW_MODE, (frameNo >= 0 ? DatabaseConstant.ViewerMode.FRAME : DatabaseConstant.ViewerMode.PAGE).ordinal());
		values.put(Auto.PAGE_NO, pageNo);
		values.put(Auto.FRAME_NO, frameNo);
		// The time of registration is formatted with DATETIME_FORMAT, and the getters read it back
		// as the stored string through getString.
		values.put(Auto.REGISTER_DATETIME, DatabaseConstant.DATETIME_FORMAT.format(new Date()));
		return values;
	}
}
