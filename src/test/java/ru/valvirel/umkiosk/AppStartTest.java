/*
 * Checks that the boot screen starts the kiosk, and that the kiosk shows the catalogue it
 * downloads: first the first vendor's issues, then the shelf of vendors after Back.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.UMBootActivity;
import ru.valvirel.umkiosk.activities.UMKioskActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootHandsOverToKioskWhichAdoptsTheCatalogue() {
        KioskTestSupport.startHost();
        // Built without a launcher intent, yet the handover is expected all the same.
        UMBootActivity boot = Robolectric.buildActivity(UMBootActivity.class).setup().get();
        KioskTestSupport.waitUntil("the boot screen's end", boot::isFinishing);
        Intent next = shadowOf(boot).getNextStartedActivity();
        // Only the target class is checked, not any extras.
        assertEquals(UMKioskActivity.class.getName(), next.getComponent().getClassName());

        UMKioskActivity kiosk = Robolectric.buildActivity(UMKioskActivity.class, next).setup().get();
        File archive = new File(kiosk.getFilesDir(), "archive.xml");
        // A first start opens on the first vendor; Back leads to the shelf of vendors.
        KioskTestSupport.waitUntil("the catalogue", () -> archive.exists()
                && KioskTestSupport.texts(kiosk.findViewById(R.id.ksvl)).contains("Weekly 1/2026"));
        kiosk.onBackPressed();
        List<String> shelf = KioskTestSupport.texts(kiosk.findViewById(R.id.ksvl));
        // containsAll allows other titles on the shelf, and the shelf's text becomes the failure
        // message.
        assertTrue(shelf.toString(), shelf.containsAll(Arrays.asList("Nature Weekly", "Travel Notes")));
    }
}
