/*
 * Tests full-text search. One test follows the whole path: kiosk search button, SearchActivity
 * results with bold snippets, picked result, issue opened in the kiosk. The others check
 * SqliteSearchIndex directly: which query words count, narrowing by vendor and issue, dropping an
 * issue's entries, and rebuilding after a locale change. indexSample() waits for the app index's
 * start-up sync to end, then indexes stub content.txt files for issue info (page null) and for
 * pages. found() flattens results into sorted "collection/page" strings. Rx plugin hooks and the
 * default locale are process-wide, so restore() puts both back after every test.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.activities.search.SearchActivity;
import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.library.BookLocation;
import ru.valvirel.umkiosk.search.SearchResult;
import ru.valvirel.umkiosk.search.SqliteSearchIndex;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The default locale is captured when the test instance is made, so restore() can put it back
     * after tests that switch to Russian.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        // Removes the trampoline IO scheduler and the error handler that some tests install.
        RxJavaPlugins.reset();
        Locale.setDefault(locale);
    }

    @Test
    public void pickedResultOpensItsIssueInTheKiosk() throws IOException {
        KioskTestSupport.startHost();
        UMKioskActivity kiosk = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        UMApplication app = (UMApplication) kiosk.getApplication();
        View shelf = kiosk.findViewById(R.id.ksvl);
        KioskTestSupport.waitUntil("the catalogue", () -> KioskTestSupport.texts(shelf).contains("Weekly 1/2026"));
        KioskTestSupport.download(kiosk, "Weekly 1/2026");
        kiosk.onBackPressed(); // on the vendor shelf the search takes in every vendor

        kiosk.findViewById(R.id.kioskSearchImage).performClick();
        // The kiosk starts the search for a result. The request code is checked, and the same
        // intent is later handed back through receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(kiosk).getNextStartedActivityForResult();
        assertEquals(4356, started.requestCode);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        ListView list = search.findViewById(R.id.searchListView);
        type(search, "penguin");
        // The search runs off the main thread, so the test waits for rows to appear.
        KioskTestSupport.waitUntil("the results", () -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // Each row gives its issue label, then the snippet around the match.
        assertEquals(Arrays.asList("Weekly 1/2026", "A penguin colony waits out the storm on the shore. "),
                KioskTestSupport.texts(list));
        Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.searchSnippetText)).getText();
        // The snippet's first StyleSpan is bold and covers exactly the matched query word.
        StyleSpan bold = snippet.getSpans(0, snippet.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("penguin", snippet.subSequence(snippet.getSpanStart(bold), snippet.getSpanEnd(bold)).toString());
        assertTrue(((ImageView) row.findViewById(R.id.searchThumbImage)).getDrawable() != null);

        // Picking the row finishes the search, and its result intent carries the issue's
        // collection path.
        list.performItemClick(row, 0, 0);
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("w2026-01", result.getStringExtra("ru.valvirel.umkiosk.IssuePath"));
        // Handing the result to the kiosk sets currentVendor and infoIssue to 1 and opens the
        // issue's info panel.
        shadowOf(kiosk).receiveResult(started.intent, shadowOf(search).getResultCode(), result);
        assertEquals(1, app.currentVendor);
        assertEquals(1, app.infoIssue);
        View info = kiosk.findViewById(R.id.infoRelativeLayout);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(KioskTestSupport.texts(info).contains("Weekly 1/2026"));
    }

    @Test
    public void everyWordOfThreeLettersIsAPrefixThatMustMatch() {
        SqliteSearchIndex index = indexSample();
        // "xy" is shorter than three letters and is ignored. The other words must all match as
        // prefixes, which only page 1 of w2026-01 does.
        assertEquals(Arrays.asList("w2026-01/1"), found(index.search("xy,polar.aur+lig", 8)));
        // No single entry holds both words, so requiring every word gives nothing.
        assertEquals(Collections.emptyList(), found(index.search("aurora penguin", 8)));
        // Dashes, quotes and colons are part of the words, not of the match syntax.
        assertEquals(Arrays.asList("w2026-01/1"), found(index.search("polar-sky \"aurora\" sky:", 8)));

        // No word of three letters: the activity lists nothing and no error escapes.
        List<Throwable> errors = new ArrayList<>();
        // Errors are collected rather than thrown, and IO work runs on the calling thread, so the
        // list is final as soon as type() returns.
        RxJavaPlugins.setErrorHandler(errors::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(UMApplication.getInstance(), null)).setup().get();
        type(search, "an on");
        // getCount() reads the adapter, so zero means no results at all, not just no rows yet
        // drawn.
        assertEquals(0, ((ListView) search.findViewById(R.id.searchListView)).getCount());
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void searchNarrowsByVendorThenByIssue() {
        SqliteSearchIndex index = indexSample();
        // "the" matches five entries in three issues; the "null" entries are issue info, not
        // pages.
        assertEquals(Arrays.asList("t2026-01/2", "w2026-01/1", "w2026-01/2", "w2026-01/null", "w2026-02/null"),
                found(index.search("the", 8)));
        // Narrowing by vendor path "travel" leaves only its second page.
        assertEquals(Arrays.asList("t2026-01/2"), found(index.searchInVendor("the", "travel", 8)));
        assertEquals(Arrays.asList("w2026-01/1", "w2026-01/2", "w2026-01/null"),
                found(index.searchInIssue("the", "weekly", "w2026-01", 8)));
        // Issue narrowing needs both the vendor and the issue path: a weekly issue path asked
        // under "travel" finds nothing.
        assertEquals(Collections.emptyList(), found(index.searchInIssue("the", "travel", "w2026-01", 8)));

        // Opened for one vendor, the activity searches in it only.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(UMApplication.getInstance(), "travel")).setup().get();
        // Opened with vendor "travel", the activity lists that vendor's one match.
        type(search, "the");
        assertEquals(1, ((ListView) search.findViewById(R.id.searchListView)).getCount());
    }

    @Test
    public void deleteIssueEntriesDropsPagesInfoOrAll() {
        SqliteSearchIndex index = indexSample();
        BookFolder issue = folder("weekly", "w2026-01");
        // Mode 1 drops the issue's pages and keeps its info. Of "w2026-01/1", "/2" and "/null",
        // only "/null" is left, next to the other issue's info.
        index.deleteIssueEntries(issue, 1);
        assertEquals(Arrays.asList("w2026-01/null", "w2026-02/null"), found(index.searchInVendor("the", "weekly", 8)));
        // Page 1 is indexed again, so that mode 2 has a page to keep while it drops the info.
        add(index, "weekly", "w2026-01", 1);
        index.deleteIssueEntries(issue, 2);
        assertEquals(Arrays.asList("w2026-01/1", "w2026-02/null"), found(index.searchInVendor("the", "weekly", 8)));
        // Mode 0 drops everything left of the issue, so only the other weekly issue remains.
        index.deleteIssueEntries(issue, 0);
        assertEquals(Arrays.asList("w2026-02/null"), found(index.searchInVendor("the", "weekly", 8)));
    }

    @Test
    public void localeChangeRebuildsTheIndexFromDisk() throws IOException {
        SqliteSearchIndex index = indexSample();
        UMApplication app = UMApplication.getInstance();
        // The stub catalogue is copied in as archive.xml, so the rebuild has vendor and issue
        // names to localize.
        Files.copy(new File(System.getProperty("content.dir", "stubs/content"), "archive.plist").toPath(),
                new File(app.getFilesDir(), "archive.xml").toPath());
        KioskTestSupport.placeIssue(app, "weekly", "w2026-01", "1", 1);
        // Frames as usual: recreate() waits for the new window's first frame.
        ShadowChoreographer.setPaused(false);
        Robolectric.buildActivity(SearchActivity.class, SearchActivity.newIntent(app, null)).setup();

        Locale.setDefault(new Locale("ru"));
        // The locale-change broadcast starts the rebuild. The index's reported locale turning "ru"
        // marks its end.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        KioskTestSupport.waitUntil("the rebuild", () -> index.getLocale().equals("ru"));
        // Only what is on disk stays (the downloaded pages), under the Russian names.
        assertEquals(Arrays.asList("w2026-01/1", "w2026-01/2"), found(index.search("the", 8)));
        // The result's vendor and issue labels now come from the catalogue's Russian names.
        SearchResult result = index.search("penguin", 8).blockingFirst();
        assertEquals("Природа за неделю", result.getIssue().getLocation().getLabel());
        assertEquals("Неделя 1/2026", result.getIssue().getLabel());
    }

    /** The app's index once its start-up sync is over, with info and pages of three sample issues. */
    private static SqliteSearchIndex indexSample() {
        KioskTestSupport.startHost();
        SqliteSearchIndex index = UMApplication.getInstance().getSearchIndex();
        // The index reports "en" once its start-up sync is over. Entries added before that could
        // be lost to the sync.
        KioskTestSupport.waitUntil("the start-up sync", () -> index.getLocale().equals("en"));
        add(index, "weekly", "w2026-01", null);
        add(index, "weekly", "w2026-01", 1);
        add(index, "weekly", "w2026-01", 2);
        add(index, "weekly", "w2026-02", null);
        add(index, "travel", "t2026-01", 1);
        add(index, "travel", "t2026-01", 2);
        return index;
    }

    private static BookFolder folder(String vendor, String issue) {
        // A new BookFolder is built on each call. deleteIssueEntries still finds the entries
        // indexPage made, so entries are matched by vendor and issue path, not by object.
        return new BookFolder(new BookLocation(vendor, vendor, null),
                UMApplication.getInstance().getFilesDir().getPath(), issue, issue, "1", null);
    }

    private static void add(SqliteSearchIndex index, String vendor, String issue, Integer page) {
        // A null page reads the info text; page n reads folder "0n", so page 2 maps to
        // issue.zip/issue/02. Only pages 1 to 9 map this way.
        String dir = page == null ? "info.zip/info" : "issue.zip/issue/0" + page;
        index.indexPage(folder(vendor, issue), new File(System.getProperty("content.dir", "stubs/content"),
                vendor + "/" + issue + "/" + dir + "/content.txt"), page);
    }

    private static void type(SearchActivity search, String query) {
        EditText field = search.findViewById(R.id.searchEditText);
        field.setText(query);
        // IME_ACTION_SEARCH starts the search as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** issue path/page of each result, sorted. */
    private static List<String> found(Observable<SearchResult> results) {
        List<String> found = new ArrayList<>();
        // blockingIterable waits until the search completes.
        for (SearchResult result : results.blockingIterable())
            found.add(result.getIssue().getCollection() + "/" + result.getPage());
        Collections.sort(found);
        return found;
    }
}
