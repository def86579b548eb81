/*
 * Stand-in for the SQLCipher for Android 3.x library (net.sqlcipher); the real one loads native
 * libraries that do not run on the JVM. It hands on to android.database.sqlite: the passphrase is
 * accepted but not used to encrypt, so the database file is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Wraps an Android SQLiteOpenHelper (not a subclass of it: the subclasses' own no-argument
 * getWritableDatabase() returns this package's SQLiteDatabase).
 */
public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper mHelper;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		try {
			return new SQLiteDatabase(mHelper.getWritableDatabase());
		} catch (android.database.SQLException e) {
			throw SQLiteDatabase.convert(e);
		}
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		try {
			return new SQLiteDatabase(mHelper.getReadableDatabase());
		} catch (android.database.SQLException e) {
			throw SQLiteDatabase.convert(e);
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
