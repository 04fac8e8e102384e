/*
 * Drives one whole start of the kiosk under Robolectric on a 360 by 640 dp xhdpi screen and saves
 * four screenshots on the way. The host and billing are set up before any activity exists. The
 * boot activity is then built from a launcher intent, and the intent it records as started becomes
 * the kiosk's intent. Before each screenshot, save waits for the decor view's layout, and each
 * stage first waits on its own condition.
 */
package ru.valvirel.umkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.android.vending.billing.UnpaidBillingService;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMBootActivity;
import ru.valvirel.umkiosk.activities.UMKioskActivity;

/**
 * Starts the app in its host, as a device would: the content stand-in runs, the billing stand-in
 * answers the kiosk's bind, the launcher activity starts and hands over to the kiosk, and the
 * downloader fetches the catalogue, covers and banner. Each screen passed is saved as a PNG under target/screens. Run with
 * `mvn -B test -Dtest=KioskLauncher`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KioskLauncher {

    @Test
    public void launch() throws IOException {
        KioskTestSupport.startHost();
        // The store's billing service, as a device's store would answer the kiosk's bind.
        KioskTestSupport.handOverBilling(new UnpaidBillingService());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // can be laid out before save draws it.
        UMBootActivity boot = Robolectric.buildActivity(UMBootActivity.class, main).setup().get();
        save(boot, "1-boot");
        // The boot activity finishes itself once it has handed over, so its finishing flag shows
        // that the next intent has been started.
        KioskTestSupport.waitUntil("the boot screen's end", boot::isFinishing);

        // Built from the intent that boot recorded as started, so the kiosk gets whatever extras
        // boot put in it.
        UMKioskActivity kiosk = Robolectric.buildActivity(UMKioskActivity.class,
                shadowOf(boot).getNextStartedActivity()).setup().get();
        save(kiosk, "2-kiosk-start");
        UMApplication app = (UMApplication) kiosk.getApplication();
        // All three must hold before the issues screen is saved: the catalogue file is written, a
        // banner slot above 0 is set, and one issue's small cover is on disk.
        KioskTestSupport.waitUntil("the catalogue, covers and banner", () ->
                new File(kiosk.getFilesDir(), "archive.xml").exists()
                        && app.loader.bannerSlot > 0
                        && new File(kiosk.getFilesDir(), "weekly/w2026-02/1/smallCover.jpg").exists());
        save(kiosk, "3-kiosk-issues");
        System.out.println("Issues of the first vendor: " + KioskTestSupport.texts(kiosk.findViewById(R.id.ksvl)));
        // Back from the first vendor's issues leads to the shelf of vendors, which AppStartTest
        // also checks.
        kiosk.onBackPressed();
        save(kiosk, "4-kiosk-vendors");
        System.out.println("Shelf: " + KioskTestSupport.texts(kiosk.findViewById(R.id.ksvl)));
    }

    /**
     * Draws the activity's whole decor view into an ARGB_8888 bitmap and writes it to
     * target/screens/<name>.png, relative to the working directory, overwriting any earlier file
     * of that name.
     */
    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // A zero width or a pending layout would give an empty or stale picture, and createBitmap
        // rejects a zero size.
        KioskTestSupport.waitUntil("the screen's layout", () -> screen.getWidth() > 0 && !screen.isLayoutRequested());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
