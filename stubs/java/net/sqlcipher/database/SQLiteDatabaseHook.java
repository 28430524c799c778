package net.sqlcipher.database;

/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook: called by SQLiteDatabase.openOrCreateDatabase
 * before (preKey) and after (postKey) the place where SQLCipher would apply the key.
 */
public interface SQLiteDatabaseHook {
  void preKey(SQLiteDatabase database);

  void postKey(SQLiteDatabase database);
}
