/*
 * Copies a platform GATT characteristic into plain fields. Its numeric write type, permission and
 * property flags are replaced with names from BleEnumNames, and each descriptor becomes an
 * RNCharacteristicDescriptor. Getters return the stored objects themselves, and setters replace
 * them without any conversion.
 */
package com.ixreno.device.JSONModels;

import android.bluetooth.BluetoothGattDescriptor;

import com.ixreno.device.BleEnumNames;

import java.util.ArrayList;
import java.util.List;

public class RNGattCharacteristic {

    private String uuid;
    private String permission;
    private String writeType;
    private ArrayList<String> properties;
    /**
     * Starts empty so the constructor can append one entry per platform descriptor; an empty
     * descriptor list leaves it empty.
     */
    private List<RNCharacteristicDescriptor> descriptors = new ArrayList<>();

    public RNGattCharacteristic(String uuid, int writeType, int permission, int properties, List<BluetoothGattDescriptor> descriptors) {
        this.uuid = uuid;
        this.writeType = BleEnumNames.writeTypeName(writeType);
        this.permission = BleEnumNames.gattPermissionName(permission);
        this.properties = BleEnumNames.gattPropertiesToList(properties);
        for(BluetoothGattDescriptor descriptor: descriptors) {
            // Passes the raw permission int, so the descriptor's own constructor does the name
            // conversion.
            this.descriptors.add(new RNCharacteristicDescriptor(descriptor.getUuid().toString(), descriptor.getPermissions()));
        }
    }

    public List<RNCharacteristicDescriptor> getDescriptors() {
        return descriptors;
    }

    public String getPermission() {
        return permission;
    }

    public ArrayList<String> getProperties() {
        return properties;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWriteType() {
        return writeType;
    }

    public void setDescriptors(List<RNCharacteristicDescriptor> descriptors) {
        this.descriptors = descriptors;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setProperties(ArrayList<String> properties) {
        this.properties = properties;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWriteType(String writeType) {
        this.writeType = writeType;
    }
}
