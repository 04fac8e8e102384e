/*
 * Opens search_index.sqlite through the requery SQLite build with an FTS5 extension library
 * loaded, and creates its two tables on first open. The schema version is 1 and onUpgrade does
 * nothing, so an existing file keeps the schema it was created with.
 */
package ru.valvirel.umkiosk.search;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteCustomExtension;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteDatabaseConfiguration;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

public class SearchIndexOpenHelper extends SQLiteOpenHelper {

  private final Context context;

  public SearchIndexOpenHelper(Context context) {
    super(context, "search_index.sqlite", null, 1);
    this.context = context;
  }

  @Override
  protected SQLiteDatabaseConfiguration createConfiguration(String path, int openFlags) {
    SQLiteDatabaseConfiguration config = super.createConfiguration(path, openFlags);

    // This is built for each connection opened, so every connection gets libsqlite-fts5.so from
    // the app's native library directory.
    String soFilePath = context.getApplicationInfo().nativeLibraryDir + "/libsqlite-fts5.so";
    config.customExtensions.add(new SQLiteCustomExtension(soFilePath, null));

    return config;
  }

  @Override public void onCreate(SQLiteDatabase database) {
    try {
      database.beginTransaction();
      // Only the text column is tokenized with the porter stemmer, so "running" also matches
      // "run". The UNINDEXED columns are stored for result rows but cannot be matched.
      database.execSQL(
          "CREATE VIRTUAL TABLE IF NOT EXISTS searching USING fts5(text, page UNINDEXED, version UNINDEXED, pid UNINDEXED, vendor_path UNINDEXED, vendor UNINDEXED, content_file UNINDEXED, issue_path UNINDEXED, issue UNINDEXED, tokenize = porter);");
      database.execSQL(
          "CREATE TABLE IF NOT EXISTS index_info(info_tag TEXT PRIMARY KEY, info_value TEXT);");
      try {
        ContentValues values = new ContentValues();
        values.put("info_tag", "locale");
        values.put("info_value", "unknown");
        // CONFLICT_IGNORE leaves an existing locale row untouched. "unknown" is also the value
        // that clear writes and getLocale falls back to.
        database.insert("index_info", SQLiteDatabase.CONFLICT_IGNORE, values);
      } catch (Throwable e) {
        // ignore
      }
      database.setTransactionSuccessful();
    } catch (Throwable e) {
      Log.e("DatabaseHelper", "onCreate()", e);
    } finally {
      database.endTransaction();
    }
  }

  @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // do nothing
  }
}
