/*
 * Turns the Ble module's results into named device events for JavaScript. Scan results and
 * Bluetooth states go out as the strings they are given, location as a boolean, and bond,
 * connection and characteristic changes as JSON objects built by toJson. Every send goes through
 * emit, which looks up the RCTDeviceEventEmitter of the context held since construction.
 * JavaScript listens by these event names, e.g. connectionStateChanged with
 * {"macAddress":...,"state":"CONNECTED"}.
 */
package events;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the Ble module's device events to JavaScript. An event with more than one value carries
 * them as a JSON string.
 */
public class ConnectionEventEmitter {
    private final ReactApplicationContext reactContext;

    public ConnectionEventEmitter(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void sendScanResult(String scanResultJson) {
        emit("scanResult", scanResultJson);
    }

    public void sendBluetoothState(String stateName) {
        emit("bluetoothStateChanged", stateName);
    }

    public void sendLocationState(boolean enabled) {
        // The only event whose payload is a boolean rather than a string.
        emit("locationStateChanged", enabled);
    }

    public void sendBondState(String macAddress, String stateName) {
        emit("bondStateChanged", toJson("macAddress", macAddress, "bondState", stateName));
    }

    public void emitConnectionStateChanged(String macAddress, String stateName) {
        emit("connectionStateChanged", toJson("macAddress", macAddress, "state", stateName));
    }

    public void emitCharacteristicChanged(String macAddress, String serviceUuid, String characteristicUuid, String base64Value) {
        emit("characteristicChanged", toJson("macAddress", macAddress, "serviceUuid", serviceUuid,
                "characteristicUuid", characteristicUuid, "value", base64Value));
    }

    private void emit(String eventName, Object data) {
        // Looks the emitter module up again on every send instead of keeping a reference to it.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }

    /**
     * Takes arguments as key, value, key, value; it needs an even count, because each value is
     * read at i + 1.
     */
    private static String toJson(String... keysAndValues) {
        JSONObject args = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // In org.json a null value removes the key, so a null address gives an object
                // without macAddress.
                args.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // put fails only on a null key. The failure is printed, and the pairs put before it
            // are still returned.
            e.printStackTrace();
        }
        return args.toString();
    }
}
