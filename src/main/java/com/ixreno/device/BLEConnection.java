/*
 * Drives one Bluetooth LE GATT link to a single device for a React Native bridge. It connects,
 * discovers services, reads, writes, subscribes to notifications and requests an MTU, and returns
 * results through bridge Callbacks and emitted events. The GATT callback object is the hub:
 * connection changes, discovered services, read and write results and notifications update the
 * connection state and a characteristics cache keyed by lowercase service and characteristic
 * UUIDs. Chunked writes pass through a queue that one writer thread drains, and a lock with two
 * conditions plus a one-permit semaphore keeps queued writes and service reads from overlapping. A
 * process lifecycle observer can schedule a delayed disconnect when the app stops.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixreno.device.JSONModels.RNGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import events.CharacteristicKey;
import events.ConnectionEventEmitter;
import requests.WriteRequest;

/**
 * Receives process lifecycle events in onStateChanged once registerLifecycle, posted to the main
 * looper by the constructor, has added it as an observer.
 */
public class BLEConnection implements LifecycleEventObserver {
  private final GsonBuilder jsonFactory = new GsonBuilder();
  /**
   * Gson with default settings, used to turn the device name, service lists and property lists
   * into JSON text for the bridge.
   */
  final Gson json = jsonFactory.create();

  /**
   * Holds the chunks of every writeChunked request in order, and its head is the chunk being
   * written or retried; enqueueChunks, the writer thread and onCharacteristicWrite touch it only
   * while holding lock.
   */
  private final Queue<WriteRequest> writeQueue = new LinkedList<>();
  /**
   * Maps a request id to the error callback of a chunked write; it is filled on the caller's
   * thread and read on the writer thread, hence the synchronized wrapper.
   */
  private final Map<Integer, Callback> pendingCallbacks = Collections.synchronizedMap(new HashMap<>());
  /**
   * Sends connection state changes and notification values to JavaScript, tagged with the device
   * address.
   */
  ConnectionEventEmitter eventEmitter;

  /**
   * Last successful read value in Base64; each setValue pushes it to readObserver.
   */
  private final ReadObservable readValue = new ReadObservable("");

  /**
   * Observable only notifies after setChanged, so setValue calls both each time, and observers
   * hear a repeated identical value too.
   */
  private static class ReadObservable extends Observable {
    private String value;

    public void setValue(String value) {
      this.value = value;
      setChanged();
      notifyObservers(value);
    }

    ReadObservable(String value) {
      this.value = value;
    }
  }

  private final ReadObserver readObserver = new ReadObserver();

  /**
   * Delivers a read value to the callback registered by readFirstService or
   * readServiceCharacteristic, then clears it, so each registered callback runs at most once and a
   * later read with no new registration only updates lastValue.
   */
  public static class ReadObserver implements Observer {
    private Callback callback;
    private String lastValue = null;

    public void setCallback(Callback callback) {
      this.callback = callback;
    }

    @Override
    public void update(Observable o, Object arg) {
      // Arguments other than String are ignored, leaving the callback registered.
      if (arg instanceof String) {
        lastValue = (String) arg;
        if (this.callback != null) {
          this.callback.invoke(lastValue);
          this.callback = null;
        }
      }
    }
  }

  /**
   * Carries the MTU reported by onMtuChanged to statusObserver; the starting value is never
   * delivered because nothing is notified at construction.
   */
  private final StatusObservable statusValue = new StatusObservable(BluetoothGatt.GATT_SUCCESS);

  private static class StatusObservable extends Observable {
    private int value;

    public void setValue(int value) {
      this.value = value;
      setChanged();
      notifyObservers(value);
    }

    StatusObservable(int value) {
      this.value = value;
    }
  }

  private final StatusObserver statusObserver = new StatusObserver();

  /**
   * Holds the callback registered by requestMtu and hands it the next reported MTU.
   */
  public static class StatusObserver implements Observer {
    private Callback callback;
    private int lastStatus = BluetoothGatt.GATT_SUCCESS;

    public void setCallback(Callback callback) {
      this.callback = callback;
    }

    @Override
    public void update(Observable o, Object arg) {
      if (arg instanceof Integer) {
        lastStatus = (int) arg;
        // The callback is one-shot, as in ReadObserver.
        if (this.callback != null) {
          this.callback.invoke(lastStatus);
          this.callback = null;
        }
      }
    }
  }

  /**
   * lock guards writeQueue, writeInFlight, writeRetries and requestId.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * Signalled when the result of a queued chunk arrives or the link drops, waking the writer out
   * of its await.
   */
  private final Condition writeDone = lock.newCondition();
  /**
   * Signalled by enqueueChunks so an idle writer thread resumes draining the queue.
   */
  private final Condition queueNotEmpty = lock.newCondition();

  /**
   * Allows one GATT operation in flight. The queued writer and readServiceCharacteristic take
   * it before issuing a request. onCharacteristicRead and onCharacteristicWrite give it back when
   * the stack reports the result, or onConnectionStateChange when the link drops first.
   */
  private final Semaphore writePermit = new Semaphore(1);
  /** Set while a queued chunk holds writePermit; guarded by lock. */
  private boolean writeInFlight = false;
  /** Set while a readServiceCharacteristic read holds writePermit. */
  private final AtomicBoolean readInFlight = new AtomicBoolean(false);
  /**
   * Created at most once by startWriterThread and left running in its endless loop.
   */
  private Thread writerThread;
  /**
   * Default of 20 bytes matches the default 23-byte ATT MTU less its 3-byte header.
   */
  private int chunkSize = 20;
  /**
   * Cached device address used to tag emitted events.
   */
  private String address;
  private BluetoothGatt gatt;
  private BluetoothDevice device;
  /**
   * Stays an empty list until a successful discovery, so lookups before that report that no
   * service was found.
   */
  private List<BluetoothGattService> services;

  /**
   * Replaced wholesale on each discovery and refreshed by read and notification callbacks; keys
   * use lowercase UUIDs so callers' UUIDs match in any case.
   */
  private HashMap<CharacteristicKey, BluetoothGattCharacteristic> characteristics = new HashMap<>();
  /**
   * Holds a BluetoothProfile STATE_* value; connect only proceeds from STATE_DISCONNECTED, and
   * auto-disconnect only acts in STATE_CONNECTED.
   */
  private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
  /**
   * writeChunked stores the error callback under the current value, enqueueChunks tags that
   * request's chunks with it and then advances it by one.
   */
  private int requestId = 0;
  /**
   * Number of retries spent on the head chunk, from 0 to 3; a non-zero value also stops the writer
   * from running the success callback again.
   */
  private int writeRetries = 0;
  private boolean autoDisconnect = false;
  /**
   * Delay in seconds between the app stopping and the automatic disconnect.
   */
  private int autoDisconnectDelay = 2;

  /**
   * A Handler built without a looper attaches to the looper of the constructing thread; it runs
   * the delayed auto-disconnect.
   */
  private final Handler handler = new Handler();
  private final Runnable autoDisconnectRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Re-checked when the delay ends, so nothing happens if auto-disconnect was turned off
          // or the link already dropped meanwhile.
          if (autoDisconnect && gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            // No callback and no close: the client is closed later, when onConnectionStateChange
            // reports the drop.
            disconnect(null, false);
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
          }
        }
      };

  private Callback connectCallback;
  private Callback disconnectCallback;
  private Callback connectErrorCallback;

  private final BluetoothGattCallback gattCallback =
      new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
          super.onCharacteristicChanged(gatt, characteristic);
          // NO_WRAP keeps line breaks out of the Base64 text sent to JavaScript.
          String value = Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP);
          eventEmitter.emitCharacteristicChanged(
              address,
              characteristic.getService().getUuid().toString(),
              characteristic.getUuid().toString(),
              value);
          // Lowercase UUIDs give the same key format as cacheCharacteristics, so the stored object
          // replaces the cached one.
          CharacteristicKey key = new CharacteristicKey(characteristic.getService().getUuid().toString().toLowerCase(), characteristic.getUuid().toString().toLowerCase());
          characteristics.put(key, characteristic);
        }

        @Override
        public void onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          super.onCharacteristicRead(gatt, characteristic, status);
          if (status == BluetoothGatt.GATT_SUCCESS) {
            String value = Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP);
            // Notifies readObserver, which invokes the read callback registered before the read,
            // if still set.
            readValue.setValue(value);

            CharacteristicKey key = new CharacteristicKey(characteristic.getService().getUuid().toString().toLowerCase(), characteristic.getUuid().toString().toLowerCase());

            characteristics.put(key, characteristic);
          }
          // Released for failed reads too, otherwise the next queued write or read would wait
          // forever. A failed read invokes no callback, and the success callback stays registered
          // for a later read. readFirstService reads without the permit, so it gives none back.
          if (readInFlight.compareAndSet(true, false)) writePermit.release();
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          super.onCharacteristicWrite(gatt, characteristic, status);
          // Stays false when no queued chunk was pending, so the finally block releases no permit
          // it did not take.
          boolean queued = false;
          try {
            lock.lock();
            // The answer to a plain write() has no chunk in the queue and took no permit.
            queued = writeInFlight;
            if (queued) {
              writeInFlight = false;
              // Pops the chunk on success, keeps it at the head for a retry, or fails its whole
              // request after three retries.
              handleWriteResult(characteristic, status);
              // Sleeping while the lock is held makes the writer wait at least 2 ms before it can
              // issue the next chunk.
              TimeUnit.MILLISECONDS.sleep(2);
              writeDone.signalAll();
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          } finally {
            lock.unlock();
            // Released after unlocking; the woken writer takes the permit again on its next loop
            // before sending the next chunk.
            if (queued) writePermit.release();
          }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
          super.onConnectionStateChange(gatt, status, newState);
          if (gatt != BLEConnection.this.gatt) {
            // A link that a later connect() replaced: it is closed and its disconnect answered,
            // and the new link's state and callbacks are left alone.
            gatt.close();
            if (newState == BluetoothProfile.STATE_DISCONNECTED && disconnectCallback != null) {
              disconnectCallback.invoke(BleEnumNames.connectionStateName(newState));
              disconnectCallback = null;
            }
            return;
          }
          // Only the current client's events reach this point and change the stored state.
          connectionState = newState;

          eventEmitter.emitConnectionStateChanged(address, BleEnumNames.connectionStateName(newState));

          if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A link counts as established for the caller only after discovery; connectCallback is
            // answered in onServicesDiscovered.
            gatt.discoverServices();
          } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The client is closed on every drop, so a later connect must build a new one.
            gatt.close();
            // A read or queued write in flight gets no answer once the link is down: its permit is
            // given back and the writer woken, which then finds the link closed and fails the
            // request.
            if (readInFlight.compareAndSet(true, false)) writePermit.release();
            try {
              lock.lock();
              if (writeInFlight) {
                writeInFlight = false;
                writeRetries = 0;
                writeDone.signalAll();
                writePermit.release();
              }
            } finally {
              lock.unlock();
            }

            // Both callbacks still set means discovery never succeeded, so the drop answers the
            // connect attempt as CONNECTION_FAILED; onServicesDiscovered clears connectCallback
            // only, so after a successful connect the drop reaches the disconnect callback
            // instead.
            if (connectCallback != null && connectErrorCallback != null) {
              connectErrorCallback.invoke(BleEnumNames.BleErrorCode.CONNECTION_FAILED.getCode());
              connectErrorCallback = null;
              connectCallback = null;
            } else if (disconnectCallback != null) {
              disconnectCallback.invoke(BleEnumNames.connectionStateName(newState));
              disconnectCallback = null;
            }
          }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
          super.onMtuChanged(gatt, mtu, status);
          // The callback registered by requestMtu receives the new MTU value, not a status code.
          statusValue.setValue(mtu);
          // Later writeChunked calls split payloads at its payload size, the MTU less the 3-byte
          // ATT header.
          setChunkSize(mtu - 3);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
          super.onServicesDiscovered(gatt, status);
          // The cache is rebuilt from scratch, walking included services too, even when discovery
          // reports a failure.
          characteristics = new HashMap();
          cacheIncludedServices(gatt.getServices());
          if (status == BluetoothGatt.GATT_SUCCESS) {
            // services changes only on success; on failure connectCallback stays set, so the next
            // drop reports CONNECTION_FAILED.
            BLEConnection.this.services = gatt.getServices();

            if (connectCallback != null) {
              connectCallback.invoke(BleEnumNames.connectionStateName(BluetoothProfile.STATE_CONNECTED));
              connectCallback = null;
            }
          }
        }
      };

  private boolean isReadable(BluetoothGattCharacteristic characteristic) {
    // Non-zero when the PROPERTY_READ bit is set in the characteristic's property mask.
    return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
  }

  private boolean isWritable(BluetoothGattCharacteristic characteristic) {
    // Any of plain, no-response or signed write counts as writable.
    int writeFlags =
        BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
    return (characteristic.getProperties() & writeFlags) > 0;
  }

  // A failed chunk stays at the head of the queue and is written again, up to three retries.
  private void handleWriteResult(BluetoothGattCharacteristic characteristic, int status) {
    // Trace of a chunk that keeps failing: failures 1 to 3 raise writeRetries to 1, 2 and 3 and
    // return early, leaving it set; the fourth failure finds 3, fails the request, and falls
    // through to reset the count to 0.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      writeQueue.remove();
    } else if (writeRetries < 3) {
      writeRetries++;
      return;
    } else if (writeRetries == 3) {
      failCurrentRequest("FAIL_TO_WRITE");
    }
    writeRetries = 0;
  }

  private void cacheCharacteristics(BluetoothGattService service) {
    // Keys each characteristic by its service's UUID; a repeated service and characteristic pair
    // overwrites the earlier entry.
    for(BluetoothGattCharacteristic charac : service.getCharacteristics()) {
      CharacteristicKey key = new CharacteristicKey(service.getUuid().toString().toLowerCase(), charac.getUuid().toString().toLowerCase());
      characteristics.put(key, charac);
    }
  }

  private void cacheIncludedServices(List<BluetoothGattService> services) {
    // Depth-first: a service's own characteristics are cached before those of the services it
    // includes.
    for (BluetoothGattService service : services) {
      cacheCharacteristics(service);
      cacheIncludedServices(service.getIncludedServices());
    }
  }

  /**
   * Lifecycle.addObserver must run on the main thread, which is why the constructor posts this
   * call to the main looper.
   */
  public void registerLifecycle() {
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /**
   * Expects the head of writeQueue to belong to the request being failed: it discards chunks up to
   * that request's last chunk, hands errorKey to the stored error callback, then removes the last
   * chunk so the next request starts at the head.
   */
  public void failCurrentRequest(String errorKey) {
    while (!writeQueue.peek().isLastChunk()) {
      writeQueue.remove();
    }
    Callback callback = pendingCallbacks.get(writeQueue.peek().getRequestId());
    callback.invoke(errorKey);
    writeQueue.remove();
  }

  /**
   * The stored callback is answered when onConnectionStateChange reports the drop; with close set
   * that happens synchronously below, and without a client nothing happens and the callback is
   * never run.
   */
  public void disconnect(Callback callback, boolean close) {
    if (gatt != null) {
      this.disconnectCallback = callback;
      gatt.disconnect();
      if (close) {
        gatt.close();
        // A closed client hears no more state changes, so the drop is reported here.
        if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
          // Called directly with the current client, so it takes the main branch: it releases any
          // held permit, wakes the writer and answers the pending connect or disconnect callback.
          gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
      }
      // Set at once, so connect can open a new client before the stack confirms the drop; that
      // late event then arrives for a replaced client.
      connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }
  }

  public void connect(
      Context context,
      boolean autoDisconnect,
      int autoDisconnectDelay,
      Callback callback,
      Callback errorCallback) {
    // Both settings are applied even when the connect is refused below.
    this.autoDisconnect = autoDisconnect;
    this.autoDisconnectDelay = autoDisconnectDelay;
    // Any other state, connecting included, is refused with DEVICE_ALREADY_CONNECTED, and the
    // pending attempt keeps its callbacks. The link uses the LE transport with autoConnect off.
    if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
      this.connectCallback = callback;
      this.connectErrorCallback = errorCallback;
      // The new client replaces this.gatt, so events still arriving for an older client take the
      // replaced-link branch of onConnectionStateChange.
      gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
      // connectGatt gives null when no attempt could start; a later call may try again.
      connectionState = gatt == null ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTING;
    } else {
      // This path hands the callback a bare error code, not the JSON from createErrorJson used by
      // the read, write and subscribe methods.
      errorCallback.invoke(
          BleEnumNames.BleErrorCode.DEVICE_ALREADY_CONNECTED.getCode());
    }
  }

  /**
   * Assembled by hand: the name goes through Gson, so a null name becomes JSON null and quotes are
   * escaped, while the other fields are placed between literal quotes.
   */
  public String toJson() {
    StringBuilder jsonBuilder = new StringBuilder();
    jsonBuilder.append("{");
    jsonBuilder.append("\"name\":" + json.toJson(device.getName()));
    jsonBuilder.append(",\"macAddress\":\"" + device.getAddress() + "\"");
    jsonBuilder.append(",\"bondState\":\"" + BleEnumNames.bondStateName(device.getBondState()) + "\"");
    jsonBuilder.append(",\"type\":\"" + BleEnumNames.deviceTypeName(device.getType()) + "\"");
    // Before discovery services is empty and this yields an empty JSON array.
    jsonBuilder.append(",\"services\":" + servicesToJson(services));
    jsonBuilder.append("}");

    return jsonBuilder.toString();
  }

  /**
   * Wraps each service in RNGattService, then lets Gson serialize the list.
   */
  public String servicesToJson(List<BluetoothGattService> services) {
    List gattServices = new ArrayList();
    for (BluetoothGattService service : services) {
      gattServices.add(new RNGattService(
              service.getUuid().toString(),
              service.getInstanceId(),
              service.getType(),
              service.getIncludedServices(),
              service.getCharacteristics()
      ));
    }
    return json.toJson(gattServices);
  }

  /**
   * Looks only in the first discovered service and takes no GATT permit; the value arrives later
   * through onCharacteristicRead and readObserver, while errorCallback covers only failures
   * detected before the read is sent.
   */
  public void readFirstService(String characteristicUuid, Callback successCallback, Callback errorCallback) {
    CharacteristicKey key;
    if (services.size() > 0) {
      key = new CharacteristicKey(services.get(0).getUuid().toString().toLowerCase(), characteristicUuid.toLowerCase());
      if (characteristics.containsKey(key)) {
          if (isReadable(characteristics.get(key))) {
            // Registered before the read is issued, so a quick result cannot reach readObserver
            // before its callback exists.
            readObserver.setCallback(successCallback);
            boolean success = gatt.readCharacteristic(characteristics.get(key));
            if (!success) {
              errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.FAIL_TO_READ_CHARACTERISTIC.getCode(),
                  "read has been fail for any reasons"));
            }
          } else {
            errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_READ_PROPERTY.getCode(),
                "characteristic does not have read property, please check charac properties : " + json.toJson(BleEnumNames.gattPropertiesToList(characteristics.get(key).getProperties()))));
          }
      } else {
        errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(),
            "no characteristic found with uuid : " + characteristicUuid));
      }
    } else {
      errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(), "No service found for charac : " + characteristicUuid));
    }
  }

  public void readServiceCharacteristic(
          String serviceUuid,
          String characteristicUuid,
          Callback successCallback,
          Callback errorCallback) {
    int index = 0;
    BluetoothGattService service = null;
    // Scans the whole list, so when several services share the UUID the last one wins.
    while (index < services.size()) {
      if (services.get(index).getUuid().toString().equalsIgnoreCase(serviceUuid)) {
        service = services.get(index);
      }
      index += 1;
    }

    CharacteristicKey key;
    if (service != null) {
      // Built from the caller's UUID lowercased, the same form cacheCharacteristics stores.
      key = new CharacteristicKey(serviceUuid.toLowerCase(), characteristicUuid.toLowerCase());
      if (characteristics.containsKey(key)) {
          if (isReadable(characteristics.get(key))) {
            readObserver.setCallback(successCallback);
            // The read waits for the GATT permit so it does not overlap a pending operation.
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  // Blocking here on a separate thread keeps the caller from waiting while a
                  // queued write holds the permit.
                  writePermit.acquire();
                  readInFlight.set(true);
                  // On success the permit stays held until onCharacteristicRead or a link drop
                  // gives it back.
                  boolean done = gatt.readCharacteristic(characteristics.get(key));
                  if (!done) {
                     readInFlight.set(false);
                     writePermit.release();
                     if (errorCallback != null) {
                       errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.FAIL_TO_READ_CHARACTERISTIC.getCode(), "read has been fail for any reasons"));
                     }
                  }
                } catch (InterruptedException e) {
                  writePermit.release();
                  e.printStackTrace();
                }
              }
            }).start();
          } else {
            errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_READ_PROPERTY.getCode(),
                "characteristic does not have read property, please check charac properties : " + json.toJson(BleEnumNames.gattPropertiesToList(characteristics.get(key).getProperties()))));
          }
      } else {
        errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(),
            "no characteristic found with uuid : " + characteristicUuid + ",  serviceUuid : " + serviceUuid));
      }
    } else {
      errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(), "No service found with uuid : " + serviceUuid + " for charac : " + characteristicUuid));
    }
  }

  /**
   * Returns after queueing: the writer thread runs callback once the last chunk is sent, and
   * failures reach errorCallback through pendingCallbacks.
   */
  public void writeChunked(String serviceUuid, String characteristicUuid, byte[] value, Callback callback, Callback errorCallback) throws InterruptedException {
    // chunkSize is 20 until onMtuChanged sets it to the new MTU less 3.
    // Example: 45 bytes at 20 gives ceil(2.25) = 3 chunks of 20, 20 and 5 bytes. An empty value
    // yields no chunks, so nothing is queued and neither callback runs.
    int chunkNumber = (int) Math.ceil((double) value.length / this.chunkSize);

    byte[][] chunks = new byte[chunkNumber][];
    int offset = 0;

    for (int i = 0; i < chunkNumber; i++) {
      // Only the final chunk can be short; the example above ends at offset 40 with a 5-byte copy.
      if (offset + this.chunkSize > value.length) {
        chunks[i] = new byte[value.length - offset];
        System.arraycopy(value, offset, chunks[i], 0, value.length - offset);
      } else {
        chunks[i] = new byte[this.chunkSize];
        System.arraycopy(value, offset, chunks[i], 0, this.chunkSize);

      }
      offset += this.chunkSize;
    }

    // Stored before enqueueChunks tags the chunks with the same requestId, so the writer can
    // already find the error callback for them.
    pendingCallbacks.put(requestId, errorCallback);

    this.enqueueChunks(chunks, serviceUuid, characteristicUuid, callback);
    // Starts the writer only on the first call; later calls rely on the queueNotEmpty signal sent
    // by enqueueChunks.
    this.startWriterThread();
  }

  /**
   * A single unqueued write to the first discovered service that takes no permit; WRITE_SUCCESS
   * means the stack accepted the request, not that the device confirmed it.
   */
  public void write(String characteristicUuid, byte[] value, Callback successCallback, Callback errorCallback) {
      CharacteristicKey key;
      if (services.size() > 0) {
          key = new CharacteristicKey(services.get(0).getUuid().toString().toLowerCase(), characteristicUuid.toLowerCase());
          if (characteristics.containsKey(key)) {
            if (isWritable(characteristics.get(key))) {
               characteristics.get(key).setValue(value);
               boolean success = gatt.writeCharacteristic(characteristics.get(key));
              if (success) {
                successCallback.invoke("WRITE_SUCCESS");
              } else {
                errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.FAIL_TO_SEND_WRITE.getCode(), "write has been fail for any reasons"));
              }
            } else {
              errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_WRITE_PROPERTY.getCode(),
                  "characteristic does not have write property, please check charac properties : " + json.toJson(BleEnumNames.gattPropertiesToList(characteristics.get(key).getProperties()))));
            }
          } else {
            errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(),
                "no characteristic found with uuid : " + characteristicUuid));
          }
      } else {
        errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(), "No service found for charac : " + characteristicUuid));
      }
  }

  /**
   * Runs on the writer thread with lock held; it returns true when the stack accepted the chunk,
   * and on any failure it answers the request's error callback, removes it and returns false.
   */
  public boolean performQueuedWrite(String serviceUuid, String characteristicUuid, byte[] value, int requestId) {
    CharacteristicKey key;
    int index = 0;
    BluetoothGattService service = null;
    while (index < services.size()) {
      if (services.get(index).getUuid().toString().equalsIgnoreCase(serviceUuid)) {
        service = services.get(index);
      }
      index += 1;
    }
    if (service != null) {
      key = new CharacteristicKey(serviceUuid.toLowerCase(), characteristicUuid.toLowerCase());
      if (characteristics.containsKey(key)) {
        if (isWritable(characteristics.get(key))) {
          characteristics.get(key).setValue(value);
          // The result arrives in onCharacteristicWrite, which the writer awaits through
          // writeDone.
          boolean success = gatt.writeCharacteristic(characteristics.get(key));
          if (success) {
            return true;
          } else {
            Callback callback = pendingCallbacks.get(requestId);
            callback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.FAIL_TO_SEND_WRITE.getCode(), "write has been fail for any reasons"));
          }
        } else {
          Callback callback = pendingCallbacks.get(requestId);
          callback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_WRITE_PROPERTY.getCode(),
              "characteristic does not have write property, please check charac properties : " + json.toJson(BleEnumNames.gattPropertiesToList(characteristics.get(key).getProperties()))));
        }
      } else {
        Callback callback = pendingCallbacks.get(requestId);
        callback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(),
            "no characteristic found with uuid : " + characteristicUuid + ",  serviceUuid : " + serviceUuid));
      }
    } else {
      Callback callback = pendingCallbacks.get(requestId);
      callback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(), " No service found with uuid : " + serviceUuid + ", for charac : " + characteristicUuid));
    }
    // Removed after answering, so a failed request's callback is not reused.
    pendingCallbacks.remove(requestId);
    return false;
  }

  public void setAutoDisconnect(boolean autoDisconnect) {
    this.autoDisconnect = autoDisconnect;
  }

  /**
   * Affects only writeChunked calls made afterwards, because queued payloads are already split.
   */
  public void setChunkSize(int chunkSize) {
    this.chunkSize = chunkSize;
  }

  public void setAutoDisconnectDelay(int autoDisconnectDelay) {
    this.autoDisconnectDelay = autoDisconnectDelay;
  }

  /**
   * The thread runs forever: each pass takes the lock, sends the head chunk or waits for work, and
   * releases the lock in finally.
   */
  public void startWriterThread() {
    if (writerThread == null) {
      writerThread =
          new Thread(
              new Runnable() {
                @Override
                public void run() {
                  while (true) {
                    try {
                      lock.lock();
                      if (writeQueue.size() > 0) {
                        // Blocks while a readServiceCharacteristic read is outstanding, and
                        // keeps holding the lock meanwhile.
                        writePermit.acquire();
                        // Peeked, not removed: the chunk stays at the head until handleWriteResult
                        // confirms it, so a failed chunk is sent again on the next pass.
                        WriteRequest writeRequest = writeQueue.peek();
                        boolean success =
                            performQueuedWrite(
                                writeRequest.getServiceUuid(),
                                writeRequest.getCharacteristicUuid(),
                                writeRequest.getData(),
                                writeRequest.getRequestId());
                        if (success) {
                          // Tells onCharacteristicWrite that this result belongs to a queued chunk
                          // holding the permit.
                          writeInFlight = true;
                          // The success callback runs as soon as the last chunk is handed to the
                          // stack, before its write result arrives; a retry of that chunk does not
                          // run it again.
                          if (writeRequest.isLastChunk() && writeRetries == 0) {
                            Callback callback = writeRequest.getCallback();
                            callback.invoke("WRITE_SUCCESS");
                          }
                          // Awaiting releases lock, which onCharacteristicWrite or
                          // onConnectionStateChange needs in order to signal writeDone.
                          writeDone.await();
                        } else {
                          // No request reached the stack, so no callback will give the permit
                          // back.
                          writePermit.release();
                          // Drop the remaining chunks of the failed request.
                          boolean lastChunk = false;
                          while (!lastChunk) {
                            if (writeQueue.peek().isLastChunk()) {
                              writeQueue.remove(writeQueue.peek());
                              lastChunk = true;
                            } else {
                              writeQueue.remove(writeQueue.peek());
                            }
                          }
                          // Thrown only to leave this pass through the catch; the finally block
                          // still unlocks and the loop goes on with the next request.
                          throw new InterruptedException("failed to send write");
                        }
                      } else {
                        // Releases lock while idle so enqueueChunks can add chunks and signal.
                        queueNotEmpty.await();
                      }
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    } finally {
                      lock.unlock();
                    }
                  }
                }
              });

      writerThread.start();
    }
  }

  /**
   * Flags each chunk by position: three chunks become first-only, neither, and last-only, while a
   * single chunk is both first and last; an empty array adds nothing but still advances requestId.
   */
  public void enqueueChunks(byte[][] chunks, String serviceUuid, String characteristicUuid, Callback callback) {
    try {
      lock.lock();
      for (int k = 0; k < chunks.length; k++) {
        boolean isFirst = k == 0;
        boolean isLast = k == chunks.length - 1;
        writeQueue.add(new WriteRequest(isFirst, isLast, chunks[k], serviceUuid, characteristicUuid, callback, requestId));
      }
      requestId += 1;
      // Wakes the writer if it is idle on queueNotEmpty.
      queueNotEmpty.signalAll();

    } finally {
      lock.unlock();
    }
  }

  public void subscribe(String serviceUuid, String characteristicUuid, Callback successCallback, Callback errorCallback) {
      int index = 0;
      BluetoothGattService service = null;
      while (index < services.size()) {
        if (services.get(index).getUuid().toString().equalsIgnoreCase(serviceUuid)) {
          service = services.get(index);
        }
        index += 1;
      }
      CharacteristicKey key;
      if (service != null) {
          // The key uses the matched service's UUID, lowercased, as the cache does.
          key = new CharacteristicKey(service.getUuid().toString().toLowerCase(), characteristicUuid.toLowerCase());
          if (characteristics.containsKey(key)) {
              boolean success =
                  gatt.setCharacteristicNotification(characteristics.get(key), true);
              if (success) {
                  byte[] descriptorValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                  int properties = characteristics.get(key).getProperties();
                  // Notify is chosen over indicate when the characteristic supports both.
                  if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                      descriptorValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                  } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                          > 0) {
                    descriptorValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                  } else {
                    errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_NOTIFY_PROPERTY.getCode(),
                          "characteristic does not have notify or indicate property, please check charac properties : " + json.toJson(BleEnumNames.gattPropertiesToList(characteristics.get(key).getProperties()))));
                    return;
                  }
                  // Client Characteristic Configuration descriptor
                  BluetoothGattDescriptor descriptor =
                          characteristics
                                  .get(key)
                                  .getDescriptor(
                                          UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                  // A characteristic without that descriptor is reported as a failed descriptor write.
                  boolean writeDescriptorResult = descriptor != null && descriptor.setValue(descriptorValue) && gatt.writeDescriptor(descriptor);
                  if (writeDescriptorResult) {
                      // Success means the descriptor write was started; no onDescriptorWrite
                      // handler waits for the device's answer.
                      successCallback.invoke("SUBSCRIBE_SUCCESS");
                  } else {
                      errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.FAIL_TO_WRITE_DESCRIPTOR.getCode(), "fail to write in the client characteristic configuration descriptor"));
                  }
              } else {
                  errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.FAIL_TO_ENABLE_NOTIFICATIONS.getCode(), "fail to enable notification on characteristic for any reasons"));
              }
          } else {
              errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(), "no characteristic found with uuid : " + characteristicUuid + ",  serviceUuid : " + serviceUuid));
          }
      } else {
          errorCallback.invoke(BleEnumNames.createErrorJson(BleEnumNames.BleErrorCode.NO_CHARACTERISTIC_FOUND.getCode(), "No service found with uuid : " + serviceUuid + ", for charac : " + characteristicUuid));
      }
  }

  /**
   * Only stops delivery on this side without writing the configuration descriptor, and unknown
   * services or characteristics are silently ignored.
   */
  public void unsubscribe(String serviceUuid, String characteristicUuid) {
      int index = 0;
      BluetoothGattService service = null;
      while (index < services.size()) {
        if (services.get(index).getUuid().toString().equalsIgnoreCase(serviceUuid)) {
          service = services.get(index);
        }
        index += 1;
      }
      if (service != null) {
          CharacteristicKey key = new CharacteristicKey(service.getUuid().toString().toLowerCase(), characteristicUuid.toLowerCase());
          if (characteristics.containsKey(key)) {
              gatt.setCharacteristicNotification(characteristics.get(key), false);
          }
      }
  }

  public void requestMtu(int mtu, Callback callback) {
    // Registered before the request so onMtuChanged can hand the new MTU to it once.
    statusObserver.setCallback(callback);
    gatt.requestMtu(mtu);
  }

  @Override
  public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
    // Events arriving while disconnected or with auto-disconnect off are ignored, including
    // ON_START, which leaves an already scheduled disconnect in place.
    if (autoDisconnect && connectionState == BluetoothGatt.STATE_CONNECTED) {
      switch (event) {
        case ON_STOP:
          BleLogger.logInfo(BleLogger.LogLevel.INFO, "BLEConnection", "autoDisconnect launched, waiting "
                  + autoDisconnectDelay
                  + " seconds before disconnect");
          // The delay is in seconds; with the default 2 the disconnect runs 2000 ms after the app
          // stops.
          handler.postDelayed(autoDisconnectRunnable, autoDisconnectDelay * 1000L);
          break;

        case ON_START:
          BleLogger.logInfo(BleLogger.LogLevel.INFO, "BLEConnection", "canceling autoDisconnect");
          // Returning to the foreground within the delay cancels the pending disconnect.
          handler.removeCallbacks(autoDisconnectRunnable);
          break;

        default:
          break;
      }
    }
  }

  public BLEConnection(BluetoothDevice device, ReactApplicationContext reactContext) {
    this.address = device.getAddress();
    this.device = device;
    // An empty list lets lookups report no service, rather than fail, before discovery.
    this.services = new ArrayList<>();
    this.eventEmitter = new ConnectionEventEmitter(reactContext);

    // Links each observable to its observer so read results and MTU changes reach the registered
    // callbacks.
    readValue.addObserver(readObserver);
    statusValue.addObserver(statusObserver);

    (new Handler(reactContext.getMainLooper())).post(new Runnable() {
      @Override
      public void run() {
        BLEConnection.this.registerLifecycle();
      }
    });
  }
}
