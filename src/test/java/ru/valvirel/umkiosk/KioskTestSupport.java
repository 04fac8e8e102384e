package ru.valvirel.umkiosk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import contentserver.ContentServer;

/** Shared steps of the tests: the content stand-in, waiting on the app's threads, reading views. */
public final class KioskTestSupport {

    private KioskTestSupport() {
    }

    /**
     * Starts the content stand-in and lets frames come only as the clock moves, as on a device;
     * otherwise the kiosk's self-posting frame loop keeps Robolectric's idle() from returning.
     */
    public static void startHost() {
        ContentServer.start(new File(System.getProperty("content.dir", "stubs/content")), ContentServer.PORT);
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper (frame loop, posted results) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Every text shown under a view, in tree order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /** The bytes the content stand-in serves for a path such as "/weekly/w2026-01/issue.zip". */
    public static byte[] served(String path) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + ContentServer.PORT + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Writes a file, making its folders first. */
    public static void put(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** The texts of the notices the app shows now. */
    public static List<String> notices() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toList());
    }
}
