/*
 * Runs the kiosk with a fake billing binder, or with none, and checks what buying, subscribing and
 * restoring do to the grid's buttons, the menu, dialogs and the purchase and subscription
 * preferences. Each test first calls start with the store it wants; start registers the binder,
 * builds the kiosk and waits for the catalogue. menu and pick tap the title bar's right edge to
 * slide the menu in and choose an entry, and settle steps enough frames for the slides to finish.
 * result feeds the store's answer to a started purchase through onActivityResult.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskTestSupport.find;
import static ru.valvirel.umkiosk.KioskTestSupport.texts;
import static ru.valvirel.umkiosk.KioskTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMKioskActivity;

/** Buying issues, subscribing and restoring through the kiosk, with the store's stand-in or without it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * DAY is 86,400,000 ms. Expiries are BOUGHT plus a whole number of days.
     */
    private static final long DAY = 24L * 3600L * 1000L, BOUGHT = 1772366400000L; // 2026-03-01 12:00 UTC
    private final UMApplication app = (UMApplication) RuntimeEnvironment.getApplication();
    private UMKioskActivity kiosk;

    @Test
    public void buyIsRefusedWithItsCodeAndAPurchaseResultMarksTheIssueBought() {
        start(new UnpaidBillingService());
        find(grid(), "Buy").performClick();
        // The dialog's texts serve as the failure message, so a wrong code shows what was
        // displayed.
        assertTrue(dialog().toString(), dialog().contains("Code: 4"));
        // Request 1001 is a bought issue. It turns the issue's Buy into Load without any change to
        // the store.
        result(1001, "w2026_02", BOUGHT);
        assertEquals("Load", button("Weekly 2/2026"));
    }

    @Test
    public void withoutTheStoreBuyRestoreAndSubscribeSayItIsNotConnected() {
        start(null);
        String notConnected = kiosk.getString(R.string.e87Word);
        find(grid(), "Buy").performClick();
        assertTrue(dialog().contains(notConnected));
        for (String entry : new String[]{"Restore purchases", "Subscribe"}) {
            // The earlier dialog is dismissed first. dialog() reads only a showing dialog, so each
            // check passes only if the entry opened a new one.
            ShadowDialog.getLatestDialog().dismiss();
            pick(entry);
            assertTrue(entry, dialog().contains(notConnected));
        }
    }

    @Test
    public void subscriptionsPanelListsTriesAndCloses_andAResultShowsTheExpiry() {
        start(new QuotingStore());
        // A price first appears under the capital-S key, which the later tests show is the key for
        // a subscription not owned.
        waitUntil("the price", () -> app.purchasePrefs.getString("Sweekly.1month", "").equals("0,99"));
        View panel = kiosk.findViewById(R.id.subsRelativeLayout);
        ViewGroup rows = kiosk.findViewById(R.id.subsll);
        // Four ways to close the panel: a row click, which starts a purchase that the store
        // refuses; the close image; a touch at point (1,1) of the panel; and back.
        Runnable[] closers = {() -> rows.getChildAt(0).performClick(), () -> kiosk.findViewById(R.id.subsCloseImage).performClick(),
                () -> panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)), kiosk::onBackPressed};
        for (Runnable close : closers) {
            pick("Subscribe");
            assertEquals(View.VISIBLE, panel.getVisibility());
            // Each row shows the subscription's name, price and description, in that order.
            assertEquals(Arrays.asList("One month", "0,99", "Every weekly issue for one month"), texts(rows));
            close.run();
            assertEquals(View.INVISIBLE, panel.getVisibility());
        }
        assertTrue(app.subsSkus.isEmpty()); // the refused purchase changed nothing

        // Request 1002 is a subscription. A one-month id adds 31 days, and the menu then shows
        // that expiry while the weekly issue becomes loadable.
        result(1002, "weekly.1month", BOUGHT);
        assertTrue(menu().contains(till(BOUGHT + 31 * DAY)));
        assertEquals("Load", button("Weekly 2/2026"));
    }

    @Test
    public void theSubscriptionsPanelShowsAtMostThreeRows() throws Exception {
        start(new UnpaidBillingService());
        Path archive = new File(kiosk.getFilesDir(), "archive.xml").toPath();
        String more = "<dict><key>pid-android</key><string>weekly.1year</string><key>title</key><string>Year</string></dict>";
        Files.write(archive, new String(Files.readAllBytes(archive), "UTF-8")
                .replaceFirst("<key>subscriptions</key>\\s*<array>", "$0" + more + more + more).getBytes("UTF-8"));
        kiosk.onBackPressed();
        find(grid(), "Select").performClick(); // the first vendor again, now with four subscriptions
        pick("Subscribe");
        ViewGroup rows = kiosk.findViewById(R.id.subsll);
        // With four rows the scroll view is capped at the height of three rows.
        assertEquals(3 * rows.getChildAt(0).getHeight(), kiosk.findViewById(R.id.subsScrollView).getHeight());
    }

    @Test
    public void restoreWaitsForTheStoreAndTheGridShowsWhatItOwns_theCatalogueRefreshSilently() {
        UnpaidBillingService store = new UnpaidBillingService();
        store.own("inapp", "w2026_02", "t", BOUGHT);
        start(store);
        // The store already owns the issue, so the restore at start marks it bought without
        // showing any dialog.
        waitUntil("the silent restore", () -> button("Weekly 2/2026").equals("Load"));
        assertNull(ShadowDialog.getLatestDialog());

        store.own("subs", "weekly.1month", "t", BOUGHT);
        pick("Restore purchases");
        Dialog wait = ShadowDialog.getLatestDialog();
        // The explicit restore shows a wait dialog until the store has answered.
        assertTrue(texts(wait.getWindow().getDecorView()).contains(kiosk.getString(R.string.waitWord)));
        waitUntil("the restore", () -> !wait.isShowing());
        assertTrue(menu().contains(till(BOUGHT + 31 * DAY)));
        // The latest dialog is still the wait dialog, so no error dialog followed it.
        assertEquals(wait, ShadowDialog.getLatestDialog()); // no error
    }

    @Test
    public void aFailedRestoreShowsItsCodeUnlessSilent() {
        AtomicInteger asked = new AtomicInteger();
        start(new UnpaidBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
                // Answers code 6 for subscriptions and 0 for in-app items, and counts every query.
                answer.putInt("RESPONSE_CODE", type.equals("subs") ? 6 : 0);
                asked.incrementAndGet();
                return answer;
            }
        });
        // nothing new in "inapp" still ends its restore, so the failed "subs" one is reported
        waitUntil("the silent restore", () -> asked.get() == 2 && app.inappResult == 0);
        assertNull(ShadowDialog.getLatestDialog());
        pick("Restore purchases");
        // The same failure, reported only when the restore was asked for from the menu.
        waitUntil("the error", () -> dialog().contains("Code: 6"));
    }

    @Test
    public void subscriptionsExpireAfterThePeriodTheirIdNames() {
        UnpaidBillingService store = new UnpaidBillingService();
        String[] skus = {"a.1week", "b.1month", "c.3month", "d.6month", "e.1year", "f.forever"};
        // The first five ids map to 7, 31, 92, 183 and 366 days. The "forever" id has no period in
        // the list, so its expiry is expected to be 0.
        long[] days = {7, 31, 92, 183, 366};
        for (String sku : skus)
            store.own("subs", sku, "t", BOUGHT);
        start(store);
        waitUntil("the silent restore", () -> app.subscriptionPrefs.getAll().size() == skus.length);
        // The first pass checks the expiries from the restore at BOUGHT. The second feeds each id
        // a result at BOUGHT + DAY. For b.1month that gives BOUGHT + 32 days.
        for (long bought : new long[]{BOUGHT, BOUGHT + DAY}) { // restored, then each one's subscription result
            for (int i = 0; i < skus.length; i++) {
                if (bought != BOUGHT)
                    result(1002, skus[i], bought);
                // The stored value is the expiry, then a fixed separator, then the purchase token
                // t.
                assertEquals(skus[i], (i < days.length ? bought + days[i] * DAY : 0) + "&@$#%t",
                        app.subscriptionPrefs.getString(skus[i], null));
            }
        }
    }

    @Test
    public void pricesAreAskedInChunksAndKeptUnderTheKeyOfThePurchaseState() {
        QuotingStore store = new QuotingStore();
        SharedPreferences.Editor editor = app.purchasePrefs.edit();
        // Plants 25 unowned issue prices, keys "Iold0" to "Iold24", for the kiosk to ask about
        // too.
        for (int i = 0; i < 25; i++)
            editor.putString("Iold" + i, "");
        editor.apply();
        start(store);
        waitUntil("the prices", () -> store.asked.size() == 3 && app.purchasePrefs.getAll().values().stream()
                .filter("0,99"::equals).count() == 27);
        List<Integer> sizes = new ArrayList<>();
        store.asked.forEach(skus -> sizes.add(skus.size()));
        // The asked lists are split at 20. Twenty-six in-app ids, the 25 planted ones among them,
        // come as 20 then 6, and the single subscription is asked alone. That makes the 27 prices.
        assertEquals(Arrays.asList(20, 6, 1), sizes);

        // bought: the price moves to the owned key; the catalogue's reload keeps it there
        result(1001, "w2026_02", BOUGHT);
        result(1002, "weekly.1month", BOUGHT);
        for (String key : new String[]{"iw2026_02", "sweekly.1month"}) {
            assertEquals("0,99", app.purchasePrefs.getString(key, null));
            // Capitalising the first letter gives the unowned key, which must be gone once bought.
            assertFalse(app.purchasePrefs.contains(key.toUpperCase().charAt(0) + key.substring(1)));
        }
        // restored while the store owns nothing: the subscription is unowned again, the issue stays bought
        pick("Restore purchases");
        // Once the restore finds the subscription unowned, its price returns to the S key. The
        // bought issue keeps its lower-case key.
        waitUntil("the restore", () -> app.purchasePrefs.contains("Sweekly.1month"));
        assertEquals("0,99", app.purchasePrefs.getString("Sweekly.1month", null));
        assertFalse(app.purchasePrefs.contains("sweekly.1month"));
        assertEquals("Load", button("Weekly 2/2026"));
        assertTrue(menu().contains("Subscribe"));
    }

    private List<String> menu() {
        View title = kiosk.findViewById(R.id.titleRelativeLayout);
        // A down and then an up, 2 px inside the title bar's top-right corner, open the menu.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            title.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, title.getWidth() - 2, 2, 0));
        settle();
        return texts(kiosk.findViewById(R.id.menuRelativeLayout));
    }

    /**
     * Opens the menu, clicks the entry whose visible text matches, and lets the resulting slide
     * finish.
     */
    private void pick(String entry) {
        menu();
        find(kiosk.findViewById(R.id.menuRelativeLayout), entry).performClick();
        settle();
    }

    private static void settle() {
        // Six steps of 100 ms give 600 ms of looper time. With frames paused, a frame arrives only
        // as the clock moves.
        for (int frame = 0; frame < 6; frame++) // the slides take a few frames; a frame comes per step
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * With a null store no binder is registered, so the kiosk's bind finds no billing service.
     */
    private void start(UnpaidBillingService store) {
        KioskTestSupport.startHost();
        if (store != null)
            KioskTestSupport.handOverBilling(store);
        kiosk = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        waitUntil("the catalogue", () -> texts(grid()).contains("Weekly 2/2026"));
    }

    private View grid() {
        return kiosk.findViewById(R.id.ksvl);
    }

    private String button(String issue) {
        List<String> shown = texts(grid());
        // The action button's label is the text right after the issue's title. If the title is
        // missing, indexOf gives -1 and the first text shown is returned instead.
        return shown.get(shown.indexOf(issue) + 1);
    }

    private static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog gives an empty list, so contains checks fail instead of
        // throwing.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : Collections.emptyList();
    }

    private String till(long expiry) {
        // The expected menu line: the expiry, shifted back by the default zone's current offset,
        // formatted as a short date into the subscriptiontillWord pattern.
        return String.format(kiosk.getString(R.string.subscriptiontillWord), DateFormat.getDateInstance(DateFormat.SHORT)
                .format(new Date(expiry - TimeZone.getDefault().getOffset(System.currentTimeMillis()))));
    }

    /** The store's answer to a purchase (request 1001) or subscription (1002) the kiosk started. */
    @SuppressWarnings("deprecation") // it has no intent of its own: the store answers a startIntentSenderForResult
    private void result(int request, String sku, long time) {
        // RESULT_OK with purchase data naming the id, token t and purchase time, the three fields
        // the tests rely on.
        shadowOf(kiosk).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\",\"purchaseTime\":" + time + "}"));
    }

    /** The unpaid store quoting 0,99 for each SKU it is asked about; it keeps the lists asked. */
    private static class QuotingStore extends UnpaidBillingService {
        /**
         * A thread-safe list, because the test reads it while the kiosk may call getSkuDetails
         * from another thread.
         */
        final List<List<String>> asked = new CopyOnWriteArrayList<>();

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // The price entries are added to the DETAILS_LIST of the parent's answer, one per
            // asked id, so that list must already be present in it.
            Bundle answer = super.getSkuDetails(apiVersion, packageName, type, skus);
            asked.add(skus.getStringArrayList("ITEM_ID_LIST"));
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
                answer.getStringArrayList("DETAILS_LIST").add("{\"productId\":\"" + sku + "\",\"price\":\"0,99\"}");
            return answer;
        }
    }
}
