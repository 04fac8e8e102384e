// Stand-in for requery's SQLiteDatabase (see SQLiteOpenHelper): one sqlite-jdbc connection, used
// by one thread at a time (every method synchronizes on this object).
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class SQLiteDatabase {
  public static final int CONFLICT_IGNORE = 4;
  // Indexed by the conflict algorithm, as Android numbers them.
  private static final String[] CONFLICT = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

  private final Connection connection;
  private boolean successful;

  SQLiteDatabase(String path) {
    try {
      connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, new Properties());
    } catch (java.sql.SQLException e) {
      throw new SQLException("Cannot open " + path, e);
    }
  }

  /**
   * Unlike Android's and requery's, transactions do not nest here: a second call only clears the
   * success flag, and the first endTransaction commits or rolls back everything.
   */
  public synchronized void beginTransaction() {
    try {
      connection.setAutoCommit(false);
      successful = false;
    } catch (java.sql.SQLException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  public synchronized void setTransactionSuccessful() {
    successful = true;
  }

  /** Commits if setTransactionSuccessful was called, else rolls back. */
  public synchronized void endTransaction() {
    try {
      if (successful) connection.commit();
      else connection.rollback();
      connection.setAutoCommit(true);
    } catch (java.sql.SQLException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  public void execSQL(String sql) {
    execSQL(sql, new Object[0]);
  }

  public synchronized void execSQL(String sql, Object[] bindArgs) {
    try (PreparedStatement statement = prepare(sql, bindArgs)) {
      statement.execute();
    } catch (java.sql.SQLException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /** Returns the new row id, or -1 when no row was inserted or the insert failed. */
  public synchronized long insert(String table, int conflictAlgorithm, ContentValues values) {
    StringBuilder columns = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    Object[] args = new Object[values.size()];
    int i = 0;
    for (String column : values.keySet()) {
      columns.append(i == 0 ? "" : ", ").append(column);
      marks.append(i == 0 ? "?" : ", ?");
      args[i++] = values.get(column);
    }
    String sql = "INSERT" + CONFLICT[conflictAlgorithm] + " INTO " + table + "(" + columns + ") VALUES(" + marks + ")";
    try (PreparedStatement statement = prepare(sql, args)) {
      if (statement.executeUpdate() == 0) return -1;
      try (PreparedStatement last = prepare("SELECT last_insert_rowid()", null);
          ResultSet rs = last.executeQuery()) {
        return rs.getLong(1);
      }
    } catch (java.sql.SQLException e) {
      return -1;
    }
  }

  /** Returns the number of rows changed. */
  public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    // With empty values this builds SQL that SQLite rejects, so it throws SQLException, where
    // requery, like Android, throws IllegalArgumentException first.
    StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
    int n = whereArgs == null ? 0 : whereArgs.length;
    Object[] args = new Object[values.size() + n];
    int i = 0;
    for (String column : values.keySet()) {
      sql.append(i == 0 ? "" : ", ").append(column).append(" = ?");
      args[i++] = values.get(column);
    }
    if (whereClause != null) sql.append(" WHERE ").append(whereClause);
    if (n > 0) System.arraycopy(whereArgs, 0, args, i, n);
    try (PreparedStatement statement = prepare(sql.toString(), args)) {
      return statement.executeUpdate();
    } catch (java.sql.SQLException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /** Runs a SELECT and hands back all its rows: NULL as null, integers as Long, text as String. */
  public synchronized Cursor query(String sql, Object[] selectionArgs) {
    try (PreparedStatement statement = prepare(sql, selectionArgs);
        ResultSet rs = statement.executeQuery()) {
      int count = rs.getMetaData().getColumnCount();
      String[] names = new String[count];
      for (int c = 0; c < count; c++) names[c] = rs.getMetaData().getColumnLabel(c + 1);
      MatrixCursor cursor = new MatrixCursor(names);
      while (rs.next()) {
        Object[] row = new Object[count];
        for (int c = 0; c < count; c++) {
          Object value = rs.getObject(c + 1);
          row[c] = value instanceof Integer ? Long.valueOf((Integer) value) : value;
        }
        cursor.addRow(row);
      }
      return cursor;
    } catch (java.sql.SQLException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  // Binds null, numbers, strings and blobs as they are, anything else as its toString().
  private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; args != null && i < args.length; i++) {
      Object a = args[i];
      // Android and requery bind a Boolean as the integer 1 or 0; here a Boolean is not plain, so
      // it is bound as the text true or false.
      boolean plain = a == null || a instanceof Number || a instanceof String || a instanceof byte[];
      statement.setObject(i + 1, plain ? a : a.toString());
    }
    return statement;
  }
}
