package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;
import android.database.Cursor;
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

public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Each entry is a column name and its SQL type. Other code reads these by index (0 is the id,
	 * 1 is the name), so the order must not change.
	 */
	private final static String[][] CUSTOM_GROUP_COLUMNS = new String[][] {
		new String [] {"custom_group_id", "integer primary key autoincrement not null"},
		new String [] {"custom_group_name", "text not null unique"},
	};
	
	// Every custom group except the one with id 1, ordered by id.
	private final static String SELECT_CUSTOM_GROUP_LIST
		= "select * from custom_group_list where " + CUSTOM_GROUP_COLUMNS[0][0] + " <> 1 order by "
		+ CUSTOM_GROUP_COLUMNS[0][0] + " asc;";


	/**
	 * Deletes a custom group. Unless the id is -1, contents of that group are moved to group 1.
	 */
	public synchronized void deleteCustomGroup(int customGroupId) throws BSException {
		SQLiteDatabase db = null;
		boolean exceptionThrown = false;
		IErrorCode errorCode = null;
		Throwable cause = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
		
			db.execSQL(createDeleteCustomGroupList(customGroupId));
			// For -1 only the group row is deleted; no contents_list rows are updated.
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
				// Without a prior setTransactionSuccessful this rolls back, so the group row is
				// deleted and its contents moved together or not at all.
				db.endTransaction();
				db.close();
			}
			if (exceptionThrown) {
				// Thrown only after the transaction has ended and the database is closed, so a
				// failure never leaves either open.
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
					// Sized from the row count, which excludes group 1; no rows leaves ret null
					// rather than an empty array.
					ret = new String[cursor.getCount()];
					int name_index = cursor.getColumnIndex(CUSTOM_GROUP_COLUMNS[1][0]);
					int i = 0;
					do {
						String dbName = cursor.getString(name_index);
						String name = restoreValue(dbName);
						ret[i] = name;
						i++;
					} while (cursor.moveToNext());
				}
			} finally {
				// The cursor is closed here, before the outer finally closes the database.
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
					int id_index = cursor.getColumnIndex(CUSTOM_GROUP_COLUMNS[0][0]);
					int name_index = cursor.getColumnIndex(CUSTOM_GROUP_COLUMNS[1][0]);
					do {
						int id = cursor.getInt(id_index);
						String dbName = cursor.getString(name_index);
						String name = restoreValue(dbName);
						// Doubled single quotes collapse to one after restoreValue, so "O''Neil"
						// comes back as "O'Neil".
						name = name.replace("''", "'");
						// Entries follow the query's ascending id order. A repeated name would
						// keep only the later id.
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
		StringBuffer sb = new StringBuffer("update ");
		sb.append("contents_list");
		sb.append(" set ");
		sb.append(COLUMNS[12][0]);
		sb.append(" = ");
		sb.append(1);
		sb.append(" where ");
		sb.append(COLUMNS[12][0]);
		sb.append(" = ");
		sb.append(customGroupId);
		sb.append(";");
		return sb.toString();
	}
	
	/**
	 * Create SQL for delete custom group list.<br />
	 */
	private static String createDeleteCustomGroupList(int customGroupId) {
		StringBuffer sb = new StringBuffer("delete from ");
		sb.append("custom_group_list");
		sb.append(" where ");
		sb.append(CUSTOM_GROUP_COLUMNS[0][0]);
		sb.append(" = ");
		sb.append(customGroupId);
		sb.append(';');
		return sb.toString();
	}

	
	
	/**
	 * Create escaped SQL for add custom group index.<br />
	 */
	private static String createAddCustomGroupIndex(String customGroupName) {
		StringBuffer sb = new StringBuffer("insert into ");
		sb.append("custom_group_list");
		sb.append('(');
		sb.append(CUSTOM_GROUP_COLUMNS[0][0]); // id
		sb.append(',');
		sb.append(CUSTOM_GROUP_COLUMNS[1][0]); // group name
		sb.append(") ");
		sb.append(" values");
		// The null id lets the autoincrement key assign the next id. The name column is unique, so
		// adding an existing name fails.
		sb.append("(null, ");
		// The name is escaped before it is put between single quotes.
		sb.append("'").append(escapeValue(customGroupName)).append("'");
		sb.append(");");
		return sb.toString();
	}

	/**
	 * Create SQL for table creation of contentsList.<br>
	 */
	private static String makeCreateTableQuery() {
		StringBuffer ret = new StringBuffer();
		ret.append("contents_list");
		ret.append(" (");
		
		for (String column[] : COLUMNS) {
			ret.append(column[0]).append(' ').append(column[1]).append(',');
		}
		// Removes the comma left after the last column.
		ret.deleteCharAt(ret.length() - 1);
		ret.append(");");
		return ret.toString();
	}
	
	/**
	 * Gives "custom_group_list (custom_group_id integer primary key autoincrement not
	 * null,custom_group_name text not null unique);".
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
	
}
