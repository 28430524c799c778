package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.io.File;

/*
 * Stand-in for SQLCipher's SQLiteDatabase: hands every call on to Android's own
 * android.database.sqlite.SQLiteDatabase. The password is NOT applied: the database file is
 * plain, unencrypted SQLite.
 */
public class SQLiteDatabase {
  /** Stand-in for SQLCipher's cursor factory type; not used (the app passes null). */
  public interface CursorFactory {
  }

  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
    this.db = db;
  }

  /** Nothing to load: Android's SQLite is already there. */
  public static void loadLibs(Context context) {
  }

  /**
   * Opens (or creates) the file, then calls hook.preKey and hook.postKey as SQLCipher does
   * around keying; the password is ignored.
   */
  public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
    SQLiteDatabase d = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    if (hook != null) {
      hook.preKey(d);
      hook.postKey(d);
    }
    return d;
  }

  /** Runs a statement that may also return rows (such as a PRAGMA); the rows are dropped. */
  public void rawExecSQL(String sql) {
    Cursor c = db.rawQuery(sql, null);
    try {
      c.moveToFirst();
    } finally {
      c.close();
    }
  }

  public void execSQL(String sql) {
    db.execSQL(sql);
  }

  public void execSQL(String sql, Object[] bindArgs) {
    db.execSQL(sql, bindArgs);
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return db.rawQuery(sql, selectionArgs);
  }

  public long insert(String table, String nullColumnHack, ContentValues values) {
    return db.insert(table, nullColumnHack, values);
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    return db.update(table, values, whereClause, whereArgs);
  }

  public void close() {
    db.close();
  }
}
