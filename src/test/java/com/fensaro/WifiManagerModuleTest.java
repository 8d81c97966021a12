/*
 * Drives the WifiManager module through ExampleHost on a Robolectric phone. Each test calls module
 * methods by name, changes the simulated phone, advances time, and then checks the recorded
 * events, returned values and started screens. Events are read back as strings under prefixes such
 * as "event SSIDChanged: ". The system WifiManager and ConnectivityManager are fetched from the
 * host's context so that their shadows can be inspected or changed.
 */
package com.fensaro;

import static example.SimulatedPhone.SSID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;

import example.ExampleHost;
import example.SimulatedPhone.RequestKeepingConnectivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18-23 of the WifiManager module, from WifiManagerPackage on the simulated phone. */
@RunWith(RobolectricTestRunner.class)
public class WifiManagerModuleTest {
  private final ExampleHost host = new ExampleHost();
  private WifiManager wifi;
  private ConnectivityManager connectivity;

  @Before
  public void start() {
    host.start();
    // Fetched from the host's context so the tests can read and set the Wi-Fi and connectivity
    // shadows.
    wifi = (WifiManager) host.reactContext.getSystemService(Context.WIFI_SERVICE);
    connectivity = (ConnectivityManager) host.reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Test
  public void ssidListenerEmitsNowAndEveryFiveSecondsOnceEvenWhenAddedTwice() throws InterruptedException {
    host.call("WifiManager.addSSIDListener", true);
    host.call("WifiManager.addSSIDListener", true);
    // JSON with SSID and RSSI, both as strings; RSSI is -50 on the simulated connection.
    assertEquals("{\"SSID\":\"" + SSID + "\",\"RSSI\":\"-50\"}", host.waitFor("event SSIDChanged: "));
    assertEquals("[{\"SSID\":\"HomeNet\",\"BSSID\":\"00:11:22:33:44:55\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\",\"frequency\":2437,\"level\":-50},"
        + "{\"SSID\":\"Cafe\",\"BSSID\":\"00:11:22:33:44:77\",\"capabilities\":\"[ESS]\",\"frequency\":2437,\"level\":-70}]",
        host.waitFor("event wifiListChanged: "));
    // Sleeps in real time past one five-second period, then advances the simulated clock so posted
    // work runs. Two adds still give three SSID events in total, not more.
    Thread.sleep(5300);
    host.passTime(100);
    assertEquals(3, host.valuesOf("event SSIDChanged: ").size());
    // After removal, a further period adds no SSID events and no list events.
    host.call("WifiManager.removeSSIDListener");
    int lists = host.valuesOf("event wifiListChanged: ").size();
    Thread.sleep(5300);
    host.passTime(100);
    assertEquals(3, host.valuesOf("event SSIDChanged: ").size());
    assertEquals(lists, host.valuesOf("event wifiListChanged: ").size());
  }

  @Test
  public void scanResultsWithoutSsidAreDroppedAndNoneGiveAnEmptyList() {
    android.net.wifi.ScanResult hidden = new android.net.wifi.ScanResult();
    // A result with an empty SSID is filtered out, leaving an empty JSON array.
    hidden.SSID = "";
    shadowOf(wifi).setScanResults(Collections.singletonList(hidden));
    host.call("WifiManager.addSSIDListener", true);
    assertEquals("[]", host.waitFor("event wifiListChanged: "));
    host.call("WifiManager.removeSSIDListener");
  }

  @Test
  public void removingListenersThatWereNeverAddedIsHarmless() {
    host.call("WifiManager.removeSSIDListener");
    host.call("WifiManager.removeWifiListener");
    host.call("WifiManager.addSSIDListener", false);
    host.call("WifiManager.removeSSIDListener");
    // Nothing may throw when a listener that is absent, or that was added with false, is removed.
    assertEquals(Collections.emptyList(), host.valuesOf("WifiManager.removeSSIDListener threw"));
  }

  @Test
  public void statusListenerReportsWifiAndLocation() {
    host.call("WifiManager.addWifiListener");
    host.phone.setWifiOn(false);
    host.phone.setLocation(false, false);
    host.passTime(100);
    host.call("WifiManager.removeWifiListener");
    host.phone.setWifiOn(true);
    host.phone.setLocation(true, true);
    host.passTime(100);
    // Only the change to off is reported; the change back to on comes after removal.
    assertEquals(Arrays.asList("false"), host.valuesOf("event wifiStatusDidChange: "));
    // Location events begin with true and end with false, and none follow removal.
    assertEquals("true", host.valuesOf("event locationStatusDidChange: ").get(0));
    assertEquals("false", host.valuesOf("event locationStatusDidChange: ").get(host.valuesOf("event locationStatusDidChange: ").size() - 1));
  }

  @Test
  public void connectFromQRequestsTheNetworkAndBindsTheProcessWhileItIsThere() {
    host.call("WifiManager.connectToSSID", SSID, "secret", "WPA", false);
    host.call("WifiManager.connectToSSID", "Cafe", "", "OPEN", false);
    // The requests are in the order connectToSSID made them: WPA first, then open.
    NetworkRequest[] requests = RequestKeepingConnectivity.requests.values().toArray(new NetworkRequest[0]);
    WifiConfiguration wpa = ((WifiNetworkSpecifier) requests[0].getNetworkSpecifier()).wifiConfiguration;
    WifiConfiguration open = ((WifiNetworkSpecifier) requests[1].getNetworkSpecifier()).wifiConfiguration;
    // SSID and key are wrapped in quotes; the open network has no key at all.
    assertEquals("\"HomeNet\" \"secret\"", wpa.SSID + " " + wpa.preSharedKey);
    assertEquals("\"Cafe\" null", open.SSID + " " + open.preSharedKey);
    // Two connects leave a single network callback registered.
    assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    assertTrue(connectivity.getBoundNetworkForProcess() != null);
    // Losing the network unbinds the process.
    host.phone.loseWifiNetwork();
    assertNull(connectivity.getBoundNetworkForProcess());
  }

  @Test
  public void connectBeforeQAddsTheNetworkAndRemovesIt() {
    // Forces the pre-Q path, which adds a WifiConfiguration instead of requesting a network.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    host.call("WifiManager.connectToSSID", SSID, "secret", "WPA", false);
    WifiConfiguration wpa = wifi.getConfiguredNetworks().get(0);
    assertEquals("\"HomeNet\" \"secret\"", wpa.SSID + " " + wpa.preSharedKey);
    // The network that was added is also the one enabled.
    assertEquals(wpa.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    host.call("WifiManager.removeNetwork");
    assertTrue(wifi.getConfiguredNetworks().isEmpty());
    // An open network with true as the last argument: it is configured with KeyMgmt.NONE and the
    // process ends up bound.
    host.call("WifiManager.connectToSSID", "Cafe", "", "OPEN", true);
    WifiConfiguration open = wifi.getConfiguredNetworks().get(0);
    assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    assertTrue(connectivity.getBoundNetworkForProcess() != null);
  }

  @Test
  public void currentSsidIsReturnedWithoutQuotes() {
    // The platform returns the SSID in quotes; the module returns it without them.
    assertEquals("\"" + SSID + "\"", wifi.getConnectionInfo().getSSID());
    host.call("WifiManager.getCurrentSSID");
    assertEquals(SSID, host.waitFor("WifiManager.getCurrentSSID returned: "));
  }

  @Test
  public void settingsScreensStartOnlyWhereOneResolves() {
    host.call("WifiManager.openSettingsGPS");
    host.call("WifiManager.openSettingsWifi");
    shadowOf(host.reactContext.getPackageManager())
        .removeResolveInfosForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), "com.android.settings");
    // No activity resolves ACTION_WIFI_SETTINGS any more, so this call starts nothing and only two
    // screens are recorded.
    host.call("WifiManager.openSettingsWifi");
    assertEquals(Arrays.asList(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_WIFI_SETTINGS), host.valuesOf("screen: "));
  }
}
