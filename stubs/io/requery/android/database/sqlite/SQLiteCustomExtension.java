// Stand-in for requery's SQLiteCustomExtension: it only records the extension and is never
// loaded, since the FTS5 it would provide is built into sqlite-jdbc's SQLite.
package io.requery.android.database.sqlite;

public class SQLiteCustomExtension {
  public final String path;
  public final String entryPoint;

  public SQLiteCustomExtension(String path, String entryPoint) {
    this.path = path;
    this.entryPoint = entryPoint;
  }
}
