/*
 * Tests the issue reader: opening it from the kiosk's button, the order and start page of an
 * issue's page folders, an issue with no pages, where swipes may start, and which page links ask
 * before leaving the app. issue() lays out an issue slot named "7" in the app's external files
 * folder. pager() and open() start UMReaderActivity on a slot and wait for layout, because page
 * views and pager width exist only after it. loaded() turns the page WebViews' last URLs into
 * sorted plain paths, so the assertions do not depend on the pager's child order.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.activities.UMReaderActivity;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.views.BorderedViewPager;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void readButtonOpensTheIssueAtItsPageAndBackShowsContinue() throws Exception {
        KioskTestSupport.startHost();
        ActivityController<UMKioskActivity> kc = Robolectric.buildActivity(UMKioskActivity.class).setup();
        UMKioskActivity kiosk = kc.get();
        KioskTestSupport.download(kiosk, "Weekly 1/2026");
        // The kiosk stores the downloaded issue in external slot "1", and the expected page paths
        // below are built from it.
        File slot = new File(kiosk.getExternalFilesDir(null), "1");
        KioskTestSupport.actionButton(kiosk, "Weekly 1/2026").performClick();
        // The reader is built from the intent the kiosk started. The kiosk is paused and stopped
        // as on a real switch, so that restart and resume later run its return path.
        Intent open = shadowOf(kiosk).getNextStartedActivity();
        kc.pause().stop();

        ActivityController<UMReaderActivity> rc = open(open);
        BorderedViewPager pager = rc.get().findViewById(R.id.readerPager);
        // Only the open page and its neighbours are loaded; with the first of two pages open, that
        // is both pages.
        assertEquals(Arrays.asList(slot + "/issue/01/index.html", slot + "/issue/02/index.html"), loaded(pager));
        ((ViewGroup) rc.get().findViewById(R.id.readerThumbLayout)).getChildAt(1).performClick();
        // Tapping the second thumbnail moves the pager to index 1, and pos.txt then holds the
        // 1-based page "2".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", FileUtils.readText(new File(slot, "pos.txt")).trim());

        // Back finishes the reader. Once it is destroyed and the kiosk resumes, the kiosk reads
        // the saved position and relabels the issue's button.
        rc.get().onBackPressed();
        rc.pause().stop().destroy();
        kc.restart().resume();
        assertEquals("Continue", KioskTestSupport.actionButton(kiosk, "Weekly 1/2026").getText().toString());
    }

    @Test
    public void pagesGoInNameOrderFromTheSavedPage() {
        // The folders are made out of order; the pager sorts them by name, so 01, 02, 03 become
        // items 0, 1, 2.
        File dir = issue("03", "01", "02");
        // en is the page name for the current default language. Only page 02 gets that variant, so
        // page 02 loads it and the other pages load plain index.html.
        String p = dir + "/issue/", en = "index_" + Locale.getDefault().getLanguage() + ".html";
        FileUtils.writeText(p + "02/" + en, "");
        // The open page and its neighbours are loaded: no saved page opens the first.
        BorderedViewPager pager = pager(dir);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList(p + "01/index.html", p + "02/" + en), loaded(pager));
        // pos.txt holds a 1-based page: "2" opens item 1.
        FileUtils.writeText(dir + "/pos.txt", "2");
        assertEquals(1, pager(dir).getCurrentItem());
        // "9" is past the last of three pages and opens the last one, item 2. Only it and its
        // neighbour 02 are then loaded.
        FileUtils.writeText(dir + "/pos.txt", "9");
        pager = pager(dir);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList(p + "02/" + en, p + "03/index.html"), loaded(pager));
    }

    @Test
    public void anIssueWithoutPagesClosesWithNoChange() {
        File dir = issue();
        // With no page folders the reader finishes during setup.
        ActivityController<UMReaderActivity> rc = open(UMReaderActivity.newIntent(RuntimeEnvironment.getApplication(), dir.getPath(), null));
        assertTrue(rc.get().isFinishing());
        // Pausing the finished reader still writes no pos.txt and leaves the application's
        // readerResult at 0.
        rc.pause();
        assertFalse(new File(dir, "pos.txt").exists());
        assertEquals(0, ((UMApplication) RuntimeEnvironment.getApplication()).readerResult);
    }

    @Test
    public void swipesStartOnlyInTheEdgeBands() {
        BorderedViewPager pager = pager(issue("01", "02"));
        // The width is known because open() waited for layout.
        int w = pager.getWidth();
        // A drag from 20% of the width is not intercepted, while drags from 1% and 99%, moving
        // inward by 13% of the width, are.
        assertFalse(swipe(pager, w * 0.2f, w * 0.34f));
        assertTrue(swipe(pager, w * 0.01f, w * 0.14f));
        assertTrue(swipe(pager, w * 0.99f, w * 0.86f));
    }

    @Test
    public void onlyWebAndPhoneLinksAskFirst() {
        BorderedViewPager pager = pager(issue("01"));
        // A one-page issue has a single page WebView.
        WebView page = (WebView) pager.getChildAt(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Phone, http and upper-case HTTPS links are all taken over by the client, and each one
        // opens a new dialog that is showing.
        for (String url : new String[] {"tel:+100", "http://example.com/a", "HTTPS://example.com/more"}) {
            // The dialog from before the call is kept, to prove each link opened a new one.
            Dialog before = ShadowDialog.getLatestDialog();
            assertTrue(url, client.shouldOverrideUrlLoading(page, url));
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // A phone link has no site: the question names the whole link.
            if (url.startsWith("tel"))
                assertEquals("Open tel:+100 outside the app?",
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2)).getText().toString());
        }
        // The question names only the site, not the page.
        assertEquals("Open HTTPS://example.com outside the app?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2)).getText().toString());
        // After the loop the latest dialog is the one for the last link. The links below must
        // leave it as it is.
        Dialog last = ShadowDialog.getLatestDialog();
        for (String url : new String[] {"file:///sdcard/a.html", "mailto:a@example.com"}) {
            // File and mailto links are not overridden, so the WebView handles them itself and no
            // dialog appears.
            assertFalse(url, client.shouldOverrideUrlLoading(page, url));
            assertSame(last, ShadowDialog.getLatestDialog());
        }
    }

    /** An issue slot with the given page folders (each with index.html) and an issue.plist. */
    private static File issue(String... pages) {
        // Every call uses slot "7", so a test that calls pager() again reads the same folder and
        // its pos.txt.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "7");
        new File(dir, "issue").mkdirs();
        // issue.plist is written empty in every slot, so calls differ only in their page folders;
        // with none, the slot is the reader's no-pages case.
        FileUtils.writeText(dir + "/issue/issue.plist", "");
        for (String page : pages) {
            new File(dir, "issue/" + page).mkdirs();
            FileUtils.writeText(dir + "/issue/" + page + "/index.html", "");
        }
        return dir;
    }

    private static BorderedViewPager pager(File dir) {
        return open(UMReaderActivity.newIntent(RuntimeEnvironment.getApplication(), dir.getPath(), null))
                .get().findViewById(R.id.readerPager);
    }

    private static ActivityController<UMReaderActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<UMReaderActivity> rc = Robolectric.buildActivity(UMReaderActivity.class, intent).setup();
        View pager = rc.get().findViewById(R.id.readerPager);
        // A reader that finished during setup may have no pager, and the wait for layout is then
        // skipped.
        if (pager != null)
            KioskTestSupport.waitUntil("the pages' layout", () -> pager.getWidth() > 0);
        return rc;
    }

    /** The pages the pager's page views have loaded, in name order. */
    private static List<String> loaded(BorderedViewPager pager) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl().substring("file://".length()));
        // Sorting makes the list independent of the order in which the pager added its children.
        Collections.sort(urls);
        return urls;
    }

    private static boolean swipe(BorderedViewPager pager, float x, float toX) {
        // Down, move and up go straight to onInterceptTouchEvent at a fixed y of 100. Only the
        // move's answer is returned, since that is where the drag is taken or refused. The up ends
        // the gesture so the next swipe starts fresh.
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        boolean swiped = pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 100, 0));
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 100, 0));
        return swiped;
    }
}
