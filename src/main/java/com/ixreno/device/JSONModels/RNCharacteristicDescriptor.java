/*
 * Holds a descriptor's UUID and permission as strings; the int constructor turns the permission
 * bits into text through BleEnumNames, and the string constructor stores the value unchanged.
 */
package com.ixreno.device.JSONModels;

import com.ixreno.device.BleEnumNames;

public class RNCharacteristicDescriptor {

    private String uuid;
    private String permission;

    public RNCharacteristicDescriptor(String uuid, int permission) {
        this.uuid = uuid;
        this.permission = BleEnumNames.gattPermissionsToString(permission);
    }

    public RNCharacteristicDescriptor(String uuid, String permission) {
        this.uuid = uuid;
        this.permission = permission;
    }
}
