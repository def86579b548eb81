package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import android.content.Context;
import android.os.Build;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * コンテンツリストのSQLiteOpenHelper
 *
 */
public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {
	/**
	 * These are ascending and descending pairs for the two orderings of the contents list. The
	 * download list uses its own fixed order: restart_time, then id.
	 */
	public enum SortList{
		AUTO_ASC,
		AUTO_DESC,
		DATE_ASC,
		DATE_DESC,
	};
	/**
	 * '$' is the escape character declared in every LIKE condition of this class, so a literal '$'
	 * in a search term has to become '$$' before it is formatted into the query. Otherwise it
	 * would escape the character after it instead of matching itself.
	 */
	private static final String LIKE_ESCAPE_BEFORE = "$";
	/**
	 * This is the doubled form that replaces LIKE_ESCAPE_BEFORE inside a search term.
	 */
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
	 * These indexes address rows of COLUMNS and must follow that array's order exactly. The SQL
	 * fragments below take column names through them, so a reorder in either place silently points
	 * queries at the wrong column.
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
	 * Each column has a flag and a *_BIT_INDEX. The *_BIT_INDEX is the slot in an int[] column
	 * set, not a bit position. Columns 0 to 31 use bit n of slot 0. Columns 32 and above use bit
	 * (n - 32) of slot BIT_WIDTH / 32 = 1. For example, restart_time is column 34, so it is slot
	 * 1, bit 2, value 4.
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
	 * 1 << 31 is Integer.MIN_VALUE, which is negative. Test this flag with (set[0] &
	 * COLUMN_NOT_READ) != 0, not with > 0.
	 */
	public static final int COLUMN_NOT_READ = 1 << 31;
	public static final int COLUMN_NOT_READ_BIT_INDEX = 0;
	/**
	 * The numbering restarts at 1 because this flag lives in slot 1. The value equals COLUMN_ID,
	 * so a flag only names a column together with its *_BIT_INDEX.
	 */
	public static final int COLUMN_STOP = 1;
	public static final int COLUMN_STOP_BIT_INDEX = BIT_WIDTH / 32;
	public static final int COLUMN_SITE_NAME = 1 << 1;
	public static final int COLUMN_SITE_NAME_BIT_INDEX = BIT_WIDTH / 32;
	public static final int COLUMN_RESTART_TIME = 1 << 2;
	public static final int COLUMN_RESTART_TIME_BIT_INDEX = BIT_WIDTH / 32;
	
	
	/**
	 * Slot 0 turns on all 32 columns from id to not_read. Slot 1 value 0x3 sets bit 0 (stop) and
	 * bit 1 (site_name). Bit 2 (restart_time, value 4) is not part of 0x3.
	 */
	public static final int[] ENABLE_ALL_COLUMN = { 0xffffffff, 0x00000003 };
	/**
	 * コンテンツリストの情報を含むテーブル抽出カラムセット<br>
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
	 * custom_group_name is the value the group filters match. The inner-join form qualifies it
	 * with the table name. The subquery form looks up custom_group_id by it instead.
	 */
	private static final int CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME = 1;
	/**
	 * カステムグループカラム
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
	
	/**
	 * The SQLCipher native libraries are loaded here so they are present before the first
	 * getWritableDatabase or getReadableDatabase call opens the file.
	 */
	public ContentsListSqliteOpenHelper(Context context, String databaseName) {
		super(context, databaseName, null, DB_VERSION);
		SQLiteDatabase.loadLibs(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db != null) {
			try {
				// Because of "if not exists", this statement leaves an existing contents table and
				// its rows untouched.
				db.execSQL("create table if not exists " + makeCreateTableQuery());
				/*初回作成ID=1*/
				db.execSQL("drop table if exists " + CUSTOM_GROUP_TABLE_NAME + ";");
				// The custom group table is dropped and recreated so it is empty. Then the insert
				// below always receives custom_group_id 1. Content rows default custom_group to 1,
				// and the inner join keeps only rows whose custom_group matches an existing id.
				// Without this row, content in the default group would drop out of joined queries.
				// SELECT_CUSTOM_GROUP_LIST skips id 1, so this row never appears as a user group.
				db.execSQL("create table if not exists " + makeCreateCustomGroupTableQuery());
				// A null id lets autoincrement assign the key, which is 1 on the freshly created
				// table. The empty name fills the not-null unique column.
				db.execSQL("insert into " + CUSTOM_GROUP_TABLE_NAME + "(" + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_ID][0] + "," + CUSTOM_GROUP_COLUMNS[CUSTOM_GROUP_COLUMN_INDEX_GROUPNAME][0] + ") values(null, '');");
			} catch (Throwable e) {
				// Any failure is only printed. onCreate returns normally, so the open that
				// triggered it goes on with whatever tables were created.
				e.printStackTrace();
			}
		}
	}

	/**
	 * With DB_VERSION at 1 there is no older schema version to migrate from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The no-argument open always passes A as the passphrase, so every caller opens the database
	 * with the same key.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(A);
	}

	/**
	 * Same as getWritableDatabase: readable access is opened with passphrase A.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return getReadableDatabase(A);
	}
	
}
