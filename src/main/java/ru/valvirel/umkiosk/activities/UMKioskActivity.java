/*
 * Runs the kiosk's main screen: a banner web view above a scrolling grid, plus a slide-down menu,
 * an issue info panel and a subscription panel. The grid shows either the vendor shelf
 * (app.currentVendor 0) or the issues of one vendor. Vendor, issue and subscription lists are read
 * again from the archive plist on each reload into vendors, issues and issuePaths, and the grid is
 * always rebuilt whole by removing issueGrid and calling buildGrid. Prices and ownership live in
 * the shared purchase preferences under I/i keys for items and S/s keys for subscriptions, the
 * lowercase letter marking an owned SKU; the billing service fills them directly or through
 * app.billingHandler messages. Downloads go through app.loader's task and queue lists, and a
 * Choreographer frame loop started in onCreate polls app.loader and the app result fields, so most
 * background results reach the screen only on that loop.
 */
package ru.valvirel.umkiosk.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;

import plist.PlistParseException;
import plist.PlistReader;
import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.DownloadTask;
import ru.valvirel.umkiosk.ProgressListener;
import ru.valvirel.umkiosk.PurchaseRequest;
import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.activities.search.SearchActivity;
import ru.valvirel.umkiosk.activities.viewer.FolderPagerAdapter;
import ru.valvirel.umkiosk.activities.viewer.LinkClickClient;
import ru.valvirel.umkiosk.activities.viewer.SingleImagePagerAdapter;
import ru.valvirel.umkiosk.service.BillingChecker;
import ru.valvirel.umkiosk.search.SearchIndex;
import ru.valvirel.umkiosk.archive.ArchivePaths;
import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.library.BookLocation;
import ru.valvirel.umkiosk.library.Subscription;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.views.ScrollWebView;

/**
 * Listens to its own views. Page changes of infoPager move the dots, clicks and long clicks are
 * dispatched mostly by view tag, touches drive the title-bar menu and delete mode, and banner
 * pictures time the removal of the cover overlay.
 */
public class UMKioskActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, WebView.PictureListener {
    /**
     * Built in onCreate from the application context; the files dir, the external slot dir, the
     * base URL and the archive plist and XML files all come from it.
     */
    private ArchivePaths storage;
    private SearchIndex searchIndex;
    /**
     * Application-wide checker whose isAvailable gates every step that needs the network: billing
     * calls, purchases, and the plist and banner requests in onStart.
     */
    private BillingChecker connectivity;
    /**
     * Started in onResume and stopped only when back leaves the activity through finish.
     */
    private ProgressListener sessionTracker;

    /**
     * menuOpen turns true only when the open slide ends and false when the close slide ends. The
     * three animating flags are raised before each view animation starts and cleared in its end
     * listener, and every menu entry point returns while any of them is set, so a second animation
     * never starts on top of a running one.
     */
    private boolean menuOpen;
    private boolean menuAnimating;
    private boolean cornerAnimating;
    private boolean shadeAnimating;

    private TextView subscribeButton;
    private TextView restoreButton;
    private TextView privacyButton;
    private TextView mailButton;
    private TextView versionText;
    private View menu0Divider;
    private View menu1Divider;
    private View menu2Divider;

    /**
     * Measured once per activity creation, guarded by firstSubsMeasure and firstSubsLayout, which
     * onCreate resets: the height of one subscription row and the fixed part of the list panel,
     * used to size the panel to its rows.
     */
    private int subsItemHeight;
    private int subsListOffset;

    /**
     * True once the archive XML exists. loadVendors and loadIssues return with empty lists while
     * it is false, and the frame loop sets it after moving a downloaded plist into place.
     */
    private boolean isLibraryReady = false;
    private boolean firstSubsMeasure = true;
    private boolean firstSubsLayout = true;
    /**
     * Delete mode: deleteMenuShown is true while a cover spins with its delete badge visible and a
     * transparent shade catches the next touch; deleteHandled marks that the shade already opened
     * the confirmation, so later touches of the same gesture are swallowed.
     */
    private boolean deleteMenuShown;
    private boolean deleteHandled;

    /**
     * dotSelected is the page whose dot is filled. Dots sit at even child positions of dotsLayout
     * with blank spacer views between them, so page k is child 2k.
     */
    private int dotSelected = 0;
    private int dotCount = 0;

    /**
     * X of the last ACTION_DOWN on the title panel; an ACTION_UP 8 px or more away from it counts
     * as a swipe, not a tap on the menu icon.
     */
    private float touchStartX = 0f;

    private RelativeLayout infoPagerLayout;
    private RelativeLayout webContainer;
    private RelativeLayout subsListPanel;
    private RelativeLayout infoContentPanel;
    private LinearLayout dotsLayout;
    private LinearLayout sublineLayout;
    private LinearLayout subsLayout;
    private LinearLayout bottomLayout;
    private LinearLayout infoWebLayout;
    /**
     * Context the frame loop uses to create dot views when a preview arrives after the info panel
     * opened.
     */
    private Context activeContext;
    private ProgressBar infoProgress;
    private ProgressBar infoProgress1;
    private ProgressBar coverProgress;

    /**
     * Number of DownloadCoverTask runs not yet finished. It is raised before each execute and
     * lowered in onPostExecute, and the grid is rebuilt once it reaches zero, so new covers appear
     * in one rebuild rather than one per file.
     */
    private int pendingDownloadTasks = 0;

    /**
     * Runs every DownloadCoverTask and is shut down in onDestroy. Its LinkedBlockingQueue has no
     * bound, and ThreadPoolExecutor only adds threads past the core size when the queue refuses a
     * task, so covers wait in the queue for the single core thread.
     */
    private final ThreadPoolExecutor coverExecutor = new ThreadPoolExecutor(1,
            Math.min(4, Runtime.getRuntime().availableProcessors()),
            10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * webLoadCount counts onNewPicture calls for the banner since its last load, and webLoadStart
     * holds the time of the second picture; the frame loop hides the cover overlay once 501 ms
     * (1001 ms with legacyWebView) have passed since then. Both are reset to 0 before every banner
     * load.
     */
    private int webLoadCount = 0;
    private long webLoadStart = 0;

    private TextView inappTab;
    private TextView subsTab;
    private RelativeLayout titlePanel;
    private RelativeLayout subsPanel;
    private RelativeLayout menuPanel;
    private RelativeLayout infoPanel;

    private ImageView menuImage;
    private ImageView deleteImage;
    private ImageView searchImage;
    private ImageView backImage;
    private ImageView menuCornerImage;
    private ImageView coverImage;

    private GridLayout issueGrid;
    private FolderPagerAdapter pageAdapter = null;
    private ViewPager infoPager;
    private WebView infoWebView;
    private TextView infoVendorText;
    private TextView infoIssueText;
    private Button infoButton;
    private Button infoReadButton;
    /**
     * Non-zero while the info panel waits for its preview: the frame loop re-checks every 2000 ms
     * whether the preview files are ready, and onPageSelected ignores page changes meanwhile
     * because the dots are not built yet.
     */
    private long infoShowTime = 0;
    private ProgressBar infoProgressBar;
    /**
     * Issue index the frame loop uses to fill the preview pager once the preview becomes ready.
     */
    private int selectedIssueIndex;

    private int screenWidth;
    private int screenHeight;

    /**
     * Derived in onCreate from the text bounds of the widest button label: buttonWidth sets the
     * grid column count, buttonHeight the grid's bottom margin and, halved, paddingUnit, and
     * deleteDialogWidth the least width of the delete dialog's message.
     */
    private int buttonWidth = 0;
    private int deleteDialogWidth = 0;
    private int buttonHeight = 0;

    private int paddingUnit = 0;

    /**
     * True when the longer screen side is under 1300 px; it halves the height of the grid's
     * download bars from 8 to 4 px.
     */
    private boolean isSmallScreen;
    /**
     * 1 on Android release strings starting with 4.1 or 4.2, else 0. It adds 500 ms to the overlay
     * delay and picks the reload path in onConfigurationChanged.
     */
    private int legacyWebView;
    /**
     * Space around grid cells, computed by buildGrid; the shade listener also uses it to widen the
     * delete badge's hit area.
     */
    private int gridMargin;

    private ScrollView mainScrollView;
    private LinearLayout contentLayout = null;
    private View shadeView;

    /**
     * Files of the issue in the info panel: its info folder and its info zip. The preview counts
     * as ready only when the first exists and the second does not.
     */
    private File previewFile = null;
    private File readFile = null;

    /**
     * Lists parsed from the archive plist. issues and issuePaths are filled in step and must keep
     * the same length and order; getIssueProgress returns 0 when they do not. vendors is indexed
     * by app.currentVendor - 1, as app.currentVendor 0 means the vendor shelf.
     */
    private final List<BookLocation> vendors = new ArrayList<BookLocation>();
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();
    private final List<BookFolder> issues = new ArrayList<BookFolder>();
    private final List<String> issuePaths = new ArrayList<String>();

    private SharedPreferences purchaseStore;
    private SharedPreferences subscriptionStore;

    /**
     * Null until billingConnection reports the service and again after a disconnect; every billing
     * path checks it first and gives up when it is null.
     */
    IInAppBillingService billingService;

    /**
     * Banner view. The frame loop moves mainScrollView by its scrollDelta, adds the delta to
     * scrolledTotal and clears it; those fields are reset to 0 whenever the banner loads again.
     */
    private ScrollWebView issueWebView = null;

    private Animation spinAnimation;

    /**
     * Frame loop started once in onCreate. With frameLoopRunning false the callback returns
     * without posting itself again, which is how onDestroy stops it; frameCounter counts frames up
     * to the 30 that trigger the heavy checks.
     */
    private Choreographer choreographer = null;
    private Choreographer.FrameCallback frameCallback = null;
    private boolean frameLoopRunning = false;
    private int frameCounter = 0;
    /**
     * Set by the paths that close the info panel, so the next frame runs the heavy checks at once
     * and hides the panel there.
     */
    public boolean refreshPending = false;

    /**
     * Bound in onCreate with BIND_AUTO_CREATE; the callbacks only swap billingService, so billing
     * calls made before the connection arrives return their no-service result.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UMKioskActivity.this.billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            UMKioskActivity.this.billingService = null;
        }
    };

    /**
     * Wait dialog from showWaitDialog; dismissed when the restore click fails straight away or
     * when the frame loop sees app.billingDone.
     */
    Dialog progressDialog = null;

    /**
     * Queues the download of issues[issueIndex] for the 1-based vendorNumber. It first settles the
     * issue's data slot, the number in issue.lnk: 0 means the book folder itself, a positive n
     * means externalDir/n. It then clears that slot's extracted issue and pos.txt, prepares the
     * zip placeholder and adds a DownloadTask keyed by book path + "/" + n, unless a task with
     * that key is already listed.
     */
    @SuppressWarnings("rawtypes")
    private void prepareIssue(int issueIndex, int vendorNumber) {
        BookFolder book = issues.get(issueIndex);

        // An empty book path, or vendorNumber below 1 (the shelf), leaves nothing to download.
        if (book.getPath().length() == 0 || vendorNumber < 1)
            return;

        int offset = -1;
        File linkFile = new File(book.getIssueLinkPath());
        if (linkFile.exists()) {
            offset = FileUtils.readFirstInt(linkFile);
            // readFirstInt yields -1 for a link it cannot read; that link is removed so a new slot
            // is chosen below.
            if (offset == -1) {
                linkFile.delete();
            }
        }

        if (offset == -1 || !linkFile.exists()) {
            // Look for the first free numbered slot in the external directory
            offset = 1;
            // A number is free only when externalDir/n does not exist and no issue.lnk two levels
            // under any vendor folder holds it. With folders 1 and 2 present and 3 named by
            // another issue's link, for example, 4 is written into this issue's link.
            while (true) {
                File slotFile = new File(storage.getExternalDir() + "/" + Integer.toString(offset));
                if (!slotFile.exists()) {
                    final int candidate = offset;
                    boolean inUse = false;
                    for (BookLocation vendor : vendors) {
                        File vendorDir = new File(storage.getFilesDir() + "/" + vendor.getSubdir());
                        File[] entries = vendorDir.listFiles();

                        for (File entry : entries) {
                            if (!entry.isDirectory())
                                continue;

                            File parent = new File(entry.getAbsolutePath());
                            for (File child : parent.listFiles()) {
                                if (!child.isDirectory())
                                    continue;
                                File lnk = new File(child.getAbsolutePath() + "/issue.lnk");
                                if (lnk.exists() && FileUtils.readFirstInt(lnk) == candidate) {
                                    inUse = true;
                                    break;
                                }
                            }

                            if (inUse)
                                break;
                        }

                        if (inUse)
                            break;
                    }

                    if (!inUse) {
                        FileUtils.writeText(book.getIssueLinkPath(), "" + offset);
                        break;
                    }
                }

                // Numbers past 2000 give up without queueing anything.
                if (offset > 2000)
                    return;

                offset++;
            }
        }
        if (offset == -1)
            return;

        // Slot 0 keeps the issue inside its own book folder, any other slot lives under the
        // external dir; the folder is created now so the pos.txt and zip checks elsewhere have a
        // place to look.
        if (offset == 0) {
            issuePaths.set(issueIndex, book.getPath());
        } else {
            issuePaths.set(issueIndex, storage.getExternalDir() + "/" + offset);
        }

        File dir = new File(issuePaths.get(issueIndex));
        dir.mkdirs();

        // The task key ends in the slot number, so the same issue in another slot gets a separate
        // task. A task already listed under this key is revived if it was cancelled (state -1 back
        // to 0) instead of being added twice.
        String targetPath = book.getPath() + "/" + offset;
        boolean alreadyQueued = false;
        // The task list is read while the loader may change it; any exception ends the scan and
        // the issue counts as not queued.
        for (int i = 0; i < app.loader.tasks.size(); i++) {
            try {
                DownloadTask task = app.loader.tasks.get(i);
                if (task.path.equals(targetPath)) {
                    if (app.loader.tasks.get(i).state == -1) {
                        app.loader.tasks.get(i).state = 0;
                    }
                    alreadyQueued = true;
                    break;
                }
            } catch (Exception ignored) {
                break;
            }
        }

        if (alreadyQueued)
            return;

        // Splits the key at its last '/': for ".../mag/v3/5" the collection part is "5" and
        // parentPath becomes externalDir/5, the same folder as the issuePaths entry; for "0"
        // parentPath stays the book path.
        int separatorIndex = targetPath.length() - 1;
        while (separatorIndex >= 0 && targetPath.charAt(separatorIndex) != '/') {
            separatorIndex--;
        }

        String collection = targetPath.substring(separatorIndex + 1);
        String parentPath = targetPath.substring(0, separatorIndex);
        if (!collection.equals("0")) {
            parentPath = storage.getExternalDir() + "/" + collection;
        }
        File extractDir = new File(parentPath + "/issue");

        // Removing the extracted issue and pos.txt makes getIssueProgress treat the issue as not
        // downloaded (-3 while its task runs) until the loader writes them again.
        FileUtils.deleteRecursively(extractDir);
        File posFile = new File(parentPath + "/pos.txt");
        FileUtils.deleteRecursively(posFile);

        // A finished issue.zip makes any partial _issue.zip obsolete. Without one, an existing
        // _issue.zip is kept and otherwise an empty one is created; resumeDownloads looks for
        // these files to queue the issue again on a later start.
        File zipFile = new File(parentPath + "/issue.zip");
        if (zipFile.exists()) {
            File tempFile = new File(parentPath + "/_issue.zip");
            FileUtils.deleteRecursively(tempFile);
        } else {
            File tempFile = new File(parentPath + "/_issue.zip");

            boolean ok = false;
            if (tempFile.exists()) {
                if ((int) tempFile.length() >= 0) {
                    ok = true;
                }
            }

            if (!ok) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                try {
                    tempFile.createNewFile();
                } catch (IOException ignored) {
                }
            }
        }

        // DownloadTask takes a 0-based vendor index, while callers pass app.currentVendor, which
        // is 1-based.
        DownloadTask downloadTask = new DownloadTask(book, vendorNumber - 1, issueIndex, targetPath);
        app.loader.tasks.add(downloadTask);
        app.getNotifier().notifyStart(book.getLabel());
    }

    /**
     * Rebuilds issues, issuePaths and subscriptions for the 0-based vendorIndex by reading the
     * archive plist again. makeFolder true, used from onCreate, deletes leftover cover and
     * info-zip temp files instead of starting downloads; false starts the cover and info downloads
     * of each issue. The lists are cleared first, so an unready library yields empty lists and a
     * parse failure leaves them partly filled.
     */
    @SuppressWarnings("unchecked")
    private void loadIssues(int vendorIndex, boolean makeFolder) {
        issues.clear();
        issuePaths.clear();
        subscriptions.clear();

        if (!isLibraryReady)
            return;

        try {
            final Map<String, Object> root = PlistReader.read(storage.getArchiveXmlFile());
            // The plist root holds a "vendors" array, each vendor a dictionary with an "issues"
            // array and an optional "subscriptions" array. vendorIndex must be valid in both that
            // array and vendors.
            final ArrayList<Map> vendorList = (ArrayList<Map>) root.get("vendors");
            final ArrayList<Map> plistIssues = (ArrayList<Map>) vendorList.get(vendorIndex).get("issues");
            final ArrayList<Map> subscriptionPlist = (ArrayList<Map>) vendorList.get(vendorIndex).get("subscriptions");
            final BookLocation vendor = vendors.get(vendorIndex);

            if (subscriptionPlist != null) {
                for (Map subscriptionMap : subscriptionPlist) {
                    String sku = (String) subscriptionMap.get("pid-android");
                    // Titles go through pathResolver.localize, descriptions are read raw.
                    String title = (String) pathResolver.localize(subscriptionMap, "title");
                    String description = (String) subscriptionMap.get("description");
                    subscriptions.add(new Subscription(sku, title, description));
                }
            }

            // idx is the index the next issue takes in both lists. getIssueProgress needs the
            // issue already appended to both, and it may cancel downloads and delete folders of
            // other versions in the same collection.
            int idx = 0;
            for (Map item : plistIssues) {
                String title = (String) pathResolver.localize(item, "name");
                String collection = (String) item.get("path");
                String edition = (String) item.get("version");
                // pid is the item SKU and stays raw here; a null pid marks an issue that
                // isPurchased treats as free.
                String searchKey = (String) item.get("pid");

                BookFolder bookFolder = new BookFolder(vendor, storage.getFilesDir(), title, collection, edition, searchKey);
                File issueFile = bookFolder.getFile();
                issueFile.mkdirs();

                if (makeFolder) {
                    File coverTmp = new File(bookFolder.getCoverTempPath());
                    File zipTmp = new File(bookFolder.getInfoZipTempPath());
                    coverTmp.delete();
                    zipTmp.delete();
                } else {
                    startCoverDownload(bookFolder);
                }

                // resolveIssueLink gives the issue's data folder, or an empty string when it has
                // none yet; the folder is created so it exists when a download starts.
                String linkPath = storage.resolveIssueLink(bookFolder.getPath());
                if (linkPath.length() > 0) {
                    File dir = new File(linkPath);
                    dir.mkdirs();
                }

                issues.add(bookFolder);
                issuePaths.add(linkPath);

                bookFolder.setPosition(getIssueProgress(idx));

                // With showAll false only issues whose progress is 1 or more stay. Both lists drop
                // the entry and idx stays put, so the next issue takes the same index: positions
                // 3, -1, 1 leave two issues at indices 0 and 1.
                if (!app.showAll && bookFolder.getPosition() < 1) {
                    issues.remove(idx);
                    issuePaths.remove(idx);
                } else
                    idx++;
            }

        } catch (PlistParseException d) {
            Log.e("umkiosk", d.getMessage());
        } catch (IOException e) {
            Log.e("umkiosk", e.getMessage());
        }
    }

    /**
     * Fills in the application, service and package name for the static version.
     */
    private void refreshPurchases(String type, boolean forceReload) {
        refreshPurchases(app, billingService, getPackageName(), type, forceReload, null);
    }

    /** Also app.billingHandler's: not forced, it stores the prices of the SKUs in skuQuery (null: the first chunk). */
    public static void refreshPurchases(UMApplication app, IInAppBillingService billingService, String packageName,
                                        String type, boolean forceReload, Bundle skuQuery) {
        // The editor is opened only when a price actually changes, so an unchanged store is never
        // rewritten.
        SharedPreferences.Editor editor = null;
        SharedPreferences purchaseStore = app.purchasePrefs;
        BillingChecker connectivity = app.getConnectivity();

        // No service, no network, or billing API version 3 unsupported all return silently;
        // callers get no result either way.
        if (billingService == null)
            return;

        Map<String, ?> allEntries = purchaseStore.getAll();

        if (!connectivity.isAvailable())
            return;

        try {
            int version = billingService.isBillingSupported(3, packageName, type);

            if (version != 0)
                return;
        } catch (RemoteException e) {
            return;
        }

        String prefix;
        String prefixLower;
        // Items use I/i keys, every other type S/s.
        if (type.equals("inapp")) {
            prefix = "I";
            prefixLower = "i";
        } else {
            prefix = "S";
            prefixLower = "s";
        }

        ArrayList<String> skus = new ArrayList<String>();
        int skuCount = 0;
        // Collects every stored SKU of this type, owned (lowercase prefix) or not; a key made only
        // of the prefix has no SKU and is skipped.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();

            if (!key.substring(0, 1).equals(prefix) && !key.substring(0, 1).equals(prefixLower))
                continue;

            String sku = key.substring(1);
            if (sku.length() == 0)
                continue;

            skus.add(sku);
            skuCount++;
        }

        if (skuCount == 0)
            return;

        // Rounds up to whole query groups. With a limit of 20, for example, 45 SKUs give 45 / 20 =
        // 2 plus 1 for the remainder, so 3 groups of 20, 20 and 5.
        int skuGroups = skuCount / UMApplication.SKU_QUERY_LIMIT;
        if (skuCount % UMApplication.SKU_QUERY_LIMIT != 0) {
            skuGroups++;
        }

        Bundle[] querySkuDetailsArray = new Bundle[skuGroups];
        for (int i = 0; i < skuGroups; i++) {
            Bundle query = new Bundle();
            ArrayList<String> chunk = new ArrayList<String>();
            // Group i takes SKUs i * limit through i * limit + limit - 1 and stops early at the
            // end of the list, which only shortens the last group.
            for (int k = 0; k < UMApplication.SKU_QUERY_LIMIT; k++) {
                if (UMApplication.SKU_QUERY_LIMIT * i + k >= skuCount)
                    break;
                String s = skus.get(UMApplication.SKU_QUERY_LIMIT * i + k);
                chunk.add(s);
            }
            query.putStringArrayList("ITEM_ID_LIST", chunk);
            querySkuDetailsArray[i] = query;
        }

        // Forced reloads hand every group to app.billingHandler, message 1 for subscriptions and 0
        // for items, and end here; no prices are read in this call.
        if (forceReload) {
            PurchaseRequest dto = new PurchaseRequest();
            dto.service = billingService;
            dto.queries = querySkuDetailsArray;
            int messageType = type.equals("subs") ? 1 : 0;
            Message m = app.billingHandler.obtainMessage(messageType, dto);
            m.sendToTarget();
        } else {
            // Unforced, one group is queried here: the caller's skuQuery, or the first group when
            // it is null.
            Bundle details;
            try {
                details = billingService.getSkuDetails(3, packageName, type, skuQuery != null ? skuQuery : querySkuDetailsArray[0]);
            } catch (RemoteException e1) {
                return;
            }
            if (details == null)
                return;

            // A non-zero response code or a missing details list leaves every price unchanged.
            int responseCode = details.getInt("RESPONSE_CODE");
            if (responseCode != 0)
                return;

            ArrayList<String> detailsJson = details.getStringArrayList("DETAILS_LIST");
            if (detailsJson == null)
                return;

            // Each detail must name a SKU that is already stored and carry a non-empty price. The
            // first one that does not, or one that fails to parse, returns before apply, so price
            // changes gathered from earlier entries of this response are not saved.
            for (String jsonItem : detailsJson) {
                try {
                    JSONObject ji = new JSONObject(jsonItem);
                    String sku = ji.getString("productId");
                    if (sku == null || sku.length() == 0)
                        return;

                    String price = ji.getString("price");
                    if (price == null || price.length() == 0)
                        return;

                    String skuUpper = prefix + sku;
                    String skuLower = prefixLower + sku;

                    if (!purchaseStore.contains(skuUpper) && !purchaseStore.contains(skuLower))
                        return;

                    // The price goes under whichever form of the key exists, uppercase first, so
                    // ownership recorded by a lowercase key is kept.
                    if (purchaseStore.contains(skuUpper)) {
                        if (!purchaseStore.getString(skuUpper, "").equals(price)) {
                            if (editor == null) {
                                editor = purchaseStore.edit();
                            }
                            editor.putString(skuUpper, price);
                        }
                    } else {
                        if (!purchaseStore.getString(skuLower, "").equals(price)) {
                            if (editor == null) {
                                editor = purchaseStore.edit();
                            }
                            editor.putString(skuLower, price);
                        }
                    }

                } catch (JSONException e) {
                    return;
                }
            }

            if (editor != null) {
                editor.apply();
                editor = null;
            }
        }

    }

    /**
     * Starts what a grid cell needs: a DownloadCoverTask for smallCover.jpg when neither the cover
     * nor its temp file exists, and a place in app.loader.infoQueue for the issue's info when none
     * of the info folder, the info zip or its temp file exists.
     */
    private void startCoverDownload(BookFolder book) {
        File coverFile = new File(book.getCoverPath());
        File coverTempFile = new File(book.getCoverTempPath());
        if (!coverFile.exists() && !coverTempFile.exists()) {
            // Builds the remote folder from the local one: the files-dir prefix is cut off and the
            // last path segment dropped. A book path of filesDir + "/a/b/c" gives relPath "/a/b/c"
            // and base URL + "/a/b"; Uri.encode leaves the slashes as they are.
            String relPath = book.getPath().substring(storage.getFilesDir().length());
            String relPathDir = relPath.substring(0, relPath.lastIndexOf('/'));
            String remoteUrl = storage.getBaseUrl() + Uri.encode(relPathDir, "/");
            // Counted before the task runs, so onPostExecute can tell when the last cover has
            // arrived.
            pendingDownloadTasks++;
            new DownloadCoverTask().executeOnExecutor(this.coverExecutor, book.getPath(), remoteUrl);
        }

        File infoFile = new File(book.getInfoPath());
        File infoZipFile = new File(book.getInfoZipPath());
        File infoZipTempFile = new File(book.getInfoZipTempPath());

        if (!infoFile.exists() && !infoZipFile.exists() && !infoZipTempFile.exists()) {
            // sameFolder decides duplicates; an exception while reading the shared queue is
            // ignored and the scan moves to the next entry.
            boolean alreadyQueued = false;
            for (int i = 0; i < app.loader.infoQueue.size(); i++) {
                try {
                    BookFolder queued = app.loader.infoQueue.get(i);
                    if (queued.sameFolder(book)) {
                        alreadyQueued = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }

            if (!alreadyQueued) {
                app.loader.infoQueue.add(book);
            }
        }
    }

    /**
     * Fetches a cover into the issue folder given as params[0] from the remote folder in
     * params[1]. smallCover.zip is downloaded and unpacked first, its failure not counting.
     * smallCover.jpg is then loaded into _smallCover.jpg and renamed to the final name, so a
     * half-written download never carries that name. The result is true only when the JPEG step
     * worked, and onPostExecute does not read it.
     */
    private class DownloadCoverTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = true;
            // params[1] is the remote folder without a trailing slash; the file names are appended
            // with one.
            String localDirectory = params[0];
            String remoteUrl = params[1];

            File tempFile = new File(localDirectory + "/smallCover.zip");
            try {
                URL issueUrl = new URL(remoteUrl + "/smallCover.zip");
                FileUtils.downloadFile(issueUrl, tempFile);
                // The archive is unpacked into the issue folder and then deleted; any failure
                // removes a partial archive.
                if (tempFile.exists()) {
                    FileUtils.unzip(tempFile, localDirectory, 0, null);
                    FileUtils.deleteRecursively(tempFile);
                }
            } catch (Exception e) {
                FileUtils.deleteRecursively(tempFile);
            }

            // A temp file left from an earlier attempt is removed first, so the exists check below
            // reflects only this download.
            File coverTempFile = new File(localDirectory + "/_smallCover.jpg");
            FileUtils.deleteRecursively(coverTempFile);
            try {
                URL coverUrl = new URL(remoteUrl + "/smallCover.jpg");
                FileUtils.downloadFile(coverUrl, coverTempFile);
                if (coverTempFile.exists()) {
                    // The old cover is deleted before the rename, so the rename does not meet an
                    // existing file.
                    File destinationFile = new File(localDirectory + "/smallCover.jpg");
                    FileUtils.deleteRecursively(destinationFile);
                    coverTempFile.renameTo(destinationFile);
                } else {
                    success = false;
                }
            } catch (Exception e) {
                FileUtils.deleteRecursively(coverTempFile);
                success = false;
            }

            return success;
        }

        /**
         * Runs on the UI thread; the counter is clamped at 0 and a warning logged if it ever goes
         * below.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            pendingDownloadTasks--;
            Log.i("DownloadCoverTask", "pendingDownloadTasks = " + pendingDownloadTasks);
            if (pendingDownloadTasks < 0) {
                Log.w("DownloadCoverTask", "pendingDownloadTasks < 0");
                pendingDownloadTasks = 0;
            }

            // Only the last finishing task rebuilds the grid, and only after onCreate has
            // completed (created) and the content layout exists; the old grid is removed first so
            // buildGrid adds exactly one.
            if (pendingDownloadTasks == 0 && UMKioskActivity.this.created && UMKioskActivity.this.contentLayout != null) {
                if (UMKioskActivity.this.issueGrid != null) {
                    UMKioskActivity.this.contentLayout.removeView(UMKioskActivity.this.issueGrid);
                }

                UMKioskActivity.this.issueGrid = null;
                UMKioskActivity.this.buildGrid();
            }
        }
    }

    /**
     * Rebuilds vendors from the archive plist and on the way creates each vendor's and issue's
     * folder and registers every subscription and item SKU in purchaseStore with an empty price,
     * so the price and restore queries have keys to work on. forceRebuild true, used from
     * onCreate, deletes temp cover and info files instead of starting downloads. Key additions are
     * applied once at the end, even after a parse failure.
     */
    @SuppressWarnings("unchecked")
    private void loadVendors(boolean forceRebuild) {
        vendors.clear();
        if (!isLibraryReady)
            return;

        SharedPreferences.Editor editor = null;

        try {
            // Parsed on every call; the plist is the single source of the vendor and issue lists.
            final Map<String, Object> dict = PlistReader.read(storage.getArchiveXmlFile());
            final ArrayList<Map> defaultVendorsPlist = (ArrayList<Map>) dict.get("vendors");

            if (defaultVendorsPlist != null) {
                for (Map defaultVendor : defaultVendorsPlist) {
                    String defaultVendorName = (String) pathResolver.localize(defaultVendor, "name");
                    String defaultVendorPath = (String) defaultVendor.get("path");

                    File defaultVendorPathFile = new File(storage.getFilesDir(), defaultVendorPath);
                    defaultVendorPathFile.mkdirs();

                    ArrayList<Map> defaultIssuesPlist = (ArrayList<Map>) defaultVendor.get("issues");
                    ArrayList<Map> defaultSubscriptionsPlist = (ArrayList<Map>) defaultVendor.get("subscriptions");

                    // A vendor without issues has no cover folder, and its cell shows the spinner.
                    String coverDir = "";
                    // The first issue entry is taken as the vendor's cover issue; its folder is
                    // vendorDir/path/version.
                    if (!defaultIssuesPlist.isEmpty()) {
                        Map recentIssue = (Map) defaultIssuesPlist.get(0);
                        String name = (String) recentIssue.get("path");
                        String version = (String) recentIssue.get("version");

                        coverDir = new File(new File(defaultVendorPathFile, name), version).getPath();
                    }

                    BookLocation defaultVendorFolder = new BookLocation(defaultVendorName, defaultVendorPath,
                            coverDir);
                    vendors.add(defaultVendorFolder);

                    // A subscription SKU is added as "S" + sku only when neither case of the key
                    // exists, so a stored price or an ownership mark is never overwritten.
                    if (defaultSubscriptionsPlist != null) {
                        for (Map defaultSubscriptionPlist : defaultSubscriptionsPlist) {
                            String sku = (String) defaultSubscriptionPlist.get("pid-android");
                            if (sku == null || sku.length() <= 0)
                                continue;

                            String skuUpper = "S" + sku;
                            String skuLower = "s" + sku;

                            if (!purchaseStore.contains(skuUpper) && !purchaseStore.contains(skuLower)) {
                                if (editor == null) {
                                    editor = purchaseStore.edit();
                                }
                                editor.putString(skuUpper, "");
                            }

                        }
                    }

                    for (Map defaultIssuePlist : defaultIssuesPlist) {
                        String issueName = (String) defaultIssuePlist.get("name");
                        String collection = (String) defaultIssuePlist.get("path");
                        String version = (String) defaultIssuePlist.get("version");
                        String searchKey = (String) defaultIssuePlist.get("pid");

                        // Item SKUs are lowercased and stored as "I" + pid. From here on searchKey
                        // holds the prefixed key; these BookFolder objects only drive folder
                        // creation and cover downloads, while the issues list built by loadIssues
                        // carries the raw pid.
                        if (searchKey != null) {
                            searchKey = searchKey.toLowerCase();
                        }
                        if (searchKey != null && searchKey.length() > 0) {
                            searchKey = "I" + searchKey;
                            final String searchKeyLower = "i" + searchKey.substring(1);

                            if (!purchaseStore.contains(searchKey) && !purchaseStore.contains(searchKeyLower)) {
                                if (editor == null) {
                                    editor = purchaseStore.edit();
                                }
                                editor.putString(searchKey, "");
                            }
                        }

                        BookFolder defaultIssue = new BookFolder(defaultVendorFolder, storage.getFilesDir(), issueName,
                                collection, version, searchKey);

                        File vendorIssueFolder = defaultIssue.getFile();
                        vendorIssueFolder.mkdirs();

                        // No downloads start in the forced pass.
                        if (forceRebuild) {
                            File coverTempFile = new File(defaultIssue.getCoverTempPath());
                            coverTempFile.delete();

                            File infoZipFile = new File(defaultIssue.getInfoZipTempPath());
                            infoZipFile.delete();
                        } else {
                            startCoverDownload(defaultIssue);
                        }

                    }
                }
            }

        } catch (PlistParseException d) {
            Log.e("umkiosk", d.getMessage());
        } catch (IOException e) {
            Log.e("umkiosk", e.getMessage());
        }

        if (editor != null) {
            editor.apply();
            editor = null;
        }

    }

    /**
     * Fills in the application, service and package name for the static version.
     */
    @SuppressWarnings("rawtypes")
    private int restorePurchases(String type, boolean forceReload) {
        return restorePurchases(app, billingService, getPackageName(), type, forceReload);
    }

    /** Also app.billingHandler's: not forced, it records what the store owns of the type. */
    public static int restorePurchases(UMApplication app, IInAppBillingService billingService, String packageName,
                                       String type, boolean forceReload) {
        SharedPreferences.Editor editor = null;
        SharedPreferences purchaseStore = app.purchasePrefs, subscriptionStore = app.subscriptionPrefs;
        BillingChecker connectivity = app.getConnectivity();

        // Returns the number of newly recorded purchases, or a negative code: -87 no service, -100
        // fewer than two stored keys, -99 no network, -88 or -version when billing is unsupported,
        // -89 and -86 remote failures, -101 when handed to app.billingHandler, -83 a null bundle,
        // -85 or -response for a failed response, -84 an empty SKU. getErrorMessage turns codes 73
        // to 103 into text.
        if (billingService == null)
            return -87;

        // The snapshot is taken before any edit, so the subscription loop below walks the keys as
        // they were.
        Map<String, ?> allEntries = purchaseStore.getAll();

        if (allEntries.size() < 2)
            return -100;

        String prefix;
        if (type.equals("inapp")) {
            prefix = "I";
        } else {
            prefix = "S";
        }

        if (!connectivity.isAvailable())
            return -99;

        try {
            int version = billingService.isBillingSupported(3, packageName, type);

            if (version != 0) {
                return version < 0 ? -88 : -version;
            }

        } catch (RemoteException e) {
            return -89;
        }

        // Forced restores run through app.billingHandler, message 5 for subscriptions and 4 for
        // items; -101 tells the caller that the request was handed off rather than done here.
        if (forceReload) {
            PurchaseRequest dto = new PurchaseRequest();
            dto.service = billingService;
            dto.queries = null;
            int messageType = type.equals("subs") ? 5 : 4;
            Message m = app.billingHandler.obtainMessage(messageType, dto);
            m.sendToTarget();
            return -101;
        }

        Bundle ownedItems;
        try {
            // A null continuation token reads the first page of owned items.
            ownedItems = billingService.getPurchases(3, packageName, type, null);
            if (ownedItems == null)
                return -83;
        } catch (RemoteException e1) {
            return -86;
        }

        int result = 0;

        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response != 0)
            return response < 0 ? -85 : -response;

        ArrayList<String> ownedSkus =
                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList =
                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        SharedPreferences.Editor subsEditor = null;
        // Subscriptions are rebuilt from scratch: every owned "s" + sku turns back into "S" + sku
        // with its price, app.subsSkus and app.subsExpirations are cleared, and subscriptionStore
        // is cleared through subsEditor. Only what the store returns below is marked owned again.
        // apply updates the in-memory preferences at once, so the contains checks further down
        // already see the uppercase keys.
        if (prefix.equals("S")) {
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();

                if (!key.substring(0, 1).equals("s"))
                    continue;

                if (editor == null) {
                    editor = purchaseStore.edit();
                }
                editor.remove(key);

                key = "S" + key.substring(1);
                // A key that was only "s" has no SKU and is dropped instead of converted.
                if (key.length() != 1) {
                    editor.putString(key, entry.getValue().toString());
                }

            }
            if (editor != null) {
                editor.apply();
                editor = null;
            }

            app.subsSkus.clear();
            app.subsExpirations.clear();
            app.subsCheckTime = System.currentTimeMillis();

            SharedPreferences.Editor roomEditor = subscriptionStore.edit();
            roomEditor.clear();

            subsEditor = roomEditor;
        }

        if (ownedSkus != null && purchaseDataList != null) {

            String keySource;
            String sku;
            String key;
            String keyOwned;

            // Purchase data and SKUs are paired by index. An empty SKU returns -84 at once, and
            // the edits gathered in this loop and the clear of subscriptionStore are then not
            // applied.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                keySource = purchaseDataList.get(i);
                sku = ownedSkus.get(i);
                if (sku == null || sku.length() < 1)
                    return -84;

                // Items: the SKU joins app.boughtSkus once, and only SKUs new to that list count
                // towards the result.
                if (prefix.equals("I")) {
                    int j;
                    for (j = 0; j < app.boughtSkus.size(); j++) {
                        String knownSku = (String) app.boughtSkus.get(j);
                        if (knownSku.equals(sku))
                            break;
                    }
                    if (j == app.boughtSkus.size()) {
                        app.boughtSkus.add(sku);
                        result += 1;
                    }
                    key = "I" + sku;
                    keyOwned = "i" + sku;
                } else {
                    // Subscriptions: expiration is purchaseTime plus a period chosen by the SKU
                    // name: 7 days for "1week", 31 for "1month", 92 for "3month", 183 for
                    // "6month", 366 for "1year", otherwise 0. A purchaseTime of 1,000,000,000,000
                    // ms and a "1month" SKU give 1,000,000,000,000 + 31 * 24 * 3600 * 1000 =
                    // 1,002,678,400,000. An unreadable time stays 0 and gets no period.
                    long expirationTime = 0;
                    try {
                        JSONObject ji = new JSONObject(keySource);
                        String skuInfo = ji.getString("productId");
                        String token = ji.getString("purchaseToken");

                        if (skuInfo != null && skuInfo.length() != 0) {
                            if (skuInfo.equals(sku)) {
                                String purchaseTime = ji.getString("purchaseTime");
                                if (purchaseTime != null && purchaseTime.length() != 0) {
                                    try {
                                        expirationTime = Long.parseLong(purchaseTime);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        if (expirationTime != 0) {
                            if (sku.contains("1week")) {
                                expirationTime += 7L * 24L * 3600L * 1000L;
                            } else if (sku.contains("1month")) {
                                expirationTime += 31L * 24L * 3600L * 1000L;
                            } else if (sku.contains("3month")) {
                                expirationTime += 92L * 24L * 3600L * 1000L;
                            } else if (sku.contains("6month")) {
                                expirationTime += 183L * 24L * 3600L * 1000L;
                            } else if (sku.contains("1year")) {
                                expirationTime += 366L * 24L * 3600L * 1000L;
                            } else {
                                expirationTime = 0;
                            }
                        }

                        // Stored as expiration, the separator and the token; onCreate reads the
                        // part before the separator back. A JSON failure skips this store, but the
                        // SKU is still listed with its expiration and counted.
                        String stringToPut = expirationTime + "&@$#%" + token;
                        subsEditor.putString(sku, stringToPut);
                    } catch (JSONException e) {
                    }

                    app.subsSkus.add(sku);
                    app.subsExpirations.add(expirationTime);
                    key = "S" + sku;
                    keyOwned = "s" + sku;
                    result += 1;

                }

                // Marks the SKU owned: a stored price moves from the uppercase key to the
                // lowercase one, or an empty lowercase key is added; if the lowercase key already
                // exists any uppercase copy is removed, so only one form of an owned key remains.
                if (!purchaseStore.contains(keyOwned)) {
                    if (editor == null) {
                        editor = purchaseStore.edit();
                    }
                    if (purchaseStore.contains(key)) {
                        editor.putString(keyOwned, purchaseStore.getString(key, ""));
                        editor.remove(key);
                    } else {
                        editor.putString(keyOwned, "");
                    }
                } else {
                    if (purchaseStore.contains(key)) {
                        if (editor == null) {
                            editor = purchaseStore.edit();
                        }
                        editor.remove(key);
                    }
                }
            }
        }

        if (editor != null) {
            editor.apply();
            editor = null;
        }

        if (subsEditor != null) {
            subsEditor.apply();
            subsEditor = null;
        }

        // subsCheckTime is stamped again after the work; the frame loop restores subscriptions
        // once more when over 50,000 ms have passed since.
        if (prefix.equals("S")) {
            app.subsCheckTime = System.currentTimeMillis();
        }

        return result;
    }

    /**
     * Maps a status from getIssueProgress to button text: -3 (downloading) gives cancel, -2 (not
     * bought) the price or buy text from getIssueButtonLabel, -1 load, 0 no text, 1 read, and
     * anything else, such as a stored reading position above 1, continue.
     */
    private String buttonLabel(int status, int issueIndex) {
        String title;

        switch (status) {
            case -3:
                title = getString(R.string.butCancelWord);
                break;
            case -2:
                title = getIssueButtonLabel(issueIndex);
                break;
            case -1:
                title = getString(R.string.butLoadWord);
                break;
            case 0:
                title = "";
                break;
            case 1:
                title = getString(R.string.butReadWord);
                break;
            default:
                title = getString(R.string.butContinueWord);
                break;
        }

        return title;
    }

    /**
     * Animates the menu closed when it is open and showing: menu and corner slide up by their own
     * height plus 1 px so they end fully out of view, and the shade fades out. Each end listener
     * hides its view and clears its flag, and menuOpen turns false only when the menu slide ends.
     * Otherwise the three views are hidden at once.
     */
    private void hideMenu() {
        if (menuPanel.getVisibility() == View.VISIBLE && menuOpen) {
            menuAnimating = true;
            menuPanel.animate()
                    .translationY(-menuPanel.getHeight() - 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuPanel.setVisibility(View.INVISIBLE);
                            UMKioskActivity.this.menuOpen = false;
                            UMKioskActivity.this.menuAnimating = false;
                        }
                    });

            cornerAnimating = true;
            menuCornerImage.animate()
                    .translationY(-menuCornerImage.getHeight() - 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuCornerImage.setVisibility(View.INVISIBLE);
                            cornerAnimating = false;
                        }
                    });

            shadeAnimating = true;
            shadeView.animate()
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            shadeView.setVisibility(View.INVISIBLE);
                            shadeAnimating = false;
                        }
                    });
        } else {
            menuPanel.setVisibility(View.INVISIBLE);
            menuCornerImage.setVisibility(View.INVISIBLE);
            shadeView.setVisibility(View.INVISIBLE);
            menuOpen = false;
        }
    }

    /**
     * Marks every task whose path contains path as cancelled (state -1), then loops until none of
     * them is left in app.loader.tasks, so the folders callers delete next are no longer in any
     * task. The calling thread waits for as long as the loader takes to drop them; exceptions from
     * the list changing during a read are ignored.
     */
    private void cancelDownloads(String path) {
        boolean found = false;
        for (int i = 0; i < app.loader.tasks.size(); i++) {
            try {
                DownloadTask task = app.loader.tasks.get(i);
                if (task.path.contains(path)) {
                    app.loader.tasks.get(i).state = -1;
                    found = true;
                }
            } catch (Exception e) {
            }
        }

        // Wait until the cancelled tasks leave the queue
        while (found) {
            found = false;

            for (int i = 0; i < app.loader.tasks.size(); i++) {
                try {
                    DownloadTask task = app.loader.tasks.get(i);
                    if (!task.path.contains(path))
                        continue;

                    found = true;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the index into app.subsSkus, and so into the parallel app.subsExpirations, of the
     * first subscription of the current vendor that is owned; -1 without vendors, on the shelf, or
     * when none is owned.
     */
    private int findSubscribedIndex() {
        if (this.vendors.size() < 1)
            return -1;

        if (app.currentVendor < 1)
            return -1;

        for (Subscription subscription : subscriptions) {
            for (int i = 0; i < app.subsSkus.size(); i++) {
                if (app.subsSkus.get(i).equals(subscription.getSku())) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Removes a downloaded issue: its data folder from issuePaths goes, its search entries are
     * dropped, the info folder's content text is indexed again when present, and the link file is
     * deleted so its slot number is free for prepareIssue. issuePaths is read before loadIssues
     * rebuilds the lists, and the grid is rebuilt last.
     */
    @SuppressWarnings("all")
    private void deleteIssue(int issueIndex) {
        BookFolder book = issues.get(issueIndex);

        app.getNotifier().reportIssueDone(book.getLabel());
        FileUtils.deleteRecursively(new File(issuePaths.get(issueIndex)));

        searchIndex.deleteIssueEntries(book, 0);

        String contentPath = this.pathResolver.resolvePath(book.getInfoPath(), "content", ".txt");
        File contentFile = new File(contentPath);
        if (contentFile.exists())
            searchIndex.indexPage(book, contentFile, null);

        File issueLinkFile = new File(book.getIssueLinkPath());
        if (issueLinkFile.exists()) {
            issueLinkFile.delete();
        }

        loadIssues(app.currentVendor - 1, false);
        if (this.issueGrid != null)
            contentLayout.removeView(this.issueGrid);
        issueGrid = null;
        buildGrid();
    }

    /**
     * Shows an error for two result codes, each negative when it is an error. When either code is
     * 0 or positive, or both are equal, one message is tried: for -code2 if code2 is negative,
     * else for -code1, so (0, -74) shows message 74. Codes without a message, or two different
     * errors such as (-87, -99), are listed instead after the code word as "87, 99".
     */
    @SuppressWarnings("deprecation")
    private void showErrorDialog(int code1, int code2) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.waitdialog);
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button positiveButton = (Button) dialog.findViewById(R.id.PositiveButton);
        positiveButton.setText(getString(R.string.setsdialogOkWord));

        ProgressBar progressBarAndroid = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        progressBarAndroid.setVisibility(View.GONE);

        ((TextView) dialog.findViewById(R.id.textView1)).setText(getString(R.string.errorWord));
        TextView tvMessage = (TextView) dialog.findViewById(R.id.textView2);

        positiveButton.setOnClickListener(view -> dialog.dismiss());

        if (code1 >= 0 || code2 >= 0 || code1 == code2) {
            int code = code2 < 0 ? -code2 : -code1;
            String message = getErrorMessage(code);
            if (message.length() != 0) {
                tvMessage.setText(message);

                dialog.show();
                return;
            }
        }

        String buf = "" + getString(R.string.codeWord);
        if (code1 < 0) {
            buf += -code1;
        }
        if (code2 < 0) {
            if (code1 < 0) {
                buf += ", ";
            }
            buf += -code2;
        }

        tvMessage.setText(buf);

        dialog.show();
    }

    /**
     * Finds a readable copy of the issue. A set issuePaths entry is returned as is, and an
     * existing link without a path gives "". Otherwise the other version folders of the same
     * collection are scanned: each one's downloads are cancelled, its data path resolved through
     * its issue.lnk, and folders with no usable link or no readable pos.txt are deleted with their
     * data. The first one whose pos.txt has a line is returned, so an empty issuePaths entry later
     * means the path belongs to another version.
     */
    private String findExistingIssuePath(int issueIndex) {
        String path = issuePaths.get(issueIndex);
        if (path.length() > 0)
            return path;

        BookFolder book = issues.get(issueIndex);
        if (new File(book.getIssueLinkPath()).exists())
            return "";

        String collectionRoot = book.getPath();
        // Cuts "/" + issue id off the book path: ".../mag/v3" with id "v3" becomes ".../mag", the
        // folder holding every version.
        collectionRoot = collectionRoot.substring(0, collectionRoot.length() - book.getIssueId().length() - 1);
        File collectionFile = new File(collectionRoot);
        File[] files = collectionFile.listFiles();

        for (File file : files) {
            if (!file.isDirectory() || file.getName().equals(book.getIssueId()))
                continue;

            String parentPath = file.getAbsolutePath();
            cancelDownloads(parentPath);

            int offset = FileUtils.readFirstInt(new File(parentPath + "/issue.lnk"));

            String fullPath = "";
            if (offset == 0) {
                fullPath = parentPath;
            } else if (offset != -1) {
                fullPath = storage.getExternalDir() + "/" + offset;
            }
            if (fullPath.length() == 0) {
                FileUtils.deleteRecursively(new File(parentPath));
                continue;
            }

            File posFile = new File(fullPath + "/pos.txt");
            if (!posFile.exists()) {
                FileUtils.deleteRecursively(new File(parentPath));
                if (!fullPath.equals(parentPath)) {
                    FileUtils.deleteRecursively(new File(fullPath));
                }
            }

            Scanner scanner;
            try {
                scanner = new Scanner(posFile);
            } catch (Exception e) {
                FileUtils.deleteRecursively(new File(parentPath));
                if (!fullPath.equals(parentPath)) {
                    FileUtils.deleteRecursively(new File(fullPath));
                }
                continue;
            }

            if (scanner.hasNextLine()) {
                scanner.nextLine();

                try {
                    scanner.close();
                    scanner = null;

                    return fullPath;
                } catch (Exception e) {
                    FileUtils.deleteRecursively(new File(parentPath));
                    if (!fullPath.equals(parentPath)) {
                        FileUtils.deleteRecursively(new File(fullPath));
                    }
                }
            } else {
                scanner.close();
                scanner = null;

                FileUtils.deleteRecursively(new File(parentPath));
                if (!fullPath.equals(parentPath)) {
                    FileUtils.deleteRecursively(new File(fullPath));
                }
            }
        }

        return "";
    }

    /**
     * Sets the subscribe entry's text and state and the visibility of the first two menu entries.
     * The entry starts grey and disabled and turns blue and enabled only when the current vendor
     * has subscriptions and none is owned; an owned one reads as active when its expiration is 0,
     * otherwise as valid until a date.
     */
    private void updateSubscriptionLabel() {
        subscribeButton.setTextColor(Color.parseColor("#808080"));
        subscribeButton.setEnabled(false);

        if (vendors.size() < 1 || app.currentVendor < 1 || subscriptions.size() < 1) {
            subscribeButton.setText(getString(R.string.nosubscriptionsWord));
        } else {
            int i = findSubscribedIndex();
            if (i < 0) {
                subscribeButton.setTextColor(colorBlue);

                subscribeButton.setText(getString(R.string.subscribeWord));
                subscribeButton.setEnabled(true);
            } else {
                long time = app.subsExpirations.get(i);
                if (time == 0) {
                    subscribeButton.setText(getString(R.string.subscriptionactiveWord));
                } else {
                    Calendar calendar = Calendar.getInstance();
                    // The zone offset is subtracted before formatting in local time; in a +3 h
                    // zone, 10,800,000 ms come off the stored expiration.
                    calendar.setTime(new Date(time - calendar.getTimeZone().getOffset(calendar.getTimeInMillis())));

                    String roomSub = DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime());

                    subscribeButton.setText(String.format(getString(R.string.subscriptiontillWord), roomSub));
                }
            }
        }

        // On the shelf or without vendors, subscribe shows only once a vendor is chosen, and
        // restore always shows. A vendor with subscriptions shows both entries.
        if (vendors.size() <= 0 || app.currentVendor <= 0) {

            if (app.currentVendor < 1) {
                menu0Divider.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.GONE);
            } else {
                menu0Divider.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.VISIBLE);
            }

            menu1Divider.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.VISIBLE);
        } else {

            if (subscriptions.size() < 1) {
                menu0Divider.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.GONE);

                // Restore is only offered when some issue can be bought
                for (BookFolder book : issues) {
                    String searchKey = book.getSearchKey();
                    if (searchKey != null && searchKey.length() > 0) {
                        menu1Divider.setVisibility(View.VISIBLE);
                        restoreButton.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                menu1Divider.setVisibility(View.GONE);
                restoreButton.setVisibility(View.GONE);
            } else {
                menu0Divider.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.VISIBLE);
                menu1Divider.setVisibility(View.VISIBLE);
                restoreButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Asks before deleting the issue of a cell. The view at index 1 of the given view's parent is
     * the delete badge, whose tag is the 1-based issue index. A tag of 0 or less, or an issue
     * whose progress is not positive, leaves delete mode without a dialog. Every way out stops the
     * cell's spin, hides badge and shade and restores the shade's menu colour, which delete mode
     * had made transparent.
     */
    private void showDeleteConfirm(View childView) {
        final ImageView confirmView = (ImageView) ((ViewGroup) childView.getParent()).getChildAt(1);

        final int issueIndex = (Integer) confirmView.getTag();
        if (issueIndex <= 0) {
            ((ViewGroup) confirmView.getParent()).clearAnimation();
            deleteMenuShown = false;
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            confirmView.setVisibility(View.INVISIBLE);
            deleteHandled = false;
            return;
        }

        // Progress is read with the 0-based index.
        int progress = getIssueProgress(issueIndex - 1);
        if (progress <= 0) {
            ((ViewGroup) confirmView.getParent()).clearAnimation();
            deleteMenuShown = false;
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            confirmView.setVisibility(View.INVISIBLE);
            deleteHandled = false;
            return;
        }

        // Show dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.deletedialog);
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button buttonDelete = (Button) dialog.findViewById(R.id.PositiveButton);
        buttonDelete.setText(getString(R.string.deldialogDeleteWord));
        Button buttonCancel = (Button) dialog.findViewById(R.id.NegativeButton);
        buttonCancel.setText(getString(R.string.deldialogCancelWord));
        final View divider = dialog.findViewById(R.id.View2);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.textView1);
        // Issues that isPurchased does not count as bought get the other title text.
        if (!isPurchased(issueIndex - 1)) {
            tvTitle.setText(getString(R.string.deldialogDeleteIssueSubsWord));
        } else {
            tvTitle.setText(getString(R.string.deldialogDeleteIssueWord));
        }

        TextView tvMessage = (TextView) dialog.findViewById(R.id.textView2);
        // The message reads "vendor | issue".
        String deletedIssue = vendors.get(app.currentVendor - 1).getLabel() +
                " | " +
                issues.get(issueIndex - 1).getLabel();

        // Pads the message with one space on each side per pass until the default TextView paint
        // measures it at least deleteDialogWidth wide, widening the dialog to about one and a half
        // times both button labels; at least one pass always runs.
        TextView textView = new TextView(this);
        do {
            deletedIssue = " " + deletedIssue + " ";
        } while (textView.getPaint().measureText(deletedIssue) < deleteDialogWidth);

        tvMessage.setText(deletedIssue);

        // Delete button
        buttonDelete.setOnClickListener(view -> {
            dialog.dismiss();
            ((ViewGroup) confirmView.getParent()).clearAnimation();
            deleteMenuShown = false;
            confirmView.setVisibility(View.INVISIBLE);
            ((ViewGroup) confirmView.getParent()).clearAnimation();
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            deleteHandled = false;
            deleteIssue(issueIndex - 1);
        });
        // Cancel button
        buttonCancel.setOnClickListener(view -> {
            dialog.dismiss();

            ((ViewGroup) confirmView.getParent()).clearAnimation();
            deleteMenuShown = false;
            confirmView.setVisibility(View.INVISIBLE);
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            deleteHandled = false;
        });

        dialog.setOnCancelListener(dialog1 -> {
            ((ViewGroup) confirmView.getParent()).clearAnimation();
            deleteMenuShown = false;
            confirmView.setVisibility(View.INVISIBLE);
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            deleteHandled = false;
        });

        dialog.show();

        // After layout the divider between the buttons takes the delete button's height.
        buttonDelete.post(() -> {
            divider.getLayoutParams().height = buttonDelete.getHeight();
            divider.requestLayout();
        });
    }

    /**
     * Opens the subscription panel for the current vendor and returns 0, or a negative code: -76
     * no vendors, -73 on the shelf, a restorePurchases error, -75 one vendor with purchases found
     * by the restore, -78 already subscribed, -74 no subscriptions. An already open panel returns
     * 0 unchanged. Rows are rebuilt each time and tagged -(i + 1), which onClick and onTouch use
     * to find the row.
     */
    @SuppressLint("InflateParams")
    private int showSubscriptions() {
        int result = 0;

        if (this.vendors.size() < 1) {
            result = -76;
        } else if (app.currentVendor < 1) {
            result = -73;
        } else {
            // An unforced restore runs first so the owned check below reflects the store.
            int restored = restorePurchases("subs", false);
            if (restored < 0) {
                result = restored;
            } else if (this.vendors.size() == 1 && restored > 0) {
                result = -75;
            } else if (findSubscribedIndex() >= 0) {
                result = -78;
            } else if (!app.subsShown && subsPanel.getVisibility() == View.INVISIBLE) {
                if (subscriptions.size() < 1) {
                    result = -74;
                } else {
                    if (firstSubsMeasure) {
                        firstSubsMeasure = false;

                        this.subsItemHeight = sublineLayout.getHeight();
                    }

                    LayoutInflater inflater = LayoutInflater.from(this);

                    subsLayout.removeAllViews();

                    for (int i = 0; i < subscriptions.size(); i++) {
                        Subscription subscription = subscriptions.get(i);

                        View cellView = inflater.inflate(R.layout.subline, subsLayout, false);
                        subsLayout.addView(cellView);

                        LinearLayout lline = (LinearLayout) subsLayout.getChildAt(i);
                        // Negative tags keep rows apart from covers in onClick; the row is also
                        // its own touch target for the pressed colour.
                        lline.setTag(-(i + 1));
                        lline.setOnClickListener(this);
                        lline.setOnTouchListener(this);

                        RelativeLayout rLine1 = (RelativeLayout) lline.getChildAt(0);

                        ((TextView) rLine1.getChildAt(0)).setText(subscription.getTitle());

                        // The price is read from either form of the key; a missing price leaves
                        // the column blank.
                        String price = "";
                        String sku = subscription.getSku();
                        if (sku != null && sku.length() > 0) {
                            String priceUpper = "S" + sku;
                            String priceLower = "s" + sku;

                            if (purchaseStore.contains(priceUpper)) {
                                price = purchaseStore.getString(priceUpper, "");
                            } else if (purchaseStore.contains(priceLower)) {
                                price = purchaseStore.getString(priceLower, "");
                            }
                        }

                        if (price.length() == 0) {
                            price = " ";
                        }

                        ((TextView) rLine1.getChildAt(1)).setText(price.trim());
                        ((TextView) lline.getChildAt(1)).setText(subscription.getDescription());

                    }

                    // app.subsShown marks the panel open for onClick, onTouch and back handling.
                    app.subsShown = true;
                    subsPanel.setVisibility(View.VISIBLE);

                    // Show at most three rows of the subscription list
                    subsListPanel.post(() -> {
                        // Runs after layout. The first time, subsListOffset is the panel height
                        // minus all its rows; the height is then that offset plus up to three
                        // rows. A 900 px panel with 200 px rows and 4 subscriptions gives an
                        // offset of 900 - 800 = 100 and a height of 100 + 3 * 200 = 700, so the
                        // fourth row scrolls.
                        int count = subscriptions.size();
                        if (firstSubsLayout) {
                            firstSubsLayout = false;

                            subsListOffset = subsListPanel.getHeight() - subsItemHeight * count;
                        }

                        if (count > 3) {
                            count = 3;
                        }

                        ViewGroup.LayoutParams lp = subsListPanel.getLayoutParams();
                        lp.height = subsListOffset + count * subsItemHeight;
                        subsListPanel.requestLayout();
                    });
                    subsListPanel.requestLayout();
                }
            }
        }

        return result;
    }

    /**
     * Queues again, through prepareIssue, each issue with a readable link whose slot still holds a
     * partial or finished download. It walks the issues list as it stands, so onCreate calls it
     * right after loading each vendor's issues; prepareIssue clears each re-queued issue's
     * extracted files and pos.txt.
     */
    private void resumeDownloads(int vendorNumber) {
        for (int i = 0; i < issues.size(); i++) {
            BookFolder book = issues.get(i);
            if (book.getPath().length() == 0)
                continue;

            File linkFile = new File(book.getIssueLinkPath());
            if (!linkFile.exists())
                continue;

            int offset = FileUtils.readFirstInt(linkFile);
            if (offset == -1)
                continue;

            File slotFile;
            // Slot 0 looks at the book's own info-zip temp and info-zip paths; other slots at
            // _issue.zip, then issue.zip, in externalDir/n.
            if (offset != 0) {
                slotFile = new File(storage.getExternalDir() + "/" + Integer.toString(offset) + "/_issue.zip");
            } else {
                slotFile = new File(book.getInfoZipTempPath());
            }

            if (slotFile.exists()) {
                prepareIssue(i, vendorNumber);
            } else {
                if (offset != 0) {
                    slotFile = new File(storage.getExternalDir() + "/" + Integer.toString(offset) + "/issue.zip");
                } else {
                    slotFile = new File(book.getInfoZipPath());
                }

                if (slotFile.exists()) {
                    prepareIssue(i, vendorNumber);
                }
            }

        }
    }

    /**
     * Starts the purchase flow for an item. Returns 0 when nothing needs buying (already owned or
     * no pid), -100 once the purchase screen is launched, its result arriving in onActivityResult
     * with request 1001, or a negative code: -87 no service, -99 no network, -88 or -code
     * unsupported, -89 or -79 remote failures, -82 or -response for a refused buy intent, -81 no
     * intent, -80 when it could not be sent.
     */
    private int buyIssue(int i) {
        if (isPurchased(i))
            return 0;

        String searchKey = issues.get(i).getSearchKey();
        if (searchKey == null || searchKey.length() == 0)
            return 0;

        if (billingService == null)
            return -87;

        if (!connectivity.isAvailable())
            return -99;

        try {
            int checkResponse = billingService.isBillingSupported(3,
                    this.getPackageName(), "inapp");

            if (checkResponse != 0)
                return checkResponse < 0 ? -88 : -checkResponse;

        } catch (RemoteException e1) {
            return -89;
        }

        Bundle buyIntentBundle;
        try {
            // API version 3 buy intent; the last argument is a developer payload string passed as
            // it stands.
            buyIntentBundle = billingService.getBuyIntent(3, this.getPackageName(),
                    searchKey, "inapp", "dGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

            final int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0)
                return response < 0 ? -82 : -response;

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null)
                return -81;

            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), 0, 0, 0);
                return -100;
            } catch (IntentSender.SendIntentException e) {
            }
        } catch (RemoteException e) {
            return -79;
        }

        return -80;
    }

    /**
     * showAll true highlights the first tab and false the second; the text and its top drawable
     * get the same colour.
     */
    private void updateTabColors() {
        if (app.showAll) {
            inappTab.setTextColor(colorBlue);
            inappTab.getCompoundDrawables()[1].setColorFilter(colorBlue, PorterDuff.Mode.SRC_ATOP);

            subsTab.setTextColor(colorDarkGray);
            subsTab.getCompoundDrawables()[1].setColorFilter(colorDarkGray, PorterDuff.Mode.SRC_ATOP);

        } else {
            inappTab.setTextColor(colorDarkGray);
            inappTab.getCompoundDrawables()[1].setColorFilter(colorDarkGray, PorterDuff.Mode.SRC_ATOP);

            subsTab.setTextColor(colorBlue);
            subsTab.getCompoundDrawables()[1].setColorFilter(colorBlue, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Creates a new GridLayout for the shelf (one cell per vendor) or the current vendor's issues
     * and adds it to contentLayout; callers remove the old grid first. Each cell is vLay (tag i +
     * 1) holding issueLay with cover, delete badge and spinner, then a horizontal bar (tag -(i +
     * 1)), then subjLay with title and actionLay holding two buttons (tags -(i + 1)). The frame
     * loop and onResume reach into this child order by index.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"InflateParams", "NewApi", "SetTextI18n"})
    private void buildGrid() {
        Log.i("umkiosk", "addGrid");

        boolean oneColumn = false;

        // Each column takes 1.75 button widths, with at least 3 in landscape and 2 in portrait; a
        // portrait screen forced up to 2 uses 4:5 instead of 3:4. A 1080 px screen with 200 px
        // buttons gives 1080 / 350 = 3 columns, coverWidth 360, coverHeight 270, gridMargin (1080
        // - 3 * 270) / 4 = 67 and textSize 270 * 320 / 240 = 360.
        int columnCount = screenWidth / ((int) (buttonWidth * 1.75f));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (columnCount < 3) {
                columnCount = 3;
            }
        } else {
            if (columnCount < 2) {
                columnCount = 2;
                oneColumn = true;
            }
        }

        int coverWidth = screenWidth / columnCount;
        int coverHeight = (coverWidth * 3) / 4;
        if (oneColumn) {
            coverHeight = (coverWidth * 4) / 5;
        }
        gridMargin = (screenWidth - (columnCount * coverHeight)) / (columnCount + 1);

        int textSize = coverHeight * 320 / 240;

        issueGrid = new GridLayout(this);
        issueGrid.setColumnCount(columnCount);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, buttonHeight * 4);
        issueGrid.setLayoutParams(lp);

        // With a single vendor the shelf is skipped and vendor 1 is always shown.
        if (vendors.size() < 2) {
            app.currentVendor = 1;
        }

        int count;

        // The menu's subscribe entry is refreshed with every grid build.
        updateSubscriptionLabel();

        if (app.currentVendor == 0) {
            count = vendors.size();
            backImage.setVisibility(View.INVISIBLE);
        } else {
            count = issues.size();
            if (vendors.size() > 1) {
                backImage.setVisibility(View.VISIBLE);
            } else {
                backImage.setVisibility(View.INVISIBLE);
            }
        }

        for (int i = 0; i < count; i++) {
            LinearLayout vLay = new LinearLayout(this);
            vLay.setClipChildren(false);
            vLay.setClipToPadding(false);
            vLay.setOrientation(LinearLayout.VERTICAL);

            vLay.setPadding(0, 0, 0, gridMargin / 2);
            vLay.setTag((i + 1));

            RelativeLayout issueLay = new RelativeLayout(this);
            issueLay.setPadding(gridMargin, gridMargin, 0, 0);
            issueLay.setClipChildren(false);
            issueLay.setClipToPadding(false);

            ImageView cover = new ImageView(this);

            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setX(gridMargin / 2);
            progressBar.setY(gridMargin / 2);

            RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(lpProgress);

            // The cover image is coverHeight wide and textSize tall, 270 by 360 px in the example
            // above.
            cover.setLayoutParams(new LinearLayout.LayoutParams(coverHeight, textSize));
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setTag(i + 1);

            cover.setOnClickListener(this);
            // Long click starts delete mode, so it is only offered for issue covers.
            if (app.currentVendor > 0) {
                cover.setOnLongClickListener(this);
            }

            String path;
            if (app.currentVendor == 0) {
                path = vendors.get(i).getCoverDir();
            } else {
                path = issues.get(i).getPath();
            }

            // A spinner stands in for a missing cover or for a vendor without a cover folder; the
            // grid is rebuilt when cover downloads finish.
            if (path.length() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                String coverFilePath = this.pathResolver.resolvePath(path + "/smallCover.jpg");
                File coverFile = new File(coverFilePath);

                if (!coverFile.exists()) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    cover.setImageURI(Uri.parse("file://" + coverFilePath));
                }
            }

            issueLay.addView(cover);

            ImageView deleteImage = new ImageView(this);
            deleteImage.setImageResource(R.drawable.del);
            deleteImage.setX(-gridMargin / 3.0f);
            deleteImage.setY(-gridMargin / 3.0f);
            deleteImage.setVisibility(View.INVISIBLE);
            deleteImage.setTag((i + 1));

            issueLay.addView(deleteImage);
            issueLay.addView(progressBar);

            vLay.addView(issueLay);

            ProgressBar progressBar2 =
                    new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar2.setProgressDrawable(getResources().getDrawable(R.drawable.horprogressbar));
            progressBar2.setPadding(gridMargin, 0, 0, 0);
            int progressHeight = isSmallScreen ? 4 : 8;
            RelativeLayout.LayoutParams lpProgress2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, progressHeight);
            lpProgress2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBar2.setLayoutParams(lpProgress2);
            progressBar2.setVisibility(View.INVISIBLE);
            progressBar2.setMax(100);
            progressBar2.setProgress(0);

            progressBar2.setTag(-(i + 1));

            vLay.addView(progressBar2);

            LinearLayout subjLay = new LinearLayout(this);
            subjLay.setOrientation(LinearLayout.VERTICAL);
            subjLay.setPadding(gridMargin, 0, 0, 0);

            // File title
            TextView title = new TextView(this);
            title.setWidth(coverHeight);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setHorizontallyScrolling(false);
            title.setSingleLine();
            title.setText(app.currentVendor == 0 ? vendors.get(i).getLabel() : issues.get(i).getLabel());
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);
            subjLay.addView(title);

            // Buttons
            RelativeLayout actionLay = new RelativeLayout(this);

            Button button1 = new Button(this);
            button1.setTextColor(colorBlue);
            button1.setTextColor(getResources().getColorStateList(R.color.text_selector));
            button1.setTag(-(i + 1));
            button1.setOnClickListener(this);

            if (app.currentVendor == 0) {
                button1.setText(getString(R.string.butVendorSelectWord));
            } else {
                BookFolder book = issues.get(i);
                // A -2 status whose label comes out as the load text means the issue counts as
                // owned, so it is stored as -1 and the next click downloads instead of buying.
                String buttonText = buttonLabel(book.getPosition(), i);
                if (book.getPosition() == -2 && buttonText.equals(getString(R.string.butLoadWord))) {
                    book.setPosition(-1);
                }
                button1.setText(buttonText);
            }

            button1.setPadding(paddingUnit * 5 / 4, paddingUnit * 4 / 5, paddingUnit * 5 / 4, paddingUnit * 4 / 5);

            button1.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            actionLay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            button1.setBackgroundResource(R.drawable.button_background);
            button1.setGravity(Gravity.CENTER_HORIZONTAL);
            button1.setVisibility(View.VISIBLE);
            actionLay.addView(button1);

            // The second button starts hidden; the frame loop swaps it in for the first once a
            // download passes 80%.
            Button button2 = new Button(this);
            button2.setTextColor(colorBlue);
            button2.setTag(-(i + 1));
            button2.setText(getString(R.string.butUnpackWord));
            button2.setPadding(paddingUnit * 5 / 4, paddingUnit * 4 / 5, paddingUnit * 5 / 4, paddingUnit * 4 / 5);
            button2.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            button2.setBackgroundResource(R.drawable.tutton_background);
            button2.setGravity(Gravity.CENTER_HORIZONTAL);
            button2.setVisibility(View.GONE);
            actionLay.addView(button2);

            subjLay.addView(actionLay);

            vLay.addView(subjLay);
            issueGrid.addView(vLay);
        }

        contentLayout.addView(issueGrid);
    }

    /**
     * Starts the subscription purchase for row i, its result arriving in onActivityResult with
     * request 1002. It repeats the checks of showSubscriptions, including a fresh unforced
     * restore, and returns without a message when any of them fails.
     */
    private void buySubscription(int i) {
        if (this.vendors.size() < 1)
            return;

        if (subscriptions.size() < 1)
            return;

        int result = restorePurchases("subs", false);
        if (result < 0)
            return;
        if (this.vendors.size() == 1 && result > 0)
            return;

        if (findSubscribedIndex() >= 0)
            return;

        String searchKey = subscriptions.get(i).getSku();
        if (searchKey == null || searchKey.length() == 0)
            return;

        if (billingService == null)
            return;

        if (!connectivity.isAvailable())
            return;

        try {
            int response = billingService.isBillingSupported(3, this.getPackageName(), "subs");
            if (response != 0)
                return;

            Bundle buyIntentBundle = billingService.getBuyIntent(3, this.getPackageName(),
                    searchKey, "subs", "sGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

            response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0)
                return;

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null)
                return;

            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Replaces any open wait dialog with one that shows only a spinner. Its OK button stays
     * hidden, so the dialog closes through back, through the restore click failing, or through the
     * frame loop on app.billingDone.
     */
    @SuppressWarnings("deprecation")
    private void showWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(true);
        progressDialog.setContentView(R.layout.waitdialog);
        Window window = progressDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button positiveButton = (Button) progressDialog.findViewById(R.id.PositiveButton);
        positiveButton.setText(getString(R.string.setsdialogOkWord));

        ((TextView) progressDialog.findViewById(R.id.textView1)).setText(getString(R.string.waitWord));

        TextView tvMessage = (TextView) progressDialog.findViewById(R.id.textView2);
        tvMessage.setText(" ");
        tvMessage.setVisibility(View.GONE);

        progressDialog.findViewById(R.id.View1).setVisibility(View.INVISIBLE);

        ProgressBar progressBarAndroid = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBarAndroid.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));

        positiveButton.setVisibility(View.GONE);

        positiveButton.setOnClickListener(view -> {
            progressDialog.dismiss();
            progressDialog = null;
        });

        progressDialog.show();

    }

    /**
     * Marks the first task of the current vendor with this issue index as cancelled, for the
     * loader to drop; an exception while reading the list ends the search.
     */
    private void cancelDownload(int issueIndex) {
        for (int i = 0; i < app.loader.tasks.size(); i++) {
            try {
                DownloadTask task = app.loader.tasks.get(i);

                if (task.vendorIndex != (app.currentVendor - 1) || task.issueIndex != issueIndex)
                    continue;

                app.loader.tasks.get(i).state = -1;
            } catch (Exception e) {
            }

            break;
        }
    }

    /**
     * Returns an issue's status and sets its issuePaths entry: 1 or more when downloaded (the
     * stored reading position, 1 if unreadable), -1 when it can be downloaded, -2 when it must be
     * bought first, -3 while its download runs, and 0 for a bad index or lists out of step.
     * buttonLabel turns these into text.
     */
    private int getIssueProgress(int issueIndex) {
        int progress = 0;

        if (issueIndex < 0 || issueIndex >= issues.size())
            return progress;

        if (issuePaths.size() != issues.size())
            return progress;

        BookFolder issue = issues.get(issueIndex);

        File issueLinkFile = new File(issue.getIssueLinkPath());
        // Without a link another version may be on the device: the other version folders are
        // checked as in findExistingIssuePath, and the first one whose pos.txt holds a number
        // supplies the status, so an older downloaded version counts as downloaded. Folders with
        // no usable link or pos.txt are deleted.
        if (!issueLinkFile.exists()) {
            String collectionRoot = issue.getPath();
            String searchKey = issue.getSearchKey();

            collectionRoot = collectionRoot.substring(0, collectionRoot.length() - issue.getIssueId().length() - 1);

            File folderRoot = new File(collectionRoot);
            File[] list = folderRoot.listFiles();

            for (File file : list) {
                if (!file.isDirectory())
                    continue;

                if (file.getName().equals(issue.getIssueId()))
                    continue;

                String parentPath = file.getAbsolutePath();
                cancelDownloads(parentPath);

                int offset = FileUtils.readFirstInt(new File(parentPath + "/issue.lnk"));

                String fullPath = "";
                if (offset == 0) {
                    fullPath = parentPath;
                } else if (offset != -1) {
                    fullPath = storage.getExternalDir() + "/" + offset;
                }
                if (fullPath.length() == 0) {
                    FileUtils.deleteRecursively(new File(parentPath));
                    continue;
                }

                File posFile = new File(fullPath + "/pos.txt");
                if (!posFile.exists()) {
                    FileUtils.deleteRecursively(new File(parentPath));
                    if (!fullPath.equals(parentPath)) {
                        FileUtils.deleteRecursively(new File(fullPath));
                    }
                }

                Scanner scanner = null;
                try {
                    scanner = new Scanner(posFile);
                } catch (Exception e) {
                    FileUtils.deleteRecursively(new File(parentPath));
                    if (!fullPath.equals(parentPath)) {
                        FileUtils.deleteRecursively(new File(fullPath));
                    }
                    continue;
                }

                if (scanner.hasNextLine()) {
                    String line = scanner.nextLine().trim();

                    try {
                        progress = Integer.parseInt(line);
                        scanner.close();
                        scanner = null;

                        return progress;
                    } catch (Exception e) {
                        scanner.close();
                        FileUtils.deleteRecursively(new File(parentPath));
                        if (!fullPath.equals(parentPath)) {
                            FileUtils.deleteRecursively(new File(fullPath));
                        }
                    }
                } else {
                    scanner.close();
                    scanner = null;

                    FileUtils.deleteRecursively(new File(parentPath));
                    if (!fullPath.equals(parentPath)) {
                        FileUtils.deleteRecursively(new File(fullPath));
                    }
                }
            }

            // Nothing downloaded: issues with a pid are -1 when owned and -2 otherwise; issues
            // without one are -1.
            if (searchKey != null) {
                return isPurchased(issueIndex) ? -1 : -2;
            }
            return -1;
        }

        int offset = FileUtils.readFirstInt(issueLinkFile);

        // Link 0 is the book folder, a positive n is externalDir/n; a negative value empties the
        // path and counts as not downloaded.
        if (offset == 0) {
            issuePaths.set(issueIndex, issue.getPath());
        } else {
            if (offset <= 0) {
                issuePaths.set(issueIndex, "");
                return -1;
            }
            issuePaths.set(issueIndex, storage.getExternalDir() + "/" + offset);
        }

        File posFile = new File(issuePaths.get(issueIndex) + "/pos.txt");
        // Without pos.txt the issue is not ready: a listed task for book path + "/" + n gives -3
        // unless it is cancelled, anything else -1.
        if (!posFile.exists()) {
            if (app.loader.tasks.size() > 0) {

                for (int j = 0; j < app.loader.tasks.size(); j++) {
                    try {
                        if (app.loader.tasks.get(j).path.equals(issue.getPath() + "/" + offset)) {
                            if (app.loader.tasks.get(j).state == -1)
                                return -1;

                            return -3;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            return -1;
        }

        // A pos.txt without a readable number counts as position 1.
        int position = FileUtils.readFirstInt(posFile);

        if (position == -1)
            position = 1;

        return position;
    }

    /**
     * Text for a -2 button: the load text when the issue counts as owned, else the price stored
     * under "I" or "i" + pid, or the buy text when no price is known yet. A key longer than its
     * one-letter prefix means the pid is not empty.
     */
    private String getIssueButtonLabel(int bindex) {
        String result = "";

        if (isPurchased(bindex)) {
            result = getString(R.string.butLoadWord);
        } else {
            String bookKey = issues.get(bindex).getSearchKey();
            String skuUpper = "I" + bookKey;
            String skuLower = "i" + bookKey;

            String fromPref = "";

            if (skuUpper.length() > 1) {
                if (purchaseStore.contains(skuUpper)) {
                    fromPref = purchaseStore.getString(skuUpper, "");
                    if (fromPref.length() > 0) {
                        result = fromPref;
                    }
                } else if (purchaseStore.contains(skuLower)) {
                    fromPref = purchaseStore.getString(skuLower, "");
                    if (fromPref.length() > 0) {
                        result = fromPref;
                    }
                }
            }

            if (result.length() == 0) {
                result = getString(R.string.butBuyWord);
            }

        }

        return result;
    }

    /**
     * True for issues without a pid, for every issue while a subscription of the current vendor is
     * owned, and for pids listed in app.boughtSkus.
     */
    private boolean isPurchased(int i) {
        String searchKey = issues.get(i).getSearchKey();
        if (searchKey == null)
            return true;

        if (findSubscribedIndex() >= 0)
            return true;

        final String sku = searchKey;

        for (String bookKey : app.boughtSkus) {
            if (sku.equals(bookKey))
                return true;
        }

        return false;
    }

    /**
     * Opens the info panel for issue issueIndex unless one is already open. It shows vendor and
     * issue names, a button driven by the issue's status, a pager of preview images with dots and
     * a description page. When the preview is not ready, spinners show and infoShowTime starts the
     * frame loop's polling, which fills the pager later. app.infoIssue becomes issueIndex + 1, 0
     * meaning no panel.
     */
    @SuppressWarnings("deprecation")
    private void showIssueInfo(final int issueIndex) {
        if (app.infoIssue != 0 || infoPanel.getVisibility() != View.INVISIBLE)
            return;

        infoShowTime = 0;

        BookFolder issue = issues.get(issueIndex);
        previewFile = new File(issue.getInfoPath());
        readFile = new File(issue.getInfoZipPath());

        if (previewFile.exists() && !readFile.exists()) {
            infoProgress.setVisibility(View.INVISIBLE);
            infoProgress1.setVisibility(View.INVISIBLE);
        } else {
            infoProgress.setVisibility(View.VISIBLE);
            infoProgress1.setVisibility(View.VISIBLE);

            activeContext = this;
            selectedIssueIndex = issueIndex;
            infoShowTime = System.currentTimeMillis();
        }

        infoVendorText.setText(vendors.get(app.currentVendor - 1).getLabel());
        infoIssueText.setText(issue.getLabel());

        infoProgressBar.setVisibility(View.INVISIBLE);

        infoReadButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.VISIBLE);

        // The first task of this issue sets the panel's progress, task.progress - 1 clamped to
        // 0..100, and status -3 so the button offers cancel; past 80% the read button replaces it.
        for (int i = 0; i < app.loader.tasks.size(); i++) {
            try {
                DownloadTask task = app.loader.tasks.get(i);

                if (task.vendorIndex != (app.currentVendor - 1) || task.issueIndex != issueIndex)
                    continue;

                int progress = task.progress - 1;
                if (progress > 100) {
                    progress = 100;
                } else if (progress < 0) {
                    progress = 0;
                }

                infoProgressBar.setProgress(progress);
                infoProgressBar.setVisibility(View.VISIBLE);
                issue.setPosition(-3);

                if (progress > 80) {
                    infoButton.setVisibility(View.GONE);
                    infoReadButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }

            break;
        }

        int position = issue.getPosition();
        String buttonText = buttonLabel(position, issueIndex);
        if (position == -2 && buttonText.equals(getString(R.string.butLoadWord))) {
            issue.setPosition(-1);
        }
        infoButton.setText(buttonText);
        infoButton.setTag(-(issueIndex + 1));

        // A ready preview pages through the files of the preview folder; otherwise a single-image
        // adapter fills the pager until the frame loop swaps it.
        if (previewFile.exists() && !readFile.exists()) {
            String previewFolder = pathResolver.resolvePath(issue.getPath() + "/info/preview");

            pageAdapter = new FolderPagerAdapter(previewFolder);
            infoPager.setAdapter(pageAdapter);

            String pageFull = pathResolver.resolvePath(issue.getPath() + "/info/description.html");
            infoWebView.loadUrl("file://" + pageFull);

            infoPager.setOnPageChangeListener(this);
        } else {
            infoPager.setAdapter(new SingleImagePagerAdapter());

            infoPager.setOnPageChangeListener(this);

            // Before Android 4.3 the old page is cleared with clearView; later versions load
            // about:blank.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                infoWebView.clearView();
            } else {
                infoWebView.loadUrl("about:blank");
            }
        }

        infoPagerLayout.requestLayout();
        infoWebLayout.requestLayout();

        dotsLayout.removeAllViews();

        dotSelected = 0;
        dotCount = 0;

        if (previewFile.exists() && !readFile.exists()) {
            dotCount = pageAdapter.getCount();
        }

        ImageView dot;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(paddingUnit * 15 / 14, paddingUnit * 15 / 14);

        // Dots alternate with blank spacers: 3 pages give dot, spacer, dot, spacer, dot, so page k
        // is child 2k. With no pages a single blank view is added.
        if (dotCount == 0) {
            dot = new ImageView(this);
            dot.setLayoutParams(lp);

            dotsLayout.addView(dot);
        } else {
            for (int i = 0; i < dotCount; i++) {
                dot = new ImageView(this);
                dot.setLayoutParams(lp);
                if (i == 0)
                    dot.setImageResource(R.drawable.button_fill);
                else
                    dot.setImageResource(R.drawable.button_gray);

                dotsLayout.addView(dot);

                if (i < dotCount - 1) {
                    dot = new ImageView(this);
                    dot.setLayoutParams(lp);

                    dotsLayout.addView(dot);
                }
            }
        }
        dotsLayout.requestLayout();

        app.infoIssue = issueIndex + 1;
        infoPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Maps codes 73 to 103 to their message strings; any other code gives "", which makes
     * showErrorDialog list the codes instead.
     */
    private String getErrorMessage(int code) {
        String message = "";

        switch (code) {
            case 73:
                message = getString(R.string.e73Word);
                break;
            case 74:
                message = getString(R.string.e74Word);
                break;
            case 75:
                message = getString(R.string.e75Word);
                break;
            case 76:
                message = getString(R.string.e76Word);
                break;
            case 77:
                message = getString(R.string.e77Word);
                break;
            case 78:
                message = getString(R.string.e78Word);
                break;
            case 79:
                message = getString(R.string.e79Word);
                break;
            case 80:
                message = getString(R.string.e80Word);
                break;
            case 81:
                message = getString(R.string.e81Word);
                break;
            case 82:
                message = getString(R.string.e82Word);
                break;
            case 83:
                message = getString(R.string.e83Word);
                break;
            case 84:
                message = getString(R.string.e84Word);
                break;
            case 85:
                message = getString(R.string.e85Word);
                break;
            case 86:
                message = getString(R.string.e86Word);
                break;
            case 87:
                message = getString(R.string.e87Word);
                break;
            case 88:
                message = getString(R.string.e88Word);
                break;
            case 89:
                message = getString(R.string.e89Word);
                break;
            case 90:
                message = getString(R.string.e90Word);
                break;
            case 91:
                message = getString(R.string.e91Word);
                break;
            case 92:
                message = getString(R.string.e92Word);
                break;
            case 93:
                message = getString(R.string.e93Word);
                break;
            case 94:
                message = getString(R.string.e94Word);
                break;
            case 95:
                message = getString(R.string.e95Word);
                break;
            case 96:
                message = getString(R.string.e96Word);
                break;
            case 97:
                message = getString(R.string.e97Word);
                break;
            case 98:
                message = getString(R.string.e98Word);
                break;
            case 99:
                message = getString(R.string.e99Word);
                break;
            case 100:
                message = getString(R.string.e100Word);
                break;
            case 101:
                message = getString(R.string.e101Word);
                break;
            case 102:
                message = getString(R.string.e102Word);
                break;
            case 103:
                message = getString(R.string.e103Word);
                break;
        }

        return message;
    }

    /**
     * Measures text with a default TextView paint: the height from getTextBounds and the right
     * edge replaced by the advance width from measureText rounded up, so 123.4 px gives right 124
     * and a width of 124 minus left.
     */
    Rect measureTextBounds(String text) {
        // Prepare text to be measured
        TextView textView = new TextView(this);

        Rect bounds = new Rect();
        textView.getPaint().getTextBounds(text, 0, text.length(), bounds);

        bounds.right = (int) Math.ceil(textView.getPaint().measureText(text));
        return bounds;
    }

    /**
     * Ignored while the preview is still loading, when the dots do not match the pages; otherwise
     * the old dot turns grey and the new one at child 2 * page is filled.
     */
    @Override
    public void onPageSelected(int pageIndex) {
        if (infoShowTime != 0) {
            return;
        }

        ((ImageView) dotsLayout.getChildAt(dotSelected * 2)).setImageResource(R.drawable.button_gray);

        ((ImageView) dotsLayout.getChildAt(pageIndex * 2)).setImageResource(R.drawable.button_fill);

        dotSelected = pageIndex;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Handles three results. Request 4356 with result 2234 comes back from the search screen and
     * opens the found issue; 1001 and 1002 come from the item and subscription purchase screens.
     * Each path reloads vendors and issues and rebuilds the grid so labels and positions follow
     * the new state.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        SharedPreferences.Editor editor;

        if (requestCode == 4356 && resultCode == 2234) {
            updateTabColors();

            loadVendors(false);

            if (this.vendors.size() == 1) {
                app.currentVendor = 1;
            }
            // On the shelf, the vendor whose subdir equals the returned vendor path becomes
            // current, counted from 1; an unknown path ends here.
            if (app.currentVendor <= 0) {
                String vendorPath = data.getStringExtra("ru.valvirel.umkiosk.VendorPath");
                int i = 0;
                for (BookLocation vendor : this.vendors) {
                    if (!vendor.getSubdir().equals(vendorPath)) {
                        i++;
                        continue;
                    }

                    break;
                }

                if (i >= this.vendors.size())
                    return;

                i++;
                app.currentVendor = i;
            }

            loadIssues(app.currentVendor - 1, false);
            contentLayout.removeView(this.issueGrid);
            issueGrid = null;
            buildGrid();

            // The issue whose collection equals the returned issue path gets its info panel;
            // without a match nothing opens.
            String issuePath = data.getStringExtra("ru.valvirel.umkiosk.IssuePath");

            int i = 0;
            for (BookFolder issue : this.issues) {
                if (!issue.getCollection().equals(issuePath)) {
                    i++;
                    continue;
                }

                showIssueInfo(i);
                return;
            }

            return;
        } else if (requestCode == 1001) {
            if (data != null) {
                String issueData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (issueData != null && resultCode == Activity.RESULT_OK) {

                    try {
                        JSONObject json = new JSONObject(issueData);
                        String sku = json.getString("productId");
                        if (sku != null && sku.length() != 0) {

                            String skuUpper = "I" + sku;
                            String skuLower = "i" + sku;

                            // Marks the bought item owned as restorePurchases does: the price
                            // moves to the lowercase key or an empty one is added, and any
                            // uppercase copy is removed.
                            editor = null;
                            if (!purchaseStore.contains(skuLower)) {
                                editor = purchaseStore.edit();
                                if (purchaseStore.contains(skuUpper)) {
                                    editor.putString(skuLower, purchaseStore.getString(skuUpper, ""));
                                    editor.remove(skuUpper);
                                } else {
                                    editor.putString(skuLower, "");
                                }
                            } else {
                                if (purchaseStore.contains(skuUpper)) {
                                    editor = purchaseStore.edit();
                                    editor.remove(skuUpper);
                                }
                            }
                            if (editor != null) {
                                editor.apply();
                                editor = null;
                            }

                            // A SKU already known as bought ends here without a reload.
                            for (String id : app.boughtSkus) {
                                if (id.equals(sku))
                                    return;
                            }

                            app.boughtSkus.add(sku);

                            loadVendors(false);
                            if (this.vendors.size() == 1) {
                                app.currentVendor = 1;
                            }
                            if (app.currentVendor > 0) {
                                loadIssues(app.currentVendor - 1, false);
                            }
                            contentLayout.removeView(this.issueGrid);
                            issueGrid = null;
                            buildGrid();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        } else if (requestCode == 1002) {
            if (data != null) {
                String subsData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (subsData != null && resultCode == Activity.RESULT_OK) {

                    try {
                        JSONObject json = new JSONObject(subsData);
                        String sku = json.getString("productId");
                        if (sku != null && sku.length() != 0) {

                            String purchaseToken = json.getString("purchaseToken");

                            // Expiration uses the same periods as restorePurchases, added to
                            // purchaseTime.
                            long expirationTime = 0;
                            String purchaseTime = json.getString("purchaseTime");
                            if (purchaseTime != null && purchaseTime.length() != 0) {
                                try {
                                    expirationTime = Long.parseLong(purchaseTime);
                                } catch (Exception e) {
                                }
                            }
                            if (sku.contains("1week")) {
                                expirationTime += 7L * 24L * 3600L * 1000L;
                            } else if (sku.contains("1month")) {
                                expirationTime += 31L * 24L * 3600L * 1000L;
                            } else if (sku.contains("3month")) {
                                expirationTime += 92L * 24L * 3600L * 1000L;
                            } else if (sku.contains("6month")) {
                                expirationTime += 183L * 24L * 3600L * 1000L;
                            } else if (sku.contains("1year")) {
                                expirationTime += 366L * 24L * 3600L * 1000L;
                            } else {
                                expirationTime = 0;
                            }

                            // app.subsSkus and app.subsExpirations stay parallel: a known SKU gets
                            // its expiration replaced, a new one is appended to both.
                            int j;
                            for (j = 0; j < app.subsSkus.size(); j++) {
                                String id = (String) app.subsSkus.get(j);
                                if (id.equals(sku)) {
                                    app.subsExpirations.set(j, expirationTime);
                                    break;
                                }
                            }

                            if (j == app.subsSkus.size()) {
                                app.subsSkus.add(sku);
                                app.subsExpirations.add(expirationTime);
                            }

                            // Written only when new or different from the stored value.
                            final String string = expirationTime + "&@$#%" + purchaseToken;

                            editor = null;
                            if (subscriptionStore.contains(sku)) {
                                if (!subscriptionStore.getString(sku, "").equals(string)) {
                                    editor = subscriptionStore.edit();
                                    editor.putString(sku, string);
                                }
                            } else {
                                editor = subscriptionStore.edit();
                                editor.putString(sku, string);
                            }

                            if (editor != null) {
                                editor.apply();
                                editor = null;
                            }

                            String skuUpper = "S" + sku;
                            String skuLower = "s" + sku;

                            editor = null;
                            if (!purchaseStore.contains(skuLower)) {
                                editor = purchaseStore.edit();
                                if (purchaseStore.contains(skuUpper)) {
                                    editor.putString(skuLower, purchaseStore.getString(skuUpper, ""));
                                    editor.remove(skuUpper);
                                } else {
                                    editor.putString(skuLower, "");
                                }
                            } else {
                                if (purchaseStore.contains(skuUpper)) {
                                    editor = purchaseStore.edit();
                                    editor.remove(skuUpper);
                                }
                            }
                            if (editor != null) {
                                editor.apply();
                                editor = null;
                            }

                            loadVendors(false);
                            if (this.vendors.size() == 1) {
                                app.currentVendor = 1;
                            }
                            if (app.currentVendor > 0) {
                                loadIssues(app.currentVendor - 1, false);
                            }
                            contentLayout.removeView(this.issueGrid);
                            issueGrid = null;
                            buildGrid();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
    }

    /**
     * Back closes one layer at a time: nothing while the menu animates, then the menu (hidden at
     * once, without animation), the info panel, the subscription panel, the issue view back to the
     * shelf when there are at least two vendors, and only then the activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (menuAnimating || cornerAnimating || shadeAnimating)
            return;

        if (menuOpen) {
            menuPanel.setVisibility(View.INVISIBLE);
            menuCornerImage.setVisibility(View.INVISIBLE);
            shadeView.setVisibility(View.INVISIBLE);
            menuOpen = false;
            return;
        }

        if (app.infoIssue != 0 && infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                infoWebView.clearView();
            } else {
                infoWebView.loadUrl("about:blank");
            }
            infoPager.setAdapter(new SingleImagePagerAdapter());
            app.infoIssue = 0;
            infoShowTime = 0;
            return;
        }

        if (app.subsShown && subsPanel.getVisibility() == View.VISIBLE) {
            subsPanel.setVisibility(View.INVISIBLE);
            app.subsShown = false;
        } else if (app.currentVendor != 0 && this.vendors.size() >= 2) {
            contentLayout.removeView(this.issueGrid);
            issueGrid = null;
            app.currentVendor = 0;
            buildGrid();
        } else {
            sessionTracker.onStop();
            finish();
        }
    }

    /**
     * Dispatches first by view identity (menu entries, tabs, search) and then by tag: 0 for the
     * close and back images, negative for action buttons and subscription rows, positive for
     * covers.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public void onClick(View view) {
        int index;

        if (view == subscribeButton || view == restoreButton || view == privacyButton || view == mailButton || view == versionText) {

            if (menuAnimating || cornerAnimating || shadeAnimating) {
                return;
            }
            hideMenu();

            if (view == subscribeButton) {
                // -100, -73, -74, -76 and -78 raise no dialog; every other non-zero result does.
                int result = showSubscriptions();
                if (result != 0 && result != -100 && result != -73 && result != -74
                        && result != -76 && result != -78) {
                    showErrorDialog(0, result);
                }

                return;
            } else if (view == restoreButton) {
                // Restore: forced restores are handed to app.billingHandler and return -101. Any
                // other item result is shown at once and the subscription restore is skipped; a
                // subscription result is kept in app.subsResult, which the frame loop reports
                // together with app.inappResult once both are set. The wait dialog closes when the
                // frame loop sees app.billingDone.
                showWaitDialog();

                app.inappResult = 0;
                app.subsResult = 0;
                app.silentBilling = false;

                final int inappResult = restorePurchases("inapp", true);
                if (inappResult != -101) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    showErrorDialog(inappResult, 0);
                    return;
                }

                app.silentBilling = false;

                final int subsResult = restorePurchases("subs", true);
                if (subsResult != -101) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    app.subsResult = subsResult;
                }

                loadVendors(false);

                if (this.vendors.size() == 1) {
                    app.currentVendor = 1;
                }
                if (app.currentVendor > 0) {
                    loadIssues(app.currentVendor - 1, false);
                }
                contentLayout.removeView(this.issueGrid);

                issueGrid = null;
                buildGrid();
                return;
            } else if (view == privacyButton) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link))));

                return;
            } else if (view == mailButton) {
                String subject = getResources().getString(R.string.supportMail);
                String appName = getResources().getString(R.string.app_name);

                // Mail to the support address, with the app name as subject and device and version
                // details in the body.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", subject, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, appName);

                String packageVersion = "0.0";
                try {
                    packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                intent.putExtra(Intent.EXTRA_TEXT, "Device: "
                        + Build.BRAND + " "
                        + Build.MANUFACTURER + " "
                        + Build.MODEL + " "
                        + Build.DEVICE
                        + "\nOS version: Android API "
                        + Build.VERSION.SDK_INT
                        + "\nApp version: "
                        + packageVersion
                        + "\n\n"
                );

                startActivity(Intent.createChooser(intent, "Send email..."));

                return;
            } else {
                return;
            }
        } else if (view == inappTab || view == subsTab) {
            // Tabs first leave delete mode and close the menu, then switch app.showAll and reload
            // the current view.
            if (deleteMenuShown) {
                if (deleteImage != null) {
                    ((ViewGroup) deleteImage.getParent()).clearAnimation();
                }
                deleteMenuShown = false;
                shadeView.setVisibility(View.INVISIBLE);
                shadeView.setBackgroundColor(Color.parseColor("#60000000"));
                if (deleteImage != null) {
                    deleteImage.setVisibility(View.INVISIBLE);
                }
            }

            if (menuAnimating || cornerAnimating || shadeAnimating)
                return;

            if (menuOpen) {
                hideMenu();
            }

            if (view == inappTab) {
                app.showAll = true;
            } else if (view == subsTab) {
                app.showAll = false;
            }

            updateTabColors();

            loadVendors(false);

            if (this.vendors.size() == 1) {
                app.currentVendor = 1;
            }
            if (app.currentVendor > 0) {
                loadIssues(app.currentVendor - 1, false);
            }

            contentLayout.removeView(this.issueGrid);

            issueGrid = null;
            buildGrid();

            Configuration newConfig = getResources().getConfiguration();
            // In landscape, a grid still near the top is scrolled past the banner so the new list
            // is in view.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mainScrollView.getScrollY() <= gridMargin * 2) {
                    mainScrollView.smoothScrollTo(0, webContainer.getHeight());
                }
            }
            return;
        } else if (view == searchImage) {
            Intent intent;
            // Search is limited to the current vendor's subdir when one is chosen; the result
            // comes back as request 4356.
            if (app.currentVendor <= 0) {
                intent = SearchActivity.newIntent(this, null);
                startActivityForResult(intent, 4356);
                return;
            } else {
                index = app.currentVendor - 1;
                if (index < this.vendors.size()) {
                    intent = SearchActivity.newIntent(this, this.vendors.get(index).getSubdir());
                    startActivityForResult(intent, 4356);
                    return;
                }
            }
        } else {
            index = (Integer) view.getTag();
            // Tag 0: the info close image, the subscription close image or the back image. Closing
            // the info panel does not hide it here; app.infoIssue is cleared and refreshPending
            // set, and the next frame hides it.
            if (index == 0) {
                if (menuAnimating || cornerAnimating || shadeAnimating)
                    return;

                if (menuOpen) {
                    hideMenu();
                }

                if (app.infoIssue != 0) {
                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        if (app.currentVendor > 0) {
                            loadIssues(app.currentVendor - 1, false);
                        }
                        contentLayout.removeView(this.issueGrid);
                        issueGrid = null;
                        if (this.vendors.size() == 1) {
                            app.currentVendor = 1;
                        }
                        buildGrid();

                        refreshPending = true;

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            infoWebView.clearView();
                        } else {
                            infoWebView.loadUrl("about:blank");
                        }

                        infoPager.setAdapter(new SingleImagePagerAdapter());
                        app.infoIssue = 0;
                        infoShowTime = 0;
                    }
                } else if (app.subsShown) {
                    if (subsPanel.getVisibility() == View.VISIBLE) {
                        subsPanel.setVisibility(View.INVISIBLE);
                        app.subsShown = false;
                        if (app.currentVendor > 0) {
                            loadIssues(app.currentVendor - 1, false);
                        }
                        contentLayout.removeView(this.issueGrid);
                        issueGrid = null;
                        if (this.vendors.size() == 1) {
                            app.currentVendor = 1;
                        }
                        buildGrid();
                    }
                } else {
                    // Otherwise back returns to the shelf, or stays on vendor 1 when there is only
                    // one.
                    contentLayout.removeView(this.issueGrid);
                    issueGrid = null;
                    app.currentVendor = 0;
                    if (this.vendors.size() == 1) {
                        app.currentVendor = 1;
                    }
                    buildGrid();
                }
                return;
            } else if ((app.infoIssue == 0 || infoPanel.getVisibility() != View.VISIBLE || index <= 0)
                    && (!app.subsShown || subsPanel.getVisibility() != View.VISIBLE || index <= 0)) {
                // Other tags act only while no panel covers the grid, except tags of 0 or less,
                // which panel buttons and rows carry too. A negative tag while the subscription
                // panel shows is row -tag - 1, which is highlighted and bought before the panel
                // closes.
                if (app.subsShown && subsPanel.getVisibility() == View.VISIBLE && index < 0) {
                    index = -index - 1;
                    LinearLayout rLine = (LinearLayout) subsLayout.getChildAt(index);
                    rLine.setBackgroundColor(Color.LTGRAY);
                    buySubscription(index);
                    subsPanel.setVisibility(View.INVISIBLE);
                    app.subsShown = false;
                } else if (app.currentVendor == 0) {
                    // Vendor shelf: cover and button both select the vendor
                    if (index < 0) {
                        // Tag 3 or -3 both give vendor index 2, stored back as app.currentVendor
                        // 3.
                        index = -index;
                    }
                    index--;
                    loadIssues(index, false);

                    contentLayout.removeView(this.issueGrid);
                    issueGrid = null;
                    app.currentVendor = index + 1;
                    buildGrid();
                } else if (index < 0) {
                    // Action button of issue -tag - 1, from the grid or the info panel, handled by
                    // its status.
                    final int issueIndex = -index - 1;
                    int status = getIssueProgress(issueIndex);
                    final BookFolder book = this.issues.get(issueIndex);

                    if (status >= 1) {

                        // Downloaded: an empty path means no readable copy remains, so the button
                        // falls back to load.
                        final String issuePath = findExistingIssuePath(issueIndex);

                        if (issuePath.length() == 0) {
                            book.setPosition(-1);
                            ((Button) view).setText(getString(R.string.butLoadWord));
                            return;
                        }

                        // An empty own path means the copy found belongs to another version; the
                        // dialog offers the new download, which deletes every other version first,
                        // or reading the old copy for now.
                        if (this.issuePaths.get(issueIndex).length() == 0) {
                            final Dialog dialog = new Dialog(this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);

                            dialog.setContentView(R.layout.extlinkdialog);
                            Window window = dialog.getWindow();
                            if (window != null)
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            Button buttonOpen = (Button) dialog.findViewById(R.id.PositiveButton);
                            buttonOpen.setText(getString(R.string.updialogLoadWord));
                            Button buttonCancel = (Button) dialog.findViewById(R.id.NegativeButton);
                            buttonCancel.setText(R.string.updialogLaterWord);

                            final View divider = dialog.findViewById(R.id.View2);

                            ((TextView) dialog.findViewById(R.id.textView1)).setText(R.string.updialogTitleWord);
                            ((TextView) dialog.findViewById(R.id.textView2)).setText(R.string.updialogTextWord);
                            // Every other version folder of the collection has its tasks cancelled
                            // and its data deleted, slot folder and version folder alike, before
                            // the issue is queued.
                            buttonOpen.setOnClickListener(view2 -> {
                                dialog.dismiss();

                                BookFolder issue = issues.get(issueIndex);
                                String folderPath = issue.getPath();
                                String collectionRoot = folderPath.substring(0, folderPath.length() - issue.getIssueId().length() - 1);

                                File collectionFile = new File(collectionRoot);
                                File[] list = collectionFile.listFiles();

                                for (File file : list) {
                                    if (!file.isDirectory())
                                        continue;

                                    if (file.getName().equals(issue.getIssueId()))
                                        continue;

                                    String parentPath = file.getAbsolutePath();
                                    cancelDownloads(parentPath);
                                    int offset = FileUtils.readFirstInt(new File(parentPath + "/issue.lnk"));

                                    String fullPath = "";
                                    if (offset == 0) {
                                        fullPath = parentPath;
                                    } else if (offset != -1) {
                                        fullPath = storage.getExternalDir() + "/" + offset;
                                    }

                                    if (fullPath.length() > 0) {
                                        FileUtils.deleteRecursively(new File(fullPath));
                                    }

                                    if (parentPath.length() > 0 && !parentPath.equals(fullPath)) {
                                        FileUtils.deleteRecursively(new File(parentPath));
                                    }
                                }

                                prepareIssue(issueIndex, app.currentVendor);
                            });
                            buttonCancel.setOnClickListener(view2 -> {
                                dialog.dismiss();
                                // Reading now: the reader fields are reset for onResume, and every
                                // other folder in the external files root that has a pos.txt is
                                // set back to position 1 before the reader opens.
                                app.readerResult = 0;
                                app.readerVendor = app.currentVendor;
                                app.readerIssue = issueIndex + 1;
                                app.readerState = 0;

                                File mainFolder = new File(getExternalFilesDir(null), "");
                                File[] collection = mainFolder.listFiles();
                                for (File directory : collection) {
                                    if (!directory.isDirectory())
                                        continue;

                                    String directoryFullPath = directory.getAbsolutePath();

                                    if (directoryFullPath.equals(issuePath))
                                        continue;

                                    File positionFile = new File(directoryFullPath + "/pos.txt");
                                    if (!positionFile.exists())
                                        continue;

                                    FileUtils.writeText(positionFile.getAbsolutePath(), "1");

                                }

                                startActivity(UMReaderActivity.newIntent(this, issuePath, this.issues.get(issueIndex)));
                            });

                            dialog.show();

                            buttonOpen.post(() -> {
                                divider.getLayoutParams().height =
                                        buttonOpen.getHeight();
                                divider.requestLayout();
                            });

                            return;
                        }

                        // Check if an update is needed by comparing the stored version
                        String storedVersion = book.getIssueId();

                        // The issue id is compared with the version inside the extracted
                        // issue.plist. A missing or different version offers the same choice, and
                        // the update also removes this copy's extracted issue and pos.txt before
                        // prepareIssue.
                        if (storedVersion.length() > 0) {
                            String version = null;
                            try {
                                Map<String, Object> dict = PlistReader.read(
                                        new File(issuePath + "/issue/issue.plist"));
                                Object versionObject = dict.get("version");
                                if (versionObject != null)
                                    version = (String) versionObject;
                                else
                                    version = null;
                            } catch (PlistParseException d) {
                            } catch (IOException e) {
                            }

                            if (version == null || !version.equals(storedVersion)) {
                                final Dialog dialog = new Dialog(this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);
                                dialog.setContentView(R.layout.extlinkdialog);
                                if (dialog.getWindow() != null) {
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }

                                Button buttonOpen = (Button) dialog.findViewById(R.id.PositiveButton);
                                buttonOpen.setText(getString(R.string.updialogLoadWord));
                                Button buttonCancel = (Button) dialog.findViewById(R.id.NegativeButton);
                                buttonCancel.setText(getString(R.string.updialogLaterWord));

                                final View divider = dialog.findViewById(R.id.View2);
                                ((TextView) dialog.findViewById(R.id.textView1)).setText(getString(R.string.updialogTitleWord));
                                ((TextView) dialog.findViewById(R.id.textView2)).setText(getString(R.string.updialogTextWord));
                                buttonOpen.setOnClickListener(view2 -> {
                                    dialog.dismiss();

                                    BookFolder issue = issues.get(issueIndex);
                                    String folderPath = issue.getPath();
                                    String collectionRoot = folderPath.substring(0, folderPath.length() - issue.getIssueId().length() - 1);

                                    File collectionFile = new File(collectionRoot);
                                    File[] list = collectionFile.listFiles();

                                    for (File file : list) {
                                        if (!file.isDirectory())
                                            continue;

                                        if (file.getName().equals(issue.getIssueId()))
                                            continue;

                                        String parentPath = file.getAbsolutePath();
                                        cancelDownloads(parentPath);

                                        int offset = FileUtils.readFirstInt(new File(parentPath + "/issue.lnk"));

                                        String fullPath = "";
                                        if (offset == 0) {
                                            fullPath = parentPath;
                                        } else if (offset != -1) {
                                            fullPath = storage.getExternalDir() + "/" + offset;
                                        }

                                        if (fullPath.length() > 0) {
                                            FileUtils.deleteRecursively(new File(fullPath));
                                        }

                                        if (parentPath.length() > 0 && !parentPath.equals(fullPath)) {
                                            FileUtils.deleteRecursively(new File(parentPath));
                                        }
                                    }

                                    FileUtils.deleteRecursively(new File(issuePath + "/issue"));
                                    FileUtils.deleteRecursively(new File(issuePath + "/pos.txt"));
                                    prepareIssue(issueIndex, app.currentVendor);
                                });
                                buttonCancel.setOnClickListener(view2 -> {
                                    dialog.dismiss();
                                    app.readerResult = 0;
                                    app.readerVendor = app.currentVendor;
                                    app.readerIssue = issueIndex + 1;
                                    app.readerState = 0;

                                    File mainFolder = new File(getExternalFilesDir(null), "");
                                    File[] collection = mainFolder.listFiles();
                                    for (File directory : collection) {
                                        if (!directory.isDirectory())
                                            continue;

                                        String directoryFullPath = directory.getAbsolutePath();

                                        if (directoryFullPath.equals(issuePath))
                                            continue;

                                        File positionFile = new File(directoryFullPath + "/pos.txt");
                                        if (!positionFile.exists())
                                            continue;

                                        FileUtils.writeText(positionFile.getAbsolutePath(), "1");
                                    }

                                    startActivity(UMReaderActivity.newIntent(this, issuePath, this.issues.get(issueIndex)));

                                });
                                dialog.show();

                                buttonOpen.post(() -> {
                                    divider.getLayoutParams().height =
                                            buttonOpen.getHeight();
                                    divider.requestLayout();
                                });

                                return;

                            }
                        }

                        // Current version: the reader opens after the other folders' positions are
                        // reset as above.
                        app.readerResult = 0;
                        app.readerVendor = app.currentVendor;
                        app.readerIssue = issueIndex + 1;
                        app.readerState = 0;

                        File mainFolder = new File(getExternalFilesDir(null), "");
                        File[] collection = mainFolder.listFiles();
                        for (File directory : collection) {
                            if (!directory.isDirectory())
                                continue;

                            String directoryFullPath = directory.getAbsolutePath();

                            if (directoryFullPath.equals(issuePath))
                                continue;

                            File positionFile = new File(directoryFullPath + "/pos.txt");
                            if (!positionFile.exists())
                                continue;

                            FileUtils.writeText(positionFile.getAbsolutePath(), "1");
                        }

                        startActivity(UMReaderActivity.newIntent(this, issuePath, this.issues.get(issueIndex)));

                        return;
                    }

                    // -1: queue the download.
                    if (status == -1) {
                        prepareIssue(issueIndex, app.currentVendor);
                        return;
                    }

                    // -2: the info panel closes before buying. A result of 0 or -7 marks the issue
                    // loadable, and any result other than 0 and -100 shows an error.
                    if (status == -2) {

                        if (app.infoIssue != 0 && infoPanel.getVisibility() == View.VISIBLE) {
                            infoPanel.setVisibility(View.INVISIBLE);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                infoWebView.clearView();
                            } else {
                                infoWebView.loadUrl("about:blank");
                            }
                            infoPager.setAdapter(new SingleImagePagerAdapter());
                            app.infoIssue = 0;
                            infoShowTime = 0;

                        }

                        status = buyIssue(issueIndex);

                        if (status == 0 || status == -7) {
                            this.issues.get(issueIndex).setPosition(-1);
                            ((Button) view).setText(getString(R.string.butLoadWord));
                        }

                        if (status != 0 && status != -100) {
                            showErrorDialog(status, 0);
                        }

                        return;
                    }

                    // -3: cancel the running download.
                    if (status == -3) {
                        cancelDownload(issueIndex);
                        return;
                    }

                    return;
                } else {
                    // Positive tag: when the cell's delete badge is visible and the clicked view
                    // is the badge itself, ask before deleting; otherwise open the issue's info.
                    if (((ViewGroup) view.getParent()).getChildAt(1).getVisibility() == View.VISIBLE
                            && ((ViewGroup) view.getParent()).indexOfChild(view) == 1) {

                        showDeleteConfirm(view);

                        return;
                    }

                    showIssueInfo(index - 1);
                    return;
                }
            }
        }
    }

    /**
     * Leaves delete mode, reads the screen size again, resizes the banner to a height of width *
     * 760 / 2048 (1080 px wide gives 400 px), reloads the banner with the cover overlay shown, and
     * rebuilds the grid for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (deleteMenuShown) {
            if (deleteImage != null) {
                ((ViewGroup) deleteImage.getParent()).clearAnimation();
            }
            deleteMenuShown = false;
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            if (deleteImage != null) {
                deleteImage.setVisibility(View.INVISIBLE);
            }
        }

        if (webContainer != null) {
            if (issueWebView != null) {
                issueWebView.downY = 0;
            }
        }

        super.onConfigurationChanged(newConfig);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        if (windowManager != null)
            display = windowManager.getDefaultDisplay();

        Point size = new Point();
        if (display != null)
            display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        int oldWidth = app.screenWidth;
        app.screenWidth = screenWidth;

        if (created && contentLayout != null) {

            if (webContainer != null) {
                LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(screenWidth, screenWidth * 760 / 2048);

                webContainer.setLayoutParams(layoutParameters);
                webContainer.requestLayout();

                String coverPath = app.loader.getBannerImagePath();
                // On legacyWebView devices the banner page is loaded again from its file with
                // scroll tracking reset; elsewhere the web view reloads.
                if (legacyWebView != 0 && issueWebView != null) {
                    webLoadCount = 0;
                    webLoadStart = 0;

                    if (isLibraryReady) {
                        issueWebView.loadUrl("file://" + app.loader.getBannerHtmlPath());
                    }

                    issueWebView.scrolledTotal = 0;
                    issueWebView.downY = 0;
                    issueWebView.scrollDelta = 0;

                    if (isLibraryReady) {
                        if (coverImage != null) {
                            coverImage.setVisibility(View.VISIBLE);
                        }
                        if (!(new File(coverPath)).exists() && coverProgress != null) {
                            coverProgress.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    webLoadCount = 0;
                    webLoadStart = 0;

                    if (isLibraryReady) {
                        if (coverImage != null) {
                            coverImage.setVisibility(View.VISIBLE);
                        }
                        if (!(new File(coverPath)).exists() && coverProgress != null) {
                            coverProgress.setVisibility(View.VISIBLE);
                        }
                        issueWebView.reload();
                    }
                }
            }

            if (menuCornerImage != null) {
                if (menuCornerImage.getVisibility() == View.VISIBLE) {
                    // menuImage's left edge is shifted by the change in screen width to place the
                    // corner arrow under the icon's centre.
                    if (oldWidth != screenWidth) {
                        int menuPosition = menuImage.getLeft();
                        menuPosition += screenWidth - oldWidth;

                        menuCornerImage.setTranslationX(menuPosition + menuImage.getWidth() / 2 - menuCornerImage.getWidth() / 2);
                    }
                }
            }

            if (issueGrid != null) {
                contentLayout.removeView(issueGrid);
            }
            issueGrid = null;
            buildGrid();
        }
    }

    /**
     * Sets everything up in order: binds billing, reads helpers and screen metrics, rebuilds the
     * owned-SKU lists from purchaseStore, loads vendors and issues and resumes downloads, requests
     * prices, wires the views, builds banner and grid, restores an info panel left open and starts
     * the frame loop. created is set only at the end.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @SuppressWarnings({"deprecation", "rawtypes"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String productId;

        super.onCreate(savedInstanceState);

        // Binding is asynchronous and its callback arrives on the main thread after onCreate
        // returns, so billingService is still null during the rest of this method.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        storage = ArchivePaths.create(getApplicationContext());
        searchIndex = app.getSearchIndex();
        connectivity = app.getConnectivity();
        sessionTracker = app.getSessionTracker();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Small-screen devices are locked to portrait.
        if (app.smallScreen) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.kiosk);

        ((TextView) findViewById(R.id.kioskTextViewTitle)).setText("");

        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotrot);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // If there is no window manager available, finish early
        if (windowManager == null) {
            finish();
            return;
        }

        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        app.screenWidth = screenWidth;

        // Small screen: the longer side is under 1300 px.
        if (screenWidth >= screenHeight) {
            isSmallScreen = screenWidth < 1300;
        }
        if (screenWidth < screenHeight) {
            isSmallScreen = screenHeight < 1300;
        }

        if (Build.VERSION.RELEASE.startsWith("4.2") || Build.VERSION.RELEASE.startsWith("4.1")) {
            legacyWebView = 1;
        } else {
            legacyWebView = 0;
        }

        purchaseStore = app.purchasePrefs;
        subscriptionStore = app.subscriptionPrefs;

        Map<String, ?> allPrefs = purchaseStore.getAll();

        // Owned keys rebuild the in-memory lists: "i" + sku joins app.boughtSkus and "s" + sku
        // joins app.subsSkus once each, with the expiration taken from the text before the
        // separator in subscriptionStore, or 0. For "1002678400000" + separator + token the time
        // is 1002678400000; a separator at position 0 or a parse failure gives 0.
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.length() < 2)
                continue;

            String first = key.substring(0, 1);

            productId = key.substring(1);

            if (first.equals("i")) {
                final String sku;
                sku = productId;

                int j;
                for (j = 0; j < app.boughtSkus.size(); j++) {
                    String id = (String) app.boughtSkus.get(j);
                    if (id.equals(sku))
                        break;
                }

                if (j == app.boughtSkus.size()) {
                    app.boughtSkus.add(sku);
                }
            } else if (first.equals("s")) {
                productId = key.substring(1);

                int j;
                for (j = 0; j < app.subsSkus.size(); j++) {
                    String id = (String) app.subsSkus.get(j);
                    if (id.equals(productId))
                        break;
                }

                if (j == app.subsSkus.size()) {
                    app.subsSkus.add(productId);

                    long time = 0;
                    if (subscriptionStore.contains(productId)) {
                        String string = subscriptionStore.getString(productId, "");
                        if (string.length() > 0) {
                            int i = string.indexOf("&@$#%");
                            if (i > 0) {
                                String timeText = string.substring(0, i);
                                if (timeText.length() != 0) {
                                    try {
                                        time = Long.parseLong(timeText);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }

                    app.subsExpirations.add(time);
                }
            }

        }

        // Button metrics come from the widest label, so the grid's column count follows the label
        // text.
        Rect textRect = measureTextBounds(getString(R.string.mostwidebuttonWord));

        // Width which is used to build shelf rows
        buttonWidth = textRect.width();
        buttonHeight = textRect.height();
        paddingUnit = buttonHeight / 2;

        // Needed by the delete confirmation dialog to pad its message
        deleteDialogWidth = measureTextBounds(getString(R.string.deldialogDeleteWord) + getString(R.string.deldialogCancelWord)).width() * 3 / 2;

        File systemSlot = new File(storage.getFilesDir() + "/" + "0");
        systemSlot.mkdirs();

        isLibraryReady = storage.getArchiveXmlFile().exists();
        app.loader.libraryReady = isLibraryReady;
        loadVendors(true);

        // With one vendor its issues are loaded directly. With several, each vendor other than the
        // current one is loaded and its downloads resumed in turn, and the current vendor last, so
        // the lists end up holding it; on the shelf every vendor is loaded and the last one's
        // issues remain.
        if (this.vendors.size() == 1) {
            loadIssues(0, true);
            if (app.resumePending) {
                resumeDownloads(1);
            }
        } else {
            for (int i = 0; i < this.vendors.size(); i++) {
                if (app.currentVendor - 1 != i) {
                    loadIssues(i, true);

                    if (app.resumePending) {
                        resumeDownloads(i + 1);
                    }
                }
            }
            if (app.currentVendor > 0 && this.vendors.size() > 1) {
                loadIssues(app.currentVendor - 1, true);

                if (app.resumePending) {
                    resumeDownloads(app.currentVendor);
                }
            }
        }
        app.resumePending = false;

        // Unforced price queries; they return at once while billingService is unset.
        refreshPurchases("inapp", false);
        refreshPurchases("subs", false);

        firstSubsMeasure = true;
        firstSubsLayout = true;

        subsPanel = (RelativeLayout) findViewById(R.id.subsRelativeLayout);
        subsPanel.setVisibility(View.INVISIBLE);
        subsListPanel = (RelativeLayout) findViewById(R.id.subsRelativeLayout1);
        sublineLayout = (LinearLayout) findViewById(R.id.sublineLinearLayout);
        subsLayout = (LinearLayout) findViewById(R.id.subsll);
        app.subsShown = false;
        ScrollView subsScroll = (ScrollView) findViewById(R.id.subsScrollView);
        // A release anywhere in the list clears every row's pressed grey; returning false lets
        // scrolling and clicks go on.
        subsScroll.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    if (subsLayout != null) {
                        for (int i = 0; i < subsLayout.getChildCount(); i++) {
                            subsLayout.getChildAt(i).setBackgroundColor(Color.WHITE);
                        }
                    }

                    break;
                }
            }

            return false;
        });

        infoPanel = (RelativeLayout) findViewById(R.id.infoRelativeLayout);
        infoPanel.setVisibility(View.INVISIBLE);
        infoContentPanel = (RelativeLayout) findViewById(R.id.infoRelativeLayout1);
        infoProgress = (ProgressBar) findViewById(R.id.progressView);
        infoProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        infoProgress.setVisibility(View.INVISIBLE);
        infoProgress1 = (ProgressBar) findViewById(R.id.progressView1);
        infoProgress1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        infoProgress1.setVisibility(View.INVISIBLE);

        deleteMenuShown = false;
        deleteHandled = false;
        deleteImage = null;
        bottomLayout = (LinearLayout) findViewById(R.id.bottomll);
        bottomLayout.setOnTouchListener(this);
        titlePanel = (RelativeLayout) findViewById(R.id.titleRelativeLayout);
        titlePanel.setOnTouchListener(this);
        menuPanel = (RelativeLayout) findViewById(R.id.menuRelativeLayout);
        menuPanel.setVisibility(View.INVISIBLE);
        menuOpen = false;
        menuAnimating = false;
        cornerAnimating = false;
        shadeAnimating = false;

        subscribeButton = (TextView) findViewById(R.id.menu0TextView);
        restoreButton = (TextView) findViewById(R.id.menu1TextView);
        privacyButton = (TextView) findViewById(R.id.menu2TextView);
        menu0Divider = findViewById(R.id.menu0View);
        menu1Divider = findViewById(R.id.menu1View);
        menu2Divider = findViewById(R.id.menu2View);
        mailButton = (TextView) findViewById(R.id.menu3TextView);
        versionText = (TextView) findViewById(R.id.menu4TextView);

        privacyButton.setText(getString(R.string.privacy_policy));

        restoreButton.setText(getString(R.string.restorepurchasesWord));

        subscribeButton.setText(getString(R.string.nosubscriptionsWord));
        subscribeButton.setTextColor(Color.parseColor("#808080"));
        subscribeButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);

        String version = getString(R.string.versionWord) + " ";
        try {
            version += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version += "0.0";
        }
        versionText.setText(version);
        mailButton.setOnClickListener(this);
        versionText.setOnClickListener(this);

        // Menu texts turn silver while pressed and blue on release; returning false lets the click
        // through.
        View.OnTouchListener listenerMenu = (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((TextView) v).setTextColor(colorSilver);
                    break;
                case MotionEvent.ACTION_UP:
                    ((TextView) v).setTextColor(colorBlue);
                    break;
            }
            return false;
        };

        subscribeButton.setOnTouchListener(listenerMenu);
        restoreButton.setOnTouchListener(listenerMenu);
        privacyButton.setOnTouchListener(listenerMenu);
        mailButton.setOnTouchListener(listenerMenu);

        View.OnTouchListener listener = (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((ImageView) v).setColorFilter(colorSilver);
                    break;
                case MotionEvent.ACTION_UP:
                    ((ImageView) v).setColorFilter(colorBlue);
                    break;
            }
            return false;
        };

        menuImage = (ImageView) findViewById(R.id.kioskMenuImage);
        menuImage.setOnTouchListener(listener);
        menuImage.setColorFilter(colorBlue);
        searchImage = (ImageView) findViewById(R.id.kioskSearchImage);
        searchImage.setOnClickListener(this);
        searchImage.setOnTouchListener(listener);
        searchImage.setColorFilter(colorBlue);

        // The top shade, corner arrow and title panel are brought in front of the scrolling
        // content.
        View topShadeView = findViewById(R.id.kioskView1);
        topShadeView.bringToFront();

        menuCornerImage = (ImageView) findViewById(R.id.menuCorner);
        menuCornerImage.bringToFront();
        menuCornerImage.setVisibility(View.INVISIBLE);
        titlePanel.bringToFront();

        infoProgressBar = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        infoProgressBar.setProgress(0);
        infoProgressBar.setVisibility(View.INVISIBLE);

        infoPager = (ViewPager) findViewById(R.id.inforlImage);
        infoPager.setOffscreenPageLimit(0);

        infoWebView = (WebView) findViewById(R.id.infoWebView);
        // Long clicks are consumed and haptics turned off, so a long press does nothing on the
        // description page.
        infoWebView.setOnLongClickListener(view -> true);
        infoWebView.setLongClickable(false);
        infoWebView.setHapticFeedbackEnabled(false);
        infoVendorText = (TextView) findViewById(R.id.infoVendor);
        infoIssueText = (TextView) findViewById(R.id.infoIssue);

        ((TextView) findViewById(R.id.subsTitle)).setText(getString(R.string.substitleWord));
        ((TextView) findViewById(R.id.subsTitleDesc)).setText(getString(R.string.substitledescWord));

        infoButton = (Button) findViewById(R.id.infoButton);
        infoButton.setTextColor(getResources().getColorStateList(R.color.text_selector));

        infoButton.setPadding(paddingUnit * 5 / 4, paddingUnit * 4 / 5, paddingUnit * 5 / 4, paddingUnit * 4 / 5);

        infoButton.setOnClickListener(this);

        infoReadButton = (Button) findViewById(R.id.infoTutton);
        infoReadButton.setPadding(paddingUnit * 5 / 4, paddingUnit * 4 / 5, paddingUnit * 5 / 4, paddingUnit * 4 / 5);

        ((Button) findViewById(R.id.infoButtoni))
                .setPadding(paddingUnit * 5 / 4, paddingUnit * 4 / 5, paddingUnit * 5 / 4, paddingUnit * 4 / 5);
        ((Button) findViewById(R.id.infoButtonj))
                .setPadding(paddingUnit * 5 / 4, paddingUnit * 4 / 5, paddingUnit * 5 / 4, paddingUnit * 4 / 5);

        ImageView infoCloseImage = (ImageView) findViewById(R.id.infoCloseImage);
        // Tag 0 routes both close images to the close branch of onClick.
        infoCloseImage.setTag(0);
        infoCloseImage.setOnTouchListener(listener);
        infoCloseImage.setOnClickListener(this);

        ImageView subsCloseImage = (ImageView) findViewById(R.id.subsCloseImage);
        subsCloseImage.setTag(0);
        subsCloseImage.setOnTouchListener(listener);
        subsCloseImage.setOnClickListener(this);

        dotsLayout = (LinearLayout) findViewById(R.id.dotsLayout);
        infoPagerLayout = (RelativeLayout) findViewById(R.id.inforlViewPager);
        infoWebLayout = (LinearLayout) findViewById(R.id.infollWebView);
        mainScrollView = (ScrollView) findViewById(R.id.ksv);
        mainScrollView.setVerticalScrollBarEnabled(false);
        shadeView = findViewById(R.id.shadeView);
        shadeView.setVisibility(View.INVISIBLE);
        // Touches on the shade. In delete mode an ACTION_DOWN near the badge opens the
        // confirmation: the badge's window position is moved up by the title panel height before
        // comparing with the event, and the hit box reaches 1.5 margins left and above and half a
        // margin right and below. Any other touch, unless the confirmation already opened, leaves
        // delete mode. Outside delete mode a press closes the open menu.
        View.OnTouchListener shadeListener = (v, event) -> {

            if (deleteMenuShown) {
                if (deleteImage != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] loc = new int[2];
                    deleteImage.getLocationInWindow(loc);
                    int x1 = loc[0];
                    int x2 = x1 + deleteImage.getWidth();
                    int y1 = loc[1] - titlePanel.getHeight();
                    int y2 = y1 + deleteImage.getHeight();

                    if (event.getY() > y1 - gridMargin - gridMargin / 2 && event.getY() < y2 + gridMargin / 2
                            && event.getX() > x1 - gridMargin - gridMargin / 2 && event.getX() < x2 + gridMargin / 2) {
                        deleteHandled = true;
                        showDeleteConfirm(deleteImage);
                        return true;
                    }
                }

                if (deleteHandled) {
                    return true;
                }

                if (deleteImage != null) {
                    ((ViewGroup) deleteImage.getParent()).clearAnimation();
                }
                deleteMenuShown = false;
                shadeView.setVisibility(View.INVISIBLE);
                shadeView.setBackgroundColor(Color.parseColor("#60000000"));
                if (deleteImage != null) {
                    deleteImage.setVisibility(View.INVISIBLE);
                }

                return true;
            }

            if (menuOpen && menuPanel.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_DOWN
                    && !menuAnimating && !cornerAnimating && !shadeAnimating) {
                hideMenu();

                return true;
            }

            return false;
        };

        shadeView.setOnTouchListener(shadeListener);

        inappTab = (TextView) findViewById(R.id.kioskTextView2);
        subsTab = (TextView) findViewById(R.id.kioskTextView3);
        inappTab.setOnClickListener(this);
        subsTab.setOnClickListener(this);
        updateTabColors();

        // A press outside the info content closes the panel as the close image does; every touch
        // is consumed while the panel shows so the grid behind gets none.
        View.OnTouchListener infoListener = (v, event) -> {
            if (app.infoIssue != 0 && infoPanel.getVisibility() == View.VISIBLE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getY() < infoContentPanel.getTop() || event.getY() > infoContentPanel.getBottom()
                            || event.getX() < infoContentPanel.getLeft()
                            || event.getX() > infoContentPanel.getRight()) {
                        if (app.currentVendor > 0) {
                            loadIssues(app.currentVendor - 1, false);
                        }
                        contentLayout.removeView(issueGrid);
                        issueGrid = null;
                        if (vendors.size() == 1) {
                            app.currentVendor = 1;
                        }
                        buildGrid();

                        refreshPending = true;

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            infoWebView.clearView();
                        } else {
                            infoWebView.loadUrl("about:blank");
                        }

                        infoPager.setAdapter(new SingleImagePagerAdapter());
                        app.infoIssue = 0;
                        infoShowTime = 0;
                    }
                }

                return true;
            }

            return false;
        };

        infoPanel.setOnTouchListener(infoListener);

        // The same for the subscription panel, which is hidden at once.
        View.OnTouchListener subsListener = (v, event) -> {

            if (app.subsShown && subsPanel.getVisibility() == View.VISIBLE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getY() < subsListPanel.getTop() || event.getY() > subsListPanel.getBottom()
                            || event.getX() < subsListPanel.getLeft()
                            || event.getX() > subsListPanel.getRight()) {
                        subsPanel.setVisibility(View.INVISIBLE);
                        app.subsShown = false;
                        if (app.currentVendor > 0) {
                            loadIssues(app.currentVendor - 1, false);
                        }
                        contentLayout.removeView(issueGrid);
                        issueGrid = null;
                        if (vendors.size() == 1) {
                            app.currentVendor = 1;
                        }
                        buildGrid();
                    }
                }

                return true;
            }

            return false;
        };

        subsPanel.setOnTouchListener(subsListener);
        contentLayout = (LinearLayout) findViewById(R.id.ksvl);

        // Tag 0 sends the back image to onClick's close and back branch.
        backImage = (ImageView) findViewById(R.id.kioskBackImage);
        backImage.setTag(0);
        backImage.setOnTouchListener(listener);
        backImage.setColorFilter(colorBlue);
        backImage.setOnClickListener(this);

        // Banner container: full width, height width * 760 / 2048, holding the web view, a white
        // cover image over it and a spinner.
        webContainer = new RelativeLayout(this);
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(screenWidth, screenWidth * 760 / 2048);

        webContainer.setLayoutParams(layoutParameters);

        issueWebView = new ScrollWebView(this);

        issueWebView.setWebViewClient(new LinkClickClient(this));
        issueWebView.setOnLongClickListener(view -> true);
        issueWebView.setLongClickable(false);
        issueWebView.setHapticFeedbackEnabled(false);

        // While the menu is open the banner swallows touches.
        View.OnTouchListener touchListener = (v, event) -> {
            if (menuOpen && menuPanel.getVisibility() == View.VISIBLE) {
                return true;
            }

            return false;
        };

        issueWebView.setOnTouchListener(touchListener);
        // Cache and zoom are off and JavaScript on for the banner page.
        issueWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        issueWebView.getSettings().setSupportZoom(false);
        issueWebView.getSettings().setBuiltInZoomControls(false);
        issueWebView.getSettings().setDisplayZoomControls(false);
        issueWebView.getSettings().setJavaScriptEnabled(true);
        issueWebView.setVerticalScrollBarEnabled(false);
        issueWebView.setHorizontalScrollBarEnabled(false);
        issueWebView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        issueWebView.setPictureListener(this);
        webContainer.addView(issueWebView);

        // Pick the newer of the two banner archive slots
        File zipFile1 = new File(storage.getFilesDir() + "/" +
                "1" + "/" + storage.getCommercialZipName());

        File zipFile2 = new File(storage.getFilesDir() + "/" +
                "2" + "/" + storage.getCommercialZipName());

        File file;
        if (zipFile1.exists() && zipFile2.exists()) {

            // When both exist the later modified one wins, slot 2 on a tie.
            file = zipFile2.lastModified() >= zipFile1.lastModified() ? zipFile2 : zipFile1;
        } else if (zipFile1.exists()) {

            file = zipFile1;
        } else if (zipFile2.exists()) {

            file = zipFile2;
        } else {

            file = null;
        }

        // Keep the chosen slot and remove the other one, or both when none exists
        if (file == zipFile1) {
            // bannerSlot records the kept slot; 0 means no banner archive was found.
            app.loader.bannerSlot = 1;

            File oldSlot2 = new File(storage.getFilesDir() + "/" + "2");
            FileUtils.deleteRecursively(oldSlot2);
        } else if (file == zipFile2) {
            app.loader.bannerSlot = 2;

            File oldSlot1 = new File(storage.getFilesDir() + "/" + "1");
            FileUtils.deleteRecursively(oldSlot1);
        } else {
            app.loader.bannerSlot = 0;

            File oldSlot2 = new File(storage.getFilesDir() + "/" + "2");
            FileUtils.deleteRecursively(oldSlot2);
            File oldSlot1 = new File(storage.getFilesDir() + "/" + "1");
            FileUtils.deleteRecursively(oldSlot1);
        }

        webLoadCount = 0;
        webLoadStart = 0;

        // Without a library a page bundled in the assets is shown, and the overlay and spinner are
        // hidden below.
        if (isLibraryReady) {
            issueWebView.loadUrl("file://" + app.loader.getBannerHtmlPath());
        } else {
            issueWebView.loadUrl("file:///android_asset/nointernet.html");
        }

        // The cover image hides the web view while the banner loads, until the frame loop removes
        // it after the banner's second picture.
        coverImage = new ImageView(this);
        coverImage.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        coverImage.setBackgroundColor(Color.WHITE);
        webContainer.addView(coverImage);

        coverProgress = new ProgressBar(this);
        coverProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        coverProgress.setVisibility(new File(app.loader.getBannerImagePath()).exists() ? View.INVISIBLE : View.VISIBLE);
        RelativeLayout.LayoutParams progressParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        progressParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

        coverProgress.setLayoutParams(progressParameters);
        webContainer.addView(coverProgress);

        if (!isLibraryReady) {
            coverImage.setVisibility(View.INVISIBLE);
            coverProgress.setVisibility(View.INVISIBLE);
        }

        contentLayout.addView(webContainer);

        buildGrid();

        // app fields outlive the activity, so an info panel open before recreation is shown again
        // when a vendor is chosen and the index still exists; a subscription panel is not
        // restored.
        if (app.infoIssue > 0) {
            int index = app.infoIssue - 1;
            app.infoIssue = 0;
            infoShowTime = 0;
            if (app.currentVendor > 0 && index < issues.size()) {
                showIssueInfo(index);
            }
        } else if (app.subsShown) {
            app.subsShown = false;
        }

        if (choreographer == null) {
            frameLoopRunning = true;
            choreographer = Choreographer.getInstance();

            frameCallback = new Choreographer.FrameCallback() {
                @SuppressWarnings("deprecation")
                @Override
                public void doFrame(long frameTimeNanos) {
                    if (!frameLoopRunning)
                        return;

                    // The banner's scrollDelta moves the main scroll view once per frame and is
                    // then added to scrolledTotal and cleared.
                    frameCounter++;
                    if (issueWebView != null) {
                        if (issueWebView.scrollDelta != 0) {
                            mainScrollView.smoothScrollBy(0, (int) issueWebView.scrollDelta);

                            issueWebView.scrolledTotal += issueWebView.scrollDelta;
                            issueWebView.scrollDelta = 0;
                        }
                    }

                    // Heavier checks run on request or every 30 frames
                    if (refreshPending || frameCounter > 30) {
                        boolean hidePreviewsTriggered = refreshPending;
                        frameCounter = 0;
                        refreshPending = false;

                        // Preview polling: every 2000 ms after infoShowTime, a ready preview fills
                        // pager, description and dots as showIssueInfo would, otherwise the wait
                        // restarts. A closed panel or unset files stop the polling.
                        if (infoShowTime != 0) {
                            if (app.infoIssue > 0) {
                                if (System.currentTimeMillis() - infoShowTime > 2000) {
                                    if (readFile == null || previewFile == null) {
                                        infoShowTime = 0;
                                    } else {
                                        if (previewFile.exists() && !readFile.exists()) {
                                            infoShowTime = 0;

                                            infoProgress.setVisibility(View.INVISIBLE);
                                            infoProgress1.setVisibility(View.INVISIBLE);

                                            BookFolder issue = issues.get(selectedIssueIndex);
                                            pageAdapter = new FolderPagerAdapter(pathResolver.resolvePath(issue.getPreviewPath()));
                                            infoPager.setAdapter(pageAdapter);

                                            infoWebView.loadUrl("file://" + pathResolver.resolvePath(issue.getDescriptionPath()));

                                            dotsLayout.removeAllViews();

                                            dotSelected = 0;
                                            dotCount = pageAdapter.getCount();

                                            ImageView dot;
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(paddingUnit * 15 / 14, paddingUnit * 15 / 14);
                                            for (int k = 0; k < dotCount; k++) {
                                                dot = new ImageView(activeContext);

                                                dot.setLayoutParams(lp);
                                                if (k == 0)
                                                    dot.setImageResource(R.drawable.button_fill);
                                                else
                                                    dot.setImageResource(R.drawable.button_gray);

                                                dotsLayout.addView(dot);

                                                if (k < dotCount - 1) {
                                                    dot = new ImageView(activeContext);
                                                    dot.setLayoutParams(lp);

                                                    dotsLayout.addView(dot);
                                                }
                                            }
                                            dotsLayout.requestLayout();
                                        } else {
                                            infoShowTime = System.currentTimeMillis();
                                        }
                                    }
                                }
                            } else {
                                infoShowTime = 0;
                            }
                        }

                        // Overlay removal: 501 ms after the banner's second picture, 1001 ms with
                        // legacyWebView.
                        if (webLoadStart != 0) {
                            long elapsed = System.currentTimeMillis() - webLoadStart;
                            if (elapsed > 501 + 500 * legacyWebView) {
                                webLoadStart = 0;

                                coverImage.setVisibility(View.INVISIBLE);
                                coverProgress.setVisibility(View.INVISIBLE);
                            }
                        }

                        boolean performedReload = false;

                        // New plist: the old archive XML is deleted and the downloaded file
                        // renamed into its place. A library that was not ready yet also shows the
                        // overlay, clears the banner and requests a new banner if none is loading.
                        if (app.loader.plistReady) {
                            app.loader.plistReady = false;

                            int i;
                            File plistFile = storage.getArchivePlistFile();

                            if (plistFile.exists()) {
                                File archiveFile = storage.getArchiveXmlFile();

                                if (archiveFile.exists()) {
                                    archiveFile.delete();
                                }
                                if (plistFile.renameTo(archiveFile)) {
                                    if (!isLibraryReady) {
                                        coverImage.setImageDrawable(null);
                                        coverImage.setVisibility(View.VISIBLE);
                                        coverProgress.setVisibility(View.VISIBLE);

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                            issueWebView.clearView();
                                        } else {
                                            issueWebView.loadUrl("about:blank");
                                        }

                                        if (!app.loader.bannerLoading) {
                                            app.loader.nextBannerSlot = 0;
                                            app.loader.bannerReady = false;
                                            app.loader.bannerLoading = true;
                                        }
                                    }

                                    // Everything is reloaded; a current vendor beyond the new list
                                    // falls back to the shelf, and a single vendor is always
                                    // chosen.
                                    isLibraryReady = true;
                                    app.loader.libraryReady = true;

                                    loadVendors(false);

                                    if (app.currentVendor > vendors.size()) {
                                        app.currentVendor = 0;
                                    }
                                    if (vendors.size() == 1) {
                                        app.currentVendor = 1;
                                    }

                                    if (app.currentVendor > 0) {
                                        loadIssues(app.currentVendor - 1, false);
                                    }

                                    // Prices are queried again through the handler. Purchases are
                                    // restored once per application run, marked done unless the
                                    // service was missing, and after that subscriptions again
                                    // whenever the last check is over 50,000 ms old; silentBilling
                                    // keeps the frame loop from showing their errors.
                                    refreshPurchases("inapp", true);
                                    refreshPurchases("subs", true);

                                    if (!app.purchasesRestored) {
                                        app.silentBilling = true;
                                        i = restorePurchases("inapp", true);
                                        if (i != -87) {
                                            app.purchasesRestored = true;
                                        }

                                        app.silentBilling = true;
                                        i = restorePurchases("subs", true);
                                    } else {
                                        if (System.currentTimeMillis() - app.subsCheckTime > 50000) {
                                            app.silentBilling = true;
                                            i = restorePurchases("subs", true);
                                        }
                                    }

                                    if (created && contentLayout != null) {
                                        performedReload = true;

                                        if (issueGrid != null) {
                                            contentLayout.removeView(issueGrid);
                                        }
                                        issueGrid = null;
                                        buildGrid();
                                    }
                                } else {
                                    // If the rename failed and no archive is left, the library is
                                    // marked not ready and a new plist is requested.
                                    if (!archiveFile.exists()) {
                                        isLibraryReady = false;
                                        app.loader.libraryReady = false;
                                        app.loader.plistRequested = true;

                                    }
                                }
                            }
                        }

                        // New banner: the loader's next slot becomes current, the cover image
                        // shows the new banner image with a spinner if the file is missing, and
                        // the page loads with scroll tracking reset.
                        if (app.loader.bannerReady) {
                            app.loader.bannerLoading = false;
                            app.loader.bannerReady = false;
                            app.loader.bannerSlot = app.loader.nextBannerSlot;
                            app.loader.nextBannerSlot = 0;

                            webLoadCount = 0;

                            String coverPath = app.loader.getBannerImagePath();
                            coverImage.setImageURI(Uri.parse("file://" + coverPath));

                            webLoadStart = 0;
                            coverImage.setVisibility(View.VISIBLE);

                            if (!(new File(coverPath)).exists()) {
                                coverProgress.setVisibility(View.VISIBLE);
                            }

                            issueWebView.scrolledTotal = 0;
                            issueWebView.downY = 0;
                            issueWebView.scrollDelta = 0;

                            issueWebView.loadUrl("file://" + app.loader.getBannerHtmlPath());
                        }

                        // Finished downloads arrive as parallel lists of 1-based vendor and issue
                        // numbers. Entries of the current vendor are removed, i-- keeping the loop
                        // on the entry that moved into place; the open info panel is refreshed for
                        // its own issue, otherwise issues and grid are rebuilt.
                        if (app.currentVendor > 0) {
                            int i;
                            for (i = 0; i < app.loader.finishedVendors.size(); i++) {
                                int issueIndex = app.loader.finishedIssues.get(i) - 1;

                                if (issueIndex + 1 <= 0)
                                    continue;

                                if (app.loader.finishedVendors.get(i) != app.currentVendor)
                                    continue;

                                app.loader.finishedIssues.remove(i);
                                app.loader.finishedVendors.remove(i);

                                i--;

                                if (app.infoIssue == issueIndex + 1) {
                                    infoProgressBar.setProgress(0);
                                    infoProgressBar.setVisibility(View.INVISIBLE);

                                    loadIssues(app.currentVendor - 1, false);
                                    int position = issues.get(issueIndex).getPosition();
                                    String label = buttonLabel(position, issueIndex);

                                    if (position == -2 && label.equals(getString(R.string.butLoadWord))) {
                                        issues.get(issueIndex).setPosition(-1);
                                    }

                                    infoButton.setText(label);
                                    infoButton.setTag(-(issueIndex + 1));
                                    infoReadButton.setVisibility(View.GONE);
                                    infoButton.setVisibility(View.VISIBLE);

                                    continue;
                                }

                                loadIssues(app.currentVendor - 1, false);
                                if (created && contentLayout != null) {
                                    performedReload = true;

                                    if (issueGrid != null) {
                                        contentLayout.removeView(issueGrid);
                                    }
                                    issueGrid = null;
                                    buildGrid();
                                }
                            }

                            infoReadButton.setVisibility(View.GONE);
                            infoButton.setVisibility(View.VISIBLE);

                            // Live progress, only while app.showAll: each task of the current
                            // vendor updates the info panel when it is the open issue, else the
                            // grid cell whose vLay tag matches. A cancelled task resets the cell
                            // to load; a running one shows its progress and cancel, and past 80%
                            // the second button replaces the first. Any exception ends the pass.
                            if (app.showAll) {
                                if (app.loader.tasks.size() > 0) {

                                    for (i = 0; i < app.loader.tasks.size(); i++) {

                                        try {
                                            DownloadTask task = app.loader.tasks.get(i);
                                            int progress = task.progress - 1;
                                            if (progress > 100) {
                                                progress = 100;
                                            } else if (progress < 0) {
                                                progress = 0;
                                            }

                                            if (app.infoIssue > 0 && task.vendorIndex == app.currentVendor - 1
                                                    && task.issueIndex == app.infoIssue - 1) {
                                                if (task.state == -1) {
                                                    infoProgressBar.setProgress(0);
                                                    infoProgressBar.setVisibility(View.INVISIBLE);
                                                    issues.get(app.infoIssue - 1).setPosition(-2);
                                                    infoButton.setText(getString(R.string.butLoadWord));
                                                } else {
                                                    infoProgressBar.setProgress(progress);
                                                    infoProgressBar.setVisibility(View.VISIBLE);
                                                    issues.get(app.infoIssue - 1).setPosition(-3);
                                                    infoButton.setText(getString(R.string.butCancelWord));

                                                    if (progress > 80) {
                                                        infoButton.setVisibility(View.GONE);
                                                        infoReadButton.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                break;
                                            } else if (task.vendorIndex == app.currentVendor - 1) {
                                                int j;
                                                for (j = 0; j < issues.size(); j++) {
                                                    // Cell children by index as buildGrid builds them:
                                                    // child 1 is the bar, child 2 then child 1 is
                                                    // actionLay with the two buttons.
                                                    ViewGroup rootView = (ViewGroup) issueGrid.getChildAt(j);
                                                    int tag = (Integer) rootView.getTag();

                                                    if (tag - 1 != task.issueIndex)
                                                        continue;

                                                    ProgressBar progressBar2 = (ProgressBar) rootView.getChildAt(1);
                                                    Button firstButton = (Button) (((ViewGroup) (((ViewGroup) rootView.getChildAt(2))).getChildAt(1)))
                                                            .getChildAt(0);
                                                    Button secondButton = (Button) (((ViewGroup) (((ViewGroup) rootView.getChildAt(2))).getChildAt(1)))
                                                            .getChildAt(1);

                                                    if (task.state == -1) {
                                                        progressBar2.setProgress(0);
                                                        progressBar2.setVisibility(View.INVISIBLE);
                                                        issues.get(j).setPosition(-2);
                                                        firstButton.setText(getString(R.string.butLoadWord));
                                                        firstButton.setVisibility(View.VISIBLE);
                                                        secondButton.setVisibility(View.GONE);
                                                    } else {
                                                        progressBar2.setProgress(progress);
                                                        progressBar2.setVisibility(View.VISIBLE);
                                                        issues.get(j).setPosition(-3);
                                                        firstButton.setText(getString(R.string.butCancelWord));

                                                        if (progress > 80) {
                                                            secondButton.setVisibility(View.VISIBLE);
                                                            firstButton.setVisibility(View.GONE);
                                                        } else {
                                                            firstButton.setVisibility(View.VISIBLE);
                                                            secondButton.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Billing finished: the grid is rebuilt unless it already was this
                            // frame, and the wait dialog closes.
                            if (app.billingDone) {
                                if (!performedReload) {
                                    loadIssues(app.currentVendor - 1, false);
                                    if (created && contentLayout != null) {
                                        performedReload = true;

                                        if (issueGrid != null) {
                                            contentLayout.removeView(issueGrid);
                                        }
                                        issueGrid = null;
                                        buildGrid();
                                    }
                                }

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                app.billingDone = false;
                            }
                        } else if (app.billingDone) {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            app.billingDone = false;
                        }

                        // A close that set refreshPending hides the info panel here.
                        if (hidePreviewsTriggered && app.infoIssue == 0 && infoPanel.getVisibility() == View.VISIBLE) {
                            infoPanel.setVisibility(View.INVISIBLE);
                        }

                        // Restore results are reported once both are set: positive counts become
                        // 0, and any negative one is shown unless silentBilling.
                        if (app.inappResult != 0 && app.subsResult != 0) {
                            if (app.inappResult > 0) {
                                app.inappResult = 0;
                            }
                            if (app.subsResult > 0) {
                                app.subsResult = 0;
                            }

                            if (app.inappResult < 0 || app.subsResult < 0) {
                                if (!app.silentBilling) {
                                    showErrorDialog(app.inappResult, app.subsResult);
                                }
                            }

                            app.inappResult = 0;
                            app.subsResult = 0;
                        }
                    }

                    // Re-posted every frame until frameLoopRunning is false.
                    choreographer.postFrameCallback(this);
                }
            };
            choreographer.postFrameCallback(frameCallback);
        }

        // Set last, so DownloadCoverTask and the frame loop rebuild the grid only after every view
        // exists.
        created = true;
    }

    /**
     * Stops the frame loop, unbinds billing and shuts down the cover executor; shutdown still lets
     * queued cover tasks run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        frameLoopRunning = false;
        choreographer = null;
        frameCallback = null;

        // Bound in onCreate whether or not the service ever connected.
        unbindService(billingConnection);
        coverExecutor.shutdown();
    }

    /**
     * A long press on an issue cover (positive tag, badge hidden) of a downloaded issue enters
     * delete mode: the badge shows, the cell spins with spinAnimation, and a transparent shade
     * takes the next touch. Tag 0, negative tags and issues not downloaded are not handled.
     */
    @Override
    public boolean onLongClick(View view) {
        int idx = (Integer) view.getTag();

        if (idx == 0)
            return false;

        ViewGroup viewParent = (ViewGroup) view.getParent();

        if (idx > 0 && viewParent.getChildAt(1).getVisibility() == View.INVISIBLE) {

            int index = idx - 1;

            int progress = getIssueProgress(index);
            if (progress <= 0) {
                return false;
            }

            ImageView confirmView = (ImageView) viewParent.getChildAt(1);

            confirmView.setVisibility(View.VISIBLE);
            deleteImage = confirmView;

            ((ViewGroup) confirmView.getParent()).startAnimation(spinAnimation);
            deleteHandled = false;
            deleteMenuShown = true;
            shadeView.setBackgroundColor(Color.TRANSPARENT);
            shadeView.setVisibility(View.VISIBLE);

            return true;
        }

        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
    }

    /**
     * Counts banner pictures since the last load: the first triggers a reload, the second stamps
     * webLoadStart for the overlay timer.
     */
    @Override
    public void onNewPicture(WebView view, @SuppressWarnings("deprecation") Picture picture) {
        if (view == issueWebView) {
            webLoadCount++;
            if (webLoadCount == 1) {
                view.reload();
            } else if (webLoadCount == 2) {
                webLoadStart = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onPause() {
        // app.loader.foreground is cleared here and set again in onResume, so it is true only
        // while this screen is resumed.
        app.loader.foreground = false;

        super.onPause();

        if (issueWebView != null) {
            issueWebView.onPause();
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        app.loader.foreground = true;
        sessionTracker.onStart();

        if (issueWebView != null) {
            issueWebView.onResume();
        }

        // Back from the reader: app.readerResult is the position to show for the 1-based
        // app.readerIssue of app.readerVendor. Any info panel closes. If that vendor is still
        // shown its cell gets the position and the read or continue text, and every other cell
        // with a position above 1 is set back to 1, matching the pos.txt files reset before the
        // reader opened.
        if (app.readerResult != 0) {
            int status = app.readerResult;
            int vendor = app.readerVendor;
            int issue = app.readerIssue;
            app.readerResult = 0;
            app.readerVendor = 0;
            app.readerIssue = 0;

            if (app.infoIssue != 0) {
                app.infoIssue = 0;
                infoShowTime = 0;

                if (infoPanel.getVisibility() == View.VISIBLE) {
                    infoPanel.setVisibility(View.INVISIBLE);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        infoWebView.clearView();
                    } else {
                        infoWebView.loadUrl("about:blank");
                    }
                    infoPager.setAdapter(new SingleImagePagerAdapter());
                }
            }

            if (app.currentVendor > 0 && app.currentVendor == vendor) {
                for (int i = 0; i < issues.size(); i++) {
                    // Child 2 then child 1 is actionLay; its first child is the action button and
                    // its second, hidden here, the second button.
                    ViewGroup view = (ViewGroup) issueGrid.getChildAt(i);
                    int index = (Integer) view.getTag();
                    Button button = (Button) ((ViewGroup) (((ViewGroup) view.getChildAt(2))).getChildAt(1))
                            .getChildAt(0);
                    TextView progressText = (TextView) ((ViewGroup) (((ViewGroup) view.getChildAt(2))).getChildAt(1))
                            .getChildAt(1);
                    ProgressBar progressBar = (ProgressBar) view.getChildAt(1);

                    int tag = (Integer) button.getTag();

                    button.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);

                    // The cell tag and the negated button tag must both name the returning issue.
                    if (index == issue) {
                        if (-tag == issue) {
                            issues.get(i).setPosition(status);

                            if (status == 1) {
                                button.setText(getString(R.string.butReadWord));
                            } else {
                                button.setText(getString(R.string.butContinueWord));
                            }
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    } else if (issues.get(i).getPosition() > 1) {
                        // Other issues read as being at the start again, as their pos.txt files
                        // were reset to 1.
                        issues.get(i).setPosition(1);

                        button.setText(getString(R.string.butReadWord));
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }


    }

    /**
     * Schedules background refreshes through the loader flags. Offline, a plist is requested only
     * when there is no library yet; online, the plist is requested again 60,000 ms after its last
     * load and the banner after 90,000 ms, unless one is already pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!connectivity.isAvailable()) {
            if (!isLibraryReady && !app.loader.plistRequested) {
                app.loader.plistReady = false;
                app.loader.plistRequested = true;
            }
        } else {
            long plistTime = app.loader.plistTime;
            if (plistTime == 0 || System.currentTimeMillis() - plistTime > 60000) {
                if (!app.loader.plistRequested) {
                    app.loader.plistReady = false;
                    app.loader.plistRequested = true;
                }
            }

            long bannerTime = app.loader.bannerTime;
            if (bannerTime == 0 || System.currentTimeMillis() - bannerTime > 90000) {
                if (!app.loader.bannerLoading) {
                    app.loader.nextBannerSlot = 0;
                    app.loader.bannerReady = false;
                    app.loader.bannerLoading = true;
                }
            }
        }
    }

    /**
     * Handles touches on subscription rows, the title panel and the bottom layout. Rows only get
     * pressed colours and let the click through. Then any touch leaves delete mode, a press left
     * of the menu icon closes the open menu, and the bottom layout swallows the rest. On the title
     * panel a press records x and refreshes the subscribe entry; a release within 8 px, not left
     * of the menu icon, toggles the menu.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (app.subsShown) {
            if (view.getTag() != null) {
                if ((Integer) view.getTag() < 0 && view instanceof LinearLayout) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            view.setBackgroundColor(Color.LTGRAY);

                            return false;
                        }
                        case MotionEvent.ACTION_UP: {
                            view.setBackgroundColor(Color.WHITE);

                            return false;
                        }
                    }
                }
            }

            if (view == subsListPanel) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        if (subsLayout != null) {
                            for (int i = 0; i < subsLayout.getChildCount(); i++) {
                                subsLayout.getChildAt(i).setBackgroundColor(Color.WHITE);
                            }
                        }

                        return false;
                    }
                }
            }

        }

        if (deleteMenuShown) {
            if (deleteImage != null) {
                ((ViewGroup) deleteImage.getParent()).clearAnimation();
            }
            deleteMenuShown = false;
            shadeView.setVisibility(View.INVISIBLE);
            shadeView.setBackgroundColor(Color.parseColor("#60000000"));
            if (deleteImage != null) {
                deleteImage.setVisibility(View.INVISIBLE);
            }

            return true;
        }

        if (menuOpen && motionEvent.getAction() == MotionEvent.ACTION_DOWN
                && motionEvent.getX() < menuImage.getLeft()) {
            hideMenu();

            return true;
        }

        if (view == bottomLayout) {
            return true;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                updateSubscriptionLabel();

                touchStartX = motionEvent.getX();

                return true;
            }

            case MotionEvent.ACTION_UP: {
                menuImage.setColorFilter(colorBlue);
                // A release below the title panel never toggles the menu.
                if (motionEvent.getY() > titlePanel.getHeight()) {
                    touchStartX = 0;
                    break;
                }

                float touchEndX = motionEvent.getX();
                float dx = Math.abs(touchStartX - touchEndX);

                // Moving 8 px or more between press and release is a swipe and is ignored.
                if (dx >= 8) {
                    touchStartX = 0;
                    break;
                }

                if (touchEndX < menuImage.getLeft()) {
                    return false;
                }
                if (menuAnimating || cornerAnimating || shadeAnimating) {
                    return false;
                }

                // The corner arrow is centred under the menu icon.
                int newX = menuImage.getLeft();
                newX += (menuImage.getWidth() / 2) - (menuCornerImage.getWidth() / 2);
                menuCornerImage.setTranslationX(newX);

                // Opening starts menu and corner one height plus 1 px above their place and slides
                // them to -1; the shade takes the menu colour and fades in from transparent.
                if (menuPanel.getVisibility() == View.INVISIBLE && !menuOpen) {
                    menuPanel.setVisibility(View.VISIBLE);
                    menuPanel.setTranslationY(-menuPanel.getHeight() - 1);

                    menuAnimating = true;
                    menuPanel.animate()
                            .translationY(-1)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    menuOpen = true;
                                    menuAnimating = false;
                                }
                            });

                    menuCornerImage.setVisibility(View.VISIBLE);
                    menuCornerImage.setTranslationY(-menuCornerImage.getHeight() - 1);

                    cornerAnimating = true;
                    menuCornerImage.animate()
                            .translationY(-1)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    cornerAnimating = false;
                                }
                            });

                    shadeAnimating = true;
                    shadeView.setBackgroundColor(Color.parseColor("#60000000"));
                    shadeView.setVisibility(View.VISIBLE);
                    shadeView.setAlpha(0.0f);
                    shadeView.animate().alpha(1.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    shadeAnimating = false;
                                }
                            });
                } else {
                    hideMenu();
                }

                // performClick keeps accessibility click handling in step with the consumed touch.
                view.performClick();
                return true;
            }

        }

        return false;
    }
}
