// Stand-in for requery's SQLiteDatabaseConfiguration (see SQLiteOpenHelper): path, flags and the
// extensions list the helper adds to.
package io.requery.android.database.sqlite;

import java.util.ArrayList;
import java.util.List;

public class SQLiteDatabaseConfiguration {
  public final String path;
  public final int openFlags;
  public final List<SQLiteCustomExtension> customExtensions = new ArrayList<>();

  public SQLiteDatabaseConfiguration(String path, int openFlags) {
    this.path = path;
    this.openFlags = openFlags;
  }
}
