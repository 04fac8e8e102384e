package analytics;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's analytics service, which is not rebuilt: it only records each opened link.
 */
public class Statistics {

  public final List<Uri> openedLinks = new CopyOnWriteArrayList<>();

  public void registerLinkOpened(Uri uri) {
    openedLinks.add(uri);
  }
}
