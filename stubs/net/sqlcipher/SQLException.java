/*
 * Stand-in for the SQLCipher for Android 3.x library (net.sqlcipher); the real one loads native
 * libraries that do not run on the JVM. It hands on to android.database.sqlite: the passphrase is
 * accepted but not used to encrypt, so the database file is plain SQLite.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
	public SQLException(String message) { super(message); }
}
