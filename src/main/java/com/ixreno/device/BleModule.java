/*
 * Exposes Bluetooth LE features to JavaScript as a React Native native module registered as "Ble".
 * Nearly every @ReactMethod passes its arguments unchanged to one shared BleManager built in the
 * constructor, which handles scanning, connecting, bonding, reading, writing and listener
 * registration. Results come back through the Callback arguments. Only the two settings-screen
 * methods, the scan-filter conversion and getConnectedDevices do any work here themselves.
 */
package com.ixreno.device;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

public class BleModule extends ReactContextBaseJavaModule {
  private static final String TAG = "BleModule";

  private final ReactApplicationContext reactContext;
  private final BleManager bleManager;


  public BleModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Sets the static BleLogger level for the whole process before BleManager is built. From then
    // on only messages logged at ERROR print, and messages logged at any other level, including
    // ALL, are dropped.
    BleLogger.setLevel(BleLogger.LogLevel.ERROR);
    this.bleManager = new BleManager(reactContext);
  }


  /**
   * JavaScript uses this name to find the module among React Native's native modules.
   */
  @Override
  public String getName() {
    return "Ble";
  }

  /**
   * The matching removeBondingStateListener also takes a device address.
   */
  @ReactMethod
  public void addBondingStateListener(String macAddress) {
    this.bleManager.registerBondReceiver(macAddress);
  }

  @ReactMethod
  public void addLocationStateListener() {
    this.bleManager.registerLocationReceiver();
  }

  @ReactMethod
  public void addBLEStateListener() {
    this.bleManager.registerAdapterStateReceiver();
  }

  @ReactMethod
  public void connectTo(String macAddress, boolean autoDisconnect, int autoDisconnectDelay, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.connect(macAddress, autoDisconnect, autoDisconnectDelay, successCallback, failureCallback);
  }

  @ReactMethod
  public void getConnectionState(String macAddress, Callback callback) {
    this.bleManager.getConnectionState(macAddress, callback);
  }

  @ReactMethod
  public void createBond(String macAddress, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.createBond(macAddress, successCallback, failureCallback);
  }

  @ReactMethod
  public void disconnectFrom(String macAddress, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.disconnectDevice(macAddress, successCallback, failureCallback);
  }


  @ReactMethod
  public void enableBluetooth() {
    this.bleManager.requestEnableBluetooth();
  }

  /**
   * Unlike most methods here, this one invokes the callback itself, during this call, with
   * whatever getConnectedPeripherals returns.
   */
  @ReactMethod
  public void getConnectedDevices(Callback callback) {
    callback.invoke(this.bleManager.getConnectedPeripherals());
  }

  @ReactMethod
  public void getDeviceInfos(String macAddress, Callback callback) {
    this.bleManager.getDeviceInfos(macAddress, callback);
  }

  @ReactMethod
  public void getPhoneName(Callback callback) {
    this.bleManager.getAdapterName(callback);
  }

  /**
   * Needs a foreground activity to start the system Bluetooth settings screen. With no current
   * activity the call does nothing and reports nothing back.
   */
  @ReactMethod
  public void openBluetoothSettings() {
    final Intent screenIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    if (this.getCurrentActivity() != null) {
      this.getCurrentActivity().startActivity(screenIntent);
    }
  }

  @ReactMethod
  public void openLocationSettings() {
    // If the location service cannot be obtained, the method returns without opening anything.
    LocationManager lm = (LocationManager) this.reactContext.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) {
      return;
    }
    // As in openBluetoothSettings, the screen opens only when an activity is in the foreground.
    final Intent screenIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    if (this.getCurrentActivity() != null) {
      this.getCurrentActivity().startActivity(screenIntent);
    }
  }

  @ReactMethod
  public void readCharac(String macAddress, String characUUID, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.readCharacteristic(macAddress, characUUID, successCallback, failureCallback);
  }

  @ReactMethod
  public void readServiceCharac(String macAddress, String serviceUUID, String charUUID, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.readServiceCharacteristic(macAddress, serviceUUID, charUUID, successCallback, failureCallback);
  }


  @ReactMethod
  public void removeBondingStateListener(String macAddress) {
    this.bleManager.unregisterBondReceiver(macAddress);
  }

  @ReactMethod
  public void removeBond(String macAddress) {
    this.bleManager.removeBond(macAddress);
  }

  @ReactMethod
  public void removeLocationStateListener() {
    this.bleManager.unregisterLocationReceiver();
  }

  @ReactMethod
  public void removeBLEStateListener() {
    this.bleManager.unregisterAdapterStateReceiver();
  }

  /**
   * Each entry of the JavaScript array is turned into a string with toString before the scan
   * starts for the given duration.
   */
  @ReactMethod
  public void scanFilteredLeDevices(int duration, ReadableArray filters) {
    List<String> scanFilters = new ArrayList<>();
    for (Object f : filters.toArrayList()) {
      scanFilters.add(f.toString());
    }
    this.bleManager.startScanningWithFilters(duration, scanFilters);
  }

  @ReactMethod
  public void scanLeDevices(int duration) {
    this.bleManager.startScanning(duration);
  }


  /**
   * The data stays a string here; sendWriteServiceCharac sends its data through
   * writeBase64Characteristic instead.
   */
  @ReactMethod
  public void sendWrite(String macAddress, String characUUID, String data, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.writeCharacteristic(macAddress, characUUID, data, successCallback, failureCallback);
  }


  @ReactMethod
  public void sendWriteServiceCharac(String macAddress, String serviceUUID, String characUUID, String data, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.writeBase64Characteristic(macAddress, serviceUUID, characUUID, data, successCallback, failureCallback);
  }

  /**
   * BleManager.setDevicePin takes the PIN before the address, the reverse of this method's
   * parameter order.
   */
  @ReactMethod
  public void setPin(String macAddress, String pinCode, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.setDevicePin(pinCode, macAddress, successCallback, failureCallback);
  }

  @ReactMethod
  public void startSpecificScanLeDevices(String macAddress, String scanMode) {
    this.bleManager.startScanForAddress(macAddress, scanMode);
  }

  @ReactMethod
  public void stopLeScan() {
    this.bleManager.stopScanning();
  }

  @ReactMethod
  public void subscribeToServiceNotifications(String macAddress, String serviceUUID, String charUUID, final Callback successCallback, final Callback failureCallback) {
    this.bleManager.subscribeServiceNotifications(macAddress, serviceUUID, charUUID, successCallback, failureCallback);
  }

  /**
   * Takes no callbacks, so JavaScript gets no confirmation that the subscription ended.
   */
  @ReactMethod
  public void unsubscribeToServiceNotifications(String macAddress, String serviceUUID, String characUUID) {
    this.bleManager.unregisterNotification(macAddress, serviceUUID, characUUID);
  }

  @ReactMethod
  public void updateConnectionSettings(String macAddress, boolean autoDisconnect, int autoDisconnectDelay) {
    this.bleManager.updateConnectionSettings(macAddress, autoDisconnect, autoDisconnectDelay);
  }

  /**
   * The MTU value is forwarded with no range check here, and the callback is handed on to
   * BleManager.
   */
  @ReactMethod
  public void updateMTU(String macAddress, int mtu, final Callback callback) {
    this.bleManager.requestMtu(macAddress, mtu, callback);
  }
}
