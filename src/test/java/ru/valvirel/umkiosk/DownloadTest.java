/*
 * Drives the kiosk activity under Robolectric against the local content server and checks what a
 * Load, a cancel, a resume at start, an update offer and a long-press delete leave behind: button
 * labels, notices, files in numbered slot folders of the external files dir, issue.lnk links under
 * the files dir, and search hits. Each test builds the kiosk and then steps the main looper with
 * waitUntil until the tasks in app.loader finish or a label changes. The helpers reach the first
 * grid cell by child index. Cell child 0 holds the cover and the badge, child 1 is the progress
 * bar, and child 2 holds the action button.
 */
package ru.valvirel.umkiosk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskTestSupport.notices;
import static ru.valvirel.umkiosk.KioskTestSupport.put;
import static ru.valvirel.umkiosk.KioskTestSupport.texts;
import static ru.valvirel.umkiosk.KioskTestSupport.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.activities.UMReaderActivity;
import ru.valvirel.umkiosk.util.FileUtils;

/** The download jobs of the kiosk on "Weekly 1/2026" (cell 0) with the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private UMApplication app;
    private UMKioskActivity kiosk;
    /**
     * ext holds one numbered slot folder per downloaded copy. link is the issue.lnk of version 1
     * of the first weekly issue, and its text names the slot in ext.
     */
    private File ext, link;

    @Before
    public void setUp() {
        KioskTestSupport.startHost();
        app = (UMApplication) RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        link = new File(app.getFilesDir(), "weekly/w2026-01/1/issue.lnk");
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds until the
     * catalogue has filled the grid.
     */
    private void open() {
        kiosk = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        waitUntil("the weekly issues", () -> texts(kiosk.findViewById(R.id.ksvl)).contains("Weekly 1/2026"));
    }

    /**
     * Walks the children of the content until the first GridLayout and returns that grid's first
     * cell. The loop has no bound, so callers must make sure a grid is shown, as open() does.
     */
    private ViewGroup cell() {
        ViewGroup content = kiosk.findViewById(R.id.ksvl);
        for (int i = 0; ; i++)
            if (content.getChildAt(i) instanceof GridLayout)
                return (ViewGroup) ((GridLayout) content.getChildAt(i)).getChildAt(0);
    }

    /**
     * Index 0 of the cell's visible texts is the title, so index 1 is the action button's label.
     */
    private String label() {
        return texts(cell()).get(1);
    }

    /**
     * Clicks the action button: the third child of the cell, then its second child, then that
     * child's first child.
     */
    private void click() {
        ((ViewGroup) ((ViewGroup) cell().getChildAt(2)).getChildAt(1)).getChildAt(0).performClick();
    }

    /**
     * The cover sits at index 0 of the cell's first child; badge() takes the badge from index 1 of
     * the same parent.
     */
    private View cover() {
        return ((ViewGroup) cell().getChildAt(0)).getChildAt(0);
    }

    /**
     * Waiting on both an empty task queue and the Read label means the task has left the loader
     * before the test looks at files or the index.
     */
    private void waitRead() {
        waitUntil("Read", () -> app.loader.tasks.isEmpty() && label().equals("Read"));
    }

    /**
     * Blocks on the Rx result and counts the matches of the word in issue w2026-01 of vendor
     * weekly.
     */
    private int hits(String word) {
        return app.getSearchIndex().searchInIssue(word, "weekly", "w2026-01", 5).toList().blockingGet().size();
    }

    /**
     * Takes the most recent dialog and checks its title view before handing it back for a button
     * click.
     */
    private Dialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        return dialog;
    }

    /**
     * Fakes a finished copy in a slot with pos.txt "1" and an issue.plist carrying the given
     * version. Callers pair it with an issue.lnk that names the slot.
     */
    private void downloaded(String slot, String version) throws IOException {
        put(new File(ext, slot + "/pos.txt"), "1".getBytes());
        put(new File(ext, slot + "/issue/issue.plist"),
                ("<plist><dict><key>version</key><string>" + version + "</string></dict></plist>").getBytes());
    }

    /**
     * One Load shows "Downloading…" at once. After it, the link names slot 1, the pages are
     * unpacked, neither the whole nor the partial zip remains, and the issue's words are
     * searchable.
     */
    @Test
    public void loadDownloadsUnpacksAndIndexesTheIssue() {
        open();
        click();
        assertEquals(asList("Downloading…"), notices());
        waitRead();
        assertEquals("1", FileUtils.readText(link).trim());
        assertTrue(new File(ext, "1/issue/02/index.html").exists());
        assertFalse(new File(ext, "1/issue.zip").exists() || new File(ext, "1/_issue.zip").exists());
        assertEquals(1, hits("penguin"));
        // the user is in the kiosk: the notice goes once the issue is in
        assertEquals(asList(), notices());
    }

    @Test
    public void cancelDropsTheQueuedDownloadAndItsFiles() {
        open();
        // With no active network the task stays queued, so its progress can be set by hand.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click();
        waitUntil("Cancel", () -> label().equals("Cancel"));
        DownloadTask task = app.loader.tasks.get(0);
        // The test shows that progress 91 makes the label Unpack with the bar at 90, and progress
        // 31 brings back Cancel with the bar at 30.
        task.progress = 91;
        waitUntil("Unpack", () -> label().equals("Unpack"));
        assertEquals(90, ((ProgressBar) cell().getChildAt(1)).getProgress());
        task.progress = 31;
        waitUntil("Cancel", () -> label().equals("Cancel"));
        // Tapping the cover opens the info panel, whose progress bar and button mirror the queued
        // task.
        cover().performClick();
        Button info = kiosk.findViewById(R.id.infoButton);
        assertEquals(30, ((ProgressBar) kiosk.findViewById(R.id.progressBarHorizontal)).getProgress());
        assertEquals("Cancel", info.getText().toString());
        info.performClick();
        waitUntil("the task dropped", () -> app.loader.tasks.isEmpty());
        assertFalse(new File(ext, "1/_issue.zip").exists());
        waitUntil("Load", () -> info.getText().toString().equals("Load"));
        assertEquals(asList(), notices());
    }

    @Test
    public void firstStartResumesAPartialDownloadAndTellsTheAwayUser() throws IOException {
        // A copy of the stub catalogue lets the kiosk list issues while offline. Slot 1 then gets
        // the first half of the served zip as the partial _issue.zip.
        Files.copy(Paths.get("stubs/content/archive.plist"), new File(app.getFilesDir(), "archive.xml").toPath());
        put(link, "1".getBytes());
        byte[] zip = KioskTestSupport.served("/weekly/w2026-01/issue.zip");
        put(new File(ext, "1/_issue.zip"), Arrays.copyOf(zip, zip.length / 2));
        // a whole issue.zip not yet unpacked, of the second vendor
        put(new File(app.getFilesDir(), "travel/t2026-01/2/issue.lnk"), "2".getBytes());
        put(new File(ext, "2/issue.zip"), KioskTestSupport.served("/travel/t2026-01/issue.zip"));
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Taking the network away before the activity is built lets the test count both resumed
        // tasks, 2, before either can run.
        shadowOf(network).setActiveNetworkInfo(null);
        kiosk = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        assertEquals(2, app.loader.tasks.size());
        // Pressing back until the activity finishes makes the user away, so the finished downloads
        // must be reported as notices.
        while (!kiosk.isFinishing())
            kiosk.onBackPressed();
        shadowOf(network).setActiveNetworkInfo(online);
        waitUntil("the downloaded notices", () -> notices().equals(asList("Ready to read", "Ready to read")));
        // Slot 1 gets its pages unpacked, and slot 2 gets the pos.txt that a completed copy
        // carries.
        assertTrue(new File(ext, "1/issue/01/index.html").exists() && new File(ext, "2/pos.txt").exists());
    }

    @Test
    public void readOnAChangedIssueOffersTheUpdateAndLaterReadsTheOldCopy() throws IOException {
        // The link names slot 3, whose plist says version 0. The kiosk treats this copy as changed
        // and asks before reading.
        put(link, "3".getBytes());
        downloaded("3", "0");
        open();
        click();
        // The negative answer keeps the old copy: the reader starts and slot 3's files stay.
        dialog("Issue updated").findViewById(R.id.NegativeButton).performClick();
        Intent reader = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(UMReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(new File(ext, "3/issue/issue.plist").exists());
    }

    @Test
    public void anOlderVersionsCopyIsOfferedForUpdateAndLoadReplacesIt() throws IOException {
        // Here the version-0 folder's link names slot 2. The label still reads Read, since a copy
        // exists.
        put(new File(app.getFilesDir(), "weekly/w2026-01/0/issue.lnk"), "2".getBytes());
        downloaded("2", "0");
        open();
        assertEquals("Read", label());
        click();
        dialog("Issue updated").findViewById(R.id.PositiveButton).performClick();
        // The positive answer deletes both the slot and the version-0 folder before the new Load
        // runs.
        assertFalse(new File(ext, "2").exists() || new File(app.getFilesDir(), "weekly/w2026-01/0").exists());
        waitRead();
        // the new copy has the catalogue's version: Read opens the reader
        click();
        assertEquals(UMReaderActivity.class.getName(),
                shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsFollowTheIssueState() throws IOException {
        put(link, "4".getBytes());
        // Page 7 in pos.txt marks the issue as partly read.
        put(new File(ext, "4/pos.txt"), "7".getBytes());
        open();
        // read up to page 7: Continue; a paid issue not bought: Buy
        assertEquals(asList("Weekly 1/2026", "Continue", "Weekly 2/2026", "Buy"), texts(kiosk.findViewById(R.id.ksvl)));
    }

    /**
     * Sends one ACTION_DOWN to the shade view at the badge's height. The y is taken from the
     * badge's window position minus the title bar's height, which puts it in the shade's
     * coordinates if the shade starts below the title bar. The x is either the badge's centre or
     * -5000, a point off the badge.
     */
    private void tapShade(View badge, boolean onBadge) {
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        int y = at[1] - kiosk.findViewById(R.id.titleRelativeLayout).getHeight() + badge.getHeight() / 2;
        float x = onBadge ? at[0] + badge.getWidth() / 2 : -5000;
        kiosk.findViewById(R.id.shadeView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Long press on the cover: the badge spins; returns it. */
    private View badge() {
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(cover().performLongClick());
        View badge = ((ViewGroup) cover().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertNotNull(((View) badge.getParent()).getAnimation());
        return badge;
    }

    /**
     * After leaving the delete mode the badge is hidden, its parent's spin has stopped, and the
     * issue's files are untouched.
     */
    private void assertLeft(View badge) {
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertNull(((View) badge.getParent()).getAnimation());
        assertTrue(new File(ext, "1/pos.txt").exists());
    }

    @Test
    public void longPressDeleteRemovesTheIssueAndItsSearchEntries() {
        open();
        // Before the download only the info content is indexed, and it has one hit for "glaciers".
        waitUntil("the info content", () -> hits("glaciers") == 1);
        click();
        waitRead();
        // After the Load, the issue's entries replace the info content's, so "glaciers" has no
        // hit.
        assertEquals(0, hits("glaciers"));
        View badge = badge();
        // The badge is left in four ways in turn: a tap off the badge, the dialog's negative
        // button, back on the dialog, and finally the positive button, which is the only one that
        // deletes.
        tapShade(badge, false);
        assertLeft(badge);
        tapShade(badge(), true);
        dialog("Delete this issue? You can load it again at no charge.").findViewById(R.id.NegativeButton).performClick();
        assertLeft(badge);
        tapShade(badge(), true);
        ShadowDialog.getLatestDialog().onBackPressed();
        // The cancel arrives through the looper, so the hidden badge is awaited rather than
        // checked at once.
        waitUntil("the dialog cancelled", () -> badge.getVisibility() == View.INVISIBLE);
        assertLeft(badge);
        tapShade(badge(), true);
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();
        assertEquals("Load", label());
        assertFalse(new File(ext, "1").exists() || link.exists());
        // Deleting the issue puts the info content back: "aurora" from the issue is gone and
        // "glaciers" is found again.
        assertEquals(asList(0, 1), asList(hits("aurora"), hits("glaciers")));
    }
}
