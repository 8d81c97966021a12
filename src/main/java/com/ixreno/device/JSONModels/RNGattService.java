/*
 * Copies a platform GATT service into a tree of plain models holding a UUID, an instance id, a
 * type name, included services and characteristics. The constructor recurses, converting each
 * included service together with its own included services and characteristics, so the whole tree
 * exists once the top call returns. Getters hand out the stored lists themselves, and setters
 * replace fields without conversion.
 */
package com.ixreno.device.JSONModels;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixreno.device.BleEnumNames;

import java.util.ArrayList;
import java.util.List;

public class RNGattService {

    private String uuid;
    /**
     * Copied from the platform service, where it tells apart services that share a UUID on one
     * device.
     */
    private int instanceId;
    private String type;
    private List<RNGattService> includedServices = new ArrayList<>();
    private List<RNGattCharacteristic> characteristics = new ArrayList<>();

    /**
     * The numeric type goes through BleEnumNames.serviceTypeName and is stored only as the
     * resulting name.
     */
    public RNGattService(String uuid, int instanceId, int type,
                         List<BluetoothGattService> includedServices,
                         List<BluetoothGattCharacteristic> characteristics) {
        this.uuid = uuid;
        this.instanceId = instanceId;
        this.type = BleEnumNames.serviceTypeName(type);
        // Each included service goes through this same constructor, so the nesting depth follows
        // the platform's chain of included services.
        for(BluetoothGattService service: includedServices) {
            this.includedServices.add(new RNGattService(service.getUuid().toString(),
                    service.getInstanceId(),
                    service.getType(),
                    service.getIncludedServices(),
                    service.getCharacteristics()));
        }
        // Characteristics are converted in platform order, and each brings its descriptors along
        // through RNGattCharacteristic.
        for(BluetoothGattCharacteristic characteristic: characteristics) {
            this.characteristics.add(new RNGattCharacteristic(characteristic.getUuid().toString(),
                    characteristic.getWriteType(),
                    characteristic.getPermissions(),
                    characteristic.getProperties(),
                    characteristic.getDescriptors()));
        }
    }

    public List<RNGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public List<RNGattService> getIncludedServices() {
        return includedServices;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCharacteristics(List<RNGattCharacteristic> characteristics) {
        this.characteristics = characteristics;
    }

    public void setIncludedServices(List<RNGattService> includedServices) {
        this.includedServices = includedServices;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
