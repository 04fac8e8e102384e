/*
 * Holds one issue download's fixed target and its changing status, which several threads share.
 */
package ru.valvirel.umkiosk;

import ru.valvirel.umkiosk.library.BookFolder;

/**
 * One queued issue download. state -1 marks a cancelled task; progress runs 1 to 79 while
 * downloading and 81 to 100 while unpacking.
 */
public class DownloadTask {

    public final BookFolder folder;
    public final String path;
    /**
     * Zero-based, and packed into notice ids as (vendorIndex + 1) * 2000 + issueIndex + 1.
     */
    public final int vendorIndex, issueIndex;
    /**
     * volatile because the download thread updates them while other threads read them or set state
     * to -1.
     */
    public volatile int state, progress;

    public DownloadTask(BookFolder folder, int vendorIndex, int issueIndex, String path) {
        this.folder = folder;
        this.vendorIndex = vendorIndex;
        this.issueIndex = issueIndex;
        this.path = path;
    }
}
