/*
 * Runs a background thread that loops until it is interrupted. In each pass it sweeps cancelled
 * download tasks, refreshes the archive plist when asked, downloads and unpacks the first queued
 * issue, installs the first queued info archive and fetches the banner zip. All coordination goes
 * through the shared DownloadState: flags such as rebuildIndex, plistRequested and bannerLoading
 * request work, and a task state of -1 marks a cancellation that processQueue handles between
 * steps. Progress positions pack the issue number plus the vendor number times 2000, and
 * StatusReporter receives the labels of issues that are finished or removed.
 */
package ru.valvirel.umkiosk.archive;

import plist.PlistParseException;
import plist.PlistReader;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import ru.valvirel.umkiosk.DownloadTask;
import ru.valvirel.umkiosk.ProgressListener;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.service.BillingChecker;
import ru.valvirel.umkiosk.service.PathResolver;
import ru.valvirel.umkiosk.service.StatusReporter;
import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.library.BookLocation;
import ru.valvirel.umkiosk.search.SearchIndex;

/**
 * Runs as its own thread. It stops only when an InterruptedException reaches run, which usually
 * comes from one of the sleep calls after the thread is interrupted.
 */
public class IssueDownloader extends Thread {

    /**
     * Only stores the collaborators. The work begins when the thread's run method executes.
     */
    public IssueDownloader(ArchivePaths paths, ProgressListener progress,
                           StatusReporter statusReporter, BillingChecker connectivity,
                           SearchIndex searchIndex, PathResolver pathResolver,
                           DownloadState state) {
        this.paths = paths;
        this.progress = progress;
        this.statusReporter = statusReporter;
        this.connectivity = connectivity;
        this.searchIndex = searchIndex;
        this.pathResolver = pathResolver;
        this.state = state;

    }

    // Removes tasks marked with state -1 (except the one at skip) and returns the shifted skip index
    private int processQueue(int skip) {
        int skipIndex = skip;
        for (int i = 0; i < state.tasks.size(); i++) {
            if (i != skipIndex) {
                DownloadTask task = state.tasks.get(i);
                if (task.state == -1) {
                    // The issue folder is found from the last path segment under the external dir.
                    // For example, a path ending in "/17" maps to externalDir + "/17". A path
                    // without a slash is used as the folder itself.
                    int slashPos = task.path.lastIndexOf('/');
                    String issueDir = task.path;
                    if (slashPos >= 0) {
                        String name = task.path.substring(slashPos + 1);
                        issueDir = paths.getExternalDir() + "/" + name;
                    }
                    // The partial archive, the finished archive and the unpacked folder are all
                    // deleted, so a cancelled issue leaves nothing on disk.
                    FileUtils.deleteRecursively(new File(issueDir + "/_issue.zip"));
                    FileUtils.deleteRecursively(new File(issueDir + "/issue.zip"));
                    FileUtils.deleteRecursively(new File(issueDir + "/issue"));
                    int issueNumber = task.issueIndex + 1;
                    int vendorNumber = task.vendorIndex + 1;

                    // Numbers are stored 1-based, matching the values packed into the progress
                    // position just below.
                    state.finishedIssues.add(issueNumber);
                    state.finishedVendors.add(vendorNumber);

                    // The position packs both indices as (issueIndex + 1) + (vendorIndex + 1) *
                    // 2000. For example, issueIndex 4 and vendorIndex 0 give 2005. The two parts
                    // stay separable only while issueIndex + 1 is below 2000.
                    progress.setProgressPosition(issueNumber + vendorNumber * 2000);
                    statusReporter.reportIssueDone(task.folder.getLabel());

                    // Removing shifts every later entry down one place. The i-- at the end of the
                    // block makes the next iteration look again at the same slot.
                    state.tasks.remove(i);

                    // A negative skipIndex protects no entry. Otherwise it shifts down only when an
                    // entry before it is removed, so it keeps naming the same task.
                    if (skipIndex >= 0) {
                        if (skipIndex > i) {
                            skipIndex--;
                        }
                    }
                    i--;
                }
            }
        }
        return skipIndex;
    }

    private void updateArchive() {
        // Cleared before the download so readers see no ready plist while the file is being
        // replaced. It is set again only after a successful rename.
        state.plistReady = false;
        File tmpFile = paths.getCachedArchivePlistFile();
        try {
            // Downloads go to a temporary cached file first, so a failed transfer never touches
            // the current archive plist.
            FileUtils.downloadFile(paths.getArchiveUrl(), tmpFile);
        } catch (Exception e) {
            Log.w("umkiosk", "Error downloading archive.plist: " + e.getMessage());
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Log.w("umkiosk", "Unable to delete _archive.plist");
                }
                // The request is dropped on failure only once the library is ready. Otherwise
                // plistRequested stays set and a later pass in run tries again.
                if (state.libraryReady)
                    state.plistRequested = false;
                return;
            }
        }
        if (tmpFile.exists()) {
            File plistFile = paths.getArchivePlistFile();
            if (plistFile.exists()) {
                // If the old file cannot be deleted, the method returns with plistRequested still
                // set, so the swap is retried on a later call.
                if (!plistFile.delete()) {
                    Log.w("umkiosk", "Unable to delete old archive.plist");
                    return;
                }
            }
            // Success is recorded only when the rename works, by stamping plistTime and setting
            // plistReady. A failed rename leaves the request pending.
            if (tmpFile.renameTo(plistFile)) {
                state.plistTime = System.currentTimeMillis();
                state.plistRequested = false;
                state.plistReady = true;
            } else
                Log.w("umkiosk", "Unable to move _archive.plist");
        }
    }

    private void loadContentFile(BookFolder publication) {
        // Looks up the issue's info content text through the path resolver. It is indexed with a
        // null page when the file exists, and nothing happens when it is missing.
        String path = pathResolver.resolvePath(publication.getInfoPath(), "content", ".txt");

        File cacheFile = new File(path);
        if (cacheFile.exists()) {
            searchIndex.indexPage(publication, cacheFile, null);
        }
    }

    private void loadContentList(BookFolder publication, String path) {
        boolean hasPages = false;
        // Earlier entries for this publication are cleared through deleteIssueEntries before the
        // page folders are read again.
        searchIndex.deleteIssueEntries(publication, 1);
        // path must be an existing directory, because listFiles returns null otherwise. Both
        // callers reach this point only after the issue folder exists or has just been unpacked.
        File[] dirs = new File(path).listFiles(File::isDirectory);
        for (File dir : dirs) {
            String cachePath = pathResolver.resolvePath(dir.getAbsolutePath(), "content", ".txt");
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                try {
                    // The first two characters of the folder name give the page number, so "07x"
                    // gives 7. Shorter or non-numeric names are skipped by the empty catch.
                    int page = Integer.parseInt(dir.getName().substring(0, 2));
                    searchIndex.indexPage(publication, cacheFile, page);
                    hasPages = true;
                } catch (Throwable t) {
                }
            }
        }
        // The second cleanup runs only if at least one page folder was indexed.
        if (hasPages) {
            searchIndex.deleteIssueEntries(publication, 2);
        }
    }

    private void downloadBanner() {
        state.bannerReady = false;
        // The banner uses two slots so the one in use stays whole while the other is replaced.
        int slot = 0;
        // Downloads alternate between slots 1 and 2, so the slot named by bannerSlot is left
        // untouched while the other is rebuilt.
        if (state.bannerSlot == 1) {
            slot = 2;
        } else
            slot = 1;
        File dir = new File(paths.getFilesDir() + "/" + slot);
        // The target slot is wiped and recreated, so no leftovers from an older banner remain.
        FileUtils.deleteRecursively(dir);
        if (!dir.mkdirs()) {
            Log.w("umkiosk", "Failed to create directories");
        }
        try {
                // The Android zip name is fetched from the base URL but saved under an
                // underscore-prefixed commercial zip name. It takes its final name only after
                // unpacking succeeds.
                FileUtils.downloadFile(new URL(paths.getBaseUrl() + "/" + paths.getCommercialAndroidZipName()), new File(paths.getFilesDir() + "/" + slot + "/_" + paths.getCommercialZipName()));
        } catch (Exception e) {
            // bannerLoading is cleared only when a partial file was found and removed. When no
            // file exists, the flag stays set and run retries on its next pass.
            File tmpFile = new File(paths.getFilesDir() + "/" + slot + "/_" + paths.getCommercialZipName());
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Log.w("umkiosk", "File delete failed");
                }
                state.bannerLoading=false;
                return;
            }
        }
        File tmpFile = new File(paths.getFilesDir() + "/" + slot + "/_" + paths.getCommercialZipName());
        if (tmpFile.exists()) {
            try {
                // A negative result from unzip means failure. The whole slot is then removed so no
                // half-unpacked banner is left behind.
                if (FileUtils.unzip(tmpFile, paths.getFilesDir() + "/" + slot, 0, null) < 0) { // error
                    try {
                        FileUtils.deleteRecursively(new File(paths.getFilesDir() + "/" + slot));
                    } catch (Exception e) {
                    }
                    state.bannerLoading=false;
                    return;
                }
            } catch (Exception e) {
                try {
                    FileUtils.deleteRecursively(new File(paths.getFilesDir() + "/" + slot));
                } catch (Exception e1) {
                }
                state.bannerLoading=false;
                return;
            }

            File newZipFile = new File(paths.getFilesDir() + "/" + slot + "/" + paths.getCommercialZipName());
            if (newZipFile.exists()) {
                if (!newZipFile.delete()) {
                    Log.w("umkiosk", "File delete failed");
                }
            }
            // After the rename, nextBannerSlot tells readers which slot now holds the fresh
            // banner. bannerSlot itself is not changed here.
            if (!tmpFile.renameTo(newZipFile)) {
                Log.w("umkiosk", "File rename failed");
            }
            state.bannerTime = System.currentTimeMillis();
            state.nextBannerSlot = slot;
            state.bannerLoading = false;
            state.bannerReady = true;

        }
    }

    private void downloadIssueQueue() {
        // Only the head of the queue is worked on. current holds its index, which moves when
        // processQueue removes earlier cancelled entries.
        DownloadTask task = state.tasks.get(0);
        int current = 0;

        int position = 0;
        int slashPos = task.path.lastIndexOf('/');
        File spaceDir = null;
        // path is the local issue folder, which holds _issue.zip, issue.zip and the unpacked issue
        // folder. folderPath is used later to build the download URL.
        String path = task.path;
        String folderPath = task.path;
        // Without a slash the files dir is used for the free-space check. With one, a null
        // external files dir leaves spaceDir null.
        if (slashPos < 0) {
            spaceDir = new File(paths.getFilesDir());
        } else {
            folderPath = task.path.substring(0, slashPos);
            String name = task.path.substring(slashPos + 1);
            path = paths.getExternalDir() + "/" + name;
            if (paths.getExternalFilesDir() != null) {
                spaceDir = new File(paths.getExternalFilesDir());
            }
                
        }
        // The unpacked folder and the pos.txt marker are always removed first, so a half-finished
        // earlier unpack is never reused.
        FileUtils.deleteRecursively(new File(path + "/issue"));
        FileUtils.deleteRecursively(new File(path + "/pos.txt"));
        // A complete issue.zip from an earlier pass skips the download, and any stray partial file
        // is discarded.
        if (new File(path + "/issue.zip").exists()) {
            FileUtils.deleteRecursively(new File(path + "/_issue.zip"));
        } else {
            File tmpFile = new File(path + "/_issue.zip");
            int len = 0;
            if (tmpFile.exists()) {
                // The size of an existing partial file becomes the resume offset. If the cast to
                // int yields a negative value, the file is deleted and the download starts from
                // zero.
                len = (int) tmpFile.length();
                if (len < 0) {
                    len = 0;
                    if (!tmpFile.delete()) {
                        Log.w("umkiosk", "File delete failed");
                    }
                }
            }
            if (!tmpFile.exists() && len == 0) {
                try {
                    if (!tmpFile.createNewFile()) {
                        Log.w("umkiosk", "File creation failed");
                    }
                } catch (Exception e) {
                }
            }
            // Without connectivity the pass ends here and the partial file is kept for a later
            // pass.
            if (!connectivity.isAvailable())
                return;

            int total = 0;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // The files-dir prefix and the last segment are stripped to give the remote
                // folder. For example, filesDir "/f" and folderPath "/f/mag/42/v1" give "/mag/42"
                // and the URL base + "/mag/42/issue.zip". Uri.encode keeps the slashes.
                String magPath = folderPath.substring(paths.getFilesDir().length());
                magPath = magPath.substring(0, magPath.lastIndexOf('/'));
                URL url = new URL(paths.getBaseUrl() + Uri.encode(magPath, "/") + "/issue.zip");
                URLConnection conn = url.openConnection();
                if (len > 0) {
                    // resume a partial download
                    conn.setRequestProperty("Range", "bytes=" + len + "-");
                }
                conn.connect();
                int lengthOfFile = conn.getContentLength();

                float free;
                if (spaceDir == null)
                    free = 0;
                else
                    free = spaceDir.getFreeSpace();
                // Room is needed for the bytes still to fetch plus 1.15 times the archive for
                // unpacking. A resumed reply's length is only the bytes still to fetch, so 100 MB
                // with 40 MB already on disk needs 60 + 115 = 175 MB. A null spaceDir counts as
                // zero free space, so the check then always fails.
                if ((float) lengthOfFile + (lengthOfFile + len) * 1.15f > free) {
                    if (task.state != -1) {
                        // The shortfall and the free space are reported in whole MiB, truncated by
                        // the int cast, together with the 1-based vendor and issue numbers.
                        progress.reportIssueProgress(task.folder.getLocation().getLabel(), task.folder.getLabel(), (int) (((float) lengthOfFile + (lengthOfFile + len) * 1.15f - free) / (1024f * 1024f)), (int) (free / (1024f * 1024f)), task.vendorIndex + 1, task.issueIndex + 1);
                    }
                    return;
                }
                position = task.issueIndex;
                // The same packing used by processQueue. For example, vendorIndex 1 and issueIndex
                // 2 give 2 * 2000 + 3 = 4003.
                position = (task.vendorIndex + 1) * 2000 + position + 1;
                progress.setProgressPosition(position);
                // A fresh download opens a new stream from the URL. A resume reads from the
                // connection that carries the Range header, and its output file is opened in
                // append mode.
                if (len == 0)
                    input = new BufferedInputStream(url.openStream(), 8 * 6144);
                else
                    input = new BufferedInputStream(conn.getInputStream(), 8 * 6144);
                if (len == 0)
                    output = new FileOutputStream(path + "/_issue.zip");
                else
                    output = new FileOutputStream(path + "/_issue.zip", true);

                byte data[] = new byte[8 * 6144];
                total = len;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The queue is swept after every chunk so a cancellation stops the transfer at
                    // once. current keeps following this task's index as earlier entries
                    // are removed.
                    current = processQueue(current);
                    // After the sweep, current names this task again. If the task itself is now
                    // cancelled, its files are closed and deleted and the method returns.
                    DownloadTask queued = state.tasks.get(current);
                    if (queued.state == -1) {
                        int issueNumber = queued.issueIndex + 1;
                        int vendorNumber = queued.vendorIndex + 1;

                        state.finishedIssues.add(issueNumber);
                        state.finishedVendors.add(vendorNumber);

                        progress.setProgressPosition(issueNumber + vendorNumber * 2000);
                        statusReporter.reportIssueDone(queued.folder.getLabel());

                        state.tasks.remove(current);

                        try {
                            output.flush();
                            output.close();
                            input.close();
                        } catch (Exception e) {
                        }

                        FileUtils.deleteRecursively(new File(path + "/_issue.zip"));
                        FileUtils.deleteRecursively(new File(path + "/issue.zip"));
                        FileUtils.deleteRecursively(new File(path + "/issue"));
                        return;
                    }
                    // writing data to file
                    output.write(data, 0, count);
                    // The download phase fills 1 to 79 percent. For example, 50 of 100 MB gives 50
                    // * 80 / 100 + 1 = 41. The long multiply keeps total * 80 from overflowing
                    // int.
                    int percent = (int) (total * 80l / (lengthOfFile + len)) + 1;
                    if (percent > 79)
                        percent = 79;
                    task.progress = percent;
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                // 80 marks the end of the download. Unpacking later uses 81 to 100.
                task.progress = 80;
            } catch (Exception e1) {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception e) {
                }
                // A failed transfer keeps its partial file for a later pass.
                File tmpFile1 = new File(path + "/_issue.zip");
                if (tmpFile1.exists()) {
                    return;
                }
            }
        }

        // In background mode a zero page-progress report is sent before unpacking starts.
        if (!state.foreground)
            progress.reportPageProgress(task, 0, 0);

        FileUtils.deleteRecursively(new File(path + "/issue"));
        File tmpFile = new File(path + "/_issue.zip");
        File zipFile = new File(path + "/issue.zip");
        if (tmpFile.exists() || zipFile.exists()) {
            // When both files exist, the freshly downloaded temp file replaces the older
            // issue.zip. When only the temp file exists, it is renamed.
            if (tmpFile.exists() && zipFile.exists()) {
                if (!zipFile.delete()) {
                    Log.w("umkiosk", "File delete failed");
                }
            }
            if (!zipFile.exists()) {
                if (!tmpFile.renameTo(zipFile)) {
                    Log.w("umkiosk", "File rename failed");
                }
            }
            int lengthOfFile = (int) zipFile.length();
            float free;
            if (spaceDir == null)
                free = 0;
            else
                free = spaceDir.getFreeSpace();
            // Unpacking needs 1.15 times the archive size in free space. When space is short, the
            // shortfall and the free space are passed as negated MiB values, and the archive is
            // kept.
            if (lengthOfFile * 1.15f > free) {
                if (task.state != -1) {
                    progress.reportPageProgress(task, -(int) ((lengthOfFile * 1.15f - free) / (1024f * 1024f)), -(int) (free / (1024f * 1024f)));
                }
            } else {
                position = task.issueIndex;
                position = (task.vendorIndex + 1) * 2000 + position + 1;
                progress.setProgressPosition(position);
                try {
                    sleep(500);
                    final int finalCurrent = current;

                    // a negative result -n-1 means the task at index n was cancelled during unpacking
                    int n = FileUtils.unzip(zipFile, path, current + 1, fraction -> {
                        int index = processQueue(finalCurrent);
                        int p = 81 + (int) (fraction * 20);
                        if (p < 81) {
                            p = 81;
                        }
                        if (p > 100) {
                            p = 100;
                        }
                        state.tasks.get(index).progress = p;
                        DownloadTask queued = state.tasks.get(index);
                        if (queued.state == -1)
                            return -index - 1;
                        return (finalCurrent + 1);
                    });
                    // On success current is restored from the result, pos.txt is written with "1",
                    // and the unpacked pages are indexed for search.
                    if (n >= 0) {
                        current = n - 1;
                        FileUtils.writeText(path + "/pos.txt", "1");
                        loadContentList(task.folder, path + "/issue");
                    } else {
                        // On a cancellation the unpacked folder and the archive are removed. The
                        // cancelled task is marked finished and dropped, except when free space
                        // now falls short, in which case it is reported and left queued.
                        current = -n - 1;
                        try {
                            FileUtils.deleteRecursively(new File(path + "/issue"));
                            FileUtils.deleteRecursively(zipFile);
                            DownloadTask queued = state.tasks.get(current);
                            int issueNumber = queued.issueIndex + 1;
                            int vendorNumber = queued.vendorIndex + 1;
                            if (spaceDir == null)
                                free = 0;
                            else
                                free = spaceDir.getFreeSpace();
                            if (lengthOfFile * 1.15f > free) {
                                if (queued.state != -1) {
                                    progress.reportPageProgress(queued, -(int) ((lengthOfFile * 1.15f - free) / (1024f * 1024f)), -(int) (free / (1024f * 1024f)));
                                }
                                return;
                            }
                            progress.setProgressPosition(issueNumber + vendorNumber * 2000);
                            state.finishedIssues.add(issueNumber);
                            state.finishedVendors.add(vendorNumber);
                            statusReporter.reportIssueDone(queued.folder.getLabel());

                            state.tasks.remove(current);
                            return;
                        } catch (Exception e) {
                            FileUtils.deleteRecursively(new File(path + "/issue"));
                        }
                    }
                } catch (Exception e1) {
                    // Re-setting the interrupt flag makes the next sleep in run throw, which ends
                    // the thread loop.
                    if (e1 instanceof InterruptedException)
                        interrupt();
                    FileUtils.deleteRecursively(new File(path + "/issue"));
                }

                // The archive is deleted whether unpacking worked or failed. Only the unpacked
                // folder is kept.
                FileUtils.deleteRecursively(zipFile);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // Kept for the run loop, which stops on it.
                    interrupt();
                }

                int issueNumber = task.issueIndex + 1;
                int vendorNumber = task.vendorIndex + 1;

                // The background path sends the vendor and issue numbers negated, while the
                // foreground path only moves the packed progress position.
                if (!state.foreground)
                    progress.reportIssueProgress(task.folder.getLocation().getLabel(), task.folder.getLabel(), 0, 0, -vendorNumber, -issueNumber);
                else
                    progress.setProgressPosition(issueNumber + vendorNumber * 2000);

                state.finishedIssues.add(issueNumber);
                state.finishedVendors.add(vendorNumber);

                statusReporter.reportIssueRemoved(task.folder.getLabel());

                // The task leaves the queue at index current, the index updated by the download
                // sweeps and the unpack result.
                state.tasks.remove(current);
            }
        }
    }

    private void installInfoArchive() {
        // Works on the head of infoQueue. The entry is removed only after a downloaded archive has
        // been processed, so a failed download is retried on a later pass.
        BookFolder issue = state.infoQueue.get(0);
        // Any older info folder and temp archive are cleared, so an unpack never mixes with stale
        // files.
        FileUtils.deleteRecursively(new File(issue.getInfoPath()));
        File infoTmpFile = new File(issue.getInfoZipTempPath());
        FileUtils.deleteRecursively(infoTmpFile);

        try {
                // The remote folder is derived as in downloadIssueQueue: the files-dir prefix and
                // the last segment of the issue path are stripped, and info.zip is appended.
                String magPath = issue.getPath().substring(paths.getFilesDir().length());
                int slashPos = magPath.lastIndexOf('/');
                magPath = magPath.substring(0, slashPos);
                URL url = new URL(paths.getBaseUrl() + Uri.encode(magPath, "/") + "/info.zip");
                FileUtils.downloadFile(url, infoTmpFile);
        } catch (Exception e) {
            FileUtils.deleteRecursively(infoTmpFile);
            return;
        }

        if (infoTmpFile.exists()) {
            File infoZipFile = new File(issue.getInfoZipPath());
            FileUtils.deleteRecursively(infoZipFile);
            if (!infoTmpFile.renameTo(infoZipFile)) {
                Log.w("umkiosk", "File rename failed");
            }
            try {
                // A negative unzip result or an exception removes the info folder. Only a clean
                // unpack leads to indexing its content file.
                if (FileUtils.unzip(infoZipFile, issue.getPath(), 0, null) < 0) { // error
                    FileUtils.deleteRecursively(new File(issue.getInfoPath()));
                } else {
                    loadContentFile(issue);
                }
            } catch (Exception e1) {
                FileUtils.deleteRecursively(new File(issue.getInfoPath()));
            }
            // The zip is deleted in every outcome once the temp file existed, and then the queue
            // entry is popped.
            FileUtils.deleteRecursively(infoZipFile);
            state.infoQueue.remove(0);
        }
    }

    private void syncVendors() {
        // The flag is cleared and the index emptied before reading. A parse or I/O failure
        // therefore leaves an empty index until rebuildIndex is set again.
        state.rebuildIndex = false;
        searchIndex.clear();
        try {
            // The archive XML is read as a plist whose "vendors" key holds one map per vendor,
            // each with its own "issues" list.
            Map<String, Object> map = PlistReader.read(paths.getArchiveXmlFile());
            @SuppressWarnings("unchecked")
            ArrayList<Map<String, Object>> vendors = (ArrayList<Map<String, Object>>) map.get("vendors");
            ArrayList<BookLocation> locations = new ArrayList<BookLocation>();
            if (vendors != null) {
                for (Map<String, Object> vendor : vendors) {
                    String vendorName = (String) pathResolver.localize(vendor, "name");
                    String vendorPath = (String) vendor.get("path");
                    File vendorDir = new File(paths.getFilesDir(), vendorPath);
                    // The vendor folder under the files dir is created even when the vendor has no
                    // issues.
                    vendorDir.mkdirs();
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) vendor.get("issues");
                    // A vendor without issues has nothing to index.
                    if (items.isEmpty())
                        continue;
                    Map<String, Object> firstIssue = items.get(0);
                    String path = (String) firstIssue.get("path");
                    String version = (String) firstIssue.get("version");
                    File versionDir = new File(new File(vendorDir, path), version);
                    // The location's version folder is built from the first issue's path and
                    // version, as vendorDir/path/version.
                    BookLocation location = new BookLocation(vendorName, vendorPath, versionDir.getPath());
                    locations.add(location);
                    for (Map<String, Object> item : items) {
                        String name = (String) pathResolver.localize(item, "name");
                        path = (String) item.get("path");
                        version = (String) item.get("version");
                        String id = (String) item.get("pid");
                        if (id != null) {
                            // A non-empty pid is lowercased and prefixed with "I". For example,
                            // "AB12" becomes "Iab12". A null or empty pid is passed on unchanged.
                            id = id.toLowerCase();

                        }
                        if (id != null && id.length() > 0) {
                            id = "I" + id;
                        }
                        BookFolder folder = new BookFolder(location, paths.getFilesDir(), name, path, version, id);
                        String publicationPath = folder.getPath();
                        // A positive number in the issue link file redirects the issue to
                        // externalDir + "/" + number, the same layout downloadIssueQueue uses for
                        // external issues.
                        int number = FileUtils.readFirstInt(new File(folder.getIssueLinkPath()));
                        if (number > 0) {
                            publicationPath = (paths.getExternalDir() + "/" + number);
                        }
                        File contentDir = new File(publicationPath, "issue");
                        // An unpacked issue folder is indexed per page. Otherwise only the info
                        // content file is indexed.
                        if (contentDir.exists()) {
                            loadContentList(folder, contentDir.getAbsolutePath());
                        } else {
                            loadContentFile(folder);
                        }
                    }
                }
            }
        } catch (PlistParseException e1) {
            Log.e("umkiosk", e1.getMessage());
        } catch (IOException e1) {
            Log.e("umkiosk", e1.getMessage());
        }
        // The locale is set after the rebuild, even when reading the plist failed.
        searchIndex.setLocale(pathResolver.getLocale());
    }


    @Override
    public void run() {

        // onStart and onStop bracket the whole lifetime of the loop.
        progress.onStart();
        try {
            while (true) {
                if (state.rebuildIndex) {
                    syncVendors();
                }
                // skip starts at -1 and processQueue returns a negative value unchanged. Every
                // sweep therefore checks all tasks and protects none.
                int skip = -1;
                skip = processQueue(skip);
                // Paces the loop. It is also the usual point where an interrupt ends the thread.
                sleep(500);
                // Sweeps run between every step, so a cancellation is acted on before the next
                // longer operation begins.
                skip = processQueue(skip);

                // The plist request is checked three times per pass, so it is served between each
                // of the longer download steps.
                if (state.plistRequested) {
                    updateArchive();
                }
                skip = processQueue(skip);
                if (state.tasks.size() > 0) {
                    downloadIssueQueue();
                }
                skip = processQueue(skip);
                if (state.plistRequested) {
                    updateArchive();
                }

                skip = processQueue(skip);

                if (state.infoQueue.size() > 0) {
                    installInfoArchive();
                }
                skip = processQueue(skip);
                if (state.plistRequested) {
                    updateArchive();
                }
                skip = processQueue(skip);

                if (state.bannerLoading) {
                    downloadBanner();
                }
            }
        } catch (InterruptedException e) {
            progress.onStop();
        }
    }

    /**
     * Shared with other threads that queue tasks, set flags and read the ready state. Volatile
     * makes each read see the current reference.
     */
    private volatile DownloadState state;

    private final ProgressListener progress;
    private final BillingChecker connectivity;
    private final StatusReporter statusReporter;

    private final ArchivePaths paths;
    private final SearchIndex searchIndex;

    private final PathResolver pathResolver;
}
