/*
 * Stand-in for the SQLCipher for Android 3.x library (net.sqlcipher); the real one loads native
 * libraries that do not run on the JVM. It hands on to android.database.sqlite: the passphrase is
 * accepted but not used to encrypt, so the database file is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

/**
 * Wraps an Android SQLiteDatabase and converts its exceptions to the net.sqlcipher types.
 */
public class SQLiteDatabase {
	/** Only the type of the open helper's factory argument; callers pass null. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase mDatabase;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		mDatabase = database;
	}

	/** There are no native libraries to load. */
	public static void loadLibs(Context context) {
	}

	public void execSQL(String sql) {
		try {
			mDatabase.execSQL(sql);
		} catch (android.database.SQLException e) {
			throw convert(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return mDatabase.rawQuery(sql, selectionArgs);
		} catch (android.database.SQLException e) {
			throw convert(e);
		}
	}

	public void beginTransaction() {
		try {
			mDatabase.beginTransaction();
		} catch (android.database.SQLException e) {
			throw convert(e);
		}
	}

	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	public void endTransaction() {
		try {
			mDatabase.endTransaction();
		} catch (android.database.SQLException e) {
			throw convert(e);
		}
	}

	public void close() {
		mDatabase.close();
	}

	/**
	 * Gives the net.sqlcipher exception of the same name, the most specific first; the Android one
	 * stays as the cause.
	 */
	static net.sqlcipher.SQLException convert(android.database.SQLException e) {
		String message = e.getMessage();
		net.sqlcipher.SQLException ret;
		if (e instanceof android.database.sqlite.SQLiteAbortException) {
			ret = new SQLiteAbortException(message);
		} else if (e instanceof android.database.sqlite.SQLiteConstraintException) {
			ret = new SQLiteConstraintException(message);
		} else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
			ret = new SQLiteDatabaseCorruptException(message);
		} else if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
			ret = new SQLiteDiskIOException(message);
		} else if (e instanceof android.database.sqlite.SQLiteDoneException) {
			ret = new SQLiteDoneException(message);
		} else if (e instanceof android.database.sqlite.SQLiteFullException) {
			ret = new SQLiteFullException(message);
		} else if (e instanceof android.database.sqlite.SQLiteMisuseException) {
			ret = new SQLiteMisuseException(message);
		} else if (e instanceof android.database.sqlite.SQLiteException) {
			ret = new SQLiteException(message);
		} else {
			ret = new net.sqlcipher.SQLException(message);
		}
		ret.initCause(e);
		return ret;
	}
}
