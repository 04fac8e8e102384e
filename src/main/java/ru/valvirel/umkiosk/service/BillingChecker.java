/*
 * Wraps the system connectivity service; the downloader takes it as its network check.
 */
package ru.valvirel.umkiosk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether an active network is connected.
 */
public class BillingChecker {

  private final ConnectivityManager manager;

  public BillingChecker(Context context) {
    this.manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public boolean isAvailable() {
    NetworkInfo info = manager.getActiveNetworkInfo();
    // When there is no active network, the info is null, which counts as not connected.
    return info != null && info.isConnected();
  }
}
