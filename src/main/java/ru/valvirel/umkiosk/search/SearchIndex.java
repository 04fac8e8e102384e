/*
 * Declares the full-text index contract: pages of an issue are added one at a time and searched
 * across everything, one vendor or one issue as asynchronous streams. Entries are removed per
 * issue or all at once.
 */
package ru.valvirel.umkiosk.search;

import io.reactivex.Observable;

import java.io.File;

import ru.valvirel.umkiosk.library.BookFolder;

public interface SearchIndex {

  void indexPage(BookFolder issue, File content, Integer page);
  Observable<SearchResult> search(String query, int maxSnippetTokens);
  Observable<SearchResult> searchInVendor(String query, String vendor, int maxSnippetTokens);
  Observable<SearchResult> searchInIssue(String query, String vendor, String issuePath, int maxSnippetTokens);
  void clear();
  void setLocale(String locale);
  void deleteIssueEntries(BookFolder issue, int index);
}
