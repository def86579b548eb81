package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher open helper for the contents_list table. Each public method is synchronized, opens a
 * writable database, runs one statement in its own transaction, closes the database, and rethrows
 * library errors as BSException.
 */
public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {
	
	/** 秘密コンテンツの設定を一括でクリアするupdate文 */
	private static final String UPDATE_CLEAR_SECRET_CONTENTS = 
		"update contents_list set " + ContentsListSqliteOpenHelper.COLUMNS[13][0] +
			" = "+boolean2Int(false) + ";";
	
	/**
	 * レコードを削除する。
	 * 
	 * @param id 削除条件となる値。
	 * @throws BSException 例外が発生した場合にスローされる。
	 */
	public synchronized void deleteRecord(int id) throws BSException {
		// These three hold the first caught failure until the finally block has closed the
		// database, so it is rethrown only after cleanup.
		boolean isException = false;
		Throwable assumedException = null;
		IErrorCode errorCode = null;
		net.sqlcipher.database.SQLiteDatabase db = null;
		
		try {
			
			StringBuffer query = new StringBuffer("delete from ");
			
			query.append("contents_list");
			query.append(" where ");
			// Deletes by column COLUMNS[0][0]. The id is appended as an int, so the statement only
			// holds digits. If no row matches, nothing is deleted and no error is thrown.
			query.append(COLUMNS[0][0]);
			query.append(" = ");
			query.append(id);
			query.append(';');

			// データベースインスタンスを取得。
			db = getWritableDatabase();

			db.beginTransaction();

			// DBへ出力。
			db.execSQL(query.toString());
			
			// Without this call, endTransaction in the finally block rolls the delete back.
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
			// db stays null when getWritableDatabase failed, so there is no transaction to end and
			// nothing to close.
			if (null != db) {
				db.endTransaction();
				db.close();
			}
		}

		// Thrown after finally, so the database is already closed. The original exception is kept
		// as the cause.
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
		// Same pattern as deleteRecord, but with error codes for clearing secret contents.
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
			
			// Marks the table-wide update to be committed by endTransaction. Without it, every row
			// is left unchanged.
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
		// Same pattern as deleteRecord, but with error codes for adding a custom group.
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
	
	
}
