/*
 * Opens one of two bookmark database files by Type and creates the automatic, manual and not-read
 * tables with identical columns, plus a content/bookmark index on each. onUpgrade acts only when
 * the stored version is at most Old.DB_VERSION: it then builds the new tables, copies the old rows
 * into them by division and drops the old table.
 */
package jp.co.telteno.android.bsreader.mode3.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant;
import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant.Auto;
import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant.Manual;
import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant.NotRead;
import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant.Old;

/**
 * ブックマークDBのSQLiteOpenHelper.
 * ダウンロード用とストリーミング用で別のファイル(アプリの databases/)を使う。
 */
public class DBHelper extends SQLiteOpenHelper {

	/** DB種別 */
	public enum Type {
		/** ダウンロードデータ用 */
		DOWNLOAD,
		/** ストリーミング用 */
		STREAMING,
	}

	public DBHelper(Context context, Type type) {
		// Any type other than STREAMING, including null, opens the download database file.
		super(context, (type == Type.STREAMING) ? DatabaseConstant.DB_NAME_STREAMING : DatabaseConstant.DB_NAME_DOWNLOAD,
				null, DatabaseConstant.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, Auto.TABLE_NAME);
		createTable(db, Manual.TABLE_NAME);
		createTable(db, NotRead.TABLE_NAME);
	}

	/**
	 * (移行用) v1 の1テーブルを bookmark_div ごとに v2 の3テーブルへ分ける.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades from a version above Old.DB_VERSION do nothing here.
		if (oldVersion <= Old.DB_VERSION) {
			onCreate(db);
			moveOldRecords(db, Auto.TABLE_NAME, Old.AUTO_BOOKMARK_DIV);
			moveOldRecords(db, Manual.TABLE_NAME, Old.MANUAL_BOOKMARK_DIV);
			moveOldRecords(db, NotRead.TABLE_NAME, Old.NOTREAD_BOOKMARK_DIV);
			// The old table is dropped only after all three copies, so every copy still reads from
			// it.
			db.execSQL("drop table if exists " + Old.TABLE_NAME);
		}
	}

	/**
	 * テーブルとソートインデックスを作る. 3テーブルの列名は同じ(DatabaseConstant)。
	 * インデックス名はDB内で一意なのでテーブル名を前に付ける。
	 */
	private static void createTable(SQLiteDatabase db, String table) {
		db.execSQL("create table " + table + " ("
				+ Auto.BOOKMARK_ID + " integer primary key autoincrement, "
				+ Auto.CONTENTS_ID + " text, "
				+ Auto.VIEW_MODE + " integer, "
				+ Auto.PAGE_NO + " integer, "
				+ Auto.FRAME_NO + " integer, "
				+ Auto.REGISTER_DATETIME + " text)");
		// The index on (contents ID, bookmark ID) matches the bookmark queries, which filter by
		// content ID and sort by bookmark ID.
		db.execSQL("create index " + table + "_" + Auto.KEY_INDEX_NAME + " on " + table
				+ " (" + Auto.CONTENTS_ID + ", " + Auto.BOOKMARK_ID + ")");
	}

	/**
	 * v1 の指定区分の行を v2 のテーブルへ写す. フレーム番号があればフレーム単位、なければページ単位。
	 */
	private static void moveOldRecords(SQLiteDatabase db, String table, int bookmarkDiv) {
		// Old bookmark IDs are copied as they are, so autoincrement continues above them, and the
		// view mode is derived: a frame number greater than NONUSE_FRAME_NO becomes the FRAME
		// ordinal, otherwise the PAGE ordinal. The four values are bound to the ? placeholders in
		// the order they appear.
		db.execSQL("insert into " + table + " (" + Auto.BOOKMARK_ID + ", " + Auto.CONTENTS_ID + ", " + Auto.VIEW_MODE
				+ ", " + Auto.PAGE_NO + ", " + Auto.FRAME_NO + ", " + Auto.REGISTER_DATETIME + ") select "
				+ Old.BSREADER_BOOKMARK_ID + ", " + Old.CONTENTS_ID + ", case when " + Old.FRAME_NO + " > ? then ? else ? end, "
				+ Old.PAGE_NO + ", " + Old.FRAME_NO + ", " + Old.REGISTER_DATETIME
				+ " from " + Old.TABLE_NAME + " where " + Old.BOOKMARK_DIV + " = ?",
				new Object[] { Old.NONUSE_FRAME_NO, DatabaseConstant.ViewerMode.FRAME.ordinal(),
						DatabaseConstant.ViewerMode.PAGE.ordinal(), bookmarkDiv });
	}
}
