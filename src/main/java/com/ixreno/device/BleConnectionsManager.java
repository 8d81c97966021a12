/*
 * Keeps one BLEConnection per Bluetooth device address and sends connect, disconnect, read, write,
 * notification, MTU and settings requests to it. Every request method looks the address up in one
 * HashMap. Depending on the method, a missing entry gives a NO_DEVICE_FOUND error JSON through the
 * failure callback, a placeholder JSON, or no action. Only connectDevice adds entries, so it must
 * run for an address before any other request for that address can reach a connection.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Objects;

import events.ConnectionEventEmitter;

public class BleConnectionsManager {
  private final GsonBuilder gsonBuilder = new GsonBuilder();
  final Gson gson = gsonBuilder.create();
  private ReactApplicationContext reactContext;
  private ConnectionEventEmitter eventEmitter;
  /**
   * Keyed by the string from BluetoothDevice.getAddress(), and lookups use exact string equality,
   * so callers of the other methods must pass the same string form. No method here removes an
   * entry, so a disconnected device keeps its connection object.
   */
  private HashMap<String, BLEConnection> connections = new HashMap<>();

  public BleConnectionsManager(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
    this.eventEmitter = new ConnectionEventEmitter(reactContext);
  }


  /**
   * An existing entry is reused, not replaced, so repeated connects to one address keep the same
   * connection object and its state. A new connection is stored only after connect returns, so if
   * connect throws, nothing is stored.
   */
  public void connectDevice(BluetoothDevice device, boolean autoDisconnect, int autoDisconnectDelay, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(device.getAddress()) == false) {
      BLEConnection connection = new BLEConnection(device, reactContext);
      connection.connect(reactContext, autoDisconnect, autoDisconnectDelay, successCallback, failureCallback);
      connections.put(device.getAddress(), connection);
    } else {
      connections.get(device.getAddress()).connect(reactContext, autoDisconnect, autoDisconnectDelay, successCallback, failureCallback);
    }
  }

  /**
   * Each stored connection is told to disconnect with no callback and the flag set to true, unlike
   * disconnectDevice, which passes false. The entries stay in the map afterwards.
   */
  public void disconnectAll() {
    for (BLEConnection connection : connections.values()) {
      connection.disconnect(null, true);
    }
  }

  /**
   * Only successCallback goes to the connection; failureCallback is used here only when the
   * address is unknown.
   */
  public void disconnectDevice(String macAddress, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      connection.disconnect(successCallback, false);
    } else {
      String errors = BleEnumNames.BleErrorCode.NO_DEVICE_FOUND.getCode();
      failureCallback.invoke(BleEnumNames.createErrorJson(errors, "no device found with macAddress : " + macAddress));
    }
  }

  /**
   * An unknown address is not an error. The callback gets a JSON string with every field null and
   * an empty services array, so callers must check the fields instead of waiting for a failure.
   */
  public void getDeviceInfos(String macAddress, final Callback callback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      callback.invoke(connection.toJson());
    } else {
      callback.invoke("{\"name\":null,\"macAddress\":null,\"bondState\":null, \"type\":null,\"services\":[]}");
    }
  }

  /**
   * Reads charUUID through readFirstService without naming a service; readServiceCharacteristic is
   * the variant that takes a service UUID.
   */
  public void readCharacteristic(String macAddress, String charUUID, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      connection.readFirstService(charUUID, successCallback, failureCallback);
    } else {
      String errors = BleEnumNames.BleErrorCode.NO_DEVICE_FOUND.getCode();
      failureCallback.invoke(BleEnumNames.createErrorJson(errors, "no device found with macAddress : " + macAddress));
    }
  }

  public void readServiceCharacteristic(String macAddress, String serviceUUID, String charUUID, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      connection.readServiceCharacteristic(serviceUUID, charUUID, successCallback, failureCallback);
    } else {
      String errors = BleEnumNames.BleErrorCode.NO_DEVICE_FOUND.getCode();
      failureCallback.invoke(BleEnumNames.createErrorJson(errors, "no device found with macAddress : " + macAddress));
    }
  }


  public void writeCharacteristic(String macAddress, String charUUID, byte[] data, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      connection.write(charUUID, data, successCallback, failureCallback);
    } else {
      String errors = BleEnumNames.BleErrorCode.NO_DEVICE_FOUND.getCode();
      failureCallback.invoke(BleEnumNames.createErrorJson(errors, "no device found with macAddress : " + macAddress));
    }
  }

  /**
   * Forwards to the connection's chunked write. An InterruptedException from it is logged at
   * LogLevel.ALL, which BleLogger prints only when its configured level is exactly ALL, and in
   * that case this method invokes neither callback.
   */
  public void writeServiceCharacteristic(String macAddress, String serviceUUID, String charUUID, byte[] packet, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(macAddress)) {
      try {
        BLEConnection connection = this.connections.get(macAddress);
        connection.writeChunked(serviceUUID, charUUID, packet, successCallback, failureCallback);
      } catch (InterruptedException exception) {
        BleLogger.logError(BleLogger.LogLevel.ALL,  "BleConnectionsManager", exception);
      }
    } else {
      String errors = BleEnumNames.BleErrorCode.NO_DEVICE_FOUND.getCode();
      failureCallback.invoke(BleEnumNames.createErrorJson(errors, "no device found with macAddress : " + macAddress));
    }
  }

  public void subscribeServiceNotifications(String macAddress, String serviceUUID, String charUUID, final Callback successCallback, final Callback failureCallback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      connection.subscribe(serviceUUID, charUUID, successCallback, failureCallback);
    } else {
      String errors = BleEnumNames.BleErrorCode.NO_DEVICE_FOUND.getCode();
      failureCallback.invoke(BleEnumNames.createErrorJson(errors, "no device found with macAddress : " + macAddress));
    }
  }

  /**
   * Takes no callbacks, and an unknown address is silently ignored.
   */
  public void unsubscribeServiceNotifications(String macAddress, String serviceUUID, String charUUID) {
    if (this.connections.containsKey(macAddress)) {
      this.connections.get(macAddress).unsubscribe(serviceUUID, charUUID);
    }
  }

  /**
   * Takes the BluetoothDevice instead of an address string. It only updates a connection that
   * already exists and ignores unknown devices.
   */
  public void updateConnectionSettings(final BluetoothDevice device, boolean autoDisconnect, int autoDisconnectDelay) {
    if (this.connections.containsKey(device.getAddress())) {
      BLEConnection connection = this.connections.get(device.getAddress());
      Objects.requireNonNull(connection).setAutoDisconnect(autoDisconnect);
      Objects.requireNonNull(connection).setAutoDisconnectDelay(autoDisconnectDelay);
    }
  }

  /**
   * Forwards the requested MTU to the connection. For an unknown address nothing happens and the
   * callback is never invoked.
   */
  public void updateMtu(String macAddress, int mtu, final Callback callback) {
    if (this.connections.containsKey(macAddress)) {
      BLEConnection connection = this.connections.get(macAddress);
      connection.requestMtu(mtu, callback);
    }
  }

}
