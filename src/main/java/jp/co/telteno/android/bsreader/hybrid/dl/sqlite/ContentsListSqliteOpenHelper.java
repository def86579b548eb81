/*
 * Keeps an encrypted SQLCipher database of titles (contents_list) and user groups
 * (custom_group_list), and turns each request into hand-built SQL text. Column choice travels as
 * an int[] bit mask: slot 0 covers COLUMNS 0–31 and slot 1 covers the rest.
 * makeSelectColumnString, makeUpdateString and copyOneRecordCursorToData all decode that mask the
 * same way. Text goes through escapeValue into SQL and through restoreValue on the way back.
 * Contents-list queries join custom_group_list, so group 1 is created with the table as the
 * fallback group, and download queues order by restart_time, which makeUpdateString stamps when
 * pause is written as false.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * コンテンツリストのSQLiteOpenHelper
 * DB関連の操作をするヘルパークラス<br>
 * コンテンツリスト(書籍一覧)に関する操作を行う<br>
 *
 * Helper over the "contents_list" table. Every query method here is synchronized on this instance
 * and opens and closes its own database handle, so calls do not overlap on one helper.
 * The write methods run their statements in one transaction, and library errors are rethrown as
 * BSException.
 */
public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {
	/**
	 * AUTO_ASC and AUTO_DESC order by sort_string, while DATE_ASC and DATE_DESC order by the
	 * autoincrement id, so the date order is really insertion order. A null SortList falls back to
	 * id ascending in makeSelectSortString.
	 */
	public enum SortList{
		/** 自動昇順 */
		AUTO_ASC,
		/** 自動降順 */
		AUTO_DESC,
		/** 日付昇順 */
		DATE_ASC,
		/** 日付降順 */
		DATE_DESC,
	};
	private static final String LIKE_ESCAPE_BEFORE = "$";
	private static final String LIKE_ESCAPE_AFTER = "$$";

	/** DB パスワード */
	public static final String A = "DB_PASSWORD_PLACEHOLDER";

	/** DBファイル名 */
	public static final String DB_NAME = "contents.db";
	
	/**
	 * Android 3.x (API 11～13) では subqueryを利用する。
	 */
	public static final boolean USE_SUBQUERY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;

	/**
	 ********************************<br>
	 * テーブルカラム順序<br>
	 ********************************<br>
	 */
	private static final int COLUMN_INDEX_ID = 0;
	/**
	 * Each index is the position of that column in COLUMNS, counting from 0, and the SQL builders
	 * read column names through it. Reordering or inserting a COLUMNS entry means renumbering
	 * these indexes and the matching bit flags below. It also means changing the literals 4, 5 and
	 * 11 passed to getNotOverlapList.
	 */
	private static final int COLUMN_INDEX_CPID = 1;
	private static final int COLUMN_INDEX_DISPLAY_NAME = 2;
	private static final int COLUMN_INDEX_NAME = 3;
	private static final int COLUMN_INDEX_AUTHOR = 4;
	private static final int COLUMN_INDEX_PUBLISHER = 5;
	private static final int COLUMN_INDEX_DL_URL = 6;
	private static final int COLUMN_INDEX_INFO_URL = 7;
	private static final int COLUMN_INDEX_AID = 8;
	private static final int COLUMN_INDEX_XID = 9;
	private static final int COLUMN_INDEX_YID = 10;
	private static final int COLUMN_INDEX_GROUP = 11;
	private static final int COLUMN_INDEX_CUSTOM_GROUP = 12;
	private static final int COLUMN_INDEX_SECRET = 13;
	private static final int COLUMN_INDEX_DOWNLOADED = 14;
	private static final int COLUMN_INDEX_DOWNLOADED_DATE = 15;
	private static final int COLUMN_INDEX_RELATIVE_TIME_UNIT = 16;
	private static final int COLUMN_INDEX_RELATIVE_TIME = 17;
	private static final int COLUMN_INDEX_EXPIRY_DATE = 18;
	private static final int COLUMN_INDEX_STAR = 19;
	private static final int COLUMN_INDEX_SORT_STRING = 20;
	private static final int COLUMN_INDEX_PROGRESSIVE = 21;
	private static final int COLUMN_INDEX_PROGRESS = 22;
	private static final int COLUMN_INDEX_PAUSE = 23;
	private static final int COLUMN_INDEX_SAVE_BASE_PATH = 24;
	private static final int COLUMN_INDEX_SAVE_PATH = 25;
	private static final int COLUMN_INDEX_JUMP_URL = 26;
	private static final int COLUMN_INDEX_NEXTCONTENTS_NAME = 27;
	private static final int COLUMN_INDEX_DELETE_REQ = 28;
	private static final int COLUMN_INDEX_MOVE_REQ = 29;
	private static final int COLUMN_INDEX_MOVE_BASE_PATH = 30;
	private static final int COLUMN_INDEX_NOT_READ = 31;
	private static final int COLUMN_INDEX_STOP = 32;
	private static final int COLUMN_INDEX_SITE_NAME = 33;
	private static final int COLUMN_INDEX_RESTART_TIME = 34;

	/**
	 ********************************<br>
	 * テーブルカラム選択フラグ<br>
	 ********************************<br>
	 */
	private static final int BIT_WIDTH = 32;
	/**
	 * A flag is the column's bit within one int slot of a mask, and its _BIT_INDEX names that
	 * slot. Columns 0 to 31 sit in slot 0 at the bit equal to their index, so COLUMN_AUTHOR is 1
	 * << 4 for index 4. Callers OR flags of one slot together, for example COLUMN_PROGRESS |
	 * COLUMN_PAUSE, and pass one int per slot.
	 */
	public static final int COLUMN_ID = 1;
	public static final int COLUMN_ID_BIT_INDEX = 0;
	public static final int COLUMN_CPID = 1 << 1;
	public static final int COLUMN_CPID_BIT_INDEX = 0;
	public static final int COLUMN_DISPLAY_NAME = 1 << 2;
	public static final int COLUMN_DISPLAY_NAME_BIT_INDEX = 0;
	public static final int COLUMN_NAME = 1 << 3;
	public static final int COLUMN_NAME_BIT_INDEX = 0;
	public static final int COLUMN_AUTHOR = 1 << 4;
	public static final int COLUMN_AUTHOR_BIT_INDEX = 0;
	public static final int COLUMN_PUBLISHER = 1 << 5;
	public static final int COLUMN_PUBLISHER_BIT_INDEX = 0;
	public static final int COLUMN_DL_URL = 1 << 6;
	public static final int COLUMN_DL_URL_BIT_INDEX = 0;
	public static final int COLUMN_INFO_URL = 1 << 7;
	public static final int COLUMN_INFO_URL_BIT_INDEX = 0;
	public static final int COLUMN_AID = 1 << 8;
	public static final int COLUMN_AID_BIT_INDEX = 0;
	public static final int COLUMN_XID = 1 << 9;
	public static final int COLUMN_XID_BIT_INDEX = 0;
	public static final int COLUMN_YID = 1 << 10;
	public static final int COLUMN_YID_BIT_INDEX = 0;
	public static final int COLUMN_GROUP = 1 << 11;
	public static final int COLUMN_GROUP_BIT_INDEX = 0;
	public static final int COLUMN_CUSTOM_GROUP = 1 << 12;
	public static final int COLUMN_CUSTOM_GROUP_BIT_INDEX = 0;
	public static final int COLUMN_SECRET = 1 << 13;
	public static final int COLUMN_SECRET_BIT_INDEX = 0;
	public static final int COLUMN_DOWNLOADED = 1 << 14;
	public static final int COLUMN_DOWNLOADED_BIT_INDEX = 0;
	public static final int COLUMN_DOWNLOADED_DATE = 1 << 15;
	public static final int COLUMN_DOWNLOADED_DATE_BIT_INDEX = 0;
	public static final int COLUMN_RELATIVE_TIME_UNIT = 1 << 16;
	public static final int COLUMN_RELATIVE_TIME_UNIT_BIT_INDEX = 0;
	public static final int COLUMN_RELATIVE_TIME = 1 << 17;
	public static final int COLUMN_RELATIVE_TIME_BIT_INDEX = 0;
	public static final int COLUMN_EXPIRY_DATE = 1 << 18;
	public static final int COLUMN_EXPIRY_DATE_BIT_INDEX = 0;
	public static final int COLUMN_STAR = 1 << 19;
	public static final int COLUMN_STAR_BIT_INDEX = 0;
	public static final int COLUMN_SORT_STRING = 1 << 20;
	public static final int COLUMN_SORT_STRING_BIT_INDEX = 0;
	public static final int COLUMN_PROGRESSIVE = 1 << 21;
	public static final int COLUMN_PROGRESSIVE_BIT_INDEX = 0;
	public static final int COLUMN_PROGRESS = 1 << 22;
	public static final int COLUMN_PROGRESS_BIT_INDEX = 0;
	public static final int COLUMN_PAUSE = 1 << 23;
	public static final int COLUMN_PAUSE_BIT_INDEX = 0;
	public static final int COLUMN_SAVE_BASE_PATH = 1 << 24;
	public static final int COLUMN_SAVE_BASE_PATH_BIT_INDEX = 0;
	public static final int COLUMN_SAVE_PATH = 1 << 25;
	public static final int COLUMN_SAVE_PATH_BIT_INDEX = 0;
	public static final int COLUMN_JUMP_URL = 1 << 26;
	public static final int COLUMN_JUMP_URL_BIT_INDEX = 0;
	public static final int COLUMN_NEXTCONTENTS_NAME = 1 << 27;
	public static final int COLUMN_NEXTCONTENTS_NAME_BIT_INDEX = 0;
	public static final int COLUMN_DELETE_REQ = 1 << 28;
	public static final int COLUMN_DELETE_REQ_BIT_INDEX = 0;
	public static final int COLUMN_MOVE_REQ = 1 << 29;
	public static final int COLUMN_MOVE_REQ_BIT_INDEX = 0;
	public static final int COLUMN_MOVE_BASE_PATH = 1 << 30;
	public static final int COLUMN_MOVE_BASE_PATH_BIT_INDEX = 0;
	/**
	 * 1 << 31 is the int sign bit, so this flag is negative (Integer.MIN_VALUE). isColumnEnable
	 * compares with & and ==, so the sign does not matter, and 0xffffffff still enables the
	 * column.
	 */
	public static final int COLUMN_NOT_READ = 1 << 31;
	public static final int COLUMN_NOT_READ_BIT_INDEX = 0;
	/**
	 * BIT_WIDTH / 32 is 1, so stop, site_name and restart_time live in slot 1 and reuse the values
	 * 1, 2 and 4 that mean id, cpid and display_name in slot 0. To update only stop, a caller
	 * passes two ints, as in update(data, 0, COLUMN_STOP). Passing COLUMN_STOP alone sets bit 0 of
	 * slot 0, which is the id flag.
	 */
	public static final int COLUMN_STOP = 1;
	public static final int COLUMN_STOP_BIT_INDEX = BIT_WIDTH / 32;
	public static final int COLUMN_SITE_NAME = 1 << 1;
	public static final int COLUMN_SITE_NAME_BIT_INDEX = BIT_WIDTH / 32;
	public static final int COLUMN_RESTART_TIME = 1 << 2;
	public static final int COLUMN_RESTART_TIME_BIT_INDEX = BIT_WIDTH / 32;
	
	
	/**
	 * 全カラムを有効にするビットマスク (1番目: COLUMNS[0]～[31], 2番目: COLUMNS[32]以降)<br>
	 * Slot 0 turns on all 32 columns from id to not_read. Slot 1 value 0x3 sets bit 0 (stop) and
	 * bit 1 (site_name). Bit 2 (restart_time, value 4) is not part of 0x3.
	 */
	public static final int[] ENABLE_ALL_COLUMN = { 0xffffffff, 0x00000003 };
	/**
	 * コンテンツリストの情報を含むテーブル抽出カラムセット<br>
	 * getContentsListCountメソッドとgetContentsListメソッドで使える検索用のIDをここのリストへ追加する<br>
	 */
	public static final int[] ENABLE_CONTENTS_LIST_INFO = { (COLUMN_CPID | COLUMN_NAME | COLUMN_DL_URL | COLUMN_INFO_URL | COLUMN_AID
		     | COLUMN_XID | COLUMN_YID | COLUMN_PROGRESS | COLUMN_PAUSE | COLUMN_SAVE_BASE_PATH | COLUMN_NEXTCONTENTS_NAME) ^ 0xffffffff };
	/**
	 * ダウンロードリストの情報を含むテーブル抽出カラムセット<br>
	 */
	public static final int[] ENABLE_DOWNLOAD_LIST_INFO = { COLUMN_ID | COLUMN_DISPLAY_NAME | COLUMN_AUTHOR | COLUMN_PROGRESS
	         | COLUMN_PAUSE | COLUMN_SAVE_PATH | COLUMN_JUMP_URL };

	/**
	 * DBバージョン
	 */
	private static final int DB_VERSION = 1;

	/**
	 * テーブル名
	 */
	private static final String TABLE_NAME = "contents_list";
	/**
	 * テーブルカラム
	 * The constants below read COLUMNS while the class initializes, so COLUMNS must be initialized
	 * before them in declaration order.
	 */
	private static final String[][] COLUMNS = { { "id", "integer primary key autoincrement not null" }, { "cpid", "text not null" },
	        { "display_name", "text not null" }, { "name", "text not null" }, { "author", "text default null" },
	        { "publisher", "text default null" }, { "dl_url", "text not null" }, { "info_url", "text default null" },
	        { "aid", "text default null" }, { "xid", "text default null" }, { "yid", "text default null" },
	        { "cp_group", "text default null" }, { "custom_group", "integer default 1" }, { "secret", "integer default 0" },
	        { "downloaded", "integer default 0" }, { "downloaded_date", "text default null" },
	        { "relative_time_unit", "text default null" }, { "relative_time", "integer default -1" }, { "expiry_date", "text default null" },
	        { "star", "integer default 0" }, { "sort_string", "text default null" }, { "progressive", "integer default 0" },
	        { "progress", "integer default 0" }, { "pause", "integer default 0" }, { "save_base_path", "text not null" },
	        { "save_path", "text not null unique" }, { "jump_url", "text default null" }, { "nextcontents_name", "text default null" },
	        { "delete_req", "integer default 0" }, { "move_req", "integer default 0" }, { "move_base_path", "text default null" },
	        { "not_read", "integer default 0" }, { "stop", "integer default 0" }, { "site_name", "text default null" }, { "restart_time", "integer default 0" }};

	/** カスタムグループ用テーブル名 */
	private static final String CUSTOM_GROUP_TABLE_NAME = "custom_group_list";
	/** カスタムグループカラム順序 */
	private static final int CUSTOM_GROUP_COLUMN_INDEX_ID = 0;
	/**
	 * Index 1 is custom_group_name. The group where-fragments use it for the name column, and
	 * getCustomGroupArray and getCustomGroup use it to look that column up.
	 */
	private static final int CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME = 1;
	/**
	 * カステムグループカラム
	 * Each entry is a column name and its SQL type. Other code reads these by index (0 is the id,
	 * 1 is the name), so the order must not change.
	 */
	private static final String[][] CUSTOM_GROUP_COLUMNS = { { "custom_group_id", "integer primary key autoincrement not null" },
		    { "custom_group_name", "text not null unique" } };

	/**
	 * コンテンツリスト用 where文 ダウンロード、プログレシブまとめて設定<br>
	 * (downloaded = false and progressive = false and stop = false) (downloadList)<br>
	 */
	private static final String WHERE_DOWNLOAD_LIST = " where " + COLUMNS[COLUMN_INDEX_DOWNLOADED][0] + " = " + boolean2Int(false) + " and "
		    + COLUMNS[COLUMN_INDEX_PROGRESSIVE][0] + " = " + boolean2Int(false) + " and " + COLUMNS[COLUMN_INDEX_STOP][0] + " = "
		    + boolean2Int(false) + " ";
	/**
	 * コンテンツリスト用 where文 ダウンロード中絞込み条件<br>
	 * pause = 0(false) and<br>
	 */
	private static final String WHERE_DOWNLOADING_LIST = WHERE_DOWNLOAD_LIST + " and " + COLUMNS[COLUMN_INDEX_PAUSE][0] + " = " + boolean2Int(false)
		    + " ";

	/**
	 * コンテンツリスト用 where文 絞込み条件 ベース<br>
	 * (downloaded = true or progressive = true) ....ダウンロード済み or プログレッシブ<br>
	 * 閉じ括弧が1つ足りないため、使用側で補う。<br>
	 * Opens two parentheses but closes only the inner one. makeWhereForContentsList must append ") "
	 * next to close the outer one, before adding any other filter.
	 */
	private static final String WHERE_CONTENTS_LIST_BASE = " where ((" + COLUMNS[COLUMN_INDEX_DOWNLOADED][0] + " = " + boolean2Int(true) + " or "
		    + COLUMNS[COLUMN_INDEX_PROGRESSIVE][0] + " = " + boolean2Int(true) + " ) ";
	/**
	 * コンテンツリスト用 where文 CPID絞込み条件<br>
	 */
	private static final String WHERE_CONTENTS_LIST_CPID = " (" + COLUMNS[COLUMN_INDEX_CPID][0] + " = '%s' ) ";
	/**
	 * コンテンツリスト用 where文 著者絞込み条件<br>
	 */
	private static final String WHERE_CONTENTS_LIST_AUTHOR = " (" + COLUMNS[COLUMN_INDEX_AUTHOR][0] + " = '%s' ) ";
	/**
	 * コンテンツリスト用 where文 作品名絞込み条件<br>
	 */
	private static final String WHERE_CONTENTS_LIST_DISPLAY_NAME = " (" + COLUMNS[COLUMN_INDEX_DISPLAY_NAME][0] + " = '%s' ) ";
	/**
	 * コンテンツリスト用 where文 配信元絞込み条件 <br>
	 */
	private static final String WHERE_CONTENTS_LIST_PUBLISHER = " (" + COLUMNS[COLUMN_INDEX_PUBLISHER][0] + " = '%s' ) ";
	/**
	 * コンテンツリスト用 where文 CP/出版社絞込み条件 inner join用<br>
	 */
	private static final String WHERE_CONTENTS_LIST_GROUP_INNER_JOIN = " (" + COLUMNS[COLUMN_INDEX_GROUP][0] + " = '%s' or "
		    + CUSTOM_GROUP_TABLE_NAME + "." + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0] + " = '%s' ) ";
	/**
	 * コンテンツリスト用 where文 CP/出版社絞込み条件 subquery用<br>
	 */
	private static final String WHERE_CONTENTS_LIST_GROUP_SUBQUERY = " (" + COLUMNS[COLUMN_INDEX_GROUP][0] + " = '%s' or "
		    + COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0] + " = (select " + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0]
		    + " from " + CUSTOM_GROUP_TABLE_NAME + " where " + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0]
		    + " = '%s' limit 1)) ";

	/**
	 * コンテンツリスト用 where文 CP/出版社絞込み条件
	 */
	private static final String	WHERE_CONTENTS_LIST_GROUP =
								USE_SUBQUERY ?
									WHERE_CONTENTS_LIST_GROUP_SUBQUERY :
									WHERE_CONTENTS_LIST_GROUP_INNER_JOIN;

	/**
	 * コンテンツリスト用 where文 お気に入り絞込み条件<br>
	 * COLUMN_STAR, STARリスト
	 */
	private static final String WHERE_CONTENTS_LIST_STAR = " (" + COLUMNS[COLUMN_INDEX_STAR][0] + " = %d ) ";
	/**
	 * コンテンツリスト用 where文 秘匿絞込み条件<br>
	 */
	private static final String WHERE_CONTENTS_LIST_SECRET = " (" + COLUMNS[COLUMN_INDEX_SECRET][0] + " = " + boolean2Int(false) + " ) ";

	/**
	 * コンテンツリスト用 where文 CPID絞込み条件（LIKE）<br>
	 * In String.format "%%" becomes a literal "%", so '%%%s%%' yields '%value%' for a substring
	 * match. Because of escape '$', callers double every "$" in the value so it is matched
	 * literally.
	 */
	private static final String WHERE_LIKE_CONTENTS_LIST_CPID = " (" + COLUMNS[COLUMN_INDEX_CPID][0] + " like '%%%s%%' escape '$') ";
	/**
	 * コンテンツリスト用 where文 著者絞込み条件（LIKE）<br>
	 */
	private static final String WHERE_LIKE_CONTENTS_LIST_AUTHOR = " (" + COLUMNS[COLUMN_INDEX_AUTHOR][0] + " like '%%%s%%' escape '$') ";
	/**
	 * コンテンツリスト用 where文 作品名絞込み条件（LIKE）<br>
	 */
	private static final String WHERE_LIKE_CONTENTS_LIST_DISPLAY_NAME = " (" + COLUMNS[COLUMN_INDEX_DISPLAY_NAME][0] + " like '%%%s%%' escape '$') ";
	/**
	 * コンテンツリスト用 where文 配信元絞込み条件 （LIKE）<br>
	 */
	private static final String WHERE_LIKE_CONTENTS_LIST_PUBLISHER = " (" + COLUMNS[COLUMN_INDEX_PUBLISHER][0] + " like '%%%s%%' escape '$') ";
	/**
	 * コンテンツリスト用 where文 CP/出版社絞込み条件(LIKE) inner join用<br>
	 */
	private static final String WHERE_LIKE_CONTENTS_LIST_GROUP_INNER_JOIN = " (" + COLUMNS[COLUMN_INDEX_GROUP][0] + " like '%%%s%%' escape '$' or "
		    + CUSTOM_GROUP_TABLE_NAME + "." + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0] + " like '%%%s%%' escape '$') ";
	/**
	 * コンテンツリスト用 where文 CP/出版社絞込み条件(LIKE) subquery用<br>
	 */
	private static final String WHERE_LIKE_CONTENTS_LIST_GROUP_SUBQUERY = " (" + COLUMNS[COLUMN_INDEX_GROUP][0] + " like '%%%s%%' escape '$' or "
		    + COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0] + " in (select " + "+ " + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0] + " from "
		    + CUSTOM_GROUP_TABLE_NAME + " where " + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0]
		    + " like '%%%s%%' escape '$')) ";

	/**
	 * コンテンツリスト用 where文 CP/出版社絞込み条件(LIKE)
	 */
	private static final String	WHERE_LIKE_CONTENTS_LIST_GROUP =
									USE_SUBQUERY ?
										WHERE_LIKE_CONTENTS_LIST_GROUP_SUBQUERY :
										WHERE_LIKE_CONTENTS_LIST_GROUP_INNER_JOIN;

	/**
	 * コンテンツ検索用 where文<br>
	 * cpid, name, dl_url....重複データor 同じデータと認識<br>
	 * This is a String.format template, so any literal % added here must be written as %%.
	 */
	private static final String WHERE_CHECK_CONTENTS = " where " + COLUMNS[COLUMN_INDEX_CPID][0] + " = '%s' and "
		    + COLUMNS[COLUMN_INDEX_NAME][0] + " = '%s' and " + COLUMNS[COLUMN_INDEX_DL_URL][0] + " = '%s' ";
	/**
	 * コンテンツリスト用 where文 移動リクエストのみ絞込み条件<br>
	 * move_req = TRUE<br>
	 */
	private static final String WHERE_MOVE_REQ_ON = " where " + COLUMNS[COLUMN_INDEX_MOVE_REQ][0] + " = " + boolean2Int(true) + " ";
	/**
	 * コンテンツリスト用 where文 削除リクエストのみ絞込み条件<br>
	 * delete_req = TRUE<br>
	 *
	 */
	private static final String WHERE_DELETE_REQ_ON = " where " + COLUMNS[COLUMN_INDEX_DELETE_REQ][0] + " = " + boolean2Int(true) + " ";

	/** 全コンテンツの秘匿フラグを解除する */
	private static final String UPDATE_CLEAR_SECRET_CONTENTS = "update " + TABLE_NAME + " set " + COLUMNS[COLUMN_INDEX_SECRET][0]
		    + " = " + boolean2Int(false) + ";";
	/** カスタムグループ一覧取得 (ID=1 を除く) */
	private static final String SELECT_CUSTOM_GROUP_LIST = "select * from " + CUSTOM_GROUP_TABLE_NAME + " where "
		    + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0] + " <> 1 order by "
		    + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0] + " asc;";
	/** カスタムグループとの inner join (subquery 利用時は空) */
	private static final String INNER_JOIN_QUERY = !USE_SUBQUERY
		    ? " inner join " + CUSTOM_GROUP_TABLE_NAME + " on " + COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0] + " = "
		    + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0] : "";

	/** ダウンロードリスト表示順 後入れ後表示 */
	private static String DOWNLOADER_SORT_STRING = " order by " + COLUMNS[COLUMN_INDEX_RESTART_TIME][0] + " asc, " + COLUMNS[COLUMN_INDEX_ID][0] + " asc ";
	
	public ContentsListSqliteOpenHelper(Context context, String databaseName) {
		super(context, databaseName, null, DB_VERSION);
		// SQLCipher's native libraries must be loaded before any database is opened. Doing it in
		// the constructor ensures it has happened before any getReadableDatabase or
		// getWritableDatabase call on this helper.
		SQLiteDatabase.loadLibs(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate when it opens a file that has no schema yet. The null
		// check only guards a direct call with no database.
		if (db != null) {
			try {
				// makeCreateTableQuery returns "contents_list (id integer primary key
				// autoincrement not null,...,restart_time integer default 0);", which completes
				// this statement. "if not exists" keeps an existing table and its rows.
				db.execSQL("create table if not exists " + makeCreateTableQuery());
				/*初回作成ID=1*/
				db.execSQL("drop table if exists " + CUSTOM_GROUP_TABLE_NAME + ";");
				db.execSQL("create table if not exists " + makeCreateCustomGroupTableQuery());
				// Inserts the group row with id 1 and an empty name into the freshly recreated
				// table, so autoincrement gives it id 1. New contents rows default to custom_group
				// 1, so the inner join still matches them. SELECT_CUSTOM_GROUP_LIST skips id 1, so
				// this row never shows up as a user group.
				db.execSQL("insert into " + CUSTOM_GROUP_TABLE_NAME + "(" + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0] + "," + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0] + ") values(null, '');");
			} catch (Throwable e) {
				// A failure in any of the statements above is only printed, not rethrown. The open
				// that triggered onCreate therefore returns normally to its caller.
				e.printStackTrace();
			}
		}
	}

	/**
	 * There are no upgrade steps. While DB_VERSION stays 1 the version never differs, and raising
	 * DB_VERSION alone would leave existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Both no-argument accessors are routed to the keyed variants, so every method here opens the
	 * encrypted file the same way. Each handle obtained through them is closed by the method that
	 * asked for it.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(A);
	}

	/**
	 * Every read method goes through this override, which reaches the keyed variant.
	 * getDownloadList and getContentsList each obtain a fresh handle per call this way.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return getReadableDatabase(A);
	}

	//
	//	insert / update
	//
	/**
	 * データを挿入する。
	 * @param data データ
	 * @throws BSException	指定のコンテンツがすでに存在した場合
	 */
    public synchronized void insert(ContentsListData data) throws BSException {
    	// Builds one "insert into contents_list(...) values(...);" statement from the non-null
    	// fields of data, then runs it in a transaction. cpid, display_name, name, dl_url,
    	// save_base_path and save_path are not null with no default, and save_path is unique. A
    	// missing one, or a duplicate save_path, makes SQLite reject the row as a constraint
    	// error.
    	SQLiteDatabase writable = null;
    	BSException exception = null;
        try{
        	StringBuffer sql= new StringBuffer("insert into ");//insertの構文
        	// The SQL is built before the database is opened. A null data therefore fails in
        	// makeInsertIntoString while writable is still null, and the NullPointerException
        	// escapes unwrapped with nothing to close.
        	sql.append(makeInsertIntoString(data));
        	sql.append(';');

        	writable = getWritableDatabase();
        	// If setTransactionSuccessful is never reached, endTransaction in the finally block
        	// rolls the insert back, so a failed execSQL leaves no partial row.
        	writable.beginTransaction();
        	writable.execSQL(sql.toString());
        	// The transaction is marked successful only after execSQL returns. endTransaction then
        	// commits the row.
        	writable.setTransactionSuccessful();
        }catch(SQLiteAbortException e){//コンストレイントにより回復不能
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_INSERT);
        }catch(SQLiteConstraintException e){//insertでコンストレイントエラー
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_INSERT);
        }catch(SQLiteDatabaseCorruptException e){//DBが壊れた
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_INSERT);
        }catch(SQLiteDiskIOException e){//IO error
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_INSERT);
        }catch(SQLiteDoneException e){//もうすべての行はでたよ。それいじょうはないよ
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_INSERT);
        }catch(SQLiteFullException e){//fullだよ。insertもupdateも無理
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_INSERT);
        }catch(SQLiteMisuseException e){//使い方が間違ってないか？
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_INSERT);
        }catch (SQLiteException e) {//分類できなかったSQL例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_INSERT);
        }catch (SQLException e) {//分類できなかったSQLiteの例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_INSERT);
        }finally{
        	try{
        		// endTransaction runs in an inner try, so the close and the rethrow in the nested
        		// finally still happen if ending the transaction throws.
        		if(writable != null) writable.endTransaction();
        	}finally{
        		if(writable != null)writable.close();//データベースのクローズ
        		if(exception != null){
        			// The wrapped error leaves only after endTransaction and close have run. If
        			// close itself throws, that exception propagates instead and this BSException
        			// is lost.
        			throw exception;
        		}
        	}
        }
    }

    /**
     * データを更新する。
     * @param data 新しい値
     * @param ids 更新対象のID
     * @param updateColumns 更新するカラムの位置
     * @throws BSException
     */
    public synchronized void update(ContentsListData data, ArrayList<Integer> ids, int... updateColumns) throws BSException {
        // Rewrites the columns chosen by updateColumns, or all of ENABLE_ALL_COLUMN when none are
        // given. The target is either every id in ids or, when ids is null or empty, the one row
        // whose id equals data.ID. Ids are split into batches of up to 500 "id=n or ..." terms,
        // each run as its own statement inside one transaction, so all batches apply or none do.
        SQLiteDatabase writable = null;
        BSException exception = null;

        try{
        	// 1文あたり500件ずつのIDでwhere句を分割する
        	int loopCount = 1;
        	String[] where = null;
        	if((ids != null)){
        		// Plans one batch per full 500 ids, plus one more. 1200 ids give 1 + 1200 / 500 =
        		// 3 batches (0–499, 500–999, 1000–1199), and exactly 1000 ids also give 3, the
        		// last of which finds no ids.
        		loopCount += ids.size() / 500;
        	}
        	StringBuffer where_stb = new StringBuffer();
        	where = new String[loopCount];
        	// A non-null but empty ids list skips this branch. loopCount is then 1, and the
        	// else-if falls back to data.ID.
        	if(ids != null && ids.size() != 0){
        		for(int i=0; i < loopCount; i++){
	        		where_stb.delete(0, where_stb.length());
	        		for(int j=0; (j < 500) && ((i*500+j) < ids.size()); j++){
	        			where_stb.append(COLUMNS[COLUMN_INDEX_ID][0]).append('=').append(ids.get(i*500+j)).append(" or ");
	        		}
	        		// Reached only when ids.size() is an exact multiple of 500. With 1000 ids the
	        		// third pass adds nothing, so loopCount drops to 2 and the execution loop
	        		// below never reads the null third entry of where.
	        		if(where_stb.length() == 0){
	        			--loopCount;
	        			break;
	        		}
	        		// Strips the trailing " or ", turning "id=3 or id=7 or " into "id=3 or id=7".
	        		where_stb.delete(where_stb.length()-" or ".length(), where_stb.length());
	        		where[i]=where_stb.toString();
        		}
        	}else if(data.ID > 0){
        		where_stb.append(COLUMNS[COLUMN_INDEX_ID][0]).append('=').append(data.ID);
        		where[0]=where_stb.toString();
        	}
        	else{
        		// Thrown before any database is opened, and it is not one of the caught SQL types,
        		// so it reaches the caller directly. A data.ID of 0 is rejected here as well.
        		throw new IllegalArgumentException("ContentsListData$ID is negative.");
        	}

        	// makeUpdateString supplies the comma-separated assignments. For COLUMN_PROGRESS |
        	// COLUMN_PAUSE with PROGRESS 40 and PAUSE false, it gives
        	// "progress=40,pause=0,restart_time=<current millis>".
        	StringBuffer sql= new StringBuffer("update ").append("contents_list").append(" set ")
        		.append(makeUpdateString(data, updateColumns)).append(" where ");
        	// Remembers where the where clause starts, so each batch reuses the same "update
        	// contents_list set ... where " prefix.
        	int whereIndex = sql.length();

            writable = getWritableDatabase();
            writable.beginTransaction();

            for(int i=0; i < loopCount; i++){
        		// Each statement is the prefix plus one batch plus ';', for example "update
        		// contents_list set pause=1 where id=3 or id=7;".
        		sql.append(where[i]).append(';');
        		writable.execSQL(sql.toString());
        		// Cuts the buffer back to the prefix so the next batch does not append onto the
        		// previous one.
        		sql.delete(whereIndex, sql.length());
        	}

            // Reached only after every batch has run. Any batch failure skips this line, and
            // endTransaction rolls back the earlier batches too.
            writable.setTransactionSuccessful();
        }catch(SQLiteAbortException e){//コンストレイントにより回復不能
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_UPDATE);
        }catch(SQLiteConstraintException e){//コンストレイントエラー
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_UPDATE);
        }catch(SQLiteDatabaseCorruptException e){//DBが壊れた
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_UPDATE);
        }catch(SQLiteDiskIOException e){//IO error
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_UPDATE);
        }catch(SQLiteDoneException e){//もうすべての行はでたよ。それいじょうはないよ
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_UPDATE);
        }catch(SQLiteFullException e){//fullだよ。insertもupdateも無理
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_UPDATE);
        }catch(SQLiteMisuseException e){//使い方が間違ってないか？
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_UPDATE);
        }catch (SQLiteException e) {//分類できなかったSQL例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_UPDATE);
        }catch (SQLException e) {//分類できなかったSQLiteの例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_UPDATE);
        }finally{
        	try{
        		if(writable != null) writable.endTransaction();
        	}finally{
        		if(writable != null)writable.close();//データベースのクローズ
        		if(exception != null){
        			throw exception;
        		}
        	}
        }
    }

    /**
     * データを更新する。
     * @param data 新しい値
     * @param updateColumns 更新するカラムの位置
     * @throws BSException
     */
    public synchronized void update(ContentsListData data, int... updateColumns) throws BSException {
        // Passes null ids, so the row is chosen by data.ID alone. data.ID must be positive, or
        // IllegalArgumentException follows.
        update(data, null, updateColumns);
    }

	/**
     * ダウンロードリストのコンテンツ数を取得する。
     * @return ダウンロードリストのコンテンツ数
     * @throws BSException
     */
    public synchronized int getDownloadListCount() throws BSException {
    	// Counts the rows still queued for download: downloaded, progressive and stop are all 0,
    	// and paused rows are included. Unlike getDownloadListCountForService, it applies no pause
    	// filter, limit or offset.
    	SQLiteDatabase readable = null;
    	Cursor cursor = null;
    	BSException exception = null;
        try {
        	readable = getReadableDatabase();
        	// Produces "select count(*) from (select id from contents_list where downloaded = 0
        	// and progressive = 0 and stop = 0 );".
        	StringBuffer sql= new StringBuffer("select count(*) from (select ");
	        	sql.append(COLUMNS[COLUMN_INDEX_ID][0]).append(" from ")
	    		.append("contents_list").append(WHERE_DOWNLOAD_LIST).append(");");
        	cursor = readable.rawQuery(sql.toString(), null);
        	if(cursor != null && cursor.moveToFirst()){
        		// Returning here still runs the finally block, which closes the cursor and then
        		// the database before the count reaches the caller.
        		return cursor.getInt(0);
        	}
    		return 0;
        }catch(SQLiteAbortException e){//コンストレイントにより回復不能
    		exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_DL_LIST_COUNT);
    	}catch(SQLiteConstraintException e){//コンストレイントエラー
    		exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteDatabaseCorruptException e){//DBが壊れた
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteDiskIOException e){//IO error
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteDoneException e){//もうすべての行はでたよ。それいじょうはないよ
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteFullException e){//fullだよ。insertもupdateも無理
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteMisuseException e){//使い方が間違ってないか？
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_DL_LIST_COUNT);
        }catch (SQLiteException e) {//分類できなかったSQL例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_DL_LIST_COUNT);
        }catch (SQLException e) {//分類できなかったSQLiteの例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_DL_LIST_COUNT);
        }finally{
        	if(cursor != null)cursor.close();//カーソルを閉じる。readableを閉じる前にcursorを閉じる
            if(readable != null) readable.close();
            if(exception != null){
    			throw exception;
    		}
        }
    	return 0;
	}

	//
	//	download list
	//
	
	/**
	 * 選択ダウンロード対象のListデータ取得
	 * @param offset オフセット
	 * @param limit リミット
	 * @return ダウンロード対象のリスト ダウンロード対象がない場合nullが返ります
	 * @throws BSException
	 */
	synchronized public ContentsListData[] getDownloadListForService(int offset, int limit) throws BSException {
		// Reads a window of the download queue: rows not downloaded, not progressive, not stopped
		// and not paused, ordered by restart_time then id. The window starts at offset and holds
		// at most limit rows. Returns null rather than an empty array when nothing matches.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentsListData[] ret = null;
		boolean isCheckDownloadCreate = false;
		IErrorCode errorCode = null;
		Throwable error = null;
		
		try {
			db = getReadableDatabase();
			
			// Sql文
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			// ENABLE_ALL_COLUMN selects every column except restart_time, so the returned records
			// carry every field copyOneRecordCursorToData fills.
			sql.append(makeSelectColumnString(ENABLE_ALL_COLUMN));
			sql.append(" from ");
			sql.append("contents_list");
			// WHERE_DOWNLOADING_LIST is the download-list filter plus pause = 0, so paused titles
			// are left out of this window but not out of getDownloadList.
			sql.append(WHERE_DOWNLOADING_LIST);
			// restart_time is stamped with the current time whenever a record is updated with
			// pause false, so a resumed title sorts after titles resumed earlier. id breaks ties,
			// including among rows still at the default 0.
			sql.append(DOWNLOADER_SORT_STRING);
			sql.append(" limit ");
			sql.append(limit);
			sql.append(" offset ");
			sql.append(offset);
			sql.append(';');
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if( cursor != null && cursor.moveToFirst() ) {
				// getCount is the number of rows the limited query returned, so the array is
				// filled exactly, one ContentsListData per row in sort order.
				ret = new ContentsListData[cursor.getCount()];
				
				int index = 0;
				do {
					ret[index++] = copyOneRecordCursorToData(cursor, ENABLE_ALL_COLUMN);
				} while (cursor.moveToNext());
			}
			
		} catch (SQLiteAbortException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteConstraintException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteDatabaseCorruptException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteDiskIOException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteDoneException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteFullException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteMisuseException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLException e){
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_DL_LIST_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} finally {
			if (cursor != null) { cursor.close(); }
			if (db != null) { db.close(); }
		}
		
		// The cause and code were kept in locals so this throw can happen after the finally block
		// has closed the cursor and the database.
		if (isCheckDownloadCreate) {
			throw new BSException(error, errorCode);
		}
		
		// Still null when the query found no row, since ret is only assigned after moveToFirst
		// succeeds.
		return ret;
	}
	
	/**
	 * ダウンロード対象のうちoffset件目からlimit件までの件数を取得
	 * @param offset オフセット
	 * @param limit リミット
	 * @return 件数
	 * @throws BSException
	 */
	synchronized public int getDownloadListCountForService(int offset, int limit) throws BSException {
		// Counts how many rows the same window as getDownloadListForService holds, so the result
		// is at most limit. With 7 queued rows, offset 5 and limit 10, the inner select yields 2
		// rows and the result is 2. With an offset of 7 or more it is 0.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int ret = 0;
		boolean isCheckDownloadCreate = false;
		IErrorCode errorCode = null;
		Throwable error = null;
		
		try {
			db = getReadableDatabase();
			
			// Sql文
			StringBuffer sql = new StringBuffer();
			sql.append("select count(*) from (");
			
			sql.append("select ");
			sql.append(makeSelectColumnString(ENABLE_ALL_COLUMN));
			sql.append(" from ");
			sql.append("contents_list");
			
			sql.append(WHERE_DOWNLOADING_LIST);
			// The count equals min(limit, total minus offset) whatever the order. The order by
			// only keeps this subquery identical to the list query.
			sql.append(DOWNLOADER_SORT_STRING);

			sql.append(" limit ");
			sql.append(limit);
			sql.append(" offset ");
			sql.append(offset);
			
			sql.append(");");
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if( cursor != null && cursor.moveToFirst() ) {
				// count(*) always returns one row, so the moveToFirst check fails only when
				// rawQuery returns null, leaving ret at 0.
				ret = cursor.getInt(0);
			}
			
		} catch (SQLiteAbortException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteConstraintException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteDatabaseCorruptException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteDiskIOException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteDoneException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteFullException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteMisuseException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLiteException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} catch (SQLException e){
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_DL_LIST_COUNT_FOR_SERVICE;
			error = e;
			isCheckDownloadCreate = true;
		} finally {
			if (cursor != null) { cursor.close(); }
			if (db != null) { db.close(); }
		}
		
		if (isCheckDownloadCreate) {
			throw new BSException(error, errorCode);
		}
		
		return ret;
	}

	/**
	 * 本棚リストからダウンロードリストを取得
	 * @param arrayList 追加する配列
	 * @param start 何件目からとってくるか
	 * @param limit 最大何件とってくるか
	 * @throws BSException
	 */
	synchronized public void getDownloadList(ArrayList<ContentsListData> arrayList, int start, int limit) throws BSException {
		// Fills arrayList with the download queue, paused rows included, ordered by id ascending
		// and paged by start and limit. Only the ENABLE_DOWNLOAD_LIST_INFO columns are selected
		// and copied: id, display_name, author, progress, pause, save_path and jump_url.
		if (arrayList == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean isCheckDownloadList = false;
		IErrorCode errorCode = null;
		Throwable error = null;
		
		try {
			db = getReadableDatabase();
			
			// Sql文
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(makeSelectColumnString(ENABLE_DOWNLOAD_LIST_INFO));
			// No space is needed before "from " because makeSelectColumnString always ends its
			// result with a space.
			sql.append("from ");
			sql.append("contents_list");
			sql.append(WHERE_DOWNLOAD_LIST);
			// makeSelectSortString(null) gives " order by id asc ".
			sql.append(makeSelectSortString(null));
			sql.append(" limit ");
			sql.append(limit);
			sql.append(" offset ");
			sql.append(start);
			sql.append(';');
			
			cursor = db.rawQuery(sql.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {
				// The list is cleared only once at least one row is found. When the page is empty,
				// arrayList keeps whatever it held before the call.
				arrayList.clear();
				do {
					arrayList.add(copyOneRecordCursorToData(cursor, ENABLE_DOWNLOAD_LIST_INFO));
				} while (cursor.moveToNext());
			}
			
		} catch (SQLiteAbortException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteConstraintException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteDatabaseCorruptException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteDiskIOException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteDoneException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteFullException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteMisuseException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLiteException e) {
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} catch (SQLException e){
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_DL_LIST;
			error = e;
			isCheckDownloadList = true;
		} finally {
			if (cursor != null) { cursor.close(); }
			if (db != null) { db.close(); }
		}
		
		if (isCheckDownloadList) {
			throw new BSException(error, errorCode);
		}
	}

	//
	//	contents list
	//
	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品の件数を取得する<br>
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件が指定された場合は AND 検索<br>
	 *
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName	検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 *
	 * @return	int	作品の件数
	 *
	 * @throws BSException
	 */
	public synchronized int getContentsListCount(boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star) throws BSException {

		return getContentsListCount(isSecret, cpid, displayName, author, publisher, group, star, false);
	}

	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品の件数を取得する<br>
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件の結合方法は isFreeword により切り替わる<br>
	 *
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName	検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 * @param isFreeword 		true:フリーワード検索 false:その他検索
	 *
	 * @return	int	作品の件数
	 *
	 * @throws BSException
	 */
	public synchronized int getContentsListCount(boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star, boolean isFreeword) throws BSException  {
		// Counts the rows the contents-list query would return for the same filters, without
		// paging. Null string filters and a null star are skipped. isSecret true drops the secret
		// = 0 condition, so secret rows are counted too.
		int ret = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		IErrorCode		errorCode		= null;
		Throwable				cause			= null;

		try	{
			db = getReadableDatabase();

			// makeWhereForContentsList AND-s each filter when isFreeword is false, and OR-s them
			// into one group of substring matches when it is true.
			String where = makeWhereForContentsList(isSecret, cpid, displayName, author, publisher, group, star, isFreeword);

			// INNER_JOIN_QUERY adds "inner join custom_group_list on custom_group =
			// custom_group_id" except on API 11–13. A row is then counted only when its
			// custom_group has a matching group row, and the group filter can test
			// custom_group_list.custom_group_name.
			StringBuffer sql = new StringBuffer()
				.append("select count(*) from (")
				.append("select ")
				.append(makeSelectColumnString(ENABLE_CONTENTS_LIST_INFO))
				.append(" from ").append("contents_list").append(INNER_JOIN_QUERY)
				.append(where)
				.append(");");

			// 取得件数の取得
			cursor = db.rawQuery(sql.toString(), null);
			if ( cursor != null && cursor.moveToFirst() ) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteAbortException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteConstraintException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteDoneException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteFullException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteMisuseException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_CONTENTS_LIST_COUNT;
		} finally {
			if ( cursor != null )
				cursor.close();
			if ( db != null )
				db.close();
			
			// The throw sits inside finally, after both closes, so the wrapped error leaves only
			// once the cursor and the database are closed.
			if ( errorCode != null ) {
				// エラーが発生していた場合は BSException にラップして投げる
				throw new BSException(cause, errorCode);
			}
		}

		return ret;
	}
	
	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品をコンテンツリスト情報として取得する
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件が指定された場合は AND 検索<br>
	 *
	 * @param array      		作品のリスト
	 * @param offset			取得開始位置
	 * @param limit     		取得件数
	 * @param sort      		並び順
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName	検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 *
	 * @throws BSException
	 */
	public synchronized void getContentsList(ArrayList<ContentsListData> array, int offset, int limit, SortList sort, boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star) throws BSException {
		// Keeps the AND-style search by passing isFreeword false.
		getContentsList(array, offset, limit, sort, isSecret, cpid, displayName, author, publisher, group, star, false);
	}

	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品をコンテンツリスト情報として取得する
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件の結合方法は isFreeword により切り替わる<br>
	 *
	 * @param array      		作品のリスト
	 * @param offset			取得開始位置
	 * @param limit     		取得件数
	 * @param sort      		並び順
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName		検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 * @param isFreeword 		true:フリーワード検索 false:その他検索
	 *
	 * @throws BSException
	 */
	public synchronized void getContentsList(ArrayList<ContentsListData> array, int offset, int limit, SortList sort, boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star, boolean isFreeword) throws BSException {

		// A null list is rejected before any database work, as IllegalArgumentException rather
		// than BSException.
		if (array == null) throw new IllegalArgumentException();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		IErrorCode		errorCode		= null;
		Throwable				cause			= null;

		try	{
			db = getReadableDatabase();

			String where = makeWhereForContentsList(isSecret,  cpid,  displayName,  author,  publisher,  group,  star, isFreeword);

			// Builds "select <columns> from contents_list [inner join ...] <where> order by ...
			// limit L offset O;". It uses the same where clause and join as getContentsListCount,
			// so the count and the pages agree.
			StringBuffer sql = new StringBuffer()
			.append("select ")
			.append(makeSelectColumnString(ENABLE_CONTENTS_LIST_INFO))
			.append("from ").append("contents_list").append(INNER_JOIN_QUERY)
			.append(where)
			.append(makeSelectSortString(sort)).append(" limit ").append(limit).append(" offset ").append(offset).append(';');

			cursor = db.rawQuery(sql.toString(), null);
			if ( cursor != null && cursor.moveToFirst() ) {
				// As in getDownloadList, the caller's list is emptied only when this page has
				// rows.
				array.clear();
				do {
					// Copies the ENABLE_CONTENTS_LIST_INFO fields: slot 0 minus cpid, name,
					// dl_url, info_url, aid, xid, yid, progress, pause, save_base_path and
					// nextcontents_name, which leaves 21 of the 32 columns. Other fields keep what
					// reset() leaves in them.
					array.add(copyOneRecordCursorToData(cursor, ENABLE_CONTENTS_LIST_INFO));
				} while ( cursor.moveToNext() );
			}
		} catch (SQLiteAbortException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteConstraintException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteDoneException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteFullException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteMisuseException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_CONTENTS_LIST;
		} catch (SQLException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_CONTENTS_LIST;
		} finally {
			if ( cursor != null )
				cursor.close();
			if ( db != null )
				db.close();
			
			if ( errorCode != null ) {
				// エラーが発生していた場合は BSException にラップして投げる
				throw new BSException(cause, errorCode);
			}
		}
	}
	
	/**
	 * 絞り込み検索用の文字列と値を返す
	 * @return 絞り込み検索用リスト
	 * @throws BSException
	 */
	public synchronized CompositeSearchSelectList getCompositeSearchSelectList() throws BSException {
		// Gathers the three choice lists for the composite search: distinct authors, distinct
		// publishers and the merged group names. Each list is null when it has no values.
		CompositeSearchSelectList ret = new CompositeSearchSelectList();
		
		// 4:著者 5:出版社 のカラムから重複なしの一覧を取得する
		ret.AUTHOR_LIST = getNotOverlapList(4);
		// 5 is COLUMN_INDEX_PUBLISHER, as 4 above is COLUMN_INDEX_AUTHOR. getNotOverlapList uses
		// the number directly as a COLUMNS index.
		ret.PUBLISHER_LIST = getNotOverlapList(5);
		// Group names merge the distinct cp_group values with the user groups from
		// custom_group_list.
		ret.GROUP_LIST = getGroupList();
		
		return ret;
	}

	//
	//	search lists / one record
	//
    /**
     * 指定したカラムを重複なく取得する。
     * NULLは排除する。
     * 有効なデータが無い場合はnullが返る。
     * @return 重複なく指定したカラムをまとめたリスト
     * @throws BSException
     *              DBのエラー
     */
    private synchronized String[] getNotOverlapList(int type_id) throws BSException
    {
        // Lists the distinct non-null values of one column among downloaded or progressive rows,
        // secret rows included. type_id is a COLUMNS index and must be between 0 and 34. Otherwise
        // the COLUMNS lookup throws ArrayIndexOutOfBoundsException, which is not wrapped.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String ret[] = null;
        boolean failed = false;
        IErrorCode code = null;
        Throwable cause = null;
        try
        {
            db = this.getReadableDatabase();
            // For type_id 4 this builds "select author from contents_list where ((downloaded = 1
            // or progressive = 1 ) ) group by author;". The ") " closes the outer parenthesis that
            // WHERE_CONTENTS_LIST_BASE leaves open, and group by yields one row per distinct
            // value.
            StringBuffer sql = new StringBuffer("select ")
                                .append(COLUMNS[type_id][0])                //column_name
                                .append(" from ")
                                .append("contents_list")                    //テーブル名
                                .append(WHERE_CONTENTS_LIST_BASE)           //基本のwhere句
                                .append(") group by ")
                                .append(COLUMNS[type_id][0])                //column_name
                                .append(';');
            cursor = db.rawQuery(sql.toString(), null);
            if(cursor == null || !cursor.moveToFirst())
            {
                // No rows gives null, and the finally block still closes the cursor and the
                // database.
                return ret;
            }
            ArrayList<String> temp = new ArrayList<String>(cursor.getCount());
            do
            {
                final String str = restoreValue(cursor.getString(0));
                // NULL values form their own group row, which restoreValue keeps null and this
                // check drops. A column holding only NULL and "A" yields {"A"}; one holding only
                // NULL yields an empty array, not null.
                if(str != null)
                {
                    temp.add(str);
                }
            }while(cursor.moveToNext());
            // The array keeps the row order SQLite returned for the groups.
            ret = temp.toArray(new String[0]);
        }
        catch(SQLiteAbortException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteConstraintException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteDatabaseCorruptException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteDiskIOException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteDoneException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteFullException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteMisuseException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        //ここより上のSQLiteExceptionはcatchしてはいけない
        catch(SQLiteException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            if(db != null)
            {
                db.close();
            }
            if(failed)
            {
                throw new BSException(cause, code);
            }
        }
        return ret;
    }

    /**
     * グループ名一覧を獲得する。
     * 実際には{@link #getNotOverlapList(int)}で重複なく取得した後、
     * {@link #getCustomGroupArray()}で取得したユーザによる独自グループと
     * 重複なく合成したものが返る。
     * <p>
     * 有効なデータが無い場合はnullが返る。
     * @return グループ名一覧
     * @throws BSException
     *              DBのエラー
     */
    private synchronized String[] getGroupList() throws BSException
    {
        // 11 is COLUMN_INDEX_GROUP, the cp_group column.
        final String shelf_list[] =  this.getNotOverlapList(11);
        final String custom_list[] = this.getCustomGroupArray();
        // The HashSet drops names that appear both in cp_group and among the custom groups. It
        // keeps no order, so the returned names come in unspecified order.
        HashSet<String> temp = new HashSet<String>();
        if(shelf_list != null)
        {
            for(String elm : shelf_list)
            {
                if(elm != null)
                {
                    temp.add(elm);
                }
            }
        }
        if(custom_list != null)
        {
            for(String str : custom_list)
            {
                if(str != null)
                {
                    temp.add(str);
                }
            }
        }
        // Returns null, not an empty array, when neither source has a name.
        return temp.size() != 0 ? temp.toArray(new String[0]) : null;
    }

    public synchronized ContentsListData getOneRecord(int id) throws BSException
    {
        // Looks the row up by its id column. When no row matches, the new object comes back as its
        // constructor left it, because getOneRecord(int, ContentsListData) does not reset it.
        ContentsListData ret = new ContentsListData();
        this.getOneRecord(id, ret);
        return ret;
    }

    public synchronized ContentsListData getOneRecord(String cpid, String name, String cgi) throws BSException
    {
        // Finds the row by cpid, name and dl_url; the cgi argument is matched against dl_url. When
        // no row matches, the result has been reset.
        ContentsListData ret = new ContentsListData();
        this.getOneRecord(cpid, name, cgi, ret);
        return ret;
    }

    public synchronized void getOneRecord(String cpid, String name, String cgi, ContentsListData to_data) throws BSException
    {
        // These argument checks throw IllegalArgumentException, not BSException, before any
        // database is opened.
        if(to_data == null)
        {
            throw new IllegalArgumentException("ContentsListData is null.");
        }
        if(cpid == null)
        {
            throw new IllegalArgumentException("cpid is null.");
        }
        if(name == null)
        {
            throw new IllegalArgumentException("name is null.");
        }
        if(cgi == null)
        {
            throw new IllegalArgumentException("cgi is null.");
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean failed = false;
        IErrorCode code = null;
        Throwable cause = null;
        try
        {
            // Selects every column ("*") where cpid, name and dl_url equal the escaped arguments,
            // with limit 1 so at most one row is read. A cpid of "a'b" is written as 'a''b'.
            StringBuffer sql = new StringBuffer("select ")
                    .append(makeSelectColumnString())               //column_name
                    .append(" from ")
                    .append("contents_list")
                    .append(
                            String.format(ContentsListSqliteOpenHelper.WHERE_CHECK_CONTENTS,
                                          escapeValue(cpid),
                                          escapeValue(name),
                                          escapeValue(cgi)
                                          )
                    )
                    .append(" limit 1;");
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql.toString(), null);
            // If rawQuery returns null, to_data is left untouched, unlike the no-row case below,
            // which resets it.
            if(cursor == null)
            {
                return;
            }
            if(cursor.moveToFirst())
            {
                // An empty mask makes copyOneRecordCursorToData use ENABLE_ALL_COLUMN, so every
                // field it copies, from id through site_name, is filled.
                ContentsListSqliteOpenHelper.copyOneRecordCursorToData(cursor,
                        to_data,
                        new int[0]);
            }
            else
            {
                // After this, no earlier values in to_data survive a miss.
                to_data.reset();
            }
        }
        catch(SQLiteAbortException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteConstraintException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteDatabaseCorruptException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteDiskIOException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteDoneException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteFullException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteMisuseException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        //ここより上のSQLiteExceptionはcatchしてはいけない
        catch(SQLiteException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            if(db != null)
            {
                db.close();
            }
            if(failed)
            {
                throw new BSException(cause, code);
            }
        }
    }

	//
	//	one record / move and delete requests
	//
	public synchronized void getOneRecord( int offset, ContentsListData ret ) throws BSException{
		// Reads the row whose id equals offset into ret. When there is no such row, or rawQuery
		// returns null, ret keeps its previous contents.
		if( ret == null ){
			throw new IllegalArgumentException( "Parameter " + ContentsListData.class.getSimpleName() + " is null." );	
		}
		String wkStr = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean isFailing = false;
		IErrorCode failingErrCode = null;
		Throwable e = null;
		try{
			// makeSelectColumnString() with no mask yields "* ", so the query is "select * from
			// contents_list where id = <offset>;".
			wkStr = "select " + makeSelectColumnString() + " from " + "contents_list"
			+ " where " + COLUMNS[COLUMN_INDEX_ID][0] + " = " + offset + ";";
			db = getReadableDatabase();
			c = db.rawQuery( wkStr, null );
			if( c != null ){
				if( c.moveToFirst() ){
					// With no mask given, copyOneRecordCursorToData falls back to
					// ENABLE_ALL_COLUMN.
					copyOneRecordCursorToData( c, ret );
				}
			}
		}
		catch( net.sqlcipher.database.SQLiteAbortException sqlite_Ae ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_ONE_RECORD_2;
			e              = sqlite_Ae;
		}
		catch( net.sqlcipher.database.SQLiteConstraintException sqlite_Ce ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_ONE_RECORD_2;
			e              = sqlite_Ce;
		}
		catch( net.sqlcipher.database.SQLiteDatabaseCorruptException sqlite_Dce ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_ONE_RECORD_2;
			e              = sqlite_Dce;
		}
		catch( net.sqlcipher.database.SQLiteDiskIOException sqlite_Dioe ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_ONE_RECORD_2;
			e              = sqlite_Dioe;
		}
		catch( net.sqlcipher.database.SQLiteDoneException sqlite_De ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_ONE_RECORD_2;
			e              = sqlite_De;
		}
		catch( net.sqlcipher.database.SQLiteFullException sqlite_Fe ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_ONE_RECORD_2;
			e              = sqlite_Fe;
		}
		catch( net.sqlcipher.database.SQLiteMisuseException sqlite_Me ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_ONE_RECORD_2;
			e              = sqlite_Me;
		}
		catch( net.sqlcipher.database.SQLiteException sqlite_E ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_ONE_RECORD_2;
			e              = sqlite_E;
		}
		catch( net.sqlcipher.SQLException sql_E ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_ONE_RECORD_2;
			e              = sql_E;
		}
		finally{
			if( c != null ){
				c.close();
				c = null;
			}
			if( db != null ){
				db.close();
				db = null;
			}
			if( isFailing ){
				throw new BSException( e, failingErrCode );
			}
		}
		return;
	}
		
	
	
	
	/**
	 * 移動リクエストの対象になっているコンテンツを返す。<BR>
	 * @return コンテンツ情報
	 */
	public synchronized ContentsListData getMoveRequestContentsData() throws BSException{
		// Returns the lowest-id row whose move_req is 1, or null when no row has a pending move
		// request.
		String wkStr = null;
		ContentsListData ret = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean isFailing = false;
		IErrorCode failingErrCode = null;
		Throwable e = null;
		try{
			// Gives "select * from contents_list where move_req = 1 order by id asc limit 1 offset
			// 0;". Repeated calls return the same row until its move_req is written as 0 or the
			// row is deleted.
			wkStr = "select " + makeSelectColumnString() + " from " + "contents_list" + WHERE_MOVE_REQ_ON
					+ makeSelectSortString( null ) + " limit 1 offset 0;";
			
			db = getReadableDatabase();
			c = db.rawQuery( wkStr, null );
			if( c != null ){
				if( c.moveToFirst() ){
					// The full mask is passed explicitly here, which copies the same fields as the
					// empty-mask fallback.
					ret = copyOneRecordCursorToData( c, ENABLE_ALL_COLUMN );
				}
			}
		}
		catch( net.sqlcipher.database.SQLiteAbortException sqlite_Ae ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_MOVE_REQ;
			e              = sqlite_Ae;
		}
		catch( net.sqlcipher.database.SQLiteConstraintException sqlite_Ce ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_MOVE_REQ;
			e              = sqlite_Ce;
		}
		catch( net.sqlcipher.database.SQLiteDatabaseCorruptException sqlite_Dce ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_MOVE_REQ;
			e              = sqlite_Dce;
		}
		catch( net.sqlcipher.database.SQLiteDiskIOException sqlite_Dioe ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_MOVE_REQ;
			e              = sqlite_Dioe;
		}
		catch( net.sqlcipher.database.SQLiteDoneException sqlite_De ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_MOVE_REQ;
			e              = sqlite_De;
		}
		catch( net.sqlcipher.database.SQLiteFullException sqlite_Fe ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_MOVE_REQ;
			e              = sqlite_Fe;
		}
		catch( net.sqlcipher.database.SQLiteMisuseException sqlite_Me ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_MOVE_REQ;
			e              = sqlite_Me;
		}
		catch( net.sqlcipher.database.SQLiteException sqlite_E ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_MOVE_REQ;
			e              = sqlite_E;
		}
		catch( net.sqlcipher.SQLException sql_E ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_MOVE_REQ;
			e              = sql_E;
		}
		finally{
			if( c != null ){
				c.close();
				c = null;
			}
			if( db != null ){
				db.close();
				db = null;
			}
			if( isFailing ){
				throw new BSException( e, failingErrCode );
			}
		}
		return ret;
	}
	
	
	
	
	/**
	 * 削除リクエストの対象になっているコンテンツを取得する。<BR>
	 * @return コンテンツ情報
	 */
	public synchronized ContentsListData getDeleteRequestContentsData() throws BSException{
		// Works like getMoveRequestContentsData but for delete_req = 1: it returns the lowest-id
		// flagged row, or null.
		String wkStr = null;
		ContentsListData ret = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean isFailing = false;
		IErrorCode failingErrCode = null;
		Throwable e = null;
		try{
			wkStr = "select " + makeSelectColumnString() + " from " + "contents_list" + WHERE_DELETE_REQ_ON
					+ makeSelectSortString( null ) + " limit 1 offset 0;";
			db = getReadableDatabase();
			c = db.rawQuery( wkStr, null );
			if( c != null ){
				if( c.moveToFirst() ){
					ret = copyOneRecordCursorToData( c, ENABLE_ALL_COLUMN );
				}
			}
		}
		catch( net.sqlcipher.database.SQLiteAbortException sqlite_Ae ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_DELETE_REQ;
			e              = sqlite_Ae;
		}
		catch( net.sqlcipher.database.SQLiteConstraintException sqlite_Ce ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_DELETE_REQ;
			e              = sqlite_Ce;
		}
		catch( net.sqlcipher.database.SQLiteDatabaseCorruptException sqlite_Dce ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_DELETE_REQ;
			e              = sqlite_Dce;
		}
		catch( net.sqlcipher.database.SQLiteDiskIOException sqlite_Dioe ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_DELETE_REQ;
			e              = sqlite_Dioe;
		}
		catch( net.sqlcipher.database.SQLiteDoneException sqlite_De ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_DELETE_REQ;
			e              = sqlite_De;
		}
		catch( net.sqlcipher.database.SQLiteFullException sqlite_Fe ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_DELETE_REQ;
			e              = sqlite_Fe;
		}
		catch( net.sqlcipher.database.SQLiteMisuseException sqlite_Me ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_DELETE_REQ;
			e              = sqlite_Me;
		}
		catch( net.sqlcipher.database.SQLiteException sqlite_E ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_DELETE_REQ;
			e              = sqlite_E;
		}
		catch( net.sqlcipher.SQLException sql_E ){
			isFailing      = true;
			failingErrCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_DELETE_REQ;
			e              = sql_E;
		}
		finally{
			if( c != null ){
				c.close();
				c = null;
			}
			if( db != null ){
				db.close();
				db = null;
			}
			if( isFailing ){
				throw new BSException( e, failingErrCode );
			}
		}
		return ret;
	}

	//
	//	delete / secret / custom group
	//
	
	/**
	 * レコードを削除する。
	 * 
	 * @param id 削除条件となる値。
	 * @throws BSException 例外が発生した場合にスローされる。
	 */
	public synchronized void deleteRecord(int id) throws BSException {
		// Deletes the row with this id inside a transaction. An id that matches no row deletes
		// nothing and raises no error.
		boolean isException = false;
		Throwable assumedException = null;
		IErrorCode errorCode = null;
		net.sqlcipher.database.SQLiteDatabase db = null;
		
		try {
			
			StringBuffer query = new StringBuffer("delete from ");
			
			query.append("contents_list");
			query.append(" where ");
			query.append(COLUMNS[COLUMN_INDEX_ID][0]);
			query.append(" = ");
			query.append(id);
			query.append(';');

			// データベースインスタンスを取得。
			db = getWritableDatabase();

			// The delete commits only if setTransactionSuccessful is reached. Otherwise
			// endTransaction in the finally block rolls it back.
			db.beginTransaction();

			// DBへ出力。
			db.execSQL(query.toString());
			
			db.setTransactionSuccessful();
			
		} catch (net.sqlcipher.database.SQLiteAbortException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteConstraintException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteDatabaseCorruptException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteDiskIOException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteDoneException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteFullException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteMisuseException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.database.SQLiteException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_DELETE_RECORD;
		} catch (net.sqlcipher.SQLException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_DELETE_RECORD;
		} finally {
			if (null != db) {
				db.endTransaction();
				db.close();
			}
		}

		if (isException) {
			throw new BSException(assumedException, errorCode);
		}
		
		return;
	}
	
	/**
	 * 秘密コンテンツの設定をクリアする。
	 * 
	 * @throws BSException 例外が発生した場合にスローされる。
	 */
	public synchronized void clearSecretContents() throws BSException {
		// Sets secret to 0 on every row of contents_list in one statement, so every title passes
		// the secret = 0 filter of non-secret searches afterwards.
		boolean isException = false;
		Throwable assumedException = null;
		IErrorCode errorCode = null;
		net.sqlcipher.database.SQLiteDatabase db = null;
		
		try {
			
			// データベースインスタンスを取得。
			db = getWritableDatabase();

			db.beginTransaction();

			// DBへ出力。
			db.execSQL(UPDATE_CLEAR_SECRET_CONTENTS);
			
			db.setTransactionSuccessful();
			
		} catch (net.sqlcipher.database.SQLiteAbortException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteConstraintException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteDatabaseCorruptException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteDiskIOException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteDoneException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteFullException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteMisuseException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.database.SQLiteException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_CLEAR_SECRET_CONTENTS;
		} catch (net.sqlcipher.SQLException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_CLEAR_SECRET_CONTENTS;
		} finally {
			if (null != db) {
				db.endTransaction();
				db.close();
			}
		}

		if (isException) {
			throw new BSException(assumedException, errorCode);
		}
		
		return;
	}
	
	/**
	 * カスタムグループ用のインデックスを作成する。
	 *
	 * @param customGroupName カスタムグループ名
	 * @throws BSException 例外が発生した場合にスローされる。
	 */
	public synchronized void addCustomGroup(String customGroupName) throws BSException {
		// Inserts a custom group with this name and a new autoincrement id. custom_group_name is
		// unique, so a name already present fails as a constraint error. The empty name belongs to
		// group 1, so adding "" fails the same way.
		boolean isException = false;
		Throwable assumedException = null;
		IErrorCode errorCode = null;
		net.sqlcipher.database.SQLiteDatabase db = null;
		
		try {
			
			// データベースインスタンスを取得。
			db = getWritableDatabase();

			db.beginTransaction();

			// DBへ出力。
			db.execSQL(createAddCustomGroupIndex(customGroupName));
			
			db.setTransactionSuccessful();
			
		} catch (net.sqlcipher.database.SQLiteAbortException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteConstraintException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteDatabaseCorruptException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteDiskIOException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteDoneException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteFullException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteMisuseException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.database.SQLiteException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_ADD_CUSTOM_GROUP;
		} catch (net.sqlcipher.SQLException e) {
			assumedException = e;
			isException = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_ADD_CUSTOM_GROUP;
		} finally {
			if (null != db) {
				db.endTransaction();
				db.close();
			}
		}

		if (isException) {
			throw new BSException(assumedException, errorCode);
		}
		
		return;
	}

	//
	//	custom group / table creation
	//
	/**
	 * Deletes a custom group. Unless the id is -1, contents of that group are moved to group 1.
	 */
	public synchronized void deleteCustomGroup(int customGroupId) throws BSException {
		// Both statements share one transaction, so removing the group row and reassigning its
		// titles succeed or fail together.
		SQLiteDatabase db = null;
		boolean exceptionThrown = false;
		IErrorCode errorCode = null;
		Throwable cause = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
		
			// For id 5 the two statements are "delete from custom_group_list where custom_group_id
			// = 5;" and then "update contents_list set custom_group = 1 where custom_group = 5;".
			db.execSQL(createDeleteCustomGroupList(customGroupId));
			// Moving titles to group 1 keeps them matched by the inner join, since group 1 always
			// has a row. With -1 only the delete runs, and it removes nothing unless some group
			// has id -1.
			if (customGroupId != -1) {
				db.execSQL(createClearCustomGroupString(customGroupId));
			}
			
			db.setTransactionSuccessful();
		} catch (SQLiteAbortException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteConstraintException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteDoneException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteFullException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteMisuseException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLiteException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_DELETE_CUSTOM_GROUP;
		} catch (SQLException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_DELETE_CUSTOM_GROUP;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			if (exceptionThrown) {
				throw new BSException(cause, errorCode);
			}
		}
	}
	
	/**
	 * Get list of 'custom_group_name'
	 * @return String[N] array of custom group names, or null if there is none.
	 * @throws BSException
	 */
	private synchronized String[] getCustomGroupArray() throws BSException {
		// Returns the user group names in id order, excluding group 1, or null when there are
		// none. The inner finally closes the cursor before the outer finally closes the database.
		String[] ret = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean exceptionThrown = false;
		IErrorCode errorCode = null;
		Throwable cause = null;
		try {
			db = getReadableDatabase();
			try {
				cursor = db.rawQuery(SELECT_CUSTOM_GROUP_LIST, null);
				if (cursor != null && cursor.moveToFirst()) {
					ret = new String[cursor.getCount()];
					// The query is "select *", so the name column is located by name with
					// getColumnIndex rather than assumed at a position.
					int name_index = cursor.getColumnIndex(CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0]);
					int i = 0;
					do {
						String dbName = cursor.getString(name_index);
						// restoreValue turns each doubled quote into a single one. A null would
						// stay null, though the column is declared not null.
						String name = restoreValue(dbName);
						ret[i] = name;
						i++;
					} while (cursor.moveToNext());
				}
			} finally {
				// Closing the cursor here, before the outer finally closes the database, keeps
				// that order even when the query or the loop throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (SQLiteAbortException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteConstraintException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteDoneException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteFullException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteMisuseException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLiteException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_CUSTOM_GROUP_ARRAY;
		} catch (SQLException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_CUSTOM_GROUP_ARRAY;
		} finally {
			if (db != null) {
				db.close();
			}
			if (exceptionThrown) {
				throw new BSException(cause, errorCode);
			}
		}
		
		return ret;
	}
	
	/**
	 * Map of custom group name and custom group id
	 * @return Map&lt;customGroupName, customGroupId&gt;, or null if there is no custom group.
	 * @throws BSException
	 */
	public synchronized LinkedHashMap<String, Integer> getCustomGroup() throws BSException {
		// Maps each user group name to its id in ascending id order, kept by LinkedHashMap, with
		// group 1 excluded. Returns null when there are no user groups.
		LinkedHashMap<String, Integer> ret = null; 
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean exceptionThrown = false;
		IErrorCode errorCode = null;
		Throwable cause = null;
		try {
			db = getReadableDatabase();
			try {
				cursor = db.rawQuery(SELECT_CUSTOM_GROUP_LIST, null);
				if (cursor != null && cursor.moveToFirst()) {
					ret = new LinkedHashMap<String, Integer>();
					int id_index = cursor.getColumnIndex(CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0]);
					int name_index = cursor.getColumnIndex(CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0]);
					do {
						int id = cursor.getInt(id_index);
						String dbName = cursor.getString(name_index);
						String name = restoreValue(dbName);
						name = name.replace("''", "'");
						// If two rows restore to the same name, the later id overwrites the
						// earlier one, while the key keeps its first position.
						ret.put(name, id);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (SQLiteAbortException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteConstraintException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteDoneException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteFullException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteMisuseException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_CUSTOM_GROUP;
		} catch (SQLiteException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_CUSTOM_GROUP;
		} catch (SQLException e) {
			cause = e;
			exceptionThrown = true;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_CUSTOM_GROUP;
		} finally {
			if (db != null) {
				db.close();
			}
			if (exceptionThrown) {
				throw new BSException(cause, errorCode);
			}
		}
		
		return ret;
	}
	
	/**
	 * Create SQL moving contents of a custom group to group 1.<br />
	 */
	private static String createClearCustomGroupString(int customGroupId) {
		// For id 5 the result is "update contents_list set custom_group = 1 where custom_group =
		// 5;".
		StringBuffer sb = new StringBuffer("update ");
		sb.append("contents_list");
		sb.append(" set ");
		sb.append(COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0]);
		sb.append(" = ");
		sb.append(1);
		sb.append(" where ");
		sb.append(COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0]);
		sb.append(" = ");
		sb.append(customGroupId);
		sb.append(";");
		return sb.toString();
	}
	
	/**
	 * Create SQL for delete custom group list.<br />
	 */
	private static String createDeleteCustomGroupList(int customGroupId) {
		// For id 5 the result is "delete from custom_group_list where custom_group_id = 5;".
		StringBuffer sb = new StringBuffer("delete from ");
		sb.append("custom_group_list");
		sb.append(" where ");
		sb.append(CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0]);
		sb.append(" = ");
		sb.append(customGroupId);
		sb.append(';');
		return sb.toString();
	}

	
	
	/**
	 * Create escaped SQL for add custom group index.<br />
	 */
	private static String createAddCustomGroupIndex(String customGroupName) {
		// For the name "My'group" the result is "insert into
		// custom_group_list(custom_group_id,custom_group_name)  values(null, 'My''group');". The
		// null id lets autoincrement pick the next id.
		StringBuffer sb = new StringBuffer("insert into ");
		sb.append("custom_group_list");
		sb.append('(');
		sb.append(CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0]); // id
		sb.append(',');
		sb.append(CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0]); // group name
		sb.append(") ");
		sb.append(" values");
		sb.append("(null, ");
		sb.append("'").append(escapeValue(customGroupName)).append("'");
		sb.append(");");
		return sb.toString();
	}

	/**
	 * Create SQL for table creation of contentsList.<br>
	 */
	private static String makeCreateTableQuery() {
		// Joins every COLUMNS entry as "name type," and then removes the last comma, giving
		// "contents_list (id integer primary key autoincrement not null,...,restart_time integer
		// default 0);". onCreate prefixes it with "create table if not exists ".
		StringBuffer ret = new StringBuffer();
		ret.append("contents_list");
		ret.append(" (");
		
		for (String column[] : COLUMNS) {
			ret.append(column[0]).append(' ').append(column[1]).append(',');
		}
		ret.deleteCharAt(ret.length() - 1);
		ret.append(");");
		return ret.toString();
	}
	
	/**
	 * Uses the same construction for CUSTOM_GROUP_COLUMNS, giving "custom_group_list
	 * (custom_group_id integer primary key autoincrement not null,custom_group_name text not null
	 * unique);".
	 */
	private static String makeCreateCustomGroupTableQuery() {
		StringBuffer ret = new StringBuffer();
		ret.append("custom_group_list");
		ret.append(" (");
		
		for (String column[] : CUSTOM_GROUP_COLUMNS) {
			ret.append(column[0]).append(' ').append(column[1]).append(',');
		}
		ret.deleteCharAt(ret.length() - 1);
		ret.append(");");
		return ret.toString();
	}

	//
	//	SQL builders / cursor copy
	//
	/**
	 * SELECT対象にするカラム名を連結した文字列を生成する。
	 * 全てのカラムを対象としたい場合はnullまたは空の配列を指定する。
	 * 
	 * @param enableColumn 対象カラムを取得するための配列
	 * @return 連結した文字列（カラムのない文字列は取得対象にしない）
	 */
	private static String makeSelectColumnString(int ... enableColumn) {
		StringBuffer	ret = new StringBuffer(32);
		// A null or empty mask selects "*". The one-record and request queries read every column
		// this way.
		if (enableColumn == null || enableColumn.length == 0) {
			ret.append('*');
		} else {
			boolean	hit = false;
			//１行単位
			int	loop = (COLUMNS.length / (Integer.SIZE)) + 1;
			// The slot count is 35 / 32 + 1 = 2. A slot the caller did not pass counts as 0, and
			// any slot beyond the second is ignored.
			for (int i = 0; i < loop; i++) {
				int	param = 0;
				if (enableColumn.length > i) {
					param = enableColumn[i];
				}
				//１つのパラメータ番号配下のカラムを検索
				int	base = i * Integer.SIZE;
				for (int j = 0; j < Integer.SIZE; j++) {
					// Bit j of slot i names COLUMNS[i * 32 + j], and only bits 0 to 2 of slot 1
					// name real columns; a higher bit there indexes past the 35 entries and
					// throws. For example, {COLUMN_ID | COLUMN_NAME, COLUMN_STOP} gives
					// "id,name,stop ".
					if (((1 << j) & param) != 0) {
						hit = true;
						ret.append(COLUMNS[base + j][0]).append(',');
					}
				}
			}
			//カラムが登録できていれば末尾の余計なカンマを削除
			if (hit) {
				// The last comma is removed only when a name was appended; an all-zero mask
				// appends no names at all.
				ret.deleteCharAt(ret.length() - 1);
			}
		}
		
		// The trailing space lets callers append "from " directly, as getDownloadList and
		// getContentsList do.
		ret.append(' ');
		return ret.toString();
	}
	
	/**
	 * 生成するselect文のソート条件設定
	 * @param	sort	ソート条件を選択
	 * @return	ソート条件文字列
	 */
	private static String makeSelectSortString(SortList sort) {
		// asc starts true and only the two DESC cases clear it. The direction suffix is chosen
		// after the column, below.
		StringBuffer	ret = new StringBuffer(" order by ");
		boolean	asc = true;
		
		if (sort != null) {
			switch (sort) {
			case AUTO_ASC:
				ret.append(COLUMNS[COLUMN_INDEX_SORT_STRING][0]);
			break;
			case AUTO_DESC:
				asc = false;
				ret.append(COLUMNS[COLUMN_INDEX_SORT_STRING][0]);
			break;
			// DATE_DESC clears asc and then falls through, with no break, into DATE_ASC to share
			// the id column. DATE_DESC yields " order by id desc ", and AUTO_DESC yields " order
			// by sort_string desc ".
			case DATE_DESC:
				asc = false;
			case DATE_ASC:
				ret.append(COLUMNS[COLUMN_INDEX_ID][0]);
			break;
			}
		} else {
			//指定が無い場合は_idでソート
			ret.append(COLUMNS[COLUMN_INDEX_ID][0]);
		}
		
		if (asc) {
			ret.append(" asc ");
		} else {
			ret.append(" desc ");
		}
		
		return ret.toString();
	}

	
	/**
	 * エスケープ処理（SQL）
	 * @param value　エスケープしたい文字列
	 * @return	エスケープされた文字列
	 */
	private static String escapeValue(String value) {
		// Doubles every single quote so the value can sit inside a SQL string literal: "O'Neil"
		// becomes "O''Neil". null stays null.
		String	ret = null;
		
		if (value != null) {
			//簡易的にしかエスケープしていません。
			ret = value.replace("'", "''");
		}
		
		return ret;
	}

	/**
	 * エスケープ処理（SQL）の復元用メソッド
	 * @param	value	エスケープされたものを復元したい文字列
	 * @return	復元された文字列
	 */
	private static String restoreValue(String value) {
		// The reverse mapping applied when values are read back: each "''" pair collapses to "'".
		// null stays null, which getNotOverlapList relies on to drop NULL groups.
		String	ret = null;
		
		if (value != null) {
			//簡易的にしかエスケープしていません。
			ret = value.replace("''", "'");
		}
		
		return ret;		
	}
	
	
	
	/**
	 * ContentsListDataの内容をinsert文にして返す
	 * @param	data	　insertするContentsListData
	 * @return	insert文
	 */
	private static String makeInsertIntoString(ContentsListData data) {
		// Builds "contents_list(col,...) values(v,...)" without the "insert into " prefix and
		// trailing ';', which insert adds. Text columns appear only when their field is non-null,
		// leaving the column to its SQL default. Numeric and boolean fields are always listed.
		StringBuffer	ret =
				new StringBuffer("contents_list")
		.append('(');
		StringBuffer	values = new StringBuffer(" values(");
		if (data.CPID != null) {
			ret.append(COLUMNS[COLUMN_INDEX_CPID][0]).append(',');
			values.append('\'').append(escapeValue(data.CPID)).append("',");
		}
		if (data.DISPLAY_NAME != null) {
			ret.append(COLUMNS[COLUMN_INDEX_DISPLAY_NAME][0]).append(',');
			values.append('\'').append(escapeValue(data.DISPLAY_NAME)).append("',");
		}
		if (data.NAME != null) {
			ret.append(COLUMNS[COLUMN_INDEX_NAME][0]).append(',');
			values.append('\'').append(escapeValue(data.NAME)).append("',");
		}
		if (data.AUTHOR != null) {
			ret.append(COLUMNS[COLUMN_INDEX_AUTHOR][0]).append(',');
			values.append('\'').append(escapeValue(data.AUTHOR)).append("',");
		}
		if (data.PUBLISHER != null) {
			ret.append(COLUMNS[COLUMN_INDEX_PUBLISHER][0]).append(',');
			values.append('\'').append(escapeValue(data.PUBLISHER)).append("',");
		}
		if (data.DOWNLOAD_URL != null) {
			ret.append(COLUMNS[COLUMN_INDEX_DL_URL][0]).append(',');
			values.append('\'').append(escapeValue(data.DOWNLOAD_URL)).append("',");
		}
		if (data.INFORMATION_URL != null) {
			ret.append(COLUMNS[COLUMN_INDEX_INFO_URL][0]).append(',');
			values.append('\'').append(escapeValue(data.INFORMATION_URL)).append("',");
		}
		if (data.AID != null) {
			ret.append(COLUMNS[COLUMN_INDEX_AID][0]).append(',');
			values.append('\'').append(escapeValue(data.AID)).append("',");
		}
		if (data.XID != null) {
			ret.append(COLUMNS[COLUMN_INDEX_XID][0]).append(',');
			values.append('\'').append(escapeValue(data.XID)).append("',");
		}
		if (data.YID != null) {
			ret.append(COLUMNS[COLUMN_INDEX_YID][0]).append(',');
			values.append('\'').append(escapeValue(data.YID)).append("',");
		}
		if (data.GROUP != null) {
			ret.append(COLUMNS[COLUMN_INDEX_GROUP][0]).append(',');
			values.append('\'').append(escapeValue(data.GROUP)).append("',");
		}
		// custom_group is written only when it differs from 1, its column default, so the stored
		// value is the same either way. Any other value is stored without a range check.
		if (data.CUSTOM_GROUP != 1) {
			ret.append(COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0]).append(',');
			values.append(data.CUSTOM_GROUP).append(',');
		}
		// Booleans are stored as 1 or 0 through boolean2Int, and int2Boolean reads any non-zero
		// value as true.
		ret.append(COLUMNS[COLUMN_INDEX_SECRET][0]).append(',');
		values.append(boolean2Int(data.SECRET)).append(',');
		ret.append(COLUMNS[COLUMN_INDEX_DOWNLOADED][0]).append(',');
		values.append(boolean2Int(data.DOWNLOADED)).append(',');
		if (data.DOWNLOADED_DATE != null) {
			ret.append(COLUMNS[COLUMN_INDEX_DOWNLOADED_DATE][0]).append(',');
			values.append('\'').append(escapeValue(data.DOWNLOADED_DATE)).append("',");
		}
		if (data.RELATIVE_TIME_UNIT != null) {
			ret.append(COLUMNS[COLUMN_INDEX_RELATIVE_TIME_UNIT][0]).append(',');
			values.append('\'').append(escapeValue(data.RELATIVE_TIME_UNIT)).append("',");
		}
		// relative_time is always written, so a record's value replaces the column default of -1
		// even when it is 0.
		ret.append(COLUMNS[COLUMN_INDEX_RELATIVE_TIME][0]).append(',');
		values.append(data.RELATIVE_TIME).append(',');
		if (data.EXPIRY_DATE != null) {
			ret.append(COLUMNS[COLUMN_INDEX_EXPIRY_DATE][0]).append(',');
			values.append('\'').append(escapeValue(data.EXPIRY_DATE)).append("',");
		}
		ret.append(COLUMNS[COLUMN_INDEX_STAR][0]).append(',');
		values.append(boolean2Int(data.STAR)).append(',');
		if (data.SORT_STRING != null) {
			ret.append(COLUMNS[COLUMN_INDEX_SORT_STRING][0]).append(',');
			values.append('\'').append(escapeValue(data.SORT_STRING)).append("',");
		}
		ret.append(COLUMNS[COLUMN_INDEX_PROGRESSIVE][0]).append(',');
		values.append(boolean2Int(data.PROGRESSIVE)).append(',');
		ret.append(COLUMNS[COLUMN_INDEX_PROGRESS][0]).append(',');
		values.append(data.PROGRESS).append(',');
		ret.append(COLUMNS[COLUMN_INDEX_PAUSE][0]).append(',');
		values.append(boolean2Int(data.PAUSE)).append(',');
		if (data.SAVE_BASE_PATH != null) {
			ret.append(COLUMNS[COLUMN_INDEX_SAVE_BASE_PATH][0]).append(',');
			values.append('\'').append(escapeValue(data.SAVE_BASE_PATH)).append("',");
		}
		if (data.SAVE_PATH != null) {
			ret.append(COLUMNS[COLUMN_INDEX_SAVE_PATH][0]).append(',');
			values.append('\'').append(escapeValue(data.SAVE_PATH)).append("',");
		}
		if (data.JUMP_URL != null) {
			ret.append(COLUMNS[COLUMN_INDEX_JUMP_URL][0]).append(',');
			values.append('\'').append(escapeValue(data.JUMP_URL)).append("',");
		}
		if (data.NEXTCONTENTS_NAME != null) {
			ret.append(COLUMNS[COLUMN_INDEX_NEXTCONTENTS_NAME][0]).append(',');
			values.append('\'').append(escapeValue(data.NEXTCONTENTS_NAME)).append("',");
		}
		ret.append(COLUMNS[COLUMN_INDEX_DELETE_REQ][0]).append(',');
		values.append(boolean2Int(data.DELETE_REQ)).append(',');
		ret.append(COLUMNS[COLUMN_INDEX_MOVE_REQ][0]).append(',');
		values.append(boolean2Int(data.MOVE_REQ)).append(',');
		if (data.MOVE_BASE_PATH != null) {
			ret.append(COLUMNS[COLUMN_INDEX_MOVE_BASE_PATH][0]).append(',');
			values.append('\'').append(escapeValue(data.MOVE_BASE_PATH)).append("',");
		}
		// not_read is the last listed column, so it takes no trailing comma. stop, site_name and
		// restart_time are never listed and take their defaults 0, null and 0.
		ret.append(COLUMNS[COLUMN_INDEX_NOT_READ][0]);
		values.append(boolean2Int(data.NOT_READ));
		ret.append(')').append(values).append(')');
		return ret.toString();
	}
	
	
	/**
	 * ContentsListDataの内容をupdate文にして返す
	 * @param	data	　updateするContentsListData
	 * @param	enableColumn	ContentsListDataのインデックスに対して値が有効か格納
	 * @return	update文
	 */
	private static String makeUpdateString(ContentsListData	data,
			int ... enableColumn) {
		// Returns "col=value,..." for each enabled column, without the "update ... set" prefix or
		// the where clause that update adds. Text columns are skipped when their field is null, so
		// this path cannot set them to NULL. Integer and boolean columns are written whenever
		// enabled.
		StringBuffer	ret = new StringBuffer(32);
		
		// Thrown as NullPointerException, which update does not catch. update calls this before
		// opening the database, so nothing needs closing.
		if (data == null ) {
			throw new NullPointerException("ContentsListData is null.");
		}
		
		// An empty mask means every column in ENABLE_ALL_COLUMN, which update(data) with no
		// columns relies on. That set includes pause, so a full update with PAUSE false also
		// stamps restart_time.
		if (enableColumn == null || enableColumn.length == 0) {
			//nullの場合は全カラムを対象にする
			enableColumn = ENABLE_ALL_COLUMN;
		}

		// Each check pairs a flag with its slot through getBitParam: slot-0 flags use index 0 and
		// slot-1 flags use index 1, as the _BIT_INDEX constants encode.
		if (isColumnEnable(COLUMN_CPID, getBitParam(enableColumn, COLUMN_CPID_BIT_INDEX))) {
			if (data.CPID != null) {
				ret.append(COLUMNS[COLUMN_INDEX_CPID][0]).append("='").append(escapeValue(data.CPID)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_DISPLAY_NAME, getBitParam(enableColumn, COLUMN_DISPLAY_NAME_BIT_INDEX))) {
			if (data.DISPLAY_NAME != null) {
				ret.append(COLUMNS[COLUMN_INDEX_DISPLAY_NAME][0]).append("='").append(escapeValue(data.DISPLAY_NAME)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_NAME, getBitParam(enableColumn, COLUMN_NAME_BIT_INDEX))) {
			if (data.NAME != null) {
				ret.append(COLUMNS[COLUMN_INDEX_NAME][0]).append("='").append(escapeValue(data.NAME)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_AUTHOR, getBitParam(enableColumn, COLUMN_AUTHOR_BIT_INDEX))) {
			if (data.AUTHOR != null) {
				ret.append(COLUMNS[COLUMN_INDEX_AUTHOR][0]).append("='").append(escapeValue(data.AUTHOR)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_PUBLISHER, getBitParam(enableColumn, COLUMN_PUBLISHER_BIT_INDEX))) {
			if (data.PUBLISHER != null) {
				ret.append(COLUMNS[COLUMN_INDEX_PUBLISHER][0]).append("='").append(escapeValue(data.PUBLISHER)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_DL_URL, getBitParam(enableColumn, COLUMN_DL_URL_BIT_INDEX))) {
			if (data.DOWNLOAD_URL != null) {
				ret.append(COLUMNS[COLUMN_INDEX_DL_URL][0]).append("='").append(escapeValue(data.DOWNLOAD_URL)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_INFO_URL, getBitParam(enableColumn, COLUMN_INFO_URL_BIT_INDEX))) {
			if (data.INFORMATION_URL != null) {
				ret.append(COLUMNS[COLUMN_INDEX_INFO_URL][0]).append("='").append(escapeValue(data.INFORMATION_URL)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_AID, getBitParam(enableColumn, COLUMN_AID_BIT_INDEX))) {
			if (data.AID != null) {
				ret.append(COLUMNS[COLUMN_INDEX_AID][0]).append("='").append(escapeValue(data.AID)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_XID, getBitParam(enableColumn, COLUMN_XID_BIT_INDEX))) {
			if (data.XID != null) {
				ret.append(COLUMNS[COLUMN_INDEX_XID][0]).append("='").append(escapeValue(data.XID)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_YID, getBitParam(enableColumn, COLUMN_YID_BIT_INDEX))) {
			if (data.YID != null) {
				ret.append(COLUMNS[COLUMN_INDEX_YID][0]).append("='").append(escapeValue(data.YID)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_GROUP, getBitParam(enableColumn, COLUMN_GROUP_BIT_INDEX))) {
			if (data.GROUP != null) {
				ret.append(COLUMNS[COLUMN_INDEX_GROUP][0]).append("='").append(escapeValue(data.GROUP)).append("',");
			}
		}
		// Unlike insert, which leaves the value 1 to the default, update always writes
		// custom_group when it is enabled. Passing 1 moves a title back to the fallback group.
		if (isColumnEnable(COLUMN_CUSTOM_GROUP, getBitParam(enableColumn, COLUMN_CUSTOM_GROUP_BIT_INDEX))) {
			//規定値のチェックはしません。
			ret.append(COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0]).append("=").append(data.CUSTOM_GROUP).append(",");
		}
		if (isColumnEnable(COLUMN_SECRET, getBitParam(enableColumn, COLUMN_SECRET_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_SECRET][0]).append('=').append(boolean2Int(data.SECRET)).append(',');
		}
		if (isColumnEnable(COLUMN_DOWNLOADED, getBitParam(enableColumn, COLUMN_DOWNLOADED_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_DOWNLOADED][0]).append('=').append(boolean2Int(data.DOWNLOADED)).append(',');
		}
		if (isColumnEnable(COLUMN_DOWNLOADED_DATE, getBitParam(enableColumn, COLUMN_DOWNLOADED_DATE_BIT_INDEX))) {
			if (data.DOWNLOADED_DATE != null) {
				ret.append(COLUMNS[COLUMN_INDEX_DOWNLOADED_DATE][0]).append("='").append(escapeValue(data.DOWNLOADED_DATE)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_RELATIVE_TIME_UNIT, getBitParam(enableColumn, COLUMN_RELATIVE_TIME_UNIT_BIT_INDEX))) {
			if (data.RELATIVE_TIME_UNIT != null) {
				ret.append(COLUMNS[COLUMN_INDEX_RELATIVE_TIME_UNIT][0]).append("='").append(escapeValue(data.RELATIVE_TIME_UNIT)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_RELATIVE_TIME, getBitParam(enableColumn, COLUMN_RELATIVE_TIME_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_RELATIVE_TIME][0]).append('=').append(data.RELATIVE_TIME).append(',');
		}
		if (isColumnEnable(COLUMN_EXPIRY_DATE, getBitParam(enableColumn, COLUMN_EXPIRY_DATE_BIT_INDEX))) {
			if (data.EXPIRY_DATE != null) {
				ret.append(COLUMNS[COLUMN_INDEX_EXPIRY_DATE][0]).append("='").append(escapeValue(data.EXPIRY_DATE)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_STAR, getBitParam(enableColumn, COLUMN_STAR_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_STAR][0]).append('=').append(boolean2Int(data.STAR)).append(',');
		}
		if (isColumnEnable(COLUMN_SORT_STRING, getBitParam(enableColumn, COLUMN_SORT_STRING_BIT_INDEX))) {
			if (data.SORT_STRING != null) {
				ret.append(COLUMNS[COLUMN_INDEX_SORT_STRING][0]).append("='").append(escapeValue(data.SORT_STRING)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_PROGRESSIVE, getBitParam(enableColumn, COLUMN_PROGRESSIVE_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_PROGRESSIVE][0]).append('=').append(boolean2Int(data.PROGRESSIVE)).append(',');
		}
		if (isColumnEnable(COLUMN_PROGRESS, getBitParam(enableColumn, COLUMN_PROGRESS_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_PROGRESS][0]).append('=').append(data.PROGRESS).append(',');
		}
		if (isColumnEnable(COLUMN_PAUSE, getBitParam(enableColumn, COLUMN_PAUSE_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_PAUSE][0]).append('=').append(boolean2Int(data.PAUSE)).append(',');
			// ポーズをfalseにする場合は、pause_timeを現在時刻で更新する
			if( !data.PAUSE ) {
				// restart_time has no flag of its own and is written only here, as epoch
				// milliseconds. DOWNLOADER_SORT_STRING orders by it, so a title resumed now goes
				// behind titles resumed before it.
				ret.append(COLUMNS[COLUMN_INDEX_RESTART_TIME][0]).append('=').append(new Date().getTime()).append(',');
			}
		}
		if (isColumnEnable(COLUMN_SAVE_BASE_PATH, getBitParam(enableColumn, COLUMN_SAVE_BASE_PATH_BIT_INDEX))) {
			if (data.SAVE_BASE_PATH != null) {
				ret.append(COLUMNS[COLUMN_INDEX_SAVE_BASE_PATH][0]).append("='").append(escapeValue(data.SAVE_BASE_PATH)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_SAVE_PATH, getBitParam(enableColumn, COLUMN_SAVE_PATH_BIT_INDEX))) {
			if (data.SAVE_PATH != null) {
				ret.append(COLUMNS[COLUMN_INDEX_SAVE_PATH][0]).append("='").append(escapeValue(data.SAVE_PATH)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_JUMP_URL, getBitParam(enableColumn, COLUMN_JUMP_URL_BIT_INDEX))) {
			if (data.JUMP_URL != null) {
				ret.append(COLUMNS[COLUMN_INDEX_JUMP_URL][0]).append("='").append(escapeValue(data.JUMP_URL)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_NEXTCONTENTS_NAME, getBitParam(enableColumn, COLUMN_NEXTCONTENTS_NAME_BIT_INDEX))) {
			if (data.NEXTCONTENTS_NAME != null) {
				ret.append(COLUMNS[COLUMN_INDEX_NEXTCONTENTS_NAME][0]).append("='").append(escapeValue(data.NEXTCONTENTS_NAME)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_DELETE_REQ, getBitParam(enableColumn, COLUMN_DELETE_REQ_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_DELETE_REQ][0]).append('=').append(boolean2Int(data.DELETE_REQ)).append(',');
		}
		if (isColumnEnable(COLUMN_MOVE_REQ, getBitParam(enableColumn, COLUMN_MOVE_REQ_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_MOVE_REQ][0]).append('=').append(boolean2Int(data.MOVE_REQ)).append(',');
		}
		if (isColumnEnable(COLUMN_MOVE_BASE_PATH, getBitParam(enableColumn, COLUMN_MOVE_BASE_PATH_BIT_INDEX))) {
			if (data.MOVE_BASE_PATH != null) {
				ret.append(COLUMNS[COLUMN_INDEX_MOVE_BASE_PATH][0]).append("='").append(escapeValue(data.MOVE_BASE_PATH)).append("',");
			}
		}
		if (isColumnEnable(COLUMN_NOT_READ, getBitParam(enableColumn, COLUMN_NOT_READ_BIT_INDEX))) {
			ret.append(COLUMNS[COLUMN_INDEX_NOT_READ][0]).append('=').append(boolean2Int(data.NOT_READ)).append(',');
		}
		
		// stop and site_name sit in slot 1. With ENABLE_ALL_COLUMN that slot is 0x3, which enables
		// both.
		if( isColumnEnable(COLUMN_STOP, getBitParam(enableColumn, COLUMN_STOP_BIT_INDEX)) ) {
			ret.append(COLUMNS[COLUMN_INDEX_STOP][0]).append('=').append(boolean2Int(data.STOP)).append(',');
		}
			
		if( isColumnEnable(COLUMN_SITE_NAME, getBitParam(enableColumn, COLUMN_SITE_NAME_BIT_INDEX)) ) {
			if (data.SITE_NAME != null) {
				ret.append(COLUMNS[COLUMN_INDEX_SITE_NAME][0]).append(" = '").append(escapeValue(data.SITE_NAME)).append("',");
			}
		}
		
		// With no assignment at all, ret is empty and charAt(-1) throws
		// StringIndexOutOfBoundsException, which update does not wrap.
		if (ret.charAt(ret.length() - 1) == ',') {
			//末尾に','があれば削除
			ret.deleteCharAt(ret.length() - 1);
		}
		return ret.toString();
	}
	
	/**
	 * 指定したカーソルが保持しているデータをコピーする
	 * カーソルはコピーする前にmoveToFirstをコールしておくこと。
	 * 
	 * @param cursor	コピー元のカーソル
	 * @param enableColumn	コピー対象のカラム
	 * @return	コピーしたContentsListData
	 */
	private static ContentsListData copyOneRecordCursorToData(Cursor cursor, int ... enableColumn) {
		// Returns a new object filled from the cursor's current row, so the cursor must already be
		// positioned on a row.
		ContentsListData	ret = new ContentsListData();
		copyOneRecordCursorToData(cursor, ret, enableColumn);
		return ret;
	}

	//
	//	column masks / where builder
	//
    private static boolean isColumnEnable(int column, int bitParam) {
        // True only when every bit of column is present in bitParam. For single-bit flags this is
        // a plain bit test, and it also holds for the negative COLUMN_NOT_READ.
        return ((bitParam & column) == column);
    }

    /**
     * 指定位置のビットパラメータを返す。範囲外なら0
     */
    private static int getBitParam(int[] bitParams, int i){
        // A slot the caller did not pass counts as 0, so {mask} and {mask, 0} select the same
        // columns.
        int ret = 0;
        if(bitParams.length > i)
            ret = bitParams[i];
        return ret;
    }

    /**
     * カーソルの現在行を data にコピーする
     *
     * @param selectedColumns
     *            コピーするカラムのビットマスク (省略時は全カラム)
     */
    private static void copyOneRecordCursorToData(final Cursor c, final ContentsListData data, int... selectedColumns) {
        // Copies the cursor's current row into data for each enabled column the cursor actually
        // has. The cursor must already be on a row.
        if (c == null) {
            throw (new IllegalArgumentException("parameter Cursor is null."));
        }

        if (data == null) {
            throw (new IllegalArgumentException("parameter ContentsListData is null."));
        }

        // An empty mask means ENABLE_ALL_COLUMN, which covers every field copied below.
        // restart_time has no copy step at all.
        if(selectedColumns==null || selectedColumns.length<1) {
            selectedColumns = ENABLE_ALL_COLUMN;
        }

        // Resetting first means fields outside the mask, or missing from the cursor, hold reset
        // values rather than leftovers from an earlier row when one object is reused.
        data.reset();

        int column;

        if (isColumnEnable(COLUMN_ID, getBitParam(selectedColumns,COLUMN_ID_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_ID][0]);
            // getColumnIndex returns -1 for a column the query did not select, so an over-wide
            // mask does no harm. ENABLE_ALL_COLUMN against a cursor built from
            // ENABLE_DOWNLOAD_LIST_INFO fills only those seven fields.
            if (column >= 0) {
                data.ID = c.getInt(column);
            }
        }
        if (isColumnEnable(COLUMN_CPID, getBitParam(selectedColumns,COLUMN_CPID_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_CPID][0]);
            if (column >= 0) {
                data.CPID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_DISPLAY_NAME, getBitParam(selectedColumns,COLUMN_DISPLAY_NAME_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_DISPLAY_NAME][0]);
            if (column >= 0) {
                data.DISPLAY_NAME = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_NAME, getBitParam(selectedColumns,COLUMN_NAME_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_NAME][0]);
            if (column >= 0) {
                data.NAME = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_AUTHOR, getBitParam(selectedColumns,COLUMN_AUTHOR_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_AUTHOR][0]);
            if (column >= 0) {
                data.AUTHOR = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_PUBLISHER, getBitParam(selectedColumns,COLUMN_PUBLISHER_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_PUBLISHER][0]);
            if (column >= 0) {
                data.PUBLISHER = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_DL_URL, getBitParam(selectedColumns,COLUMN_DL_URL_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_DL_URL][0]);
            if (column >= 0) {
                data.DOWNLOAD_URL = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_INFO_URL, getBitParam(selectedColumns,COLUMN_INFO_URL_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_INFO_URL][0]);
            if (column >= 0) {
                data.INFORMATION_URL = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_AID, getBitParam(selectedColumns,COLUMN_AID_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_AID][0]);
            if (column >= 0) {
                data.AID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_XID, getBitParam(selectedColumns,COLUMN_XID_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_XID][0]);
            if (column >= 0) {
                data.XID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_YID, getBitParam(selectedColumns,COLUMN_YID_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_YID][0]);
            if (column >= 0) {
                data.YID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_GROUP, getBitParam(selectedColumns,COLUMN_GROUP_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_GROUP][0]);
            if (column >= 0) {
                data.GROUP = restoreValue(c.getString(column));
            }
        }
        // custom_group is numeric, so it is read with getInt and skips restoreValue.
        if (isColumnEnable(COLUMN_CUSTOM_GROUP, getBitParam(selectedColumns,COLUMN_CUSTOM_GROUP_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_CUSTOM_GROUP][0]);
            if (column >= 0) {
                data.CUSTOM_GROUP = c.getInt(column);
            }
        }
        if (isColumnEnable(COLUMN_SECRET, getBitParam(selectedColumns,COLUMN_SECRET_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_SECRET][0]);
            if (column >= 0) {
                data.SECRET = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_DOWNLOADED, getBitParam(selectedColumns,COLUMN_DOWNLOADED_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_DOWNLOADED][0]);
            if (column >= 0) {
                data.DOWNLOADED = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_DOWNLOADED_DATE, getBitParam(selectedColumns,COLUMN_DOWNLOADED_DATE_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_DOWNLOADED_DATE][0]);
            if (column >= 0) {
                data.DOWNLOADED_DATE = restoreValue(c.getString(column));
            }
        }

        if (isColumnEnable(COLUMN_RELATIVE_TIME_UNIT, getBitParam(selectedColumns,COLUMN_RELATIVE_TIME_UNIT_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_RELATIVE_TIME_UNIT][0]);
            if (column >= 0) {
                data.RELATIVE_TIME_UNIT = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_RELATIVE_TIME, getBitParam(selectedColumns,COLUMN_RELATIVE_TIME_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_RELATIVE_TIME][0]);
            if (column >= 0) {
                data.RELATIVE_TIME = c.getInt(column);
            }
        }
        if (isColumnEnable(COLUMN_EXPIRY_DATE, getBitParam(selectedColumns,COLUMN_EXPIRY_DATE_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_EXPIRY_DATE][0]);
            if (column >= 0) {
                data.EXPIRY_DATE = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_STAR, getBitParam(selectedColumns,COLUMN_STAR_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_STAR][0]);
            if (column >= 0) {
                data.STAR = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_SORT_STRING, getBitParam(selectedColumns,COLUMN_SORT_STRING_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_SORT_STRING][0]);
            if (column >= 0) {
                data.SORT_STRING = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_PROGRESSIVE, getBitParam(selectedColumns,COLUMN_PROGRESSIVE_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_PROGRESSIVE][0]);
            if (column >= 0) {
                data.PROGRESSIVE = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_PROGRESS, getBitParam(selectedColumns,COLUMN_PROGRESS_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_PROGRESS][0]);
            if (column >= 0) {
                data.PROGRESS = c.getInt(column);
            }
        }
        if (isColumnEnable(COLUMN_PAUSE, getBitParam(selectedColumns,COLUMN_PAUSE_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_PAUSE][0]);
            if (column >= 0) {
                data.PAUSE = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_SAVE_BASE_PATH, getBitParam(selectedColumns,COLUMN_SAVE_BASE_PATH_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_SAVE_BASE_PATH][0]);
            if (column >= 0) {
                data.SAVE_BASE_PATH = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_SAVE_PATH, getBitParam(selectedColumns,COLUMN_SAVE_PATH_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_SAVE_PATH][0]);
            if (column >= 0) {
                data.SAVE_PATH = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_JUMP_URL, getBitParam(selectedColumns,COLUMN_JUMP_URL_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_JUMP_URL][0]);
            if (column >= 0) {
                data.JUMP_URL = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_NEXTCONTENTS_NAME, getBitParam(selectedColumns,COLUMN_NEXTCONTENTS_NAME_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_NEXTCONTENTS_NAME][0]);
            if (column >= 0) {
                data.NEXTCONTENTS_NAME = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_DELETE_REQ, getBitParam(selectedColumns,COLUMN_DELETE_REQ_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_DELETE_REQ][0]);
            if (column >= 0) {
                data.DELETE_REQ = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_MOVE_REQ, getBitParam(selectedColumns,COLUMN_MOVE_REQ_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_MOVE_REQ][0]);
            if (column >= 0) {
                data.MOVE_REQ = int2Boolean(c.getInt(column));
            }
        }

        if (isColumnEnable(COLUMN_MOVE_BASE_PATH, getBitParam(selectedColumns,COLUMN_MOVE_BASE_PATH_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_MOVE_BASE_PATH][0]);
            if (column >= 0) {
                data.MOVE_BASE_PATH = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(COLUMN_NOT_READ, getBitParam(selectedColumns,COLUMN_NOT_READ_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_NOT_READ][0]);
            if (column >= 0) {
                data.NOT_READ = int2Boolean(c.getInt(column));
            }
        }
        // stop and site_name are checked through slot 1, so a one-slot mask such as
        // ENABLE_CONTENTS_LIST_INFO never fills them.
        if (isColumnEnable(COLUMN_STOP, getBitParam(selectedColumns,COLUMN_STOP_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_STOP][0]);
            if (column >= 0) {
                data.STOP = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(COLUMN_SITE_NAME, getBitParam(selectedColumns,COLUMN_SITE_NAME_BIT_INDEX))) {
            column = c.getColumnIndex(COLUMNS[COLUMN_INDEX_SITE_NAME][0]);
            if (column >= 0) {
                data.SITE_NAME = restoreValue(c.getString(column));
            }
        }

    }

    /**
     * Any non-zero stored value reads as true, so 2 or -1 would also count as set.
     */
    private static boolean int2Boolean(final int value) {
        return (value != 0);
    }

    private static int boolean2Int(final boolean value) {
        return ((value) ? 1 : 0);
    }

    private static String makeWhereForContentsList(boolean secret, String archiveId, String displayName,
            String author, String publisher, String tag, Boolean star, boolean useLike) {
        // Every clause starts from WHERE_CONTENTS_LIST_BASE, then closes its open parenthesis with
        // or without the secret filter. When useLike is false, each given filter is added as " and
        // (...)". When useLike is true, all filters go into one "and ( a or b ... )" group of
        // substring LIKE tests.
        StringBuffer selection = new StringBuffer(WHERE_CONTENTS_LIST_BASE);
        String and = "and";
        String or = "or";
        String temp;
        boolean isUseOr = false;

        // With secret false, only author "O'Neil" given and useLike false, the result is " where
        // ((downloaded = 1 or progressive = 1 ) and (secret = 0 ) ) and (author = 'O''Neil' ) ".
        if (!secret) {
            selection.append(and).append(WHERE_CONTENTS_LIST_SECRET).append(") ");
        } else {
            selection.append(") ");
        }

        // temp is the joiner placed before the next term. It is empty before the first term and
        // "or" after it, so the first term gets no leading or.
        temp = "";
        if (useLike) {
            StringBuffer searchOrDb = new StringBuffer();
            if (author != null) {
                // Quotes are doubled first, then each "$" is doubled because the LIKE uses escape
                // '$'. Author "a$b" becomes '%a$$b%', which matches the literal text a$b anywhere
                // in the column.
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_AUTHOR,
                                escapeValue(author).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            if (publisher != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_PUBLISHER,
                                escapeValue(publisher).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            // The group template has two %s slots, one for cp_group and one for the custom group
            // name, so the same escaped tag is passed twice.
            if (tag != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_GROUP,
                                escapeValue(tag).replace("$", "$$"),
                                escapeValue(tag).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            if (archiveId != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_CPID,
                                escapeValue(archiveId).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }

            if (displayName != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_DISPLAY_NAME,
                                escapeValue(displayName).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            // star is compared exactly, not with LIKE, and it is the last possible term, so temp
            // needs no update after it. If it is the only filter, the group is just the star test
            // wrapped in "and ( ... )".
            if (star!=null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_CONTENTS_LIST_STAR, boolean2Int(star))
                        );
            }
            // Nothing is added when no search term was given, so a free-word search with all
            // filters null matches the same rows as the base filter.
            if(searchOrDb.length()>0) {
                selection.append(and).append(" ( ").append(searchOrDb).append(" ) ");
            }
        } else {
            // In this branch every given filter is an exact match AND-ed onto the base, so author
            // "A" with publisher "P" requires both to match.
            if (author != null) {
                selection.append(and).append(String.format(WHERE_CONTENTS_LIST_AUTHOR,escapeValue(author)));
            }
            if (publisher != null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_PUBLISHER, escapeValue(publisher)));
            }
            // tag matches either the cp_group text or the custom group name, through the joined
            // table or, on API 11–13, through the subquery against custom_group_list.
            if (tag != null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_GROUP, escapeValue(tag), escapeValue(tag)));
            }
            if (archiveId != null) {
                selection.append(and).append(String.format(WHERE_CONTENTS_LIST_CPID,escapeValue(archiveId)));
            }
            if (displayName != null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_DISPLAY_NAME, escapeValue(displayName)));
            }
            if(star!=null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_STAR, boolean2Int(star))
                        );
            }
        }
        // The clause carries only the base, secret and search conditions; callers append the join
        // before it and the ordering and paging after it.
        return (selection.toString());
    }
	
}
