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
   * Volatile makes single writes visible to other threads. It does not make compound updates or
   * the lists' contents atomic.
   */
  public volatile boolean downloaded, ready, failed, loading, finished, cancelled, paused;
  public volatile List<BookFolder> issues;
  public volatile List<DownloadTask> publications;
  public volatile List<Integer> pendingPages, donePages;
  public volatile int progress, currentIssue;
  public volatile long lastChecked, lastUpdate;

  public DownloadState(PathResolver pathResolver, String rootDir) {
    this.pathResolver = pathResolver;
    this.rootDir = rootDir;
    // Starts true only if archive.xml already exists under rootDir.
    this.downloaded = new File(rootDir + "/archive.xml").exists();
    this.issues = new ArrayList<>();
    this.publications = new ArrayList<>();
    this.currentIssue = 0;
    this.pendingPages = new ArrayList<>();
    this.donePages = new ArrayList<>();
    this.ready = true;
    this.failed = false;
    this.lastUpdate = 0;
    this.loading = false;
    this.finished = false;
    this.progress = 0;
    this.lastChecked = 0;
    this.cancelled = false;
    this.paused = false;
  }

  public String readIndexHtml() {
    // currentIssue is used as a directory name; for example, 3 gives
    // rootDir/3/commercial/index.html, which is passed to the resolver.
    String htmlPath = rootDir + "/" + this.currentIssue + "/commercial/index.html";
    return pathResolver.resolvePath(htmlPath);
  }

  public String readPreviewImage() {
    String previewPath = rootDir + "/" + this.currentIssue + "/commercial/preview.jpg";
    return pathResolver.resolvePath(previewPath);
  }
}
