/*
 * Exercises IssueDownloader's queue, resume, broken-transfer, cancel and free-space handling
 * against a DownloadState and ArchivePaths built for each test. Adding a task to state.tasks
 * queues it; a started downloader thread picks it up, and the test waits until the queue is empty
 * or some condition holds. The recorder listener logs every reported position and calls
 * onPosition, which lets a test act at that moment, for example to cancel a task or copy a file
 * mid-run.
 */
package ru.valvirel.umkiosk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.valvirel.umkiosk.KioskTestSupport.notices;
import static ru.valvirel.umkiosk.KioskTestSupport.put;
import static ru.valvirel.umkiosk.KioskTestSupport.waitUntil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valvirel.umkiosk.archive.ArchivePaths;
import ru.valvirel.umkiosk.archive.DownloadState;
import ru.valvirel.umkiosk.archive.IssueDownloader;
import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.library.BookLocation;
import ru.valvirel.umkiosk.util.FileUtils;

/** The rules under the download jobs, on an IssueDownloader built here from the app's parts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private UMApplication app;
    private File ext;
    private DownloadState state;
    private IssueDownloader downloader;
    /**
     * Written by the downloader thread and read by the test thread, hence copy-on-write.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a hook swapped in by the test is seen by the downloader thread.
     */
    private volatile IntConsumer onPosition = p -> { };
    private String url;

    private final ProgressListener recorder = new ProgressListener() {
        public void onStart() { }
        public void onStop() { }
        public void setProgressPosition(int position) {
            calls.add("position " + position);
            onPosition.accept(position);
        }
        public void reportPageProgress(DownloadTask task, int need, int free) { }
        public void reportIssueProgress(String vendor, String title, int need, int free, int vendorNumber, int issueNumber) { }
    };

    @Before
    public void setUp() {
        KioskTestSupport.startHost();
        app = (UMApplication) RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        state = new DownloadState(app.getPathResolver(), app.getFilesDir().getPath());
        state.plistRequested = false;
        // The served base address; the broken-transfer test replaces it with a local server's
        // address before building its downloader.
        url = app.getString(ru.valvirel.discovery.R.string.url);
    }

    @After
    public void tearDown() {
        // Each test's downloader thread is stopped so it cannot keep working while the next test
        // sets up.
        if (downloader != null)
            downloader.interrupt();
    }

    /** A downloader whose free-space check looks at freeSpaceDir. */
    private IssueDownloader downloader(ProgressListener listener, File freeSpaceDir) {
        // Only the free-space directory varies between tests; the short-space test points it at a
        // folder that does not exist and then sees 0 MB free.
        ArchivePaths paths = new ArchivePaths(app.getFilesDir().getPath(), ext.getPath(), freeSpaceDir.getPath(),
                app.getCacheDir().getPath(), url);
        return downloader = new IssueDownloader(paths, listener, app.getNotifier(), app.getConnectivity(),
                app.getSearchIndex(), app.getPathResolver(), state);
    }

    /** "Weekly 1/2026" as the issueIndex-th issue of vendor 0, downloading into ext/slot. */
    private DownloadTask task(int slot, int issueIndex) {
        BookFolder folder = new BookFolder(new BookLocation("Nature Weekly", "weekly", ""),
                app.getFilesDir().getPath(), "Weekly 1/2026", "w2026-01", "1", null);
        new File(ext, "" + slot).mkdirs();
        DownloadTask task = new DownloadTask(folder, 0, issueIndex, folder.getPath() + "/" + slot);
        // Adding the task here is what queues it; a started downloader picks it up from this list.
        state.tasks.add(task);
        return task;
    }

    private void waitDone() {
        waitUntil("the queue done", () -> state.tasks.isEmpty());
    }

    @Test
    public void processQueueDropsCancelledTasksAndKeepsTheProtectedIndexOnItsTask() throws Exception {
        task(1, 0);
        DownloadTask kept = task(2, 1);
        task(3, 2);
        // All three tasks are cancelled, including the one the call below keeps.
        for (DownloadTask task : state.tasks)
            task.state = -1;
        put(new File(ext, "1/_issue.zip"), new byte[1]);
        // processQueue is private, so it is called through reflection with 1 as its int argument.
        Method processQueue = IssueDownloader.class.getDeclaredMethod("processQueue", int.class);
        processQueue.setAccessible(true);
        assertEquals(0, processQueue.invoke(downloader(recorder, ext), 1));
        // The task at queue index 1 stays although it is cancelled; the other two are dropped.
        assertEquals(asList(kept), state.tasks);
        // The dropped slot's partial download is deleted.
        assertFalse(new File(ext, "1/_issue.zip").exists());
        // Finished issues are recorded 1-based, so indices 0 and 2 give 1 and 3.
        assertEquals(asList(1, 3), state.finishedIssues);
        // (0 + 1) * 2000 + 0 + 1 = 2001 and (0 + 1) * 2000 + 2 + 1 = 2003, in queue order.
        assertEquals(asList("position 2001", "position 2003"), calls);
    }

    @Test
    public void aPartialDownloadIsCompletedWithRangeNotRestarted() throws IOException {
        byte[] zip = KioskTestSupport.served("/weekly/w2026-01/issue.zip");
        // The first half is kept under the partial file's name, _issue.zip.
        byte[] partial = Arrays.copyOf(zip, zip.length / 2);
        partial[10] ^= 1; // the first entry's local time: only a kept partial carries it
        put(new File(ext, "1/_issue.zip"), partial);
        // The expected whole carries the same flipped bit, so a match shows the kept half was
        // reused and only the rest was fetched.
        zip[10] ^= 1;
        File whole = new File(ext, "1/issue.zip");
        byte[][] unpacked = new byte[1][];
        // Copies issue.zip whenever a position is reported while the file exists.
        onPosition = p -> {
            try {
                if (whole.exists())
                    unpacked[0] = Files.readAllBytes(whole.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        task(1, 0);
        downloader(recorder, ext).start();
        waitDone();
        assertArrayEquals(zip, unpacked[0]);
        // A finished issue opens at page 1.
        assertEquals("1", FileUtils.readText(new File(ext, "1/pos.txt")).trim());
    }

    @Test
    public void aBrokenTransferKeepsItsPartialFileAndLetsGoOfIt() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tries.incrementAndGet();
            // Every reply sends 200 with length 0, meaning no length is given, writes 100 bytes
            // and then breaks off.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            throw new IOException("the line drops");
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        task(1, 0);
        downloader(recorder, ext).start();
        // Three tries show that the downloader tries again rather than stopping after the first
        // failure.
        waitUntil("three broken replies", () -> tries.get() >= 3);
        downloader.interrupt();
        // Waits up to 10 seconds for the thread to end before the file is checked.
        downloader.join(10000);
        server.stop(0);
        File partial = new File(ext, "1/_issue.zip");
        assertTrue(partial.exists());
        // No handle may stay open on the partial file once the thread has ended.
        assertEquals(0, KioskTestSupport.openHandles(partial));
    }

    @Test
    public void aCancelIsCaughtWhileFetchingAndWhileUnpacking() {
        // One running downloader serves both rounds.
        downloader(recorder, ext).start();
        for (int slot = 1; slot <= 2; slot++) {
            // Slot 1 is cancelled while fetching, before issue.zip exists, and slot 2 while
            // unpacking, once issue.zip is whole.
            boolean unpacking = slot == 2;
            File whole = new File(ext, slot + "/issue.zip");
            DownloadTask task = task(slot, 0);
            onPosition = p -> {
                // Cancels at the first reported position of the chosen phase.
                if (whole.exists() == unpacking)
                    task.state = -1;
            };
            waitDone();
            // A cancelled slot is left empty.
            assertEquals(asList(), asList(new File(ext, "" + slot).list()));
        }
        // Both tasks have issue index 0, so 1 is recorded twice.
        assertEquals(asList(1, 1), state.finishedIssues);
    }

    @Test
    public void shortSpaceStopsFetchAndUnpackWithANotice() throws IOException {
        DownloadTask unpack = task(1, 0);
        // 3 << 20 is 3145728 bytes, 3 MB, and the file is already whole, so this task goes
        // straight to unpacking.
        try (RandomAccessFile zip = new RandomAccessFile(new File(ext, "1/issue.zip"), "rw")) {
            zip.setLength(3 << 20);
        }
        // Free space is read in a folder that does not exist, and the listener is the app's
        // StatusReporter, so reports become notices.
        downloader(app.getNotifier(), new File(ext, "none")).start();
        // Need 3 MB comes from the zip's size; free is 0 MB.
        waitUntil("the unpack notice", () -> notices().contains("Not enough space: need 3 MB, free 0 MB"));
        assertFalse(new File(ext, "1/issue").exists());
        // Cancelling the stalled unpack lets the queue move on to the fetch task.
        unpack.state = -1;
        task(2, 1);
        // The fetch shortfall rounds down to 0 MB, and equals also shows that the unpack notice is
        // gone.
        waitUntil("the fetch notice", () -> notices().equals(asList("Not enough space: need 0 MB, free 0 MB")));
        // A length of 0 holds whether the partial file is empty or absent.
        assertEquals(0, new File(ext, "2/_issue.zip").length());
    }

    @Test
    public void aNegativeCallbackStopsTheUnpack() throws IOException {
        File zip = new File(ext, "big.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("big.txt"));
            out.write(new byte[200000]);
        }
        // The callback returns -5 for every fraction, and unzip stops and returns that value.
        assertEquals(-5, FileUtils.unzip(zip, ext.getPath(), 3, fraction -> -5));
        // Shorter than 200000 bytes covers both a cut-short file and a missing one, whose length
        // reads as 0.
        assertTrue(new File(ext, "big.txt").length() < 200000);
    }
}
