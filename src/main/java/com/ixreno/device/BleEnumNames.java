/*
 * Maps Android Bluetooth integer constants to fixed upper-case strings and builds error JSON. The
 * constants covered are service, device and write types, GATT permissions and properties, adapter,
 * bond and connection states, and scan errors. The single-value methods each use a switch whose
 * default string covers values they don't list. The two bitmask methods test each known flag in a
 * fixed order and collect the names of the flags that are set. BleManager calls these methods to
 * turn platform state into strings for the React Native side, and wraps codes from the nested
 * BleErrorCode enum into JSON through createErrorJson and ErrorInfo.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_BROADCAST;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

/**
 * Holds only static members and a nested enum, and being abstract it is not instantiated directly.
 */
public abstract class BleEnumNames {

    /**
     * Any type other than primary or secondary, for example -1, yields "UNDEFINED".
     */
    public static String serviceTypeName(final int type) {
        switch (type) {
            case BluetoothGattService.SERVICE_TYPE_PRIMARY:
                return "PRIMARY";
            case BluetoothGattService.SERVICE_TYPE_SECONDARY:
                return "SECONDARY";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * DEVICE_TYPE_UNKNOWN and any value outside the three listed types fall to the default
     * "UNKNOWN".
     */
    public static String deviceTypeName(final int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "DUAL";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Unlisted write types return "UNDEFINED" rather than throwing.
     */
    public static String writeTypeName(int type) {
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "DEFAULT";
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "NO_RESPONSE";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "SIGNED";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * The permission constants are single bits, so only a value equal to one of the eight listed
     * bits matches a case. A combined mask such as PERMISSION_READ | PERMISSION_WRITE (0x01 | 0x10
     * = 0x11) yields "UNDEFINED", and gattPermissionsToString is the method for masks.
     */
    public static String gattPermissionName(final int permission) {
        switch (permission) {
            case BluetoothGattCharacteristic.PERMISSION_READ:
                return "READ";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED:
                return "READ_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM:
                return "READ_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE:
                return "WRITE";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED:
                return "WRITE_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM:
                return "WRITE_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED:
                return "WRITE_SIGNED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM:
                return "WRITE_SIGNED_MITM";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Returns the names of the set permission bits, separated by spaces and in the array's order,
     * so 0x11 (READ and WRITE) gives "READ WRITE". A mask of 0, or one holding only bits outside
     * the eight listed, returns an empty string.
     */
    public static String gattPermissionsToString(int permissions) {
        // This array fixes both the output order and which bits are recognised, and any bit not
        // listed here is ignored.
        final int[] permissionCodes = new int[]{
                BluetoothGattCharacteristic.PERMISSION_READ,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
                BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
                BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM
        };

        StringBuilder sb = new StringBuilder();
        for (int permissionCode : permissionCodes) {
            if ((permissions & permissionCode) != 0) {
                // The separator is added only once the builder already holds a name, so the result
                // has no leading or trailing space.
                if (sb.length() != 0) sb.append(" ");
                String string = "";
                // Every code in the array has a case here, so string is always replaced and the
                // empty initial value is never appended.
                switch (permissionCode) {
                    case PERMISSION_READ:
                        string = "READ";
                        break;
                    case PERMISSION_READ_ENCRYPTED:
                        string = "READ_ENCRYPTED";
                        break;
                    case PERMISSION_READ_ENCRYPTED_MITM:
                        string = "READ_ENCRYPTED_MITM";
                        break;
                    case PERMISSION_WRITE:
                        string = "WRITE";
                        break;
                    case PERMISSION_WRITE_ENCRYPTED:
                        string = "WRITE_ENCRYPTED";
                        break;
                    case PERMISSION_WRITE_ENCRYPTED_MITM:
                        string = "WRITE_ENCRYPTED_MITM";
                        break;
                    case PERMISSION_WRITE_SIGNED:
                        string = "WRITE_SIGNED";
                        break;
                    case PERMISSION_WRITE_SIGNED_MITM:
                        string = "WRITE_SIGNED_MITM";
                        break;
                }
                sb.append(string);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a raw ArrayList holding the String names of the set property bits in array order.
     * For PROPERTY_READ | PROPERTY_NOTIFY (0x02 | 0x10 = 0x12) it holds "READ" then "NOTIFY". Zero
     * gives an empty list, never null, and unlisted bits are skipped.
     */
    public static ArrayList gattPropertiesToList(int properties) {
        final int[] propertyCodes = new int[]{
                PROPERTY_BROADCAST,
                PROPERTY_READ,
                PROPERTY_WRITE_NO_RESPONSE,
                PROPERTY_WRITE,
                PROPERTY_NOTIFY,
                PROPERTY_INDICATE,
                PROPERTY_SIGNED_WRITE,
                PROPERTY_EXTENDED_PROPS
        };

        // A new list is built on every call, so callers may modify it freely.
        ArrayList<String> propertiesList = new ArrayList<>();
        for (int propertyCode : propertyCodes) {
            if ((properties & propertyCode) != 0) {
                String string = "";
                // As in gattPermissionsToString, each array entry has a matching case, so no empty
                // names are added.
                switch (propertyCode) {
                    case PROPERTY_BROADCAST:
                        string = "BROADCAST";
                        break;
                    case PROPERTY_READ:
                        string = "READ";
                        break;
                    case PROPERTY_WRITE_NO_RESPONSE:
                        string = "WRITE_NO_RESPONSE";
                        break;
                    case PROPERTY_WRITE:
                        string = "WRITE";
                        break;
                    case PROPERTY_NOTIFY:
                        string = "NOTIFY";
                        break;
                    case PROPERTY_INDICATE:
                        string = "INDICATE";
                        break;
                    case PROPERTY_SIGNED_WRITE:
                        string = "SIGNED_WRITE";
                        break;
                    case PROPERTY_EXTENDED_PROPS:
                        string = "EXTENDED_PROPS";
                        break;
                }
                propertiesList.add(string);
            }
        }
        return propertiesList;
    }

    /**
     * Serializes ErrorInfo's code and message fields through Gson. A new Gson is built on
     * each call.
     */
    public static String createErrorJson(final @NonNull String code, final @NonNull String message) {
        // For code "NO_DEVICE_FOUND" and message "no device found", the output is
        // {"code":"NO_DEVICE_FOUND","message":"no device found"}, because Gson uses ErrorInfo's
        // field names as keys.
        final ErrorInfo info = new ErrorInfo(code, message);
        final GsonBuilder gsonBuilder = new GsonBuilder();
        return gsonBuilder.create().toJson(info, ErrorInfo.class);
    }

    /**
     * STATE_ON becomes "READY" and STATE_OFF becomes "BLUETOOTH_NOT_ENABLED", while the two
     * transition states keep their constant names. Any other value, such as the
     * BluetoothAdapter.ERROR default used by the adapter receiver, is also reported as
     * "STATE_TURNING_ON". BleManager checks for "BLUETOOTH_NOT_ENABLED" to decide when to drop
     * connections.
     */
    public static String bleStateName(final int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                return "READY";
            case BluetoothAdapter.STATE_OFF:
                return "BLUETOOTH_NOT_ENABLED";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            default:
                return "STATE_TURNING_ON";
        }
    }

    /**
     * Unlisted bond states are reported as "BOND_NONE", the same as an unbonded device.
     */
    public static String bondStateName(final int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            default:
                return "BOND_NONE";
        }
    }

    /**
     * Any unlisted connection state is reported as "DISCONNECTED", and BleManager also uses this
     * name for addresses it does not know.
     */
    public static String connectionStateName(final int state) {
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothGatt.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "DISCONNECTING";
            case BluetoothGatt.STATE_DISCONNECTED:
                return "DISCONNECTED";
            default:
                return "DISCONNECTED";
        }
    }

    /**
     * Unlisted error codes are reported as "SCAN_FAILED_INTERNAL_ERROR", and BleManager's scan
     * callback only logs the result.
     */
    public static String scanErrorName(final int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR";
            default:
                return "SCAN_FAILED_INTERNAL_ERROR";
        }
    }

    /**
     * Error codes that are passed to createErrorJson as the "code" field. Each constant's code
     * string equals its own name, so getCode() and name() give the same text.
     */
    public enum BleErrorCode {
        NO_DEVICE_FOUND("NO_DEVICE_FOUND"),
        NO_CHARACTERISTIC_FOUND("NO_CHARACTERISTIC_FOUND"),
        FAIL_TO_DISCOVER_SERVICES("FAIL_TO_DISCOVER_SERVICES"),
        NO_WRITE_PROPERTY("NO_WRITE_PROPERTY"),
        FAIL_TO_SEND_WRITE("FAIL_TO_SEND_WRITE"),
        NO_READ_PROPERTY("NO_READ_PROPERTY"),
        FAIL_TO_READ_CHARACTERISTIC("FAIL_TO_READ_CHARACTERISTIC"),
        FAIL_TO_ENABLE_NOTIFICATIONS("FAIL_TO_ENABLE_NOTIFICATIONS"),
        NO_NOTIFY_PROPERTY("NO_NOTIFY_PROPERTY"),
        FAIL_TO_WRITE_DESCRIPTOR("FAIL_TO_WRITE_DESCRIPTOR"),
        DEVICE_ALREADY_BONDED("DEVICE_ALREADY_BONDED"),
        BONDING_FAIL("BONDING_FAIL"),
        BONDING_NOT_STARTED("BONDING_NOT_STARTED"),
        SEND_PIN_FAIL("SEND_PIN_FAIL"),
        CONNECTION_FAILED("CONNECTION_FAILED"),
        DEVICE_ALREADY_CONNECTED("DEVICE_ALREADY_CONNECTED"),
        PEER_REMOVED_PAIRING("PEER_REMOVED_PAIRING");

        /**
         * Set once by the constructor and read only through getCode.
         */
        private String code;

        BleErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
