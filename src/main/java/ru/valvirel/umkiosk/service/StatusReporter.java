/*
 * Turns the downloader's reports into system notifications on one low-importance channel. away
 * starts true and is flipped by onStart and onStop; it decides whether a finished issue posts a
 * notice or cancels the issue's existing one. Shortfall notices use the packed position as their
 * untagged id, so a later setProgressPosition for the same position removes them.
 */
package ru.valvirel.umkiosk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.DownloadTask;
import ru.valvirel.umkiosk.ProgressListener;

/**
 * The app's one notice channel. Issue notices are kept under the issue's title, space notices
 * under the packed position (vendor + 1) * 2000 + issue + 1.
 */
public class StatusReporter implements ProgressListener {

  private static final String CHANNEL = "downloads";

  private final Context context;
  private final NotificationManager manager;
  /**
   * volatile because the downloader's thread reads it while onStart and onStop set it.
   */
  private volatile boolean away = true;

  public StatusReporter(Context context) {
    this.context = context;
    this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL,
        context.getString(R.string.notifChannelWord), NotificationManager.IMPORTANCE_LOW));
  }

  private Notification build(String title, String text) {
    return new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle(title)
        .setContentText(text)
        .build();
  }

  /**
   * Tagged with the title and id 0, the same key that reportIssueRemoved and reportIssueDone use,
   * so later calls replace or cancel this notice.
   */
  public void notifyStart(String title) {
    manager.notify(title, 0, build(title, context.getString(R.string.notifDownloadingWord)));
  }

  /** Called when an issue has been unpacked; the user is told only while away from the kiosk. */
  public void reportIssueRemoved(String title) {
    if (away)
      manager.notify(title, 0, build(title, context.getString(R.string.notifDownloadedWord)));
    else
      reportIssueDone(title);
  }

  public void reportIssueDone(String title) {
    manager.cancel(title, 0);
  }

  @Override
  public void onStart() {
    away = false;
  }

  @Override
  public void onStop() {
    away = true;
  }

  @Override
  public void setProgressPosition(int position) {
    // Cancels only the untagged notice with this id, so issue notices tagged by title are left
    // alone.
    manager.cancel(position);
  }

  private void notifyShortfall(int position, String title, int need, int free) {
    // need and free fill the placeholders of notifNoSpaceWord.
    manager.notify(position, build(title, context.getString(R.string.notifNoSpaceWord, need, free)));
  }

  /** A shortfall comes as negative megabytes (it may round down to 0, 0, the no-shortfall call). */
  @Override
  public void reportPageProgress(DownloadTask task, int need, int free) {
    // For example, vendor 0 and issue 2 give (0 + 1) * 2000 + 2 + 1 = 2003.
    int position = (task.vendorIndex + 1) * 2000 + task.issueIndex + 1;
    if (need < 0)
      notifyShortfall(position, task.folder.getLabel(), -need, -free);
    else
      setProgressPosition(position);
  }

  /** A shortfall comes with the indices positive (its megabytes may round down to 0). */
  @Override
  public void reportIssueProgress(String vendor, String title, int need, int free, int vendorNumber, int issueNumber) {
    // The numbers are already 1-based, so there is no +1: vendor 2 and issue 3 give 4003, the same
    // id that reportPageProgress gives vendor index 1 and issue index 2.
    if (vendorNumber > 0)
      notifyShortfall(vendorNumber * 2000 + issueNumber, title, need, free);
    else
      setProgressPosition(-vendorNumber * 2000 - issueNumber);
  }
}
