/*
 * Lets the downloader's reports go to StatusReporter's notices or to any other receiver, such as
 * the tests' recorder.
 */
package ru.valvirel.umkiosk;

/**
 * Receives the downloader's reports. Positions pack an issue as (vendor + 1) * 2000 + issue + 1.
 */
public interface ProgressListener {

    void onStart();

    void onStop();

    /**
     * Receives a packed position whose report is over; for vendor 0 and issue 2 that is 2003.
     */
    void setProgressPosition(int position);

    /** Shortfall and free space come as negative megabytes; 0, 0 means no shortfall. */
    void reportPageProgress(DownloadTask task, int need, int free);

    /** need and free in megabytes; vendor and issue are 1-based, negated once the issue is done. */
    void reportIssueProgress(String vendor, String title, int need, int free, int vendorNumber, int issueNumber);
}
