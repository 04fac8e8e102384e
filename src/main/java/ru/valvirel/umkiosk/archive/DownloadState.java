/*
 * Holds the progress flags and queues of the download work, which other classes read and write
 * directly through public volatile fields. The constructor sets the starting state. The two path
 * methods turn the current bannerSlot into resolved paths under rootDir.
 */
package ru.valvirel.umkiosk.archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.valvirel.umkiosk.DownloadTask;
import ru.valvirel.umkiosk.service.PathResolver;
import ru.valvirel.umkiosk.library.BookFolder;

public class DownloadState {

  private final PathResolver pathResolver;
  private final String rootDir;

  /**
   * volatile makes each write to these fields visible to other threads. It does not cover changes
   * made inside the lists they point to.
   */
  public volatile boolean libraryReady, plistRequested, plistReady, bannerLoading, bannerReady, rebuildIndex, foreground;
  public volatile List<BookFolder> infoQueue;
  public volatile List<DownloadTask> tasks;
  public volatile List<Integer> finishedIssues, finishedVendors;
  public volatile int nextBannerSlot, bannerSlot;
  public volatile long bannerTime, plistTime;

  public DownloadState(PathResolver pathResolver, String rootDir) {
    this.pathResolver = pathResolver;
    this.rootDir = rootDir;
    // The library counts as ready from the start only if rootDir/archive.xml already exists.
    this.libraryReady = new File(rootDir + "/archive.xml").exists();
    this.infoQueue = new ArrayList<>();
    this.tasks = new ArrayList<>();
    this.bannerSlot = 0;
    this.finishedIssues = new ArrayList<>();
    this.finishedVendors = new ArrayList<>();
    this.plistRequested = true;
    this.plistReady = false;
    this.plistTime = 0;
    this.bannerLoading = false;
    this.bannerReady = false;
    this.nextBannerSlot = 0;
    this.bannerTime = 0;
    this.rebuildIndex = false;
    this.foreground = false;
  }

  public String getBannerHtmlPath() {
    // bannerSlot is used as a directory name; for example, 3 gives
    // rootDir/3/commercial/index.html, which is passed to the resolver.
    String htmlPath = rootDir + "/" + this.bannerSlot + "/commercial/index.html";
    return pathResolver.resolvePath(htmlPath);
  }

  /**
   * Same layout as the HTML path, ending in commercial/preview.jpg under the bannerSlot directory.
   */
  public String getBannerImagePath() {
    String previewPath = rootDir + "/" + this.bannerSlot + "/commercial/preview.jpg";
    return pathResolver.resolvePath(previewPath);
  }
}
