/*
 * Exercises GATT work on THERMO, which is scanned and connected before every test: reads, single
 * and chunked writes, notifications, MTU changes and error codes. Values travel as Base64 strings.
 * The phone records the bytes of each write, and written() joins them with "|", so one string
 * shows both the content and how it was split into chunks. waitUntil and waitFor let queued work
 * finish before the assertions run.
 */
package com.ixreno.device;

import static example.SimulatedPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Base64;

import example.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7-11 of the Ble module: reads, writes, chunked writes, notifications and the MTU. */
@RunWith(RobolectricTestRunner.class)
public class BleGattTest {
  /**
   * 46 ASCII bytes, so at the default size the write splits into chunks of 20, 20 and 6.
   */
  private static final String PAYLOAD = "forty-six bytes of payload for the peripheral!";
  private final ExampleHost host = new ExampleHost();

  @Before
  public void connect() {
    host.start();
    host.call("Ble.scanLeDevices", 5);
    // A device must be seen by a scan before connectTo can find it.
    host.call("Ble.connectTo", THERMO, false, 2);
  }

  private void writeChunked(String text) {
    // Sends the text through the chunked, queued write path as Base64 without line breaks.
    host.call("Ble.sendWriteServiceCharac", THERMO, SERVICE, WRITABLE,
        Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
  }

  private String written() {
    return host.phone.writesTo(THERMO).stream().map(String::new).collect(Collectors.joining("|"));
  }

  private void assertWritten(String expected) {
    // Waits until every chunk has been written before comparing, because chunks go out one after
    // another.
    host.waitUntil(() -> written().equals(expected));
    assertEquals(expected, written());
  }

  @Test
  public void readFromTheFirstServiceAndFromANamedService() {
    // Upper-cased UUIDs show that matching ignores case; readCharac searches the first service.
    host.call("Ble.readCharac", THERMO, READABLE.toUpperCase());
    host.call("Ble.readServiceCharac", THERMO, SERVICE.toUpperCase(), READABLE);
    String base64 = Base64.encodeToString(READ_VALUE.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    assertEquals(base64, host.waitFor("Ble.readCharac callback 1: "));
    assertEquals(base64, host.waitFor("Ble.readServiceCharac callback 1: "));
  }

  @Test
  public void readErrors() {
    host.call("Ble.readCharac", THERMO, "0000aaaa-0000-1000-8000-00805f9b34fb");
    host.call("Ble.readServiceCharac", THERMO, SERVICE, WRITABLE);
    host.call("Ble.readServiceCharac", THERMO, OTHER_SERVICE, READABLE);
    host.call("Ble.readCharac", LAMP, READABLE);
    List<String> errors = host.valuesOf("Ble.readCharac callback 2: ");
    errors.addAll(host.valuesOf("Ble.readServiceCharac callback 2: "));
    // readCharac's two errors come first, then readServiceCharac's two. LAMP is not connected, so
    // it gives NO_DEVICE_FOUND; a write-only characteristic gives NO_READ_PROPERTY; a service
    // without the characteristic gives NO_CHARACTERISTIC_FOUND.
    String[] codes = {"NO_CHARACTERISTIC_FOUND", "NO_DEVICE_FOUND", "NO_READ_PROPERTY", "NO_CHARACTERISTIC_FOUND"};
    for (int i = 0; i < codes.length; i++) assertTrue(errors.get(i), errors.get(i).contains(codes[i]));
  }

  @Test
  public void writeSendsTheUtf8BytesToTheFirstService() {
    // "hé" is three UTF-8 bytes, written as a single value.
    host.call("Ble.sendWrite", THERMO, WRITABLE, "hé");
    assertEquals("WRITE_SUCCESS", host.waitFor("Ble.sendWrite callback 1: "));
    writeChunked("then");
    assertWritten("hé|then");
    // The simple write and the queued write run one after the other without a crash.
    assertEquals(Arrays.asList(), host.phone.crashes);
    host.call("Ble.sendWrite", THERMO, READABLE, "x");
    assertTrue(host.waitFor("Ble.sendWrite callback 2: ").contains("NO_WRITE_PROPERTY"));
    // A non-zero write result makes the module report FAIL_TO_SEND_WRITE.
    shadowOf(host.phone.gattOf(THERMO)).setWriteCharacteristicResult(1);
    host.call("Ble.sendWrite", THERMO, WRITABLE, "x");
    assertTrue(host.valuesOf("Ble.sendWrite callback 2: ").get(1).contains("FAIL_TO_SEND_WRITE"));
  }

  @Test
  public void chunkedWriteSplitsAtTheMtuAndAfterItChanges() {
    writeChunked(PAYLOAD);
    assertEquals("WRITE_SUCCESS", host.waitFor("Ble.sendWriteServiceCharac callback 1: "));
    // Chunks of 20 bytes: 20 + 20 + 6 = 46.
    assertWritten("forty-six bytes of p|ayload for the perip|heral!");
    host.call("Ble.updateMTU", THERMO, 30);
    BluetoothGatt gatt = host.phone.gattOf(THERMO);
    // The stack reports 25 although 30 was asked for. The callback still answers 30, but chunks
    // now follow 25 less 3, which is 22 bytes: 22 + 22 + 2.
    shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 25, BluetoothGatt.GATT_SUCCESS);
    assertEquals(Arrays.asList("30"), host.valuesOf("Ble.updateMTU callback 1: "));
    // Clears the recorded writes so that only the next write is compared.
    host.phone.writesTo(THERMO).clear();
    writeChunked(PAYLOAD);
    host.waitFor("Ble.sendWriteServiceCharac callback 1: ");
    assertWritten("forty-six bytes of pay|load for the periphera|l!");
  }

  @Test
  public void linkLostDuringAReadOrAWriteFreesTheQueue() {
    host.phone.dropLinkOnNextRequest(THERMO);
    host.call("Ble.readServiceCharac", THERMO, SERVICE, READABLE);
    // The dropped link shows up as a second connection event, and the read must not hold the queue
    // after it.
    host.waitUntil(() -> host.valuesOf("event connectionStateChanged: ").size() == 2);
    host.call("Ble.connectTo", THERMO, false, 2);
    host.phone.dropLinkOnNextRequest(THERMO);
    writeChunked(PAYLOAD);
    // A write cut off by a lost link fails with FAIL_TO_SEND_WRITE, and a later write on a new
    // connection still goes through.
    assertTrue(host.waitFor("Ble.sendWriteServiceCharac callback 2: ").contains("FAIL_TO_SEND_WRITE"));
    host.call("Ble.connectTo", THERMO, false, 2);
    writeChunked("after");
    assertWritten("after");
  }

  @Test
  public void failedChunksAreRetriedThenTheWriteFails() {
    // Retries absorb two failed chunk writes, and the content still arrives whole.
    host.phone.failNextWrites(THERMO, 2);
    writeChunked(PAYLOAD);
    assertWritten("forty-six bytes of p|ayload for the perip|heral!");
    host.phone.writesTo(THERMO).clear();
    host.phone.failNextWrites(THERMO, 4);
    writeChunked(PAYLOAD);
    // Four failures use up the retries: the write answers FAIL_TO_WRITE once, and the success
    // callback is not called again.
    assertEquals("FAIL_TO_WRITE", host.waitFor("Ble.sendWriteServiceCharac callback 2: "));
    assertEquals(1, host.valuesOf("Ble.sendWriteServiceCharac callback 1: ").size());
    // The queue is free again after the failure.
    writeChunked("after");
    assertWritten("after");
  }

  @Test
  public void retriedLastChunkAnswersOnce() {
    // A single-chunk write fails once, is retried, and WRITE_SUCCESS arrives only once.
    host.phone.failNextWrites(THERMO, 1);
    writeChunked("short");
    assertWritten("short");
    assertEquals(Arrays.asList("WRITE_SUCCESS"), host.valuesOf("Ble.sendWriteServiceCharac callback 1: "));
    writeChunked("next");
    assertWritten("short|next");
  }

  @Test
  public void chunkedWriteErrors() {
    // The value does not matter here: the errors come from the characteristic's properties and
    // from the link.
    host.call("Ble.sendWriteServiceCharac", THERMO, SERVICE, READABLE, "AQI=");
    assertTrue(host.waitFor("Ble.sendWriteServiceCharac callback 2: ").contains("NO_WRITE_PROPERTY"));
    host.call("Ble.sendWriteServiceCharac", LAMP, SERVICE, WRITABLE, "AQI=");
    assertTrue(host.valuesOf("Ble.sendWriteServiceCharac callback 2: ").get(1).contains("NO_DEVICE_FOUND"));
  }

  @Test
  public void notificationsUntilUnsubscribedWithAnUpperCaseService() {
    // The upper-cased service UUID still matches, and the event carries SERVICE as written in the
    // constant, not the upper-cased argument.
    host.call("Ble.subscribeToServiceNotifications", THERMO, SERVICE.toUpperCase(), NOTIFYING);
    assertEquals("SUBSCRIBE_SUCCESS", host.waitFor("Ble.subscribeToServiceNotifications callback 1: "));
    // The notified bytes reach JavaScript Base64-encoded, inside a characteristicChanged event.
    host.phone.notifyValue(THERMO, "42");
    assertEquals(Arrays.asList("{\"macAddress\":\"AA:BB:CC:00:00:01\",\"serviceUuid\":\"" + SERVICE
        + "\",\"characteristicUuid\":\"" + NOTIFYING + "\",\"value\":\"NDI=\"}"), host.valuesOf("event characteristicChanged: "));
    host.call("Ble.unsubscribeToServiceNotifications", THERMO, SERVICE.toUpperCase(), NOTIFYING);
    host.phone.notifyValue(THERMO, "43");
    // After unsubscribing, a further notification sends nothing.
    assertEquals(1, host.valuesOf("event characteristicChanged: ").size());
  }

  @Test
  public void subscribeErrorsAnswerOnlyTheError() {
    host.call("Ble.subscribeToServiceNotifications", THERMO, SERVICE, READABLE);
    BluetoothGatt gatt = host.phone.gattOf(THERMO);
    BluetoothGattCharacteristic notifying = gatt.getServices().get(0).getCharacteristic(UUID.fromString(NOTIFYING));
    // With its descriptors removed, the characteristic cannot have its descriptor written.
    notifying.getDescriptors().clear();
    host.call("Ble.subscribeToServiceNotifications", THERMO, SERVICE, NOTIFYING);
    // With notifications disallowed, the enable step fails first, so the third call reports that
    // failure even though the descriptors are still gone.
    shadowOf(gatt).disallowCharacteristicNotification(notifying);
    host.call("Ble.subscribeToServiceNotifications", THERMO, SERVICE, NOTIFYING);
    List<String> errors = host.valuesOf("Ble.subscribeToServiceNotifications callback 2: ");
    assertTrue(errors.get(0).contains("NO_NOTIFY_PROPERTY"));
    assertTrue(errors.get(1).contains("FAIL_TO_WRITE_DESCRIPTOR"));
    assertTrue(errors.get(2).contains("FAIL_TO_ENABLE_NOTIFICATIONS"));
    // Failures call only the error callback and never throw.
    assertEquals(Arrays.asList(), host.valuesOf("Ble.subscribeToServiceNotifications callback 1: "));
    assertEquals(Arrays.asList(), host.valuesOf("Ble.subscribeToServiceNotifications threw"));
  }
}
