/*
 * Bridges Android Bluetooth scanning, bonding and adapter state to React Native callbacks and
 * events, and hands GATT work (connect, read, write, notifications, MTU) to a
 * BleConnectionsManager. Scans feed scanCallback and reportDevice, which serializes each device as
 * an RNLeScanResult, stores it in devices by address and emits it through ConnectionEventEmitter.
 * connect, createBond, setDevicePin and updateConnectionSettings then look devices up in that map,
 * so a scan or getConnectedPeripherals must run first. Receivers for adapter state, location
 * providers and per-address bond state are kept in fields, so registering again replaces the
 * earlier receiver. Failures reach error callbacks as JSON built by createErrorJson.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixreno.device.BleEnumNames.BleErrorCode;
import com.ixreno.device.JSONModels.RNLeScanResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import events.ConnectionEventEmitter;

import static com.ixreno.device.BleEnumNames.bleStateName;
import static com.ixreno.device.BleEnumNames.bondStateName;
import static com.ixreno.device.BleEnumNames.connectionStateName;
import static com.ixreno.device.BleEnumNames.createErrorJson;
import static com.ixreno.device.BleEnumNames.scanErrorName;

public class BleManager {

    private final int version = 1;
    private final GsonBuilder gsonBuilder = new GsonBuilder();
    /**
     * Shared Gson used to serialize scan results in reportDevice and getConnectedPeripherals.
     */
    final Gson converter = gsonBuilder.create();

    /**
     * Built once in the constructor, because stopScan must receive the same instance that
     * startScan was given in order to stop that scan.
     */
    private final @NonNull
    ScanCallback scanCallback;

    private @NonNull
    ReactApplicationContext reactContext;
    private @NonNull
    ConnectionEventEmitter eventSender;
    private @NonNull
    BleConnectionsManager gattClient;
    /**
     * Devices keyed by MAC address. reportDevice and getConnectedPeripherals fill it, and every
     * scan start clears it. connect, createBond, setDevicePin and updateConnectionSettings need
     * addresses currently in it.
     */
    private HashMap<String, BluetoothDevice> devices = new HashMap<>();

    /**
     * Used to get the adapter and also to query GATT connection states and connected devices.
     */
    final BluetoothManager bluetoothManager;
    /**
     * Null when the device has no Bluetooth adapter. The constructor then leaves scanner and
     * locationManager null as well, and methods that use them throw NullPointerException.
     */
    private BluetoothAdapter adapter;
    /**
     * getBluetoothLeScanner returns null while the adapter is off, so this field may stay null
     * until the constructor's receiver sees STATE_ON.
     */
    private BluetoothLeScanner scanner;

    /**
     * True while a bond receiver is registered for that address. unregisterBondReceiver sets the
     * flag back to false instead of removing the key.
     */
    private HashMap<String, Boolean> bondRequested = new HashMap<>();
    /**
     * One receiver per address; an entry stays here after unregistering and is replaced on the
     * next registerBondReceiver.
     */
    private HashMap<String, BroadcastReceiver> bondReceivers = new HashMap<>();
    /**
     * Null whenever no receiver is registered, and the register and unregister methods keep these
     * fields in step with the context.
     */
    private BroadcastReceiver stateReceiver = null;
    private BroadcastReceiver locationReceiver = null;
    private LocationManager locationManager = null;

    public void writeBase64Characteristic(
            final @NonNull String macAddress,
            final @NonNull String serviceUuid,
            final @NonNull String characteristicUuid,
            final @NonNull String base64,
            final @NonNull Callback onWrote,
            final @NonNull Callback onWriteError) {
        // Logs the encoded text next to the decoded bytes read as a String; for example, "AQI="
        // decodes to the two bytes 0x01 0x02. Malformed base64 makes Base64.decode throw
        // IllegalArgumentException before anything is written.
        BleLogger.logInfo(BleLogger.LogLevel.ALL, base64, new String(Base64.decode(base64, Base64.NO_WRAP)));
        gattClient.writeServiceCharacteristic(macAddress, serviceUuid, characteristicUuid, Base64.decode(base64, Base64.NO_WRAP), onWrote, onWriteError);
    }

    public void requestMtu(final @NonNull String macAddress,
                           final int mtu,
                           final @NonNull Callback onMtuChange) {
        gattClient.updateMtu(macAddress, mtu, onMtuChange);
    }

    public void updateConnectionSettings(
            final @NonNull String macAddress,
            final boolean autoDisconnect,
            final int autoDisconnectDelay) {
        // An unknown address makes this return silently, and no callback is taken that could
        // report it.
        if (!devices.containsKey(macAddress)) return;
        gattClient.updateConnectionSettings(Objects.requireNonNull(devices.get(macAddress)), autoDisconnect, autoDisconnectDelay);
    }

    public void unregisterNotification(
            final @NonNull String macAddress,
            final @NonNull String serviceUuidStr,
            final @NonNull String characteristicUuid) {
        gattClient.unsubscribeServiceNotifications(macAddress, serviceUuidStr, characteristicUuid);
    }

    public void subscribeServiceNotifications(
            final @NonNull String macAddress,
            final @NonNull String serviceUuidStr,
            final @NonNull String characteristicUuid,
            final @NonNull Callback onNext,
            final @NonNull Callback onError) {
        gattClient.subscribeServiceNotifications(macAddress, serviceUuidStr, characteristicUuid, onNext, onError);
    }

    public void stopScanning() {
        // cancelDiscovery stops classic discovery and stopScan stops the LE scan, and both calls
        // run even if neither scan was started.
        adapter.cancelDiscovery();
        scanner.stopScan(scanCallback);
    }

    /**
     * Needs locationManager, which the constructor sets only when a Bluetooth adapter exists. Each
     * report, the first and later broadcasts, says enabled when either GPS or the network provider
     * is on.
     */
    public void registerLocationReceiver() {
        // A receiver from an earlier call is removed first, so only one is ever registered.
        unregisterLocationReceiver();
        // Reports the current state at once, so the listener has a value before any provider
        // change.
        eventSender.sendLocationState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        // This local receiver shadows the field, and it is stored at the end so that
        // unregisterLocationReceiver can find it.
        final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                eventSender.sendLocationState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            }
        };
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        reactContext.registerReceiver(locationReceiver, filter);
        this.locationReceiver = locationReceiver;
    }

    public void unregisterLocationReceiver() {
        if (locationReceiver != null) {
            reactContext.unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
    }

    public void registerAdapterStateReceiver() {
        unregisterAdapterStateReceiver();
        // Emits the current adapter state first, then each later change.
        eventSender.sendBluetoothState(bleStateName(adapter.getState()));

        BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra gives BluetoothAdapter.ERROR, which bleStateName reports as
                    // "STATE_TURNING_ON".
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    eventSender.sendBluetoothState(bleStateName(state));
                    // When the state maps to "BLUETOOTH_NOT_ENABLED" (STATE_OFF), gattClient drops
                    // every connection.
                    if (bleStateName(state) == "BLUETOOTH_NOT_ENABLED") gattClient.disconnectAll();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        reactContext.registerReceiver(adapterReceiver, filter);
        stateReceiver = adapterReceiver;
    }

    public void unregisterAdapterStateReceiver() {
        if (stateReceiver != null) {
            reactContext.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Searches only bonded devices, so an address that is not bonded causes no action, and no
     * callback reports the outcome.
     */
    public void removeBond(String macAddress) {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice device = iterator.next();
            if (device.getAddress().equals(macAddress)) {
                // removeBond is a hidden API, so it is called through reflection
                try {
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    // A reflection failure is caught and logged here, and no error reaches the
                    // caller.
                    BleLogger.logError(BleLogger.LogLevel.ERROR, "BleManager", e);
                }
                // Stops after the first device with this address.
                break;
            }
        }
    }

    public void readCharacteristic(
            final @NonNull String macAddress,
            final @NonNull String serviceCharacteristicUuidStr,
            final @NonNull Callback onRead,
            final @NonNull Callback onError) {
        gattClient.readCharacteristic(macAddress, serviceCharacteristicUuidStr, onRead, onError);
    }

    public void readServiceCharacteristic(
            final @NonNull String macAddress,
            final @NonNull String serviceUuid,
            final @NonNull String characteristicUuid,
            final @NonNull Callback onRead,
            final @NonNull Callback onError) {
        gattClient.readServiceCharacteristic(macAddress, serviceUuid, characteristicUuid, onRead, onError);
    }

    public void getAdapterName(final @NonNull Callback callback) {
        // Reports the local adapter's name, not a remote device's name.
        callback.invoke(adapter.getName());
    }

    public void getDeviceInfos(String macAddress, Callback callback) {
        gattClient.getDeviceInfos(macAddress, callback);
    }

    public void getConnectionState(String macAddress, Callback callback) {
        // An unknown address logs a warning and reports "DISCONNECTED" instead of an error.
        if (!devices.containsKey(macAddress)) {
            BleLogger.logWarn(BleLogger.LogLevel.WARN, "BleManager", "getConnectionState : No device found with macAddress : " + macAddress);
            callback.invoke(connectionStateName(BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        // Queries the GATT profile state and maps it through connectionStateName.
        int connectionState = bluetoothManager.getConnectionState(devices.get(macAddress), BluetoothGatt.GATT);
        callback.invoke(connectionStateName(connectionState));
    }

    /**
     * Returns a JSON array of RNLeScanResult for every GATT-connected device, each with rssi 0 and
     * connected set to true. With no device connected, it returns the literal "[]" without
     * serializing.
     */
    public String getConnectedPeripherals() {
        // The list is copied into an ArrayList so the loop can index it.
        ArrayList<BluetoothDevice> connectedDevices = new ArrayList<>(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
        if (connectedDevices.size() == 0) return "[]";
        List<RNLeScanResult> results = new ArrayList<>();
        for (int i = 0; i < connectedDevices.size(); i++) {
            final BluetoothDevice device = connectedDevices.get(i);
            devices.put(device.getAddress(), device);
            results.add(new RNLeScanResult(device.getName(), 0, device.getAddress(), device.getBondState(), true));
        }
        return converter.toJson(results);
    }

    public void requestEnableBluetooth() {
        // Asks only when the adapter is off and an activity is current; otherwise nothing happens.
        if (!adapter.isEnabled()) {
            if (reactContext.getCurrentActivity() != null) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                reactContext.getCurrentActivity().startActivityForResult(intent, 1);
            }
        }
    }

    public void disconnectDevice(
            final @NonNull String macAddress,
            final @NonNull Callback callback,
            final @NonNull Callback callbackError) {
        gattClient.disconnectDevice(macAddress, callback, callbackError);
    }

    /**
     * Keeps one receiver per address: an active one is unregistered first, then a new one is
     * registered and both maps are updated. Each receiver forwards bond-state changes for this
     * address only, as names from bondStateName.
     */
    public void registerBondReceiver(final String address) {
        if (bondRequested.containsKey(address) && bondRequested.get(address)) {
            unregisterBondReceiver(address);
        }

        BroadcastReceiver bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // goAsync keeps the broadcast alive until finish, which runs on every path,
                // whether the address matched or not.
                final PendingResult pendingResult = goAsync();

                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // ACTION_BOND_STATE_CHANGED fires for all devices, so only events for the
                    // captured address are forwarded.
                    if (device.getAddress().equals(address)) {
                        eventSender.sendBondState(address, bondStateName(device.getBondState()));
                    }
                }
                pendingResult.finish();
            }
        };

        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        reactContext.registerReceiver(bondReceiver, bondFilter);
        bondReceivers.put(address, bondReceiver);
        bondRequested.put(address, true);
    }

    public void unregisterBondReceiver(final String address) {
        // The flag prevents a second unregister, which would make the context throw
        // IllegalArgumentException.
        if (bondRequested.containsKey(address) && bondRequested.get(address)) {
            reactContext.unregisterReceiver(bondReceivers.get(address));
            bondRequested.put(address, false);
        }
    }

    /**
     * The device must already be in devices from a scan or getConnectedPeripherals. Otherwise
     * onDisconnected gets a NO_DEVICE_FOUND error JSON and gattClient is not called.
     */
    public void connect(
            String macAddress, boolean autoDisconnect, int autoDisconnectDelay,
            final @NonNull Callback onConnected, final @NonNull Callback onDisconnected) {
        if (!devices.containsKey(macAddress)) {
            onDisconnected.invoke(createErrorJson(
                    BleErrorCode.NO_DEVICE_FOUND.getCode(),
                    "no device found with macAddress : " + macAddress));
            return;
        }
        gattClient.connectDevice(Objects.requireNonNull(devices.get(macAddress)), autoDisconnect, autoDisconnectDelay, onConnected, onDisconnected);
    }

    /**
     * Starts bonding only from BOND_NONE, and callback(true) means bonding began, not that it
     * finished. The outcome arrives later as bond-state events if registerBondReceiver was called
     * for the address. A bonded or bonding device gets DEVICE_ALREADY_BONDED, and a refused
     * createBond gets BONDING_FAIL.
     */
    public void createBond(final @NonNull String macAddress,
                           final @NonNull Callback callback,
                           final @NonNull Callback callbackError) {
        if (!devices.containsKey(macAddress)) {
            callbackError.invoke(createErrorJson(
                    BleErrorCode.NO_DEVICE_FOUND.getCode(),
                    "no device found with macAddress : " + macAddress));
            return;
        }

        if (devices.get(macAddress).getBondState() == BluetoothDevice.BOND_NONE) {
            final boolean bondingStarted = devices.get(macAddress).createBond();
            if (bondingStarted) {
                callback.invoke(true);
            } else {
                callbackError.invoke(createErrorJson(
                        BleErrorCode.BONDING_FAIL.getCode(),
                        "bonding fail for any reason: "));
            }
        } else {
            callbackError.invoke(createErrorJson(
                    BleErrorCode.DEVICE_ALREADY_BONDED.getCode(),
                    "device is already bonded or bonding is started: " + macAddress));
        }
    }

    /**
     * Works only while the device is bonding, and it sends the PIN string's bytes, so "1234"
     * becomes 0x31 0x32 0x33 0x34. Any other bond state gives BONDING_NOT_STARTED, and a refused
     * setPin gives SEND_PIN_FAIL.
     */
    public void setDevicePin(String pin, final @NonNull String macAddress, @NonNull Callback callback, @NonNull Callback callbackError) {
        if (!devices.containsKey(macAddress)) {
            callbackError.invoke(createErrorJson(
                    BleErrorCode.NO_DEVICE_FOUND.getCode(),
                    "no device found with macAddress : " + macAddress));
            return;
        }
        if (devices.get(macAddress).getBondState() == BluetoothDevice.BOND_BONDING) {
            final boolean pinSent = devices.get(macAddress).setPin(pin.getBytes());
            if (pinSent) {
                callback.invoke(true);
            } else {
                callbackError.invoke(createErrorJson(
                        BleErrorCode.SEND_PIN_FAIL.getCode(),
                        "send pin fail for any reason"));
            }
        } else {
            callbackError.invoke(createErrorJson(
                    BleErrorCode.BONDING_NOT_STARTED.getCode(),
                    "bonding not started"));
        }
    }

    public void writeCharacteristic(
            final @NonNull String macAddress,
            final @NonNull String characteristicUuid,
            final @NonNull String value,
            final @NonNull Callback onWrote,
            final @NonNull Callback onWriteError) {
        // The value is sent as the UTF-8 bytes of the string, not base64-decoded.
        gattClient.writeCharacteristic(macAddress, characteristicUuid, value.getBytes(), onWrote, onWriteError);
    }

    /**
     * Each entry of serviceFilters becomes one service-UUID ScanFilter, and the platform reports a
     * device that matches any of them. A malformed UUID string makes ParcelUuid.fromString throw
     * IllegalArgumentException.
     */
    public void startScanningWithFilters(int scanSeconds, final @NonNull List<String> serviceFilters) {
        // postDelayed counts milliseconds, so scanSeconds is turned into milliseconds: 5 stops the
        // scan after five seconds. The stop timer is armed before the scan starts.
        new Handler().postDelayed(new Runnable() {
            // Runs on the Looper of the thread that called the method, and new Handler() throws if
            // that thread has no Looper.
            public void run() {
                scanner.stopScan(scanCallback);
            }
        }, scanSeconds * 1000L);

        List<ScanFilter> allFilters = new ArrayList<>();
        for (String serviceUUID : serviceFilters) {
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUUID)).build();
            allFilters.add(scanFilter);
        }
        ScanSettings scanSettings = new ScanSettings.Builder().build();

        // Clearing just before startScan leaves devices holding only this scan's results and
        // connected reports, so addresses from earlier scans become unknown to connect.
        devices.clear();
        scanner.startScan(allFilters, scanSettings, scanCallback);

        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (final BluetoothDevice device : connectedDevices) {
            // getUuids can be null for a device with no cached services, and such devices are
            // skipped.
            if (device.getUuids() != null) {
                boolean deviceMatched = false;
                final ParcelUuid[] deviceServiceUuids = device.getUuids();
                for (ParcelUuid deviceServiceParcelUUID : deviceServiceUuids) {
                    // UUID.toString() is lowercase, so a filter must be written in lowercase to
                    // match a connected device here, although ParcelUuid.fromString above accepts
                    // either case.
                    if (serviceFilters.contains(deviceServiceParcelUUID.getUuid().toString())) {
                        deviceMatched = true;
                    }
                }

                if (deviceMatched) {
                    reportDevice(device, 0);
                }
            }
        }
    }

    /**
     * Maps mode names from the caller to ScanSettings constants for startScanForAddress.
     */
    private static final HashMap<String, Integer> scanModes = new HashMap<String, Integer>() {{
        put("SCAN_MODE_LOW_LATENCY", ScanSettings.SCAN_MODE_LOW_LATENCY);
        put("MATCH_MODE_AGGRESSIVE", ScanSettings.MATCH_MODE_AGGRESSIVE);
        put("MATCH_MODE_STICKY", ScanSettings.MATCH_MODE_STICKY);
        put("MATCH_NUM_FEW_ADVERTISEMENT", ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT);
        put("SCAN_MODE_BALANCED", ScanSettings.SCAN_MODE_BALANCED);
        put("SCAN_MODE_LOW_POWER", ScanSettings.SCAN_MODE_LOW_POWER);
        put("SCAN_MODE_OPPORTUNISTIC", ScanSettings.SCAN_MODE_OPPORTUNISTIC);
    }};

    /**
     * Scans for one address in the chosen mode with no stop timer, so the scan runs until
     * stopScanning. setDeviceAddress throws IllegalArgumentException unless the address is in
     * valid upper-case form, such as "00:11:22:AA:BB:CC".
     */
    public void startScanForAddress(String macAddress, String scanMode) {
        List<ScanFilter> serviceFilters = new ArrayList<>();
        ScanFilter mac = new ScanFilter.Builder().setDeviceAddress(macAddress).build();
        serviceFilters.add(mac);

        // An unknown or null mode name falls back to SCAN_MODE_LOW_LATENCY.
        ScanSettings scanSettings =
                new ScanSettings
                        .Builder()
                        .setScanMode(scanModes.containsKey(scanMode) ? scanModes.get(scanMode) : ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

        devices.clear();
        scanner.startScan(serviceFilters, scanSettings, scanCallback);

        // A GATT-connected device with this address is reported too, since it may not advertise.
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (final BluetoothDevice device : connectedDevices) {
            if (device.getAddress().equals(macAddress)) reportDevice(device, 0);
        }
    }

    /**
     * Called for every scan result and for connected devices, so a repeated address replaces its
     * map entry and is emitted again. rssi is 0 for devices taken from the connected list.
     */
    private void reportDevice(BluetoothDevice device, int rssi) {
        RNLeScanResult result = new RNLeScanResult(
                device.getName(),
                rssi,
                device.getAddress(),
                device.getBondState(),
                bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED);
        final String resultJson = converter.toJson(result, RNLeScanResult.class);
        // The device is stored before the result is emitted, so once the JavaScript side sees it,
        // connect can find the address.
        devices.put(device.getAddress(), device);
        eventSender.sendScanResult(resultJson);
    }

    /**
     * Unfiltered scan with default settings. It stops after scanSeconds seconds, for example 10
     * for ten seconds.
     */
    public void startScanning(int scanSeconds) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scanner.stopScan(scanCallback);
            }
        }, scanSeconds * 1000L);

        devices.clear();
        // Starts with no filters or settings, then reports connected devices with rssi 0, as in
        // startScanForAddress.
        scanner.startScan(scanCallback);

        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (final BluetoothDevice device : connectedDevices) {
            reportDevice(device, 0);
        }
    }

    /**
     * Sets up the emitter, gattClient and scanCallback first, then the Bluetooth services. Without
     * an adapter only those first three are set, and the scanning, adapter-state and location
     * methods then fail.
     */
    public BleManager(@NonNull final ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        this.eventSender = new ConnectionEventEmitter(reactContext);
        this.gattClient = new BleConnectionsManager(reactContext);
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Scan failures are only logged, and no event or callback reports them.
                BleLogger.logWarn(BleLogger.LogLevel.ERROR, "BleManager", scanErrorName(errorCode));
            }

            @Override
            public void onScanResult(final int callbackType, @NonNull final ScanResult result) {
                super.onScanResult(callbackType, result);
                // Each result goes through reportDevice with its measured RSSI.
                reportDevice(result.getDevice(), result.getRssi());
            }
        };

        this.bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = this.bluetoothManager.getAdapter();
        if (this.adapter != null) {
            // May be null at this point if the adapter is off.
            this.scanner = this.adapter.getBluetoothLeScanner();

            // the LE scanner is only available once the adapter is on
            BroadcastReceiver mReceiverBleOn = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                // Filled only when missing, so a scanner already obtained is kept.
                                if (BleManager.this.scanner == null) {
                                    BleManager.this.scanner = BleManager.this.adapter.getBluetoothLeScanner();
                                }
                                break;
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.reactContext.registerReceiver(mReceiverBleOn, filter);

            // locationManager is set only in this branch, where an adapter exists.
            this.locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
