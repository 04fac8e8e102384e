/*
 * Builds the app's shared services once in onCreate and hands them to activities and tests through
 * getInstance and the getters. The path resolver and the download state must exist before
 * checkIndexLocale runs. The downloader thread starts only after every part it takes has been
 * built. Billing work is posted to its own handler thread, so store calls stay off the main
 * thread, and its results land in volatile fields that other threads read.
 */
package ru.valvirel.umkiosk;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.Statistics;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.archive.ArchivePaths;
import ru.valvirel.umkiosk.archive.DownloadState;
import ru.valvirel.umkiosk.archive.IssueDownloader;
import ru.valvirel.umkiosk.search.SearchIndexOpenHelper;
import ru.valvirel.umkiosk.search.SqliteSearchIndex;
import ru.valvirel.umkiosk.service.BillingChecker;
import ru.valvirel.umkiosk.service.PathResolver;
import ru.valvirel.umkiosk.service.StatusReporter;

/**
 * Creates and joins the app's parts and holds the state its screens share.
 */
public class UMApplication extends Application {

    public static final int SKU_QUERY_LIMIT = 20;

    /**
     * Set in onCreate, and null until then.
     */
    private static UMApplication instance;

    public boolean showBootScreen = true, resumePending = true, showAll = true;
    public boolean smallScreen, subsShown, purchasesRestored;
    /**
     * volatile because handleBilling writes them on the billing thread and other threads read
     * them.
     */
    public volatile boolean silentBilling, billingDone;
    public volatile int inappResult, subsResult;
    public float screenDiagonal;
    public int screenWidth, currentVendor, infoIssue;
    public int readerResult, readerVendor, readerIssue, readerState;
    public volatile long subsCheckTime;
    /**
     * Copy-on-write lists, so iteration sees a snapshot while another thread adds.
     */
    public final List<String> boughtSkus = new CopyOnWriteArrayList<>();
    public final List<String> subsSkus = new CopyOnWriteArrayList<>();
    public final List<Long> subsExpirations = new CopyOnWriteArrayList<>();
    public SharedPreferences purchasePrefs, subscriptionPrefs;
    public DownloadState loader;
    public Handler billingHandler;

    private PathResolver pathResolver;
    private BillingChecker connectivity;
    private StatusReporter statusReporter;
    private SqliteSearchIndex searchIndex;
    private IssueDownloader downloader;
    private HandlerThread billingThread;
    private final Statistics statistics = new Statistics();

    public static UMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        purchasePrefs = getSharedPreferences("purchases", MODE_PRIVATE);
        subscriptionPrefs = getSharedPreferences("subscriptions", MODE_PRIVATE);
        pathResolver = new PathResolver();
        connectivity = new BillingChecker(this);
        statusReporter = new StatusReporter(this);
        String filesDir = getFilesDir().getAbsolutePath();
        searchIndex = new SqliteSearchIndex(filesDir, new SearchIndexOpenHelper(this));
        loader = new DownloadState(pathResolver, filesDir);
        // Must follow the loader's creation, because a language mismatch sets the loader's
        // rebuildIndex flag.
        checkIndexLocale();
        // statusReporter goes in twice, once as the progress listener and once as the notifier.
        downloader = new IssueDownloader(ArchivePaths.create(this), statusReporter, statusReporter,
                connectivity, searchIndex, pathResolver, loader);
        downloader.start();
        billingThread = new HandlerThread("billing");
        billingThread.start();
        // Each message posted to billingHandler runs handleBilling on the billing thread, one at a
        // time, in the order posted.
        billingHandler = new Handler(billingThread.getLooper(), this::handleBilling);
    }

    /**
     * The kiosk's billing messages: 0 and 1 store the prices of "inapp" and "subs" for each query,
     * 4 and 5 record what the store owns of them. The kiosk's frame loop waits until both restore
     * results are non-zero, so a successful restore reports its count plus one (a run that records
     * nothing new still ends).
     */
    private boolean handleBilling(Message message) {
        // message.obj must be a PurchaseRequest, or this cast throws.
        PurchaseRequest request = (PurchaseRequest) message.obj;
        // Even codes such as 0 and 4 mean inapp; odd codes such as 1 and 5 mean subs.
        String type = message.what % 2 == 0 ? "inapp" : "subs";
        // Any code below 4 refreshes prices; 4 and above restore.
        if (message.what < 4) {
            for (Bundle query : request.queries)
                UMKioskActivity.refreshPurchases(this, request.service, getPackageName(), type, false, query);
            return true;
        }
        int result = UMKioskActivity.restorePurchases(this, request.service, getPackageName(), type, false);
        // A negative result is kept as it is; otherwise 0 owned items becomes 1 and 3 becomes 4.
        if (result >= 0)
            result++;
        // 5, and any other code of 4 or more except 4 itself, sets subsResult.
        if (message.what == 4)
            inappResult = result;
        else
            subsResult = result;
        // Written after the result field, so a thread that reads billingDone as true also sees
        // that result through the volatile ordering.
        billingDone = true;
        return true;
    }

    /** A search index built in another language makes the downloader rebuild it. */
    public void checkIndexLocale() {
        // Compares against the resolver's language as read at its last reload; when the two
        // languages are equal, rebuildIndex is left as it was.
        if (!searchIndex.getLocale().equals(pathResolver.getLocale()))
            loader.rebuildIndex = true;
    }

    @Override
    public void onTerminate() {
        // Only asks the downloader thread to end; the thread is not joined.
        downloader.interrupt();
        // quit discards any billing messages still queued.
        billingThread.quit();
        super.onTerminate();
    }

    public PathResolver getPathResolver() {
        return pathResolver;
    }

    public BillingChecker getConnectivity() {
        return connectivity;
    }

    public StatusReporter getNotifier() {
        return statusReporter;
    }

    /**
     * Returns the same object as getNotifier.
     */
    public StatusReporter getSessionTracker() {
        return statusReporter;
    }

    public SqliteSearchIndex getSearchIndex() {
        return searchIndex;
    }

    public Statistics getStatistics() {
        return statistics;
    }
}
