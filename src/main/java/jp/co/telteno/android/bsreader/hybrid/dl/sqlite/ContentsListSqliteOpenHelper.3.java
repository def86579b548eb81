package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;
import android.database.Cursor;

import java.util.ArrayList;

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
 * Helper over the "contents_list" table. Every query method here is synchronized on this instance
 * and opens and closes its own database handle, so calls do not overlap on one helper.
 */
public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {

	// 選択するカラムの有効インデックス
	public static final int[] ENABLE_ALL_COLUMN = { -1, 3 };
	public static final int[] ENABLE_DOWNLOAD_LIST_INFO = { 113246229 };
	
	// Where
	private static final String WHERE_DOWNLOADING_LIST = ContentsListSqliteOpenHelper.WHERE_DOWNLOAD_LIST + " and " + ContentsListSqliteOpenHelper.COLUMNS[23][0] + " = " + boolean2Int(false) + " ";

	// ダウンロード対象のソート順
	private static String DOWNLOADER_SORT_STRING = " order by " + ContentsListSqliteOpenHelper.COLUMNS[34][0] + " asc, " + ContentsListSqliteOpenHelper.COLUMNS[0][0] + " asc ";
	
	/**
	 * 選択ダウンロード対象のListデータ取得
	 * @param offset オフセット
	 * @param limit リミット
	 * @return ダウンロード対象のリスト ダウンロード対象がない場合nullが返ります
	 * @throws BSException
	 */
	synchronized public ContentsListData[] getDownloadListForService(int offset, int limit) throws BSException {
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
			sql.append(makeSelectColumnString(ENABLE_ALL_COLUMN));
			sql.append(" from ");
			sql.append("contents_list");
			sql.append(WHERE_DOWNLOADING_LIST);
			sql.append(DOWNLOADER_SORT_STRING);
			sql.append(" limit ");
			// limit and offset are appended as plain ints; in SQLite a negative limit returns all
			// remaining rows.
			sql.append(limit);
			sql.append(" offset ");
			sql.append(offset);
			sql.append(';');
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if( cursor != null && cursor.moveToFirst() ) {
				// The array is sized from the cursor count, so it holds exactly the rows this page
				// returned.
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
			// The cursor is closed before the database it came from, and both are closed on
			// success and on failure.
			if (cursor != null) { cursor.close(); }
			if (db != null) { db.close(); }
		}
		
		// The BSException is thrown only after the finally block has released the cursor and
		// database, and it keeps the original exception as its cause.
		if (isCheckDownloadCreate) {
			throw new BSException(error, errorCode);
		}
		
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
			// limit and offset sit inside the subquery, so count(*) counts only that page.
			sql.append("select count(*) from (");
			
			sql.append("select ");
			sql.append(makeSelectColumnString(ENABLE_ALL_COLUMN));
			sql.append(" from ");
			sql.append("contents_list");
			
			sql.append(WHERE_DOWNLOADING_LIST);
			sql.append(DOWNLOADER_SORT_STRING);

			sql.append(" limit ");
			sql.append(limit);
			sql.append(" offset ");
			sql.append(offset);
			
			sql.append(");");
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if( cursor != null && cursor.moveToFirst() ) {
				// count(*) always yields one row, so ret stays 0 only if the cursor is null.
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
			sql.append("from ");
			sql.append("contents_list");
			sql.append(WHERE_DOWNLOAD_LIST);
			// This list uses the order from makeSelectSortString, not DOWNLOADER_SORT_STRING, so
			// its paging can differ from the service methods.
			sql.append(makeSelectSortString(null));
			sql.append(" limit ");
			sql.append(limit);
			sql.append(" offset ");
			sql.append(start);
			sql.append(';');
			
			cursor = db.rawQuery(sql.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {
				// The list is cleared only when at least one row is found; on an empty page or an
				// error it keeps its previous contents.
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
}
