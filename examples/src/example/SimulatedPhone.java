/*
 * Stand-in for a device: the phone that the modules run on, simulated through Robolectric's shadows
 * (the Android host). Bluetooth on with LE peripherals that answer as a phone's stack does, Wi-Fi on
 * and connected with scan results, location providers, settings screens that resolve. The camera
 * looks at the picture that ProcessCameraProvider.setScene names. Shared by the example host and the
 * tests; it is no bigger than the jobs need.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

public final class SimulatedPhone {
  public static final String PHONE_NAME = "Pixel of Ada";
  /** Advertises SERVICE; bonds when asked. */
  public static final String THERMO = "AA:BB:CC:00:00:01";
  /** Advertises OTHER_SERVICE. */
  public static final String LAMP = "AA:BB:CC:00:00:02";
  /** Already connected over GATT (by another app); does not advertise. */
  public static final String WATCH = "AA:BB:CC:00:00:03";
  /**
   * Each peripheral offers its own service with the same three characteristics: READABLE, WRITABLE
   * and NOTIFYING.
   */
  public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
  public static final String OTHER_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
  public static final String READABLE = "0000fff1-0000-1000-8000-00805f9b34fb";
  public static final String WRITABLE = "0000fff2-0000-1000-8000-00805f9b34fb";
  public static final String NOTIFYING = "0000fff3-0000-1000-8000-00805f9b34fb";
  /**
   * Stored as the value of READABLE, so reads of that characteristic return this text.
   */
  public static final String READ_VALUE = "21.5";
  /**
   * SSID of the connected network and of the first Wi-Fi scan result.
   */
  public static final String SSID = "HomeNet";

  /**
   * The one descriptor, which Peripheral puts on NOTIFYING.
   */
  private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private final Application app;
  private final BluetoothAdapter adapter;
  /**
   * Work posted here runs only when the host idles the main looper, so such answers arrive at the
   * next settle or passTime, not inside the app's call.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /** What the app threw on the stack's thread: on a phone, each would crash the app. */
  public final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
  /** The phone's Bluetooth stack answers GATT writes on a thread of its own. */
  private final ExecutorService stack = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task);
    thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
    return thread;
  });
  /**
   * Insertion order is THERMO, LAMP, WATCH, so step sends bond broadcasts in that order.
   */
  private final Map<String, Peripheral> peripherals = new LinkedHashMap<>();
  /**
   * Addresses with a GATT connection; setConnected rebuilds the manager's connected list from this
   * set.
   */
  private final Set<String> connected = new HashSet<>();
  /**
   * Each network callback is answered with onAvailable once and is never removed, so
   * loseWifiNetwork reaches every callback ever answered.
   */
  private final Set<ConnectivityManager.NetworkCallback> answeredRequests = new HashSet<>();
  /**
   * The only network that any request is given.
   */
  private final Network wifiNetwork = ShadowNetwork.newInstance(7);

  /** An LE peripheral: its GATT service, what it was written, how it answers. */
  private final class Peripheral {
    final BluetoothDevice device;
    final BluetoothGattService service;
    final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    /**
     * The bond state last broadcast; step sends a broadcast only when the device's state differs
     * from it.
     */
    int bondState = BluetoothDevice.BOND_NONE;
    /**
     * Passed to setCreatedBond on every step; refuseBonding clears it.
     */
    boolean bondable = true;
    /**
     * Set from the host's thread and counted down on the stack's thread, hence volatile.
     */
    volatile int writesToFail;
    boolean refusesConnections;
    /**
     * A one-shot flag: the first read or write result after it is set swallows it and clears it.
     */
    volatile boolean dropsLink;
    /**
     * The client from the latest connectGatt; null until the app connects.
     */
    BluetoothGatt gatt;

    Peripheral(String address, String name, String serviceUuid) {
      device = adapter.getRemoteDevice(address);
      // The name, LE type and UUID set here are also what the constructor builds the scan
      // advertisement from.
      shadowOf(device).setName(name);
      shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
      shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(serviceUuid)});
      service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
      BluetoothGattCharacteristic readable = characteristic(READABLE, BluetoothGattCharacteristic.PROPERTY_READ);
      readable.setValue(READ_VALUE);
      service.addCharacteristic(readable);
      service.addCharacteristic(characteristic(WRITABLE, BluetoothGattCharacteristic.PROPERTY_WRITE));
      BluetoothGattCharacteristic notifying = characteristic(NOTIFYING, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      service.addCharacteristic(notifying);
      // Every connectGatt to this device ends in connect.
      shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** A new GATT client: answer it as the phone's stack does, a little later. */
    void connect(BluetoothGatt newGatt) {
      // A newer client replaces the older one, so gattOf and notifyValue use only the latest.
      gatt = newGatt;
      ShadowBluetoothGatt shadow = shadowOf(newGatt);
      // The app's callback is wrapped, so Answers sees each callback before the app does.
      shadow.setGattCallback(new Answers(this, shadow.getGattCallback()));
      shadow.addDiscoverableService(service);
      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        // Lets the app enable notifications on any of the service's characteristics.
        shadow.allowCharacteristicNotification(characteristic);
      }
      // The outcome is posted to the main looper, so it reaches the app after connectGatt has
      // returned. refusesConnections is read when the task runs, so refuseConnections still counts
      // if it comes before the next settle.
      main.post(() -> {
        if (refusesConnections) {
          // getGattCallback now returns the Answers wrapper, so a refusal also passes through
          // setConnected.
          shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        } else {
          shadow.notifyConnection(device.getAddress());
        }
      });
    }
  }

  /** The app's GATT callback as the stack calls it: writes are answered on the stack's thread. */
  private final class Answers extends BluetoothGattCallback {
    private final Peripheral peripheral;
    private final BluetoothGattCallback app;

    Answers(Peripheral peripheral, BluetoothGattCallback app) {
      this.peripheral = peripheral;
      this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // The manager's connected list is updated before the app hears, so an app that asks for
      // connected devices in its callback sees the new state.
      setConnected(peripheral.device, newState == BluetoothProfile.STATE_CONNECTED);
      app.onConnectionStateChange(gatt, status, newState);
    }

    /**
     * Discovery, notifications and MTU pass straight through; only connection state, reads and
     * writes are shaped here.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (dropped(gatt)) return;
      app.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (dropped(gatt)) return;
      // The value is copied on the calling thread because the app may overwrite the characteristic
      // before the stack's thread runs.
      final byte[] value = characteristic.getValue().clone();
      stack.execute(() -> {
        // After failNextWrites(address, 2), the first two writes are answered with GATT_FAILURE
        // and kept out of written, and the third succeeds and is kept.
        boolean fail = peripheral.writesToFail > 0;
        if (fail) {
          peripheral.writesToFail--;
        } else {
          peripheral.written.add(value);
        }
        // The app hears the write's result on the stack's thread, not the main thread.
        app.onCharacteristicWrite(gatt, characteristic, fail ? BluetoothGatt.GATT_FAILURE : status);
      });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      app.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      app.onMtuChanged(gatt, mtu, status);
    }

    /** A peripheral gone out of range answers nothing; the stack reports the link down. */
    private boolean dropped(BluetoothGatt gatt) {
      if (!peripheral.dropsLink) return false;
      peripheral.dropsLink = false;
      // The disconnection is posted, so the app hears that the link is down at the next settle;
      // the request itself is never answered.
      main.post(() -> shadowOf(gatt).notifyDisconnection(peripheral.device.getAddress()));
      return true;
    }
  }

  /**
   * The GATT client as the stack keeps it: it knows which characteristics the app listens to, sends
   * nothing once closed, and reports a disconnect a moment later, to a client still open.
   */
  @Implements(BluetoothGatt.class)
  public static class ListeningGatt extends ShadowBluetoothGatt {
    /**
     * The characteristics with notifications on; notifyValue delivers only to these.
     */
    final Set<BluetoothGattCharacteristic> listened = new HashSet<>();

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
      // A closed client refuses the request and returns false, as do reads below.
      return !isClosed() && super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
      return !isClosed() && super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected void disconnect() {
      // The disconnection runs later on the main looper and is dropped if the client has been
      // closed by then, so an app that disconnects and then closes hears no callback.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (!isClosed()) super.disconnect();
      });
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
      // The listened set changes only when the shadow allowed the change.
      boolean allowed = super.setCharacteristicNotification(characteristic, enable);
      if (allowed && enable) listened.add(characteristic);
      if (allowed && !enable) listened.remove(characteristic);
      return allowed;
    }
  }

  /** The phone's connectivity service: it keeps the network requests that apps make. */
  @Implements(ConnectivityManager.class)
  public static class RequestKeepingConnectivity extends ShadowConnectivityManager {
    /**
     * Static, so callers can reach the requests without a phone instance; each new SimulatedPhone
     * clears it. Entries keep request order.
     */
    public static final Map<ConnectivityManager.NetworkCallback, NetworkRequest> requests = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
      // Recorded before super registers the callback; step later finds it among the network
      // callbacks and answers it.
      requests.put(callback, request);
      super.requestNetwork(request, callback);
    }
  }

  public SimulatedPhone(Application app) {
    this.app = app;
    adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // Clears connected-device lists left behind by an earlier phone; setConnected fills them again
    // below.
    ShadowBluetoothManager.reset();
    RequestKeepingConnectivity.requests.clear();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    shadowOf(adapter).setEnabled(true);
    // No LE scanning while Bluetooth is off: the LE scanner is there only while it is on.
    shadowOf(adapter).setBleScanAlwaysAvailable(false);
    adapter.setName(PHONE_NAME);
    for (Peripheral peripheral : Arrays.asList(new Peripheral(THERMO, "Thermo", SERVICE),
        new Peripheral(LAMP, "Lamp", OTHER_SERVICE), new Peripheral(WATCH, "Watch", SERVICE))) {
      peripherals.put(peripheral.device.getAddress(), peripheral);
    }
    // Only THERMO and LAMP are in the LE scan results, at -60 and timestamp 0. WATCH shows up only
    // among connected devices.
    for (String address : new String[]{THERMO, LAMP}) {
      BluetoothDevice device = device(address);
      shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
          advertisement(device.getName(), device.getUuids()[0].getUuid()), -60, 0));
    }
    // WATCH counts as connected with no client of the app's, so gattOf(WATCH) is null until the
    // app connects.
    setConnected(device(WATCH), true);

    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(SSID);
    shadowOf(info).setRssi(-50);
    shadowOf(wifi).setConnectionInfo(info);
    // Three results: the connected network, one with an empty SSID, and a third at -70.
    shadowOf(wifi).setScanResults(Arrays.asList(
        wifiScanResult(SSID, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50),
        wifiScanResult("", "00:11:22:33:44:66", "[ESS]", -80),
        wifiScanResult("Cafe", "00:11:22:33:44:77", "[ESS]", -70)));

    // Both location providers start enabled.
    setLocation(true, true);
    // Each of these actions resolves to a settings activity, so app code finds a screen to start,
    // and the host records it.
    for (String action : new String[]{Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        Settings.ACTION_WIFI_SETTINGS, BluetoothAdapter.ACTION_REQUEST_ENABLE}) {
      ResolveInfo settings = new ResolveInfo();
      settings.activityInfo = new ActivityInfo();
      settings.activityInfo.packageName = "com.android.settings";
      settings.activityInfo.name = action;
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), settings);
    }
  }

  public BluetoothDevice device(String address) {
    // Only THERMO, LAMP and WATCH are known; any other address throws NullPointerException here
    // and in the helpers below.
    return peripherals.get(address).device;
  }

  /** What the peripheral was written, write by write (chunks included). */
  public List<byte[]> writesTo(String address) {
    // Hands out the live synchronized list, which the stack's thread may still be adding to; it
    // must be locked while iterated.
    return peripherals.get(address).written;
  }

  /** The peripheral answers the next count writes with a failure. */
  public void failNextWrites(String address, int count) {
    // Replaces any count still left.
    peripherals.get(address).writesToFail = count;
  }

  public void refuseBonding(String address) {
    peripherals.get(address).bondable = false;
    // Steps at once so that setCreatedBond(false) is in force before the app's next bond request.
    step();
  }

  public void refuseConnections(String address) {
    peripherals.get(address).refusesConnections = true;
  }

  /** The peripheral goes out of range while the app's next read or write is in flight. */
  public void dropLinkOnNextRequest(String address) {
    peripherals.get(address).dropsLink = true;
  }

  public BluetoothGatt gattOf(String address) {
    return peripherals.get(address).gatt;
  }

  /** The peripheral notifies a new value; the app hears it only while it listens. */
  public void notifyValue(String address, String text) {
    Peripheral peripheral = peripherals.get(address);
    // The value is set even when no one listens, but it is delivered only to a listening client.
    // The app must have connected, since peripheral.gatt is used.
    BluetoothGattCharacteristic characteristic = peripheral.service.getCharacteristic(UUID.fromString(NOTIFYING));
    characteristic.setValue(text.getBytes(StandardCharsets.UTF_8));
    // The cast holds only while ListeningGatt is the shadow in use for BluetoothGatt.
    ListeningGatt shadow = (ListeningGatt) shadowOf(peripheral.gatt);
    if (shadow.listened.contains(characteristic)) {
      // Delivered at once on the caller's thread, not posted.
      shadow.getGattCallback().onCharacteristicChanged(peripheral.gatt, characteristic);
    }
  }

  /** Bluetooth switched on or off: the adapter changes state and the phone broadcasts it. */
  public void setBluetoothOn(boolean on) {
    int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
    shadowOf(adapter).setState(state);
    shadowOf(adapter).setEnabled(on);
    // The broadcast carries the new state, as EXTRA_STATE.
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
  }

  /** Wi-Fi switched on or off: the phone broadcasts the change. */
  public void setWifiOn(boolean on) {
    ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    // This broadcast has no extras, so receivers must ask WifiManager for the state.
    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
  }

  public void setLocation(boolean gps, boolean network) {
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Only the providers change; no broadcast is sent.
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
  }

  /** The requested Wi-Fi network goes out of reach. */
  public void loseWifiNetwork() {
    // Iterates a copy of the answered set.
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(answeredRequests)) {
      callback.onLost(wifiNetwork);
    }
  }

  /**
   * What the phone does on its own between two moments: it reports bond changes and answers
   * network requests.
   */
  public void step() {
    Set<BluetoothDevice> bonded = new HashSet<>();
    for (Peripheral peripheral : peripherals.values()) {
      // Renewed on every step, so a change to bondable applies to the next bond the app asks for.
      shadowOf(peripheral.device).setCreatedBond(peripheral.bondable);
      int bondState = peripheral.device.getBondState();
      if (bondState == BluetoothDevice.BOND_BONDED) bonded.add(peripheral.device);
      if (bondState != peripheral.bondState) {
        peripheral.bondState = bondState;
        // Sent only on a change: a device that goes from none to bonded gives one broadcast, not
        // one per step.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, peripheral.device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
      }
    }
    // The bonded set is rebuilt on every step, so getBondedDevices always matches the devices'
    // current bond states.
    shadowOf(adapter).setBondedDevices(bonded);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A copy of the callback list is iterated. Each new request is answered with onAvailable on
    // the thread that calls step, which is the host's thread during settle.
    for (ConnectivityManager.NetworkCallback request : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
      if (answeredRequests.add(request)) request.onAvailable(wifiNetwork);
    }
  }

  private void setConnected(BluetoothDevice device, boolean isConnected) {
    if (isConnected) connected.add(device.getAddress());
    else connected.remove(device.getAddress());
    // The list is cleared and rebuilt: with WATCH connected, a THERMO connection yields both
    // devices, and a THERMO disconnection leaves WATCH alone.
    ShadowBluetoothManager.reset();
    BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    for (String address : connected) {
      shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device(address));
    }
  }

  private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
    // Every characteristic gets read and write permission; only its properties differ.
    return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
  }

  /** Advertising data: the complete name and the complete list of 128-bit service UUIDs. */
  private static ScanRecord advertisement(String name, UUID service) {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    // For "Thermo" (6 bytes) the buffer has 2 + 6 + 18 = 26 bytes: a length of 7, a type and the
    // name, then a length of 17, a type and 16 UUID bytes.
    ByteBuffer bytes = ByteBuffer.allocate(2 + nameBytes.length + 18).order(ByteOrder.LITTLE_ENDIAN);
    bytes.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
    // Little-endian order with the low half first writes all 16 bytes of the UUID in reverse
    // order.
    bytes.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
    return ScanRecord.parseFromBytes(bytes.array());
  }

  private static android.net.wifi.ScanResult wifiScanResult(String ssid, String bssid, String capabilities, int level) {
    // Only these fields are filled; all the results share one frequency.
    android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
    result.SSID = ssid;
    result.BSSID = bssid;
    result.capabilities = capabilities;
    result.frequency = 2437;
    result.level = level;
    return result;
  }
}
