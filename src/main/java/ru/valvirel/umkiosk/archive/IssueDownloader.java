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
 * This worker thread loops over the work flags and queues in DownloadState until interrupted.
 */
public class IssueDownloader extends Thread {

    public IssueDownloader(ArchivePaths paths, ProgressListener progress,
                           StatusReporter statusReporter, BillingChecker connectivity,
                           SearchIndex contentLoader, PathResolver pathResolver,
                           DownloadState state) {
        this.paths = paths;
        this.progress = progress;
        this.statusReporter = statusReporter;
        this.connectivity = connectivity;
        this.contentLoader = contentLoader;
        this.pathResolver = pathResolver;
        this.state = state;

    }

    // Removes tasks marked with state -1 (except the one at skip) and returns the shifted skip index
    private int processQueue(int skip) {
        int skip2 = skip;
        for (int i = 0; i < state.tasks.size(); i++) {
            if (i != skip2) {
                DownloadTask task = state.tasks.get(i);
                if (task.state == -1) {
                    // A path containing a slash is relocated under the external dir by its last
                    // segment. A path without one is used as it is.
                    int slashPos = task.path.lastIndexOf('/');
                    String path2 = task.path;
                    if (slashPos >= 0) {
                        String name = task.path.substring(slashPos + 1);
                        path2 = paths.getExternalDir() + "/" + name;
                    }
                    FileUtils.deleteRecursively(new File(path2 + "/_issue.zip"));
                    FileUtils.deleteRecursively(new File(path2 + "/issue.zip"));
                    FileUtils.deleteRecursively(new File(path2 + "/issue"));
                    int pageIndex = task.issueIndex + 1;
                    int issueIndex = task.vendorIndex + 1;

                    state.finishedIssues.add(pageIndex);
                    state.finishedVendors.add(issueIndex);

                    // The position packs both indices as (pageIndex + 1) + (issueIndex + 1) *
                    // 2000. For example, pageIndex 4 and issueIndex 0 give 2005. The two parts
                    // stay separable only while pageIndex + 1 is below 2000.
                    progress.setProgressPosition(pageIndex + issueIndex * 2000);
                    statusReporter.reportIssueDone(task.folder.getLabel());

                    state.tasks.remove(i);

                    // A negative skip2 protects no entry. Otherwise it shifts down only when an
                    // entry before it is removed, so it keeps naming the same task.
                    if (skip2 >= 0) {
                        if (skip2 > i) {
                            skip2--;
                        }
                    }
                    // Stepping back re-examines the entry that slid into the removed slot.
                    i--;
                }
            }
        }
        return skip2;
    }

    private void updateArchive() {
        state.plistReady = false;
        File tmpFile = paths.getCachedArchivePlistFile();
        try {
            FileUtils.downloadFile(paths.getArchiveUrl(), tmpFile);
        } catch (Exception e) {
            Log.w("umkiosk", "Error downloading archive.plist: " + e.getMessage());
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Log.w("umkiosk", "Unable to delete _archive.plist");
                }
                // The ready flag is cleared only when a copy was downloaded before, so otherwise
                // the refresh is retried next pass.
                if (state.libraryReady)
                    state.plistRequested = false;
                return;
            }
        }
        if (tmpFile.exists()) {
            File plistFile = paths.getArchivePlistFile();
            // The old file is removed before the rename, and an undeletable old copy leaves the
            // temp file for a later attempt.
            if (plistFile.exists()) {
                if (!plistFile.delete()) {
                    Log.w("umkiosk", "Unable to delete old archive.plist");
                    return;
                }
            }
            if (tmpFile.renameTo(plistFile)) {
                state.plistTime = System.currentTimeMillis();
                state.plistRequested = false;
                state.plistReady = true;
            } else
                Log.w("umkiosk", "Unable to move _archive.plist");
        }
    }

    private void loadContentFile(BookFolder publication) {
        String path = pathResolver.resolvePath(publication.getInfoPath(), "content", ".txt");

        File cacheFile = new File(path);
        if (cacheFile.exists()) {
            contentLoader.indexPage(publication, cacheFile, null);
        }
    }

    private void loadContentList(BookFolder publication, String path) {
        boolean hasIssues = false;
        contentLoader.deleteIssueEntries(publication, 1);
        File[] dirs = new File(path).listFiles(File::isDirectory);
        for (File dir : dirs) {
            String cachePath = pathResolver.resolvePath(dir.getAbsolutePath(), "content", ".txt");
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                try {
                    // The first two characters of the folder name give the issue number, so "07x"
                    // gives 7. Shorter or non-numeric names are skipped by the empty catch.
                    int issue = Integer.parseInt(dir.getName().substring(0, 2));
                    contentLoader.indexPage(publication, cacheFile, issue);
                    hasIssues = true;
                } catch (Throwable t) {
                }
            }
        }
        // The second cleanup runs only if at least one issue folder was indexed.
        if (hasIssues) {
            contentLoader.deleteIssueEntries(publication, 2);
        }
    }

    private void downloadIssue() {
        state.bannerReady = false;
        int i = 0;
        // Downloads alternate between slots 1 and 2, so the slot named by bannerSlot is left
        // untouched while the other is rebuilt.
        if (state.bannerSlot == 1) {
            i = 2;
        } else
            i = 1;
        File dir = new File(paths.getFilesDir() + "/" + (i));
        FileUtils.deleteRecursively(dir);
        if (!dir.mkdirs()) {
            Log.w("umkiosk", "Failed to create directories");
        }
        try {
                FileUtils.downloadFile(new URL(paths.getBaseUrl() + "/" + paths.getCommercialAndroidZipName()), new File(paths.getFilesDir() + "/" + (i) + "/_" + paths.getCommercialZipName()));
        } catch (Exception e) {
            // The loading flag is cleared only when a partial file existed. Otherwise it stays set
            // and the download is retried on the next pass.
            File tmpFile = new File(paths.getFilesDir() + "/" + (i) + "/_" + paths.getCommercialZipName());
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Log.w("umkiosk", "File delete failed");
                }
                state.bannerLoading=false;
                return;
            }
        }
        File tmpFile = new File(paths.getFilesDir() + "/" + (i) + "/_" + paths.getCommercialZipName());
        if (tmpFile.exists()) {
            try {
                // A negative result from unzip means failure, and the whole slot is removed.
                if (FileUtils.unzip(tmpFile, paths.getFilesDir() + "/" + (i), 0, null) < 0) { // error
                    try {
                        FileUtils.deleteRecursively(new File(paths.getFilesDir() + "/" + (i)));
                    } catch (Exception e) {
                    }
                    state.bannerLoading=false;
                    return;
                }
            } catch (Exception e) {
                try {
                    FileUtils.deleteRecursively(new File(paths.getFilesDir() + "/" + (i)));
                } catch (Exception e1) {
                }
                state.bannerLoading=false;
                return;
            }

            File newZipFile = new File(paths.getFilesDir() + "/" + (i) + "/" + paths.getCommercialZipName());
            if (newZipFile.exists()) {
                if (!newZipFile.delete()) {
                    Log.w("umkiosk", "File delete failed");
                }
            }
            if (!tmpFile.renameTo(newZipFile)) {
                Log.w("umkiosk", "File rename failed");
            }
            state.bannerTime = System.currentTimeMillis();
            // progress records which slot now holds the unpacked copy.
            state.nextBannerSlot = i;
            state.bannerLoading = false;
            state.bannerReady = true;

        }
    }

    private void downloadIssueQueue() {
        DownloadTask task = state.tasks.get(0);
        int errShift = 0;

        int pos = 0;
        int slashPos = task.path.lastIndexOf('/');
        File prefsDir = null;
        String path = task.path;
        String path1 = task.path;
        // Without a slash the files dir is used for the free-space check. With one, a null
        // external files dir leaves prefsDir null.
        if (slashPos < 0) {
            prefsDir = new File(paths.getFilesDir());
        } else {
            path1 = task.path.substring(0, slashPos);
            String name = task.path.substring(slashPos + 1);
            path = paths.getExternalDir() + "/" + name;
            if (paths.getExternalFilesDir() != null) {
                prefsDir = new File(paths.getExternalFilesDir());
            }
                
        }
        FileUtils.deleteRecursively(new File(path + "/issue"));
        FileUtils.deleteRecursively(new File(path + "/pos.txt"));
        // An existing issue.zip means the transfer already finished, so only the stale partial
        // file is dropped before unpacking.
        if (new File(path + "/issue.zip").exists()) {
            FileUtils.deleteRecursively(new File(path + "/_issue.zip"));
        } else {
            File tmpFile = new File(path + "/_issue.zip");
            int len = 0;
            if (tmpFile.exists()) {
                // A length beyond Integer.MAX_VALUE wraps negative, so the partial file is
                // discarded and the download restarts from zero.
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
            // Without a connection the partial file is kept and the download is resumed on a later
            // pass.
            if (!connectivity.isAvailable())
                return;

            int total = 0;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // This strips the files-dir prefix and the last segment, so "/f/mag/a/b" under
                // "/f" gives "/mag/a". Uri.encode keeps the slashes.
                String magPath = path1.substring(paths.getFilesDir().length());
                magPath = magPath.substring(0, magPath.lastIndexOf('/'));
                URL url = new URL(paths.getBaseUrl() + Uri.encode(magPath, "/") + "/issue.zip");
                URLConnection conn = url.openConnection();
                // The Range request asks for the bytes after the len already on disk.
                if (len > 0) {
                    // resume a partial download
                    conn.setRequestProperty("Range", "bytes=" + len + "-");
                }
                conn.connect();
                int lengthOfFile = conn.getContentLength();

                float free;
                if (prefsDir == null)
                    free = 0;
                else
                    free = prefsDir.getFreeSpace();
                // Room is needed for the bytes still to fetch plus 1.15 times the archive for
                // unpacking. A resumed reply's length is only the bytes still to fetch, so 100 MB
                // with 40 MB already on disk needs 60 + 115 = 175 MB. A null prefsDir counts as
                // zero free space, so the check then always fails.
                if ((float) lengthOfFile + (lengthOfFile + len) * 1.15f > free) {
                    if (task.state != -1) {
                        progress.reportIssueProgress(task.folder.getLocation().getLabel(), task.folder.getLabel(), (int) (((float) lengthOfFile + (lengthOfFile + len) * 1.15f - free) / (1024f * 1024f)), (int) (free / (1024f * 1024f)), task.vendorIndex + 1, task.issueIndex + 1);
                    }
                    return;
                }
                pos = task.issueIndex;
                pos = (task.vendorIndex + 1) * 2000 + pos + 1;
                progress.setProgressPosition(pos);
                if (len == 0)
                    input = new BufferedInputStream(url.openStream(), 8 * 6144);
                else
                    input = new BufferedInputStream(conn.getInputStream(), 8 * 6144);
                // Append mode is used when resuming, so the partial bytes are kept.
                if (len == 0)
                    output = new FileOutputStream(path + "/_issue.zip");
                else
                    output = new FileOutputStream(path + "/_issue.zip", true);

                // The buffer holds 8 * 6144 = 49152 bytes, the same size as the input buffering.
                byte data[] = new byte[8 * 6144];
                total = len;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The queue is swept after every chunk so a cancellation stops the transfer at
                    // once. errShift keeps following the current task's index as earlier entries
                    // are removed.
                    errShift = processQueue(errShift);
                    DownloadTask task1 = state.tasks.get(errShift);
                    if (task1.state == -1) {
                        int pos1 = task1.issueIndex + 1;
                        int shift = task1.vendorIndex + 1;

                        state.finishedIssues.add(pos1);
                        state.finishedVendors.add(shift);

                        progress.setProgressPosition(pos1 + shift * 2000);
                        statusReporter.reportIssueDone(task1.folder.getLabel());

                        state.tasks.remove(errShift);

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
                    // The 80l makes the product a long, because total * 80 overflows an int once
                    // total passes about 26 MB. Percent runs 1 to 79 while downloading, for
                    // example 50 MB of 100 MB gives 41. A resumed reply reports only the remaining
                    // bytes, so lengthOfFile + len is the whole size.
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

        if (!state.foreground)
            progress.reportPageProgress(task, 0, 0);

        FileUtils.deleteRecursively(new File(path + "/issue"));
        File tmpFile = new File(path + "/_issue.zip");
        File zipFile = new File(path + "/issue.zip");
        if (tmpFile.exists() || zipFile.exists()) {
            // When both files exist, the complete issue.zip is dropped and the temp copy takes its
            // name.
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
            if (prefsDir == null)
                free = 0;
            else
                free = prefsDir.getFreeSpace();
            // Unpacking needs 1.15 times the archive size free, so 100 MB needs 115 MB. The
            // shortfall and the free space are passed as negative megabytes.
            if (lengthOfFile * 1.15f > free) {
                if (task.state != -1) {
                    progress.reportPageProgress(task, -(int) ((lengthOfFile * 1.15f - free) / (1024f * 1024f)), -(int) (free / (1024f * 1024f)));
                }
            } else {
                pos = task.issueIndex;
                pos = (task.vendorIndex + 1) * 2000 + pos + 1;
                progress.setProgressPosition(pos);
                try {
                    sleep(500);
                    final int finalErrShift = errShift;

                    // a negative result -n-1 means the task at index n was cancelled during unpacking
                    int n = FileUtils.unzip(zipFile, path, errShift + 1, fraction -> {
                        int shift = processQueue(finalErrShift);
                        // Unpacking maps fraction 0 to 1 onto 81 to 101, clamped to 100, so a
                        // fraction of 0.5 gives 91.
                        int p = 81 + (int) (fraction * 20);
                        if (p < 81) {
                            p = 81;
                        }
                        if (p > 100) {
                            p = 100;
                        }
                        state.tasks.get(shift).progress = p;
                        DownloadTask task1 = state.tasks.get(shift);
                        if (task1.state == -1)
                            return -shift - 1;
                        return (finalErrShift + 1);
                    });
                    if (n >= 0) {
                        // The callback returned index + 1, so subtracting 1 recovers the task's
                        // index.
                        errShift = n - 1;
                        // pos.txt holding "1" marks a finished unpack and is removed before any
                        // new attempt.
                        FileUtils.writeText(path + "/pos.txt", "1");
                        loadContentList(task.folder, path + "/issue");
                    } else {
                        errShift = -n - 1;
                        try {
                            FileUtils.deleteRecursively(new File(path + "/issue"));
                            FileUtils.deleteRecursively(zipFile);
                            DownloadTask task1 = state.tasks.get(errShift);
                            int pos1 = task1.issueIndex + 1;
                            int shift = task1.vendorIndex + 1;
                            if (prefsDir == null)
                                free = 0;
                            else
                                free = prefsDir.getFreeSpace();
                            // Free space is checked again after the cancelled task's files are
                            // gone. If it is still short, the cancelled entry stays queued and is
                            // handled on a later pass.
                            if (lengthOfFile * 1.15f > free) {
                                if (task1.state != -1) {
                                    progress.reportPageProgress(task1, -(int) ((lengthOfFile * 1.15f - free) / (1024f * 1024f)), -(int) (free / (1024f * 1024f)));
                                }
                                return;
                            }
                            progress.setProgressPosition(pos1 + shift * 2000);
                            state.finishedIssues.add(pos1);
                            state.finishedVendors.add(shift);
                            statusReporter.reportIssueDone(task1.folder.getLabel());

                            state.tasks.remove(errShift);
                            return;
                        } catch (Exception e) {
                            FileUtils.deleteRecursively(new File(path + "/issue"));
                        }
                    }
                } catch (Exception e1) {
                    if (e1 instanceof InterruptedException)
                        interrupt();
                    FileUtils.deleteRecursively(new File(path + "/issue"));
                }

                // The archive is deleted whether unpacking succeeded or threw.
                FileUtils.deleteRecursively(zipFile);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // Kept for the run loop, which stops on it.
                    interrupt();
                }

                int pos1 = task.issueIndex + 1;
                int shift = task.vendorIndex + 1;

                // Here the indices are passed negated, unlike the shortfall report made during
                // download.
                if (!state.foreground)
                    progress.reportIssueProgress(task.folder.getLocation().getLabel(), task.folder.getLabel(), 0, 0, -shift, -pos1);
                else
                    progress.setProgressPosition(pos1 + shift * 2000);

                state.finishedIssues.add(pos1);
                state.finishedVendors.add(shift);

                statusReporter.reportIssueRemoved(task.folder.getLabel());

                state.tasks.remove(errShift);
            }
        }
    }

    private void installInfoArchive() {
        BookFolder publ = state.infoQueue.get(0);
        FileUtils.deleteRecursively(new File(publ.getInfoPath()));
        File infoTmpFile = new File(publ.getInfoZipTempPath());
        FileUtils.deleteRecursively(infoTmpFile);

        try {
                String magPath = publ.getPath().substring(paths.getFilesDir().length());
                int slashPos = magPath.lastIndexOf('/');
                magPath = magPath.substring(0, slashPos);
                URL url = new URL(paths.getBaseUrl() + Uri.encode(magPath, "/") + "/info.zip");
                FileUtils.downloadFile(url, infoTmpFile);
        } catch (Exception e) {
            FileUtils.deleteRecursively(infoTmpFile);
            // On failure the entry stays at the head of issues and is retried next pass.
            return;
        }

        if (infoTmpFile.exists()) {
            File infoZipFile = new File(publ.getInfoZipPath());
            FileUtils.deleteRecursively(infoZipFile);
            if (!infoTmpFile.renameTo(infoZipFile)) {
                Log.w("umkiosk", "File rename failed");
            }
            try {
                if (FileUtils.unzip(infoZipFile, publ.getPath(), 0, null) < 0) { // error
                    FileUtils.deleteRecursively(new File(publ.getInfoPath()));
                } else {
                    loadContentFile(publ);
                }
            } catch (Exception e1) {
                FileUtils.deleteRecursively(new File(publ.getInfoPath()));
            }
            FileUtils.deleteRecursively(infoZipFile);
            // The entry is dequeued whenever the archive arrived, whether or not unpacking
            // succeeded.
            state.infoQueue.remove(0);
        }
    }

    private void syncVendors() {
        state.rebuildIndex = false;
        contentLoader.clear();
        try {
            Map<String, Object> map = PlistReader.read(paths.getArchiveXmlFile());
            @SuppressWarnings("unchecked")
            ArrayList<Map<String, Object>> vendors = (ArrayList<Map<String, Object>>) map.get("vendors");
            ArrayList<BookLocation> locations = new ArrayList<BookLocation>();
            if (vendors != null) {
                for (Map<String, Object> vendor : vendors) {
                    String vendorUrl = (String) pathResolver.localize(vendor, "name");
                    String vendorPath = (String) vendor.get("path");
                    File vendorDir = new File(paths.getFilesDir(), vendorPath);
                    vendorDir.mkdirs();
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) vendor.get("issues");
                    // A vendor without issues has nothing to index.
                    if (items.isEmpty())
                        continue;
                    // The first issue of each vendor fixes the location's version directory.
                    Map<String, Object> firstIssue = items.get(0);
                    String path = (String) firstIssue.get("path");
                    String version = (String) firstIssue.get("version");
                    File versionDir = new File(new File(vendorDir, path), version);
                    BookLocation location = new BookLocation(vendorUrl, vendorPath, versionDir.getPath());
                    locations.add(location);
                    for (Map<String, Object> item : items) {
                        String name = (String) pathResolver.localize(item, "name");
                        path = (String) item.get("path");
                        version = (String) item.get("version");
                        String id = (String) item.get("pid");
                        if (id != null) {
                            // A pid is lower-cased and then prefixed, so "AB12" becomes "Iab12".
                            // An empty pid stays empty.
                            id = id.toLowerCase();

                        }
                        if (id != null && id.length() > 0) {
                            id = "I" + id;
                        }
                        BookFolder folder = new BookFolder(location, paths.getFilesDir(), name, path, version, id);
                        String publicationPath = folder.getPath();
                        // A positive number in the link file redirects the issue to
                        // externalDir/number.
                        int number = FileUtils.readFirstInt(new File(folder.getIssueLinkPath()));
                        if (number > 0) {
                            publicationPath = (paths.getExternalDir() + "/" + number);
                        }
                        File contentDir = new File(publicationPath, "issue");
                        // An unpacked issue folder is indexed per issue. Otherwise only the info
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
        // The locale is applied even when parsing failed.
        contentLoader.setLocale(pathResolver.getLocale());
    }


    @Override
    public void run() {

        progress.onStart();
        try {
            while (true) {
                if (state.rebuildIndex) {
                    syncVendors();
                }
                int shift = -1;
                // Passing -1 protects no entry from removal.
                shift = processQueue(shift);
                sleep(500);
                shift = processQueue(shift);

                if (state.plistRequested) {
                    updateArchive();
                }
                shift = processQueue(shift);
                if (state.tasks.size() > 0) {
                    downloadIssueQueue();
                }
                shift = processQueue(shift);
                if (state.plistRequested) {
                    updateArchive();
                }

                shift = processQueue(shift);

                if (state.infoQueue.size() > 0) {
                    installInfoArchive();
                }
                shift = processQueue(shift);
                if (state.plistRequested) {
                    updateArchive();
                }
                shift = processQueue(shift);

                if (state.bannerLoading) {
                    downloadIssue();
                }
            }
        } catch (InterruptedException e) {
            progress.onStop();
        }
    }

    private volatile DownloadState state;

    private final ProgressListener progress;
    private final BillingChecker connectivity;
    private final StatusReporter statusReporter;

    private final ArchivePaths paths;
    private final SearchIndex contentLoader;

    private final PathResolver pathResolver;
}
