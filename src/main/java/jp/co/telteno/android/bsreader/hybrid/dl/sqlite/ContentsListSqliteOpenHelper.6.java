package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;
import android.database.Cursor;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Reads from the contents_list table through an SQLCipher helper. Every query method is
 * synchronized and opens and closes its own database handle, so calls on one instance never
 * overlap.
 */
public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper{
		
	/** 全カラムをSELECT対象にする場合の指定引数  */
	public static final int[] ENABLE_ALL_COLUMN = new int[]{ -1, 3 };

	
	/**
	 * These constants read COLUMNS while the class initializes, so COLUMNS must be initialized
	 * before them in declaration order. The qualified name compiles either way, but if the order
	 * is wrong, reading COLUMNS fails during class initialization.
	 */
	private static final String WHERE_MOVE_REQ_ON    = " where " + ContentsListSqliteOpenHelper.COLUMNS[29][0] + " = " + boolean2Int( true  ) + " ";
	private static final String WHERE_DELETE_REQ_ON  = " where " + ContentsListSqliteOpenHelper.COLUMNS[28][0] + " = " + boolean2Int( true  ) + " ";

	
	
	
	/**
	 * Fills the caller's object from the row whose COLUMNS[0][0] equals offset. If no row matches,
	 * ret is left untouched, so the caller cannot tell "not found" from a row equal to its
	 * previous contents.
	 */
	public synchronized void getOneRecord( int offset, ContentsListData ret ) throws BSException{
		if( ret == null ){
			// Checked before the database is opened, so a null argument leaves nothing open to
			// clean up.
			throw new IllegalArgumentException( "Parameter " + ContentsListData.class.getSimpleName() + " is null." );	
		}
		String wkStr = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean isFailing = false;
		IErrorCode failingErrCode = null;
		Throwable e = null;
		try{
			// The int is concatenated straight into the SQL, so no bind arguments are needed.
			wkStr = "select " + makeSelectColumnString() + " from " + "contents_list"
			+ " where " + COLUMNS[0][0] + " = " + offset + ";";
			db = getReadableDatabase();
			c = db.rawQuery( wkStr, null );
			if( c != null ){
				if( c.moveToFirst() ){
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
			// The BSException is thrown only after the cursor and database are closed, so a
			// failing query leaks neither.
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
		String wkStr = null;
		ContentsListData ret = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean isFailing = false;
		IErrorCode failingErrCode = null;
		Throwable e = null;
		try{
			// The sort plus "limit 1 offset 0" picks only the first flagged row in sort order.
			// Other flagged rows are left for later calls.
			wkStr = "select " + makeSelectColumnString() + " from " + "contents_list" + WHERE_MOVE_REQ_ON
					+ makeSelectSortString( null ) + " limit 1 offset 0;";
			
			db = getReadableDatabase();
			c = db.rawQuery( wkStr, null );
			if( c != null ){
				if( c.moveToFirst() ){
					// Unlike getOneRecord, this builds a new object using the ENABLE_ALL_COLUMN
					// selection.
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
		// Null when no row has the move flag set. Callers must handle that case.
		return ret;
	}
	
	
	
	
	/**
	 * 削除リクエストの対象になっているコンテンツを取得する。<BR>
	 * @return コンテンツ情報
	 */
	public synchronized ContentsListData getDeleteRequestContentsData() throws BSException{
		String wkStr = null;
		ContentsListData ret = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean isFailing = false;
		IErrorCode failingErrCode = null;
		Throwable e = null;
		try{
			// Same shape as the move query, but filtered on the delete flag column.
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
		// Null when no row has the delete flag set.
		return ret;
	}
	
}
