/*
 * Answers network and storage questions from static methods backed by one shared application
 * context. init() must run before any query, because every network method reads the context
 * through the system connectivity service. Each call asks the system afresh and caches nothing, so
 * results follow network changes at once.
 */
package net.mivorio.dev413647.app938445;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device's network allows. It asks the system through the application context, which
 * AudioCacheService hands it when it is created.
 */
public class NetworkState {
  private static Context context;

  public static void init (final Context context) {
    // Keeps the application context rather than the caller's, so a short-lived component is not
    // held in this static field after it ends.
    NetworkState.context = context.getApplicationContext();
  }

  /**
   * True when the active network is connected.
   */
  public static boolean isConnected () {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * True when the active network is connected through Wi-Fi.
   */
  public static boolean isWifiConnected () {
    return isConnectedAs(ConnectivityManager.TYPE_WIFI);
  }

  /**
   * True when the active network is connected through mobile data.
   */
  public static boolean isMobileConnected () {
    return isConnectedAs(ConnectivityManager.TYPE_MOBILE);
  }

  private static boolean isConnectedAs (final int type) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // Checks the active network only: with both Wi-Fi and mobile data up, just the type the system
    // routes through counts.
    return info != null && info.isConnected() && info.getType() == type;
  }

  /**
   * True when the shared storage that holds cached files is mounted.
   */
  public static boolean isCacheAvailable () {
    // Checks only that the storage is mounted for reading and writing, not how much space it has.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * True when a download may start on its own: connected, on a network that isn't metered.
   */
  public static boolean isAutoDownloadAllowed () {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Requires a connection first, so a missing network is refused before metering is considered.
    return isConnected() && !manager.isActiveNetworkMetered();
  }
}
