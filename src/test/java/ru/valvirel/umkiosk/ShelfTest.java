/*
 * Runs UMKioskActivity end to end under Robolectric, with a catalogue written as archive.xml in
 * the files folder. The tests cover moving between the vendor and issue shelves, a one-vendor
 * catalogue, the banner offline and in its two slots, the title-bar menu, banner link prompts, the
 * issue info panel and the Downloaded tab. The helpers reach into the view tree by position:
 * ksvl's child 0 holds the banner and child 1 the grid. cell() picks a cover, spinner or first
 * button out of a grid cell, and shelf() lists the grid's texts in order, so each title is
 * followed by its button label. Layout changes to these views must be matched here.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    private static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static final File CONTENT = new File(System.getProperty("content.dir", "stubs/content"));

    /**
     * The stub catalogue is read as UTF-8 text, so it can be written as archive.xml or edited
     * first.
     */
    private static String sample() throws Exception {
        return new String(Files.readAllBytes(new File(CONTENT, "archive.plist").toPath()), "UTF-8");
    }

    private static UMKioskActivity start(String catalogue) {
        // With null no catalogue is written, and the kiosk starts without one.
        if (catalogue != null)
            FileUtils.writeText(files() + "/archive.xml", catalogue);
        KioskTestSupport.startHost();
        return Robolectric.buildActivity(UMKioskActivity.class).setup().get();
    }

    private static ViewGroup grid(Activity kiosk) {
        return (ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.ksvl)).getChildAt(1);
    }

    /** Part j of grid cell i: 0 cover, 1 spinner, 2 first button. */
    private static View cell(Activity kiosk, int i, int j) {
        ViewGroup cell = (ViewGroup) grid(kiosk).getChildAt(i);
        // For j of 0 or 1, the cell's first group gives child j*2: 0 for the cover, 2 for the
        // spinner. For j of 2, the path goes through the cell's third child to its first button.
        return j < 2 ? ((ViewGroup) cell.getChildAt(0)).getChildAt(j * 2)
                : ((ViewGroup) ((ViewGroup) cell.getChildAt(2)).getChildAt(1)).getChildAt(0);
    }

    private static List<String> shelf(Activity kiosk) {
        return KioskTestSupport.texts(grid(kiosk));
    }

    @Test
    public void vendorShelfLeadsToEachVendorsIssuesAndBack() throws Exception {
        // A small cover is placed under vendor/issue/version for the first vendor only, so its
        // cell shows a cover while the second vendor's cell still shows its spinner.
        File cover = new File(files(), "weekly/w2026-01/1/smallCover.jpg");
        cover.getParentFile().mkdirs();
        Files.copy(new File(CONTENT, "weekly/w2026-01/smallCover.jpg").toPath(), cover.toPath());
        UMKioskActivity kiosk = start(sample());
        View back = kiosk.findViewById(R.id.kioskBackImage);
        assertEquals(Arrays.asList("Nature Weekly", "Select", "Travel Notes", "Select"), shelf(kiosk));
        assertNotNull(((ImageView) cell(kiosk, 0, 0)).getDrawable());
        assertEquals(View.VISIBLE, cell(kiosk, 1, 1).getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
        // Clicking the second vendor's cover opens that vendor's issues, and the back image
        // appears.
        cell(kiosk, 1, 0).performClick();
        assertEquals(Arrays.asList("Travel 1/2026", "Load"), shelf(kiosk));
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // After back, the first vendor's button opens its issues as well.
        cell(kiosk, 0, 2).performClick();
        assertEquals(Arrays.asList("Weekly 1/2026", "Load", "Weekly 2/2026", "Buy"), shelf(kiosk));
        // Back from an issue shelf returns to the two vendors, which is four texts.
        kiosk.onBackPressed();
        assertEquals(4, shelf(kiosk).size());
        // A price is stored under the second issue's purchases key. When the shelf is built again,
        // it replaces that issue's button label, which is item 3.
        kiosk.getSharedPreferences("purchases", 0).edit().putString("Iw2026_02", "1,99 €").commit();
        cell(kiosk, 0, 0).performClick();
        assertEquals("1,99 €", shelf(kiosk).get(3));
    }

    /**
     * One vendor with two issues. The assertions below show that the second issue's cover never
     * arrives, even after a reload.
     */
    private static final String ONE_VENDOR = "<plist><dict><key>vendors</key><array><dict><key>name</key><string>Nature Weekly</string>"
            + "<key>path</key><string>weekly</string><key>issues</key><array>"
            + "<dict><key>name</key><string>Weekly 1/2026</string><key>path</key><string>w2026-01</string><key>version</key><string>1</string></dict>"
            + "<dict><key>name</key><string>Lost 1/2026</string><key>path</key><string>lost</string><key>version</key><string>1</string></dict>"
            + "</array></dict></array></dict></plist>";

    @Test
    public void oneVendorShowsItsIssuesAtOnceAndCoversReplaceSpinnersWhenTheLastEnds() throws Exception {
        // A leftover folder where the downloader puts archive.plist keeps this catalogue from being replaced.
        new File(files(), "archive.plist/x").mkdirs();
        // With a single vendor the issues are shown at once, and there is no back image.
        UMKioskActivity kiosk = start(ONE_VENDOR);
        assertEquals(Arrays.asList("Weekly 1/2026", "Load", "Lost 1/2026", "Load"), shelf(kiosk));
        assertEquals(View.INVISIBLE, kiosk.findViewById(R.id.kioskBackImage).getVisibility());
        assertEquals(View.VISIBLE, cell(kiosk, 0, 1).getVisibility());
        // The tab reloads the catalogue, which fetches the missing covers; the last one to end rebuilds the grid.
        kiosk.findViewById(R.id.kioskTextView2).performClick();
        // The old grid is kept, so the test can wait for a different, rebuilt one.
        View before = grid(kiosk);
        KioskTestSupport.waitUntil("the rebuilt grid", () -> grid(kiosk) != before && grid(kiosk) != null);
        assertNotNull(((ImageView) cell(kiosk, 0, 0)).getDrawable());
        assertTrue(new File(files(), "weekly/w2026-01/1/smallCover.jpg").exists());
        assertEquals(View.INVISIBLE, cell(kiosk, 0, 1).getVisibility());
        // The second issue still has no cover, and its spinner stays visible.
        assertNull(((ImageView) cell(kiosk, 1, 0)).getDrawable());
        assertEquals(View.VISIBLE, cell(kiosk, 1, 1).getVisibility());
    }

    @Test
    public void aVendorWithoutIssuesIsListedWithoutCoverAndTheOthersAreStillIndexed() throws Exception {
        new File(files(), "archive.plist/x").mkdirs();
        // Info text for the weekly issue is placed on disk, so the rebuilt index has a word to
        // find.
        new File(files(), "weekly/w2026-01/1/info").mkdirs();
        FileUtils.writeText(files() + "/weekly/w2026-01/1/info/content.txt", "Northern lights");
        // An "Empty" vendor with an empty issues array is inserted before the weekly vendor.
        UMKioskActivity kiosk = start(ONE_VENDOR.replaceFirst("<array><dict>", "<array><dict><key>name</key><string>Empty</string>"
                + "<key>path</key><string>empty</string><key>issues</key><array/></dict><dict>"));
        assertEquals(Arrays.asList("Empty", "Select", "Nature Weekly", "Select"), shelf(kiosk));
        assertEquals(View.VISIBLE, cell(kiosk, 0, 1).getVisibility());
        // The flag asks the loader to rebuild the index. The wait passes only if the vendor with
        // no issues does not stop the weekly issue from being indexed.
        UMApplication.getInstance().loader.rebuildIndex = true;
        KioskTestSupport.waitUntil("the index", () -> UMApplication.getInstance().getSearchIndex().search("northern", 5).count().blockingGet() > 0);
    }

    private static WebView banner(Activity kiosk) {
        // The banner WebView is the first child of ksvl's first child.
        return (WebView) ((ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.ksvl)).getChildAt(0)).getChildAt(0);
    }

    private static String loaded(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    private static void tap(View view, float x) {
        // A down and an up at the same x, at y 5, make a tap on the title bar.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void withoutCatalogueOrNetworkTheBannerSaysSoUntilTheFetchedCatalogueBuildsTheShelf() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline.
        shadowOf(network).setActiveNetworkInfo(null);
        UMKioskActivity kiosk = start(null);
        // With no catalogue and no network the banner shows the bundled no-internet page.
        assertEquals("file:///android_asset/nointernet.html", loaded(banner(kiosk)));
        KioskTestSupport.waitUntil("the catalogue", () -> shelf(kiosk).contains("Weekly 2/2026"));
        assertTrue(new File(files(), "archive.xml").exists());
        assertFalse(new File(files(), "archive.plist").exists());
        // Once the fetched catalogue is saved as archive.xml and has built the shelf, the banner
        // is cleared to a blank page.
        assertEquals("about:blank", loaded(banner(kiosk)));
    }

    @Test
    public void titleBarTapTogglesTheMenuWhoseEntriesLeadOut() {
        UMKioskActivity kiosk = start(null);
        View menu = kiosk.findViewById(R.id.menuRelativeLayout), title = kiosk.findViewById(R.id.titleRelativeLayout);
        // The tap's x comes from the menu image's position, which is known only after layout.
        KioskTestSupport.waitUntil("the layout", () -> title.getWidth() > 0);
        float x = kiosk.findViewById(R.id.kioskMenuImage).getLeft() + 5;
        tap(title, x);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The open menu ends its animation at a y translation of -1, with the shade fully opaque.
        KioskTestSupport.waitUntil("the open menu", () -> menu.getTranslationY() == -1 && kiosk.findViewById(R.id.shadeView).getAlpha() == 1);
        // Back closes an open menu instead of finishing the kiosk.
        kiosk.onBackPressed();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertFalse(kiosk.isFinishing());
        tap(title, x);
        KioskTestSupport.waitUntil("the open menu", () -> menu.getTranslationY() == -1);
        // A second tap on the same spot closes the menu again.
        tap(title, x);
        KioskTestSupport.waitUntil("the closed menu", () -> menu.getVisibility() == View.INVISIBLE);
        kiosk.findViewById(R.id.menu2TextView).performClick();
        Intent privacy = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(kiosk.getString(R.string.privacy_policy_link), privacy.getDataString());
        kiosk.findViewById(R.id.menu3TextView).performClick();
        Intent chooser = shadowOf(kiosk).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data string is decoded before comparing, since the address in it is encoded.
        assertEquals("mailto:support@example.com", Uri.decode(mail.getDataString()));
        assertEquals("Kiosk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body includes the app version on a line of its own, and the last menu entry
        // shows the same version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nApp version: 1.0\n"));
        assertEquals("Version 1.0", ((TextView) kiosk.findViewById(R.id.menu4TextView)).getText().toString());
    }

    @Test
    public void bannerLoadsIntoTheOtherSlotAndTheNewerSlotIsKeptAtTheNextStart() throws Exception {
        // The old banner sits in slot 1, dated 1000 ms after the epoch, so any banner downloaded
        // now is newer.
        File old = new File(files(), "1/commercial.zip");
        new File(files(), "1/commercial").mkdirs();
        FileUtils.writeText(old.getPath(), "old");
        assertTrue(old.setLastModified(1000));
        FileUtils.writeText(files() + "/archive.xml", sample());
        KioskTestSupport.startHost();
        ActivityController<UMKioskActivity> first = Robolectric.buildActivity(UMKioskActivity.class).setup();
        UMKioskActivity kiosk = first.get();
        // %d is replaced with the slot number, 1 or 2.
        String slot = "file://" + files() + "/%d/commercial/index.html";
        // The kiosk shows the slot-1 banner at once and then loads the new banner into slot 2
        // while the old file stays.
        assertEquals(String.format(slot, 1), loaded(banner(kiosk)));
        KioskTestSupport.waitUntil("the new banner", () -> String.format(slot, 2).equals(loaded(banner(kiosk))));
        assertTrue(old.exists());
        assertNotNull(((ImageView) ((ViewGroup) banner(kiosk).getParent()).getChildAt(1)).getDrawable());
        first.pause().stop().destroy();
        // On the next start the newer slot 2 is shown and slot 1's folder is removed.
        UMKioskActivity next = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        assertEquals(String.format(slot, 2), loaded(banner(next)));
        assertFalse(old.getParentFile().exists());
    }

    @Test
    public void bannerLinksAskFirstAndOpenOnlyWhenFollowed() {
        UMKioskActivity kiosk = start(null);
        WebView banner = banner(kiosk);
        WebViewClient client = shadowOf(banner).getWebViewClient();
        // The bundled asset page loads in place, with no prompt.
        assertFalse(client.shouldOverrideUrlLoading(banner, "file:///android_asset/nointernet.html"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://example.com/offer"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Open https://example.com outside the app?", ((TextView) dialog.findViewById(R.id.textView2)).getText().toString());
        // The negative button closes the prompt and starts nothing.
        dialog.findViewById(R.id.NegativeButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://example.com/offer"));
        // The positive button starts exactly one ACTION_VIEW for the link, and the link is
        // recorded in the statistics.
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();
        Intent view = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), view.getData());
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        assertEquals(Arrays.asList(view.getData()), UMApplication.getInstance().getStatistics().openedLinks);
    }

    private static int dot(ViewGroup dots, int i) {
        // getCreatedFromResId tells which drawable resource a dot was made from.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void issueInfoShowsPreviewPagesWithDotsAndTheDescriptionAndCloses() throws Exception {
        UMKioskActivity kiosk = start(sample());
        View panel = kiosk.findViewById(R.id.infoRelativeLayout);
        ViewPager pager = kiosk.findViewById(R.id.inforlImage);
        ViewGroup dots = kiosk.findViewById(R.id.dotsLayout);
        cell(kiosk, 0, 0).performClick();
        cell(kiosk, 0, 0).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Arrays.asList("Nature Weekly", "Weekly 1/2026"), KioskTestSupport.texts(panel).subList(0, 2));
        // The info arrives while the panel is open; its description is the reader's language's.
        Locale locale = Locale.getDefault();
        // The locale switches to Russian, and the resolver is reloaded before the info arrives, so
        // the description resolves to its "_ru" file. The old locale is restored right after the
        // wait.
        Locale.setDefault(new Locale("ru"));
        UMApplication.getInstance().getPathResolver().reload();
        KioskTestSupport.waitUntil("the preview pages", () -> pager.getAdapter().getCount() == 2);
        Locale.setDefault(locale);
        assertEquals(3, dots.getChildCount());
        assertEquals("file://" + files() + "/weekly/w2026-01/1/info/description_ru.html", loaded(kiosk.findViewById(R.id.infoWebView)));
        // The arriving info is also indexed, so its text can be found by search.
        assertEquals("Weekly 1/2026", UMApplication.getInstance().getSearchIndex().search("glaciers", 5).blockingFirst().getIssue().getLabel());
        // On page 1, dot 0 is gray and dot 2 is filled.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.button_gray, dot(dots, 0));
        assertEquals(R.drawable.button_fill, dot(dots, 2));
        kiosk.findViewById(R.id.infoCloseImage).performClick();
        KioskTestSupport.waitUntil("the closed panel", () -> panel.getVisibility() == View.INVISIBLE);
        // When the panel opens again, its dots start back at the first, filled one.
        cell(kiosk, 0, 0).performClick();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(R.drawable.button_fill, dot(dots, 0));
        // A touch near the panel's top-left corner also closes it.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        KioskTestSupport.waitUntil("the closed panel", () -> panel.getVisibility() == View.INVISIBLE);
        cell(kiosk, 0, 0).performClick();
        // Back closes the open panel and leaves the issue shelf in place.
        kiosk.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(KioskTestSupport.texts(kiosk.findViewById(R.id.ksvl)).contains("Weekly 2/2026"));
    }

    private static void tinted(TextView tab, int color) {
        // A tab's text color and the color filter on its top drawable both use the tab's color.
        assertEquals(color, tab.getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), tab.getCompoundDrawables()[1].getColorFilter());
    }

    @Test
    public void downloadedTabShowsOnlyDownloadedIssuesAndTintsTheChosenTab() throws Exception {
        new File(files(), "weekly/w2026-01/1").mkdirs();
        // issue.lnk links the issue's version folder to external slot 1, and slot 1's pos.txt
        // gives the issue a saved page, so its button shows its read label.
        FileUtils.writeText(files() + "/weekly/w2026-01/1/issue.lnk", "1");
        File slot = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1");
        slot.mkdirs();
        FileUtils.writeText(slot + "/pos.txt", "1");
        UMKioskActivity kiosk = start(sample());
        TextView all = kiosk.findViewById(R.id.kioskTextView2), saved = kiosk.findViewById(R.id.kioskTextView3);
        cell(kiosk, 0, 2).performClick();
        assertEquals(Arrays.asList("Weekly 1/2026", "Read", "Weekly 2/2026", "Buy"), shelf(kiosk));
        saved.performClick();
        // The Downloaded tab lists only the linked issue, is tinted as chosen, and leaves the
        // other tab in the plain color.
        assertEquals(Arrays.asList("Weekly 1/2026", "Read"), shelf(kiosk));
        tinted(saved, 0xFF0080FC);
        tinted(all, 0xFF606060);
        // Going back to all issues lists both again and swaps the tints.
        all.performClick();
        assertEquals(4, shelf(kiosk).size());
        tinted(all, 0xFF0080FC);
        tinted(saved, 0xFF606060);
    }
}
