package net.mivorio.dev413647.app938445;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device's network allows. It asks the system through the application context, which
 * AudioCacheService hands it when it is created.
 */
public class NetworkState {
  private static Context context;

  public static void init (final Context context) {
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
}
