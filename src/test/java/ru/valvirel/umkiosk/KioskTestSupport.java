/*
 * Static helpers shared by the kiosk tests. They start the local content server, pump
 * Robolectric's main looper until a condition holds, read the visible texts and posted notices,
 * plant files the way a finished download leaves them, and hand the kiosk a billing binder.
 * waitUntil sets the pace of every test, because downloads and store answers run on other threads
 * and reach the UI only through posted messages. The text helpers skip TextViews that are not
 * VISIBLE, so positions in their lists shift as buttons appear or hide.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import contentserver.ContentServer;
import ru.valvirel.discovery.R;

/** Shared steps of the tests: the content stand-in, waiting on the app's threads, reading views. */
public final class KioskTestSupport {

    /**
     * Holds only static members and is never instantiated.
     */
    private KioskTestSupport() {
    }

    /**
     * Starts the content stand-in and lets frames come only as the clock moves, as on a device;
     * otherwise the kiosk's self-posting frame loop keeps Robolectric's idle() from returning.
     */
    public static void startHost() {
        // The content.dir system property overrides the stubs/content folder. placeIssue uses the
        // same default, so both read the same content.
        ContentServer.start(new File(System.getProperty("content.dir", "stubs/content")), ContentServer.PORT);
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper (frame loop, posted results) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall clock. A condition that already holds returns without
        // stepping the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Each round moves the looper's clock 100 ms, which runs due frames and posted
            // results. The 20 ms real sleep then lets worker threads get their next result posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    /** Every text shown under a view, in tree order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Visibility is checked only on the TextView itself, so a visible text inside a hidden
        // parent is still listed. Buttons count as TextViews, so their labels appear in the list.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            result.add(((TextView) view).getText().toString());
        // The walk is depth first in child order, so each parent's text comes before its
        // children's.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /**
     * Puts a sample issue's pages on disk as IssueDownloader leaves them after a Load: unpacked in
     * slot n of the external files dir, pos.txt "1", and the issue folder's issue.lnk naming n.
     */
    public static void placeIssue(Context context, String vendor, String issue, String version, int slot)
            throws IOException {
        // The stub's issue.zip is walked as a tree. Files.walk yields a folder before its
        // contents, and relativizing the root gives "", so the slot folder is created first.
        // Files.copy fails on a path that already exists, so the slot must not exist yet.
        Path from = new File(System.getProperty("content.dir", "stubs/content"), vendor + "/" + issue + "/issue.zip").toPath();
        Path to = new File(context.getExternalFilesDir(null), "" + slot).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
        Files.write(to.resolve("pos.txt"), "1".getBytes());
        // The issue folder is named by version, and its issue.lnk holds the slot number as text.
        File folder = new File(context.getFilesDir(), vendor + "/" + issue + "/" + version);
        folder.mkdirs();
        Files.write(new File(folder, "issue.lnk").toPath(), ("" + slot).getBytes());
    }

    /** The first shown view under a view that reads the given text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equals(text))
            return view;
        // Pre-order search: the first match wins and ends the walk, with the same visibility rule
        // as texts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Hands a billing service to the app as the answer to the kiosk's bind of the store's service,
     * as a device's store would; call it before the kiosk starts.
     */
    public static void handOverBilling(IBinder service) {
        // Robolectric answers a bind of an intent with this action and package with the given
        // binder. Without this call, no service is found for the bind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
    }

    /** The bytes the content stand-in serves for a path such as "/weekly/w2026-01/issue.zip". */
    public static byte[] served(String path) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + ContentServer.PORT + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Writes a file, making its folders first. */
    public static void put(File file, byte[] bytes) throws IOException {
        // Makes the missing folders first; Files.write then creates the file or replaces its
        // bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** How many of this process's open file handles lead to the file (Linux's /proc/self/fd). */
    public static long openHandles(File file) throws IOException {
        // The canonical path lets links in the file's path match the targets that readSymbolicLink
        // reports.
        Path target = file.getCanonicalFile().toPath();
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).equals(target);
                } catch (IOException e) {
                    // A handle that closed or cannot be read while the list is walked counts as
                    // not leading to the file.
                    return false;
                }
            }).count();
        }
    }

    /** The texts of the notices the app shows now. */
    public static List<String> notices() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Lists the notifications still posted, as Robolectric's shadow keeps them, and takes
        // EXTRA_TEXT from each; a notice without text yields null.
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toList());
    }

    /** The action button of the kiosk's grid cell titled so, or null while none shows. */
    public static Button actionButton(Activity kiosk, String title) {
        View text = find(kiosk.findViewById(R.id.ksvl), title);
        // The button is found from the title's parent: child 1 of that parent, then its first
        // child. A layout change there breaks every caller.
        return text == null ? null : (Button) ((ViewGroup) ((ViewGroup) text.getParent()).getChildAt(1)).getChildAt(0);
    }

    /** Downloads an issue through the kiosk: its Load button, until the button reads Read. */
    public static void download(Activity kiosk, String title) {
        // The first wait covers a catalogue still loading. The second re-reads the label on every
        // round until the download has finished.
        waitUntil("the Load button", () -> actionButton(kiosk, title) != null);
        actionButton(kiosk, title).performClick();
        waitUntil("the Read button", () -> actionButton(kiosk, title).getText().toString().equals("Read"));
    }
}
