/*
 * Tests the rules behind the shelf, each on its own helper class. PathResolver picks language
 * variants of paths and catalogue names. ArchivePaths reads issue.lnk. FileUtils.unzip refuses
 * escaping entries and creates folders. FolderPagerAdapter scales preview pages. IssueDownloader
 * keeps the old catalogue when a fetch fails. dir() gives each test a named folder in the app's
 * cache, and stub content is read from the folder the content.dir property names.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import plist.PlistReader;
import ru.valvirel.umkiosk.activities.viewer.FolderPagerAdapter;
import ru.valvirel.umkiosk.archive.ArchivePaths;
import ru.valvirel.umkiosk.archive.DownloadState;
import ru.valvirel.umkiosk.archive.IssueDownloader;
import ru.valvirel.umkiosk.service.PathResolver;
import ru.valvirel.umkiosk.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ShelfRulesTest {

    /**
     * The content.dir system property overrides the default stubs/content folder.
     */
    private static final File CONTENT = new File(System.getProperty("content.dir", "stubs/content"));

    private static File dir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pathResolverTakesTheLanguageVariantWhereOneExistsAndThePlainOneOtherwise() throws Exception {
        List<Map<String, Object>> vendors = (List<Map<String, Object>>) PlistReader.read(new File(CONTENT, "archive.plist")).get("vendors");
        // The assertions below show that the stubs have a Russian variant of weekly's description
        // but none of travel's description.html.
        String weekly = CONTENT + "/weekly/w2026-01/info.zip/info/description", travel = CONTENT + "/travel/t2026-01/info.zip/info/description.html";
        File dir = dir("info");
        // Only the "_ru" variants exist in this folder: a folder preview_ru and a file
        // content_ru.txt.
        new File(dir, "preview_ru").mkdirs();
        FileUtils.writeText(dir + "/content_ru.txt", "");
        // The locale is set before the resolver is built; after a later change the test calls
        // reload() before expecting the new language.
        Locale.setDefault(new Locale("ru"));
        PathResolver resolver = new PathResolver();
        assertEquals("ru", resolver.getLocale());
        assertEquals(weekly + "_ru.html", resolver.resolvePath(weekly + ".html"));
        // With no "_ru" variant on disk, the path comes back unchanged.
        assertEquals(travel, resolver.resolvePath(travel));
        assertEquals(dir + "/preview_ru", resolver.resolvePath(dir + "/preview"));
        // The three-argument form joins the folder, the base name, the language suffix and the
        // extension, giving content_ru.txt here.
        assertEquals(dir + "/content_ru.txt", resolver.resolvePath(dir.getPath(), "content", ".txt"));
        assertEquals("Природа за неделю", resolver.localize(vendors.get(0), "name"));
        // The second vendor has no Russian name, so its plain name is used.
        assertEquals("Travel Notes", resolver.localize(vendors.get(1), "name"));
        Locale.setDefault(Locale.US);
        // After reload() under Locale.US the plain paths and names are returned, even though the
        // "_ru" files still exist.
        resolver.reload();
        assertEquals(weekly + ".html", resolver.resolvePath(weekly + ".html"));
        assertEquals(dir + "/content.txt", resolver.resolvePath(dir.getPath(), "content", ".txt"));
        assertEquals("Nature Weekly", resolver.localize(vendors.get(0), "name"));
    }

    @Test
    public void issueLinkGivesNullForZeroTheNumberedFolderOrNothing() {
        // The second argument is the folder that issue numbers are resolved against, as the
        // "/ext/7" result shows.
        ArchivePaths paths = new ArchivePaths("/f", "/ext", "/ext", "/c", "http://h");
        File dir = dir("issue");
        // With no issue.lnk the result is an empty string.
        assertEquals("", paths.resolveIssueLink(dir.getPath()));
        FileUtils.writeText(dir + "/issue.lnk", "7\n");
        // The number is read without its trailing newline and joined to that folder.
        assertEquals("/ext/7", paths.resolveIssueLink(dir.getPath()));
        FileUtils.writeText(dir + "/issue.lnk", "0");
        // "0" gives null, which differs from the empty string given when the file is missing.
        assertNull(paths.resolveIssueLink(dir.getPath()));
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
        File zip = new File(dir("zip"), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level, out of zip/into into zip itself.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        // unzip returns -1 and writes nothing to the archive's own folder.
        assertEquals(-1, FileUtils.unzip(zip, dir("zip/into").getPath(), 0, null));
        assertFalse(new File(zip.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void unzipMakesTheFoldersItsEntriesNeedAndLetsGoOfTheArchive() throws Exception {
        File zip = new File(dir("zip"), "flat.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("issue/01/content.txt"));
            out.write("page".getBytes());
        }
        assertEquals(0, FileUtils.unzip(zip, dir("zip/into").getPath(), 0, null));
        // readText gives the file's text with a trailing newline, so "page" reads back as
        // "page\n".
        assertEquals("page\n", FileUtils.readText(new File(dir("zip/into"), "issue/01/content.txt")));
        // No open handle to the archive may remain once unzip returns.
        assertEquals(0, KioskTestSupport.openHandles(zip));
    }

    @Test
    public void previewPagesKeepTheImagesProportionsAndAFileThatIsNoImageStaysEmpty() throws Exception {
        File previews = dir("preview");
        try (FileOutputStream out = new FileOutputStream(new File(previews, "1.png"))) {
            // A 200 by 100 image in a 400 by 400 container comes back as 400 by 200, keeping its
            // 2:1 shape.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 2.txt is not an image, so item 1's drawable has a null bitmap.
        FileUtils.writeText(previews + "/2.txt", "no image");
        FolderPagerAdapter adapter = new FolderPagerAdapter(previews.getPath());
        FrameLayout pager = new FrameLayout(RuntimeEnvironment.getApplication());
        // The layout gives the container the size the adapter scales pages to.
        pager.layout(0, 0, 400, 400);
        Bitmap page = ((BitmapDrawable) ((ImageView) adapter.instantiateItem(pager, 0)).getDrawable()).getBitmap();
        assertEquals(Arrays.asList(400, 200), Arrays.asList(page.getWidth(), page.getHeight()));
        assertNull(((BitmapDrawable) ((ImageView) adapter.instantiateItem(pager, 1)).getDrawable()).getBitmap());
    }

    @Test
    public void aFailedCatalogueDownloadKeepsTheOldCatalogue() throws Exception {
        File files = dir("files"), cache = dir("cache");
        FileUtils.writeText(files + "/archive.xml", "old");
        DownloadState state = new DownloadState(new PathResolver(), files.getPath());
        UMApplication app = UMApplication.getInstance();
        // The catalogue URL points at local port 1, so the fetch fails and the failure path runs.
        IssueDownloader downloader = new IssueDownloader(new ArchivePaths(files.getPath(), "/ext", "/ext", cache.getPath(), "http://127.0.0.1:1"),
                app.getNotifier(), app.getNotifier(), app.getConnectivity(), app.getSearchIndex(), new PathResolver(), state);
        downloader.start();
        // Polls for up to 100 times 100 ms, that is 10 s, until the request flag clears.
        for (int i = 0; i < 100 && state.plistRequested; i++)
            Thread.sleep(100);
        downloader.interrupt();
        // After the failure the catalogue is neither requested nor ready. archive.xml still holds
        // "old", and neither the files folder nor the cache holds a new plist.
        assertFalse(state.plistRequested || state.plistReady);
        assertEquals("old\n", FileUtils.readText(new File(files, "archive.xml")));
        assertFalse(new File(files, "archive.plist").exists() || new File(cache, "_archive.plist").exists());
    }
}
