/*
 * Drives the Ble module through ExampleHost on a simulated phone with three devices: THERMO, LAMP
 * and WATCH. Each test calls module methods by name and records callback values as "callback 1"
 * for success and "callback 2" for error, then checks them along with device events and started
 * screens. passTime advances the simulated clock so timers and broadcasts are delivered. Most
 * flows need a scan first, because connecting and bonding only work with devices a scan has found.
 */
package com.ixreno.device;

import static example.SimulatedPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CallbackImpl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.ExampleHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothManager;

/** Jobs 1-6, 13-17 of the Ble module, from BlePackage through BleModule on the simulated phone. */
@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
  private final ExampleHost host = new ExampleHost();

  @Before
  public void start() {
    host.start();
  }

  /**
   * Parses each scanResult event and returns its macAddress values sorted, so the order of
   * discovery does not matter.
   */
  private List<String> scannedAddresses() {
    return host.valuesOf("event scanResult: ").stream()
        .map(json -> JsonParser.parseString(json).getAsJsonObject().get("macAddress").getAsString()).sorted().toList();
  }

  private boolean scanning() {
    BluetoothManager manager = (BluetoothManager) host.reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
    // A scan counts as running while the shadow scanner holds any active scan.
    return !shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
  }

  @Test
  public void scanReportsEachDeviceAndStopsAfterItsSeconds() {
    host.call("Ble.scanLeDevices", 5);
    assertEquals(Arrays.asList(THERMO, LAMP, WATCH), scannedAddresses());
    // The full JSON of one result: name, RSSI, address, bond state as a name, and connected.
    assertTrue(host.valuesOf("event scanResult: ").contains(
        "{\"name\":\"Thermo\",\"rssi\":-60,\"macAddress\":\"AA:BB:CC:00:00:01\",\"bondState\":\"BOND_NONE\",\"connected\":false}"));
    // At 4.9 s the five-second scan is still on; by 5.1 s it has stopped.
    host.passTime(4900);
    assertTrue(scanning());
    host.passTime(200);
    assertFalse(scanning());
  }

  @Test
  public void filteredScanReportsOnlyDevicesWithTheService() {
    host.call("Ble.scanFilteredLeDevices", 5, Arrays.asList(SERVICE));
    // LAMP does not offer SERVICE, so only THERMO and WATCH are reported.
    assertEquals(Arrays.asList(THERMO, WATCH), scannedAddresses());
    host.passTime(5100);
    assertFalse(scanning());
  }

  @Test
  public void scanForOneAddressReportsOnlyItUntilStopped() {
    host.call("Ble.startSpecificScanLeDevices", LAMP, "SCAN_MODE_BALANCED");
    assertEquals(Arrays.asList(LAMP), scannedAddresses());
    // This scan has no time limit: a minute later it is still running, and it ends only at
    // stopLeScan.
    host.passTime(60000);
    assertTrue(scanning());
    host.call("Ble.stopLeScan");
    assertFalse(scanning());
  }

  @Test
  public void connectSucceedsOnceServicesAreDiscovered() {
    host.call("Ble.connectTo", THERMO, false, 2);
    // Before any scan the device is unknown, so the error is NO_DEVICE_FOUND.
    assertTrue(host.waitFor("Ble.connectTo callback 2: ").contains("NO_DEVICE_FOUND"));
    host.call("Ble.scanLeDevices", 5);
    host.call("Ble.connectTo", THERMO, false, 2);
    // One CONNECTED event and one success answer, sent once services are discovered.
    assertEquals(Arrays.asList("{\"macAddress\":\"AA:BB:CC:00:00:01\",\"state\":\"CONNECTED\"}"),
        host.valuesOf("event connectionStateChanged: "));
    assertEquals(Arrays.asList("CONNECTED"), host.valuesOf("Ble.connectTo callback 1: "));
    host.call("Ble.connectTo", THERMO, false, 2);
    // A second connect to a linked device fails at once with DEVICE_ALREADY_CONNECTED.
    assertEquals("DEVICE_ALREADY_CONNECTED", host.valuesOf("Ble.connectTo callback 2: ").get(1));
  }

  @Test
  public void callsBackToBackKeepEachLinkAndEachAnswer() {
    host.call("Ble.scanLeDevices", 5);
    // The module is called directly here so each call can get its own callbacks.
    BleModule ble = (BleModule) host.modules.get("Ble");
    List<String> answers = new ArrayList<>();
    // Two connects before the first finishes: the second is refused at once, before the first
    // answers CONNECTED.
    ble.connectTo(THERMO, false, 2, answer(answers, "first"), answer(answers, "first failed"));
    ble.connectTo(THERMO, false, 2, answer(answers, "second"), answer(answers, "second failed"));
    host.passTime(100);
    ble.disconnectFrom(THERMO, answer(answers, "disconnect"), answer(answers, "disconnect failed"));
    ble.connectTo(THERMO, false, 2, answer(answers, "again"), answer(answers, "again failed"));
    host.passTime(100);
    // The answers, in order of arrival, show that no callback is lost or swapped, and a read still
    // works afterwards.
    assertEquals(Arrays.asList("second failed DEVICE_ALREADY_CONNECTED", "first CONNECTED",
        "disconnect DISCONNECTED", "again CONNECTED"), answers);
    host.call("Ble.readCharac", THERMO, READABLE);
    assertEquals("MjEuNQ==", host.waitFor("Ble.readCharac callback 1: "));
  }

  private static Callback answer(List<String> answers, String name) {
    // Records the callback's name and its first argument, e.g. "first CONNECTED".
    return new CallbackImpl(args -> answers.add(name + " " + args[0]));
  }

  @Test
  public void connectionThatDropsBeforeDiscoveryFails() {
    host.phone.refuseConnections(LAMP);
    host.call("Ble.scanLeDevices", 5);
    host.call("Ble.connectTo", LAMP, false, 2);
    // A link refused before service discovery gives only CONNECTION_FAILED, with no success
    // answer.
    assertEquals(Arrays.asList("CONNECTION_FAILED"), host.valuesOf("Ble.connectTo callback 2: "));
    assertTrue(host.valuesOf("Ble.connectTo callback 1: ").isEmpty());
  }

  @Test
  public void disconnectAndConnectionState() {
    host.call("Ble.scanLeDevices", 5);
    host.call("Ble.getConnectionState", THERMO);
    host.call("Ble.connectTo", THERMO, false, 2);
    host.call("Ble.getConnectionState", THERMO);
    host.call("Ble.disconnectFrom", THERMO);
    host.call("Ble.getConnectionState", THERMO);
    // An address the module has never seen is reported as DISCONNECTED, not as an error.
    host.call("Ble.getConnectionState", "AA:BB:CC:99:99:99");
    assertEquals(Arrays.asList("DISCONNECTED", "CONNECTED", "DISCONNECTED", "DISCONNECTED"),
        host.valuesOf("Ble.getConnectionState callback 1: "));
    assertEquals(Arrays.asList("DISCONNECTED"), host.valuesOf("Ble.disconnectFrom callback 1: "));
    host.call("Ble.disconnectFrom", LAMP);
    // LAMP was found by the scan but never connected, so disconnecting from it gives
    // NO_DEVICE_FOUND.
    assertTrue(host.waitFor("Ble.disconnectFrom callback 2: ").contains("NO_DEVICE_FOUND"));
  }

  @Test
  public void connectedDevicesAsJsonArray() {
    host.call("Ble.getConnectedDevices");
    // WATCH is connected at the system level, so it is listed without a scan, with RSSI 0 and
    // connected set to true.
    assertEquals("[{\"name\":\"Watch\",\"rssi\":0,\"macAddress\":\"AA:BB:CC:00:00:03\",\"bondState\":\"BOND_NONE\",\"connected\":true}]",
        host.waitFor("Ble.getConnectedDevices callback 1: "));
    // After the manager's shadow is reset no device is connected, and the answer is an empty
    // array.
    ShadowBluetoothManager.reset();
    host.call("Ble.getConnectedDevices");
    assertEquals("[]", host.valuesOf("Ble.getConnectedDevices callback 1: ").get(1));
  }

  @Test
  public void deviceInfosHoldTheServiceTree() {
    host.call("Ble.getDeviceInfos", THERMO);
    // Before connecting, every field is null and services is empty; the expected string matches
    // the module's output character for character, spacing included.
    assertEquals("{\"name\":null,\"macAddress\":null,\"bondState\":null, \"type\":null,\"services\":[]}",
        host.waitFor("Ble.getDeviceInfos callback 1: "));
    host.call("Ble.scanLeDevices", 5);
    host.call("Ble.connectTo", THERMO, false, 2);
    host.call("Ble.getDeviceInfos", THERMO);
    JsonObject infos = JsonParser.parseString(host.valuesOf("Ble.getDeviceInfos callback 1: ").get(1)).getAsJsonObject();
    assertEquals("Thermo", infos.get("name").getAsString());
    // Both the device type and the service type are reported by name.
    assertEquals("LE", infos.get("type").getAsString());
    JsonObject service = infos.getAsJsonArray("services").get(0).getAsJsonObject();
    assertEquals(SERVICE, service.get("uuid").getAsString());
    assertEquals("PRIMARY", service.get("type").getAsString());
    // The third characteristic of the service is the notifying one, with NOTIFY as its only
    // property.
    JsonObject notifying = service.getAsJsonArray("characteristics").get(2).getAsJsonObject();
    assertEquals("[\"NOTIFY\"]", notifying.get("properties").toString());
    // Its client configuration descriptor is listed with READ and WRITE permissions joined by a
    // space.
    assertEquals("[{\"uuid\":\"00002902-0000-1000-8000-00805f9b34fb\",\"permission\":\"READ WRITE\"}]",
        notifying.get("descriptors").toString());
  }

  @Test
  public void bluetoothStateEventsAndLinksDroppedWhenItGoesOff() {
    host.call("Ble.scanLeDevices", 5);
    host.call("Ble.connectTo", THERMO, false, 2);
    host.call("Ble.addBLEStateListener");
    host.phone.setBluetoothOn(false);
    host.passTime(100);
    // READY is sent when the listener is added, then BLUETOOTH_NOT_ENABLED when the adapter turns
    // off.
    assertEquals(Arrays.asList("READY", "BLUETOOTH_NOT_ENABLED"), host.valuesOf("event bluetoothStateChanged: "));
    // Turning Bluetooth off drops the open link and sends DISCONNECTED.
    assertTrue(host.valuesOf("event connectionStateChanged: ").get(1).contains("DISCONNECTED"));
    host.call("Ble.enableBluetooth");
    host.call("Ble.removeBLEStateListener");
    // A second removal must not throw, and once the listener is removed, turning Bluetooth on
    // sends nothing.
    host.call("Ble.removeBLEStateListener");
    host.phone.setBluetoothOn(true);
    host.passTime(100);
    assertEquals(2, host.valuesOf("event bluetoothStateChanged: ").size());
    assertEquals(Arrays.asList(), host.valuesOf("Ble.removeBLEStateListener threw"));
    host.call("Ble.enableBluetooth");
    // Neither enableBluetooth call has started a screen: the first had no activity, and this one
    // finds Bluetooth on.
    assertTrue(host.valuesOf("screen: ").isEmpty());
    host.run("resume");
    host.phone.setBluetoothOn(false);
    host.call("Ble.enableBluetooth");
    // Only with a resumed activity and Bluetooth off does enableBluetooth start the system's
    // enable request.
    assertEquals(Arrays.asList(BluetoothAdapter.ACTION_REQUEST_ENABLE), host.valuesOf("screen: "));
  }

  @Test
  public void scannerIsTakenOnceBluetoothIsOn() {
    host.phone.setBluetoothOn(false);
    // Built while Bluetooth is off, so no LE scanner is available yet.
    BleModule module = new BleModule(host.reactContext);
    host.phone.setBluetoothOn(true);
    host.passTime(100);
    // The scanner is obtained once Bluetooth has turned on, so the scan finds all three devices.
    module.scanLeDevices(5);
    assertEquals(Arrays.asList(THERMO, LAMP, WATCH), scannedAddresses());
  }

  @Test
  public void locationStateEventsSayOnForNetworkAlone() {
    // Network location alone counts as location being on, so adding the listener reports true.
    host.phone.setLocation(false, true);
    host.call("Ble.addLocationStateListener");
    host.phone.setLocation(false, false);
    host.passTime(100);
    host.call("Ble.removeLocationStateListener");
    host.call("Ble.removeLocationStateListener");
    host.phone.setLocation(true, false);
    host.passTime(100);
    // true when the listener is added, false when both sources are off, and nothing after removal.
    assertEquals(Arrays.asList("true", "false"), host.valuesOf("event locationStateChanged: "));
    assertEquals(Arrays.asList(), host.valuesOf("Ble.removeLocationStateListener threw"));
  }

  @Test
  public void settingsScreensOpenOnlyWithAnActivity() {
    host.call("Ble.openBluetoothSettings");
    // Without a resumed activity, no settings screen starts.
    assertTrue(host.valuesOf("screen: ").isEmpty());
    host.run("resume");
    host.call("Ble.openBluetoothSettings");
    host.call("Ble.openLocationSettings");
    assertEquals(Arrays.asList("android.settings.BLUETOOTH_SETTINGS", "android.settings.LOCATION_SOURCE_SETTINGS"),
        host.valuesOf("screen: "));
  }

  @Test
  public void phoneName() {
    host.call("Ble.getPhoneName");
    // Answers with the simulated phone's name.
    assertEquals(PHONE_NAME, host.waitFor("Ble.getPhoneName callback 1: "));
  }

  @Test
  public void bondingFromEachBondState() {
    BluetoothDevice thermo = host.phone.device(THERMO);
    host.call("Ble.createBond", THERMO);
    // Bonding needs a device found by a scan.
    assertTrue(host.waitFor("Ble.createBond callback 2: ").contains("NO_DEVICE_FOUND"));
    host.call("Ble.scanLeDevices", 5);
    host.call("Ble.addBondingStateListener", THERMO);
    host.call("Ble.createBond", THERMO);
    // createBond answers true when bonding starts.
    assertEquals("true", host.waitFor("Ble.createBond callback 1: "));
    host.call("Ble.createBond", THERMO);
    // A device that is already bonded is refused with DEVICE_ALREADY_BONDED.
    assertTrue(host.valuesOf("Ble.createBond callback 2: ").get(1).contains("DEVICE_ALREADY_BONDED"));
    host.call("Ble.removeBond", THERMO);
    host.call("Ble.removeBondingStateListener", THERMO);
    host.call("Ble.createBond", THERMO);
    // Only two bond events arrive: BONDED, then NONE after removeBond. The listener was removed
    // before the last createBond.
    assertEquals(Arrays.asList("{\"macAddress\":\"AA:BB:CC:00:00:01\",\"bondState\":\"BOND_BONDED\"}",
        "{\"macAddress\":\"AA:BB:CC:00:00:01\",\"bondState\":\"BOND_NONE\"}"), host.valuesOf("event bondStateChanged: "));

    host.call("Ble.setPin", THERMO, "1234");
    // THERMO is bonded again, so no bonding is in progress to take the PIN.
    assertTrue(host.waitFor("Ble.setPin callback 2: ").contains("BONDING_NOT_STARTED"));
    shadowOf(thermo).setBondState(BluetoothDevice.BOND_BONDING);
    // setPin needs the BOND_BONDING state.
    host.call("Ble.setPin", THERMO, "1234");
    assertEquals("true", host.waitFor("Ble.setPin callback 1: "));
    assertEquals("1234", new String(shadowOf(thermo).getPin()));
    host.call("Ble.createBond", THERMO);
    // A device that is still bonding also counts as already bonded for createBond.
    assertTrue(host.valuesOf("Ble.createBond callback 2: ").get(2).contains("DEVICE_ALREADY_BONDED"));

    host.phone.refuseBonding(LAMP);
    host.call("Ble.createBond", LAMP);
    // When the phone refuses, the error is BONDING_FAIL.
    assertTrue(host.valuesOf("Ble.createBond callback 2: ").get(3).contains("BONDING_FAIL"));
  }
}
