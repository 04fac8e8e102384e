/*
 * Gathers the app's storage directories and the configured server URL from an Android Context
 * once, then hands out fixed file names and locations built from them. create reads the
 * directories and the url string resource. The getters only join strings. The one method that
 * touches the disk is resolveIssueLink, which reads an issue.lnk file.
 */
package ru.valvirel.umkiosk.archive;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

import ru.valvirel.discovery.R;

public class ArchivePaths {

  private final String filesDir;
  private final String externalDir;
  private final String baseUrl;
  private final String externalFilesDir;
  private final String cacheDir;

  public ArchivePaths(String filesDir, String externalDir, String externalFilesDir, String cacheDir, String baseUrl) {
    this.filesDir = filesDir;
    this.externalDir = externalDir;
    this.externalFilesDir = externalFilesDir;
    this.cacheDir = cacheDir;
    this.baseUrl = baseUrl;
  }

  /**
   * The third argument is null when getExternalFilesDir returns null, which Android allows when
   * shared storage is unavailable.
   */
  public static ArchivePaths create(Context context) {
    File filesDir = context.getFilesDir();
    File cacheDir = context.getCacheDir();
    File externalDir = context.getExternalFilesDir(null);
    String baseUrl = context.getString(R.string.url);

    return new ArchivePaths(
        filesDir.getAbsolutePath(),
        new File(externalDir, "").getAbsolutePath(),
        externalDir != null ? externalDir.toString() : null,
        cacheDir.getAbsolutePath(),
        baseUrl
    );
  }

  public String getFilesDir() {
    return filesDir;
  }

  /**
   * Returns "" when issue.lnk is missing or unreadable, or when its first line is blank. Returns
   * null when the trimmed first line is "0". Otherwise it appends the line to externalDir, so a
   * line "mag/12" gives externalDir + "/mag/12". Any exception is swallowed, so callers must
   * handle all three forms.
   */
  public String resolveIssueLink(String repoPath) {

    String result = "";
    try {
      Scanner scan = new Scanner(new File(repoPath, "issue.lnk"));
      if (scan.hasNextLine()) {
        String line = scan.nextLine().trim();
        if (line.equals("0")) {
          result = null;
        } else {
          if (line.length() != 0) result = externalDir + "/" + line;
        }
      }
      scan.close();
    } catch (Exception ex) {}

    return result;
  }

  public String getExternalDir() {
    return externalDir;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public URL getArchiveUrl() throws MalformedURLException {
    return new URL(baseUrl + "/archive.plist");
  }

  public String getCommercialZipName() {
    return "commercial.zip";
  }

  public String getCommercialAndroidZipName() {
    return "commercial-android.zip";
  }

  public String getExternalFilesDir() {
    return externalFilesDir;
  }

  public File getArchivePlistFile() {
    return new File(filesDir + "/archive.plist");
  }

  public File getCachedArchivePlistFile() {
    return new File(cacheDir + "/_archive.plist");
  }

  public File getArchiveXmlFile() {
    return new File(filesDir + "/archive.xml");
  }
}
