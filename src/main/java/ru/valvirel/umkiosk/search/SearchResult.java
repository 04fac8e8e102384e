/*
 * Carries one search hit: a formatted snippet, the content file it came from, its issue, and a
 * page number that is null for non-page entries.
 */
package ru.valvirel.umkiosk.search;

import android.text.Spanned;

import java.io.File;

import ru.valvirel.umkiosk.library.BookFolder;

public class SearchResult {

  private final Spanned snippet;
  private final String filePath;
  private final BookFolder issue;
  private final Integer page;

  public SearchResult(Spanned snippet, String filePath, BookFolder issue, Integer page) {
    this.snippet = snippet;
    this.filePath = filePath;
    this.issue = issue;
    this.page = page;
  }

  public Spanned getSnippet() {
    return snippet;
  }

  public BookFolder getIssue() {
    return issue;
  }

  public String getFilePath() {
    return filePath;
  }

  public Integer getPage() {
    return page;
  }

  /**
   * For page hits it prefers thumb.jpg beside the content file, so /a/7/page.html gives
   * /a/7/thumb.jpg. When there is no page, or that file is missing, it falls back to the issue
   * cover.
   */
  public File getThumbnail() {
    if (page != null) {
      File thumbnail = new File(new File(filePath).getParentFile(), "thumb.jpg");
      if (thumbnail.exists()) {
        return thumbnail;
      }
    }
    return new File(issue.getCoverPath());
  }
}
