/*
 * Implements the search index over the FTS5 table that SearchIndexOpenHelper creates. indexPage
 * inserts one row per content file along with its issue and vendor details. The three search
 * methods turn the user's words into an FTS5 prefix query and run it with snippet and bm25
 * ranking. toEntry rebuilds each row into a SearchResult. Deletion works per issue through fixed
 * statements, and clear empties the table and resets the stored locale.
 */
package ru.valvirel.umkiosk.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;

import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.library.BookLocation;
import ru.valvirel.umkiosk.util.FileUtils;

public class SqliteSearchIndex implements SearchIndex {

  /**
   * deleteIssueEntries picks one of these by index: 0 removes every row of the issue, 1 only page
   * rows, and 2 only rows stored with a null page. Any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final String[] DELETE_QUERIES = new String[] {
      "DELETE FROM searching WHERE vendor_path = ? AND issue_path = ?;",
      "DELETE FROM searching WHERE vendor_path = ? AND issue_path = ? AND page IS NOT NULL;",
      "DELETE FROM searching WHERE vendor_path = ? AND issue_path = ? AND page IS NULL;"
  };
  private final SearchIndexOpenHelper openHelper;
  private final String rootPath;

  public SqliteSearchIndex(String rootPath, SearchIndexOpenHelper openHelper) {
    this.rootPath = rootPath;
    this.openHelper = openHelper;
  }

  private Observable<SearchResult> queryEntries(String query, Object[] args) {
    // The query runs only when subscribed, on the io scheduler, and again for each new subscriber.
    // Rows are emitted in the order SQL returns them.
    return Observable.<SearchResult>create(emitter -> {
      Cursor cursor = openHelper.getReadableDatabase().query(query, args);
      if (!cursor.moveToFirst()) {
        cursor.close();
        emitter.onComplete();
        return;
      }

      emitter.onNext(toEntry(cursor));
      while (cursor.moveToNext()) {
        emitter.onNext(toEntry(cursor));
      }
      cursor.close();
      emitter.onComplete();
    }).subscribeOn(Schedulers.io());
  }

  private SearchResult toEntry(Cursor cursor) {
    // Column positions must match the SELECT lists below: 0 snippet, 1 page, 2 version, 3 pid, 4
    // vendor_path, 5 vendor, 6 content_file, 7 issue_path, 8 issue. Html.fromHtml turns the <b>
    // tags added by snippet() into bold spans.
    Spanned snippet = Html.fromHtml(cursor.getString(0));
    Integer page = cursor.isNull(1) ? null : cursor.getInt(1);
    String version = cursor.getString(2);
    String pid = cursor.getString(3);
    BookLocation vendor = new BookLocation(cursor.getString(5), cursor.getString(4), null);
    String contentFile = cursor.getString(6);
    String issuePath = cursor.getString(7);
    String issueTitle = cursor.getString(8);
    BookFolder issue = new BookFolder(vendor, rootPath, issueTitle, issuePath, version, pid);
    return new SearchResult(snippet, contentFile, issue, page);
  }

  // prefix match on every word of at least three characters
  private String buildMatchQuery(String query) {
    // Splits on whitespace, comma, dot and plus. For example "new york, ny" gives "\"new\"* \"york\"* ".
    // A query with no word of three or more characters yields an empty string.
    String[] parts = query.split("[\\s,.+]");
    StringBuilder matchQuery = new StringBuilder();
    for (String part : parts) {
      if (part.length() >= 3) {
        // Each word is quoted as a string, so marks such as ' - : stay text; the trailing * makes
        // it a prefix term, and space-separated terms must all match.
        matchQuery.append('"').append(part.replace("\"", "\"\"")).append("\"* ");
      }
    }
    return matchQuery.toString();
  }

  @Override
  public Observable<SearchResult> search(String query, int maxSnippetTokens) {
    // snippet takes text from column 0, wraps matched terms in <b>, marks cut text with '...' and
    // caps length at maxSnippetTokens tokens. bm25 gives better matches lower values, so ascending
    // order lists the best first.
    return queryEntries(
        "SELECT snippet(searching, 0, '<b>', '</b>', '...', ?), page, version, pid, vendor_path, vendor, content_file, issue_path, issue FROM searching WHERE searching MATCH ? ORDER BY bm25(searching);",
        new Object[]{maxSnippetTokens + "", buildMatchQuery(query)});
  }

  @Override
  public Observable<SearchResult> searchInVendor(String query, String vendor, int maxSnippetTokens) {
    // Same query limited to rows whose vendor_path equals vendor. The argument array follows the
    // order of the placeholders.
    return queryEntries(
        "SELECT snippet(searching, 0, '<b>', '</b>', '...', ?), page, version, pid, vendor_path, vendor, content_file, issue_path, issue FROM searching WHERE vendor_path = ? AND searching MATCH ? ORDER BY bm25(searching);",
        new Object[]{maxSnippetTokens + "", vendor, buildMatchQuery(query)});
  }

  @Override
  public Observable<SearchResult> searchInIssue(String query, String vendor, String issuePath, int maxSnippetTokens) {
    return queryEntries(
        "SELECT snippet(searching, 0, '<b>', '</b>', '...', ?), page, version, pid, vendor_path, vendor, content_file, issue_path, issue FROM searching WHERE vendor_path = ? AND issue_path = ? AND searching MATCH ? ORDER BY bm25(searching);",
        new Object[]{maxSnippetTokens + "", vendor, issuePath, buildMatchQuery(query)});
  }

  @Override
  public void clear() {
    // Removes every row and sets the locale back to "unknown", the value written when the table is
    // created.
    SQLiteDatabase database = openHelper.getWritableDatabase();
    database.execSQL("DELETE FROM searching;");

    ContentValues values = new ContentValues();
    values.put("info_value", "unknown");
    database.update("index_info", values, "info_tag = ?", new String[] {"locale"});
  }

  @Override
  public void setLocale(String locale) {
    SQLiteDatabase database = openHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("info_value", locale);
    database.update("index_info", values, "info_tag = ?", new String[] {"locale"});
  }

  @Override
  public void deleteIssueEntries(BookFolder issue, int index) {
    // Binds the vendor subdir and issue collection, the same values indexPage stores in
    // vendor_path and issue_path.
    openHelper.getWritableDatabase().execSQL(
        DELETE_QUERIES[index], new Object[] { issue.getLocation().getSubdir(), issue.getCollection()});
  }

  @Override
  public void indexPage(BookFolder issue, File content, Integer page) {

    // The whole file goes into one row. A second call for the same file adds another row until
    // deleteIssueEntries removes them.
    String text = FileUtils.readText(content);
    SQLiteDatabase database = openHelper.getWritableDatabase();
    BookLocation vendor = issue.getLocation();

    // The version column holds the issue id and pid holds the search key; toEntry passes them back
    // to BookFolder in that order.
    database.execSQL(
        "INSERT INTO searching(text, page, version, pid, vendor_path, vendor, content_file, issue_path, issue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);",
        new Object[] {text, page, issue.getIssueId(), issue.getSearchKey(), vendor.getSubdir(), vendor.getLabel(), content.getAbsolutePath(), issue.getCollection(), issue.getLabel()});
  }

  public String getLocale() {
    Cursor cursor = openHelper.getReadableDatabase().query("SELECT info_value FROM index_info WHERE info_tag = ?;", new String[] { "locale" });
    try {
      // Returns "unknown" when there is no locale row, and the cursor is closed even if reading
      // throws.
      return cursor.moveToFirst() ? cursor.getString(0) : "unknown";
    } finally {
      cursor.close();
    }
  }
}
