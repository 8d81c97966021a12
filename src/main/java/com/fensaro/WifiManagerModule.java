/*
 * Bridges Android Wi-Fi and location state to React Native JavaScript. Methods marked @ReactMethod
 * start and stop listeners, join a network and open settings screens, and results go back to JS as
 * device events. A timer task emits the current SSID and RSSI every 5 seconds and starts a scan.
 * Scan results reach receiverListWifi only if addSSIDListener registered it, and two other
 * receivers forward Wi-Fi on/off and location provider changes. Joining uses a NetworkRequest with
 * a specifier on Android 10 and later and a WifiConfiguration before that, and networkCallback,
 * netId and mutex carry state between calls.
 */
package com.fensaro;

import compat.WifiSpecifierFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiManagerModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  private final BroadcastReceiver receiverWifiChanged;
  private final BroadcastReceiver receiverLocationChanged;
  private final BroadcastReceiver receiverListWifi;
  private final WifiManager wifi;
  private final LocationManager location;
  /**
   * removeSSIDListener swaps this for a fresh instance, while timerSSID itself is created once and
   * reused for every schedule.
   */
  private TimerTask timerTaskSSID;
  private Timer timerSSID;
  /**
   * Holds the id that addNetwork returned in the pre-Q branch of connectToSSID, and removeNetwork
   * later uses it; each pre-Q connect overwrites it, so only the latest added network can be
   * removed.
   */
  private int netId;
  /**
   * The callback of the last Q+ network request; a new connectToSSID releases that request.
   */
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Set while a pre-Q connectToSSID is joining; a call that finds it set returns without doing
   * anything.
   */
  private boolean mutex;

  public WifiManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.mutex = false;
    this.wifi = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
    this.location = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
    this.timerSSID = new Timer();
    // Runs on the Timer's own background thread, not the main thread; it emits the SSID first and
    // then starts a scan whose results arrive later by broadcast.
    this.timerTaskSSID = new TimerTask() {
      @Override
      public void run() {
        WifiManagerModule.this.sendSSID();
        WifiManagerModule.this.scanWifiNetwork();
      }
    };
    this.receiverWifiChanged = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d("WIFI_LISTENER", "TRIGGERED");
        if (WifiManagerModule.this.wifi != null) {
          // Emits the enabled flag as read when the broadcast arrives, not anything taken from the
          // intent, so each state step yields an event carrying the current flag.
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("wifiStatusDidChange", wifi.isWifiEnabled());
        }
      }
    };
    this.receiverLocationChanged = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d("LOCATION_LISTENER", "TRIGGERED");
        if (WifiManagerModule.this.location != null) {
          // Location counts as on when either the GPS or the network provider is enabled; with
          // both off the event carries false.
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("locationStatusDidChange", location.isProviderEnabled(LocationManager.GPS_PROVIDER) || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
      }
    };

    this.receiverListWifi = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d("WIFI_LIST_SCAN_RESULT", "TRIGGERED");
        if (WifiManagerModule.this.wifi != null) {
          List<ScanResult> wifiList = WifiManagerModule.this.wifi.getScanResults();
          JSONArray jsArray = new JSONArray();
          for (ScanResult result : wifiList
          ) {
            JSONObject args = new JSONObject();
            // Entries with an empty SSID are dropped, so hidden networks never reach JS; three
            // results where one has an empty SSID give an array of two objects.
            if (!result.SSID.equals("")) {
              try {
                args.put("SSID", result.SSID);
                args.put("BSSID", result.BSSID);
                args.put("capabilities", result.capabilities);
                args.put("frequency", result.frequency);
                args.put("level", result.level);
                jsArray.put(args);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
          // The array goes out as a JSON string, not a native array, so the JS side has to parse
          // it; with no results the payload is the string of an empty array.
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("wifiListChanged", jsArray.toString());

        }
      }
    };
  }

  @Override
  public String getName() {
    return "WifiManager";
  }

  /**
   * Binds the whole process to a Wi-Fi network. On Android 6 and later it first checks the
   * write-settings grant, and without it opens the grant screen and returns without requesting a
   * network, so the caller must call again once the grant is given.
   */
  private void forceWifi() {
    ConnectivityManager connectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      boolean hasSystemWrite = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        hasSystemWrite = Settings.System.canWrite(reactContext);
        if (!hasSystemWrite) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
          // NEW_TASK is needed because the screen is started from the application context, not
          // from an Activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          reactContext.startActivity(intent);
        }
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasSystemWrite) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(Network network) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              connectivityManager.bindProcessToNetwork(network);
            } else {
              ConnectivityManager.setProcessDefaultNetwork(network);
            }
            // The callback unregisters itself after the first available network, so the binding is
            // made once and later network changes do not rebind.
            connectivityManager.unregisterNetworkCallback(this);
          }
        });
      }
    }
  }

  private void sendSSID() {
    if (this.wifi != null) {
      // getSSID wraps the name in double quotes, so every quote character is stripped: a network
      // named Home arrives as "Home" and is emitted as Home. RSSI is sent as a string such as
      // "-55", not as a number.
      String text = this.wifi.getConnectionInfo().getSSID();
      String rssi = this.wifi.getConnectionInfo().getRssi() + "";
      text = text.replaceAll("\"", "");
      JSONObject args = new JSONObject();
      try {
        args.put("SSID", text);
        args.put("RSSI", rssi);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("SSIDChanged", args.toString());
    }
  }

  private void scanWifiNetwork() {
    // Starts a scan only while Wi-Fi is on; the outcome comes back through
    // SCAN_RESULTS_AVAILABLE_ACTION, which only receiverListWifi listens for.
    if (this.wifi != null && this.wifi.isWifiEnabled()) {
      this.wifi.startScan();
    }
  }

  @ReactMethod
  public void addSSIDListener(boolean scanEnabled) {
    // Clearing first cancels any running task and swaps in a fresh one, so repeated calls never
    // leave two schedules running. Delay 0 and period 5000 give a first emission at once, then one
    // every 5 seconds.
    this.removeSSIDListener();
    this.timerSSID.scheduleAtFixedRate(timerTaskSSID, 0, 5000);
    // Scan results are forwarded only when scanEnabled is true; without it the timer still starts
    // scans, but this module emits none of their results.
    if (scanEnabled) {
      reactContext.registerReceiver(this.receiverListWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
  }

  @ReactMethod
  public void addWifiListener() {
    reactContext.registerReceiver(this.receiverWifiChanged, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    reactContext.registerReceiver(this.receiverLocationChanged, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    // Sends the location state once right away, so JS has a value before any provider change
    // broadcast; Wi-Fi state gets no such initial event.
    if (this.location != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("locationStatusDidChange", location.isProviderEnabled(LocationManager.GPS_PROVIDER) || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
  }

  @ReactMethod
  public void connectToSSID(String netSSID, String netPW, String type, boolean forceWifi) {
    // On Android 10 and later the code asks the system for a specific network instead of adding a
    // saved configuration; the forceWifi flag is not used on this path, since the callback binds
    // the process itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      WifiNetworkSpecifier.Builder builder = WifiSpecifierFactory.newBuilder();
      builder.setSsid(netSSID);
      // Only the exact type string WPA adds a WPA2 passphrase; any other value requests an open
      // network and netPW is ignored.
      if (type.equals("WPA")) {
        builder.setWpa2Passphrase(netPW);
      }
      WifiNetworkSpecifier specifier = builder.build();
      NetworkRequest.Builder reqBuilder = new NetworkRequest.Builder();
      reqBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      reqBuilder.setNetworkSpecifier(specifier);
      NetworkRequest request = reqBuilder.build();
      ConnectivityManager connectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (this.networkCallback != null) {
        // The released request reports no loss, so the process is unbound here.
        connectivityManager.unregisterNetworkCallback(this.networkCallback);
        connectivityManager.bindProcessToNetwork(null);
      }
      // Binds the process when the requested network comes up and unbinds it when that network is
      // lost, so traffic falls back to the default network.
      this.networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          super.onAvailable(network);
          connectivityManager.bindProcessToNetwork(network);
        }

        @Override
        public void onLost(Network network) {
          super.onLost(network);
          connectivityManager.bindProcessToNetwork(null);
        }
      };
      // The request stays registered until the next connectToSSID releases it.
      connectivityManager.requestNetwork(request, this.networkCallback);
    } else if (!this.mutex) {
      this.mutex = true;
      WifiConfiguration wifiConfig = new WifiConfiguration();
      // WifiConfiguration expects the SSID and the passphrase inside double quotes, so Home
      // becomes "Home"; an open network instead allows only key management NONE.
      wifiConfig.SSID = String.format("\"%s\"", netSSID);
      if (type.equals("WPA")) {
        wifiConfig.preSharedKey = String.format("\"%s\"", netPW);
      } else {
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      }
      if (this.wifi != null) {
        // Disconnecting, then enabling the new id with true, which disables the other configured
        // networks, then reconnecting makes the device move to the added network rather than stay
        // on the current one.
        this.netId = this.wifi.addNetwork(wifiConfig);
        this.wifi.disconnect();
        this.wifi.enableNetwork(this.netId, true);
        this.wifi.reconnect();
        if (forceWifi) {
          this.forceWifi();
        }
        this.mutex = false;
      }
    }
  }

  /**
   * Runs synchronously and returns the value straight to JS instead of through a promise or event;
   * quotes are stripped as in sendSSID, and an empty string comes back when the Wi-Fi service is
   * absent.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getCurrentSSID() {
    if (this.wifi != null) {
      String text = this.wifi.getConnectionInfo().getSSID();
      text = text.replaceAll("\"", "");
      return text;
    }
    return "";
  }

  @ReactMethod
  public void openSettingsGPS() {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    // resolveActivity skips devices that have no activity for this action, where startActivity
    // would throw. NO_HISTORY keeps the settings screen out of the back stack once the user leaves
    // it.
    if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
      reactContext.startActivity(intent);
    }
  }

  @ReactMethod
  public void openSettingsWifi() {
    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    // Same guard and flags as openSettingsGPS, applied to the Wi-Fi settings screen.
    if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
      reactContext.startActivity(intent);
    }
  }

  @ReactMethod
  public void removeNetwork() {
    // Acts only on the network last added by the pre-Q connect path; networks joined through the
    // Android 10 request are not stored, so this does not touch them.
    this.wifi.removeNetwork(this.netId);
  }

  @ReactMethod
  public void removeSSIDListener() {
    // unregisterReceiver throws when the scan receiver was never registered, for example after
    // addSSIDListener ran without scanEnabled. It comes last, so that throw cannot skip replacing
    // the task.
    try {
      this.timerTaskSSID.cancel();
      // a cancelled TimerTask cannot be scheduled again, so a fresh one replaces it
      this.timerTaskSSID = new TimerTask() {
        @Override
        public void run() {
          WifiManagerModule.this.sendSSID();
          WifiManagerModule.this.scanWifiNetwork();
        }
      };
      reactContext.unregisterReceiver(this.receiverListWifi);
    } catch (Throwable ignored) {
    }
  }

  @ReactMethod
  public void removeWifiListener() {
    try {
      // Swallows the error unregisterReceiver throws for a receiver that is not registered, so
      // calling this before addWifiListener does nothing.
      reactContext.unregisterReceiver(this.receiverWifiChanged);
      reactContext.unregisterReceiver(this.receiverLocationChanged);
    } catch (Throwable ignored) {
    }
  }
}
