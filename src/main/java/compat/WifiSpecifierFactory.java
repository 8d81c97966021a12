/*
 * Returns a new, empty WifiNetworkSpecifier builder. The annotation limits callers to Android Q
 * and later, where the class exists.
 */
package compat;

import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Gives the builder of the Wi-Fi network specifier that connectToSSID fills (Android Q and later).
 */
public final class WifiSpecifierFactory {

  @RequiresApi(api = Build.VERSION_CODES.Q)
  public static WifiNetworkSpecifier.Builder newBuilder() {
    return new WifiNetworkSpecifier.Builder();
  }
}
