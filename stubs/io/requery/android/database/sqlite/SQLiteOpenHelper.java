// Stand-in for requery's SQLiteOpenHelper: requery's Android build loads an Android-only native
// library, so this small replacement hands on to sqlite-jdbc, whose SQLite has FTS5.
package io.requery.android.database.sqlite;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public abstract class SQLiteOpenHelper {
  private final Context context;
  private final String name;
  private final int version;
  private SQLiteDatabase database;

  public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
    this.context = context;
    this.name = name;
    this.version = version;
  }

  public abstract void onCreate(SQLiteDatabase db);

  public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

  protected SQLiteDatabaseConfiguration createConfiguration(String path, int openFlags) {
    return new SQLiteDatabaseConfiguration(path, openFlags);
  }

  /** Opens the one shared database on first use, creating or upgrading its schema. */
  public synchronized SQLiteDatabase getWritableDatabase() {
    if (database == null) {
      File file = context.getDatabasePath(name);
      file.getParentFile().mkdirs();
      SQLiteDatabase db = new SQLiteDatabase(createConfiguration(file.getPath(), 0).path);
      Cursor cursor = db.query("PRAGMA user_version;", null);
      cursor.moveToFirst();
      int current = cursor.getInt(0);
      cursor.close();
      // Unlike Android's helper, the schema steps run outside a transaction, and a newer stored
      // version is simply overwritten, where Android calls onDowngrade, which throws by default.
      if (current != version) {
        if (current == 0) onCreate(db);
        else if (current < version) onUpgrade(db, current, version);
        // PRAGMA takes no bound parameters; version is an int.
        db.execSQL("PRAGMA user_version = " + version + ";");
      }
      database = db;
    }
    return database;
  }

  public SQLiteDatabase getReadableDatabase() {
    return getWritableDatabase();
  }
}
