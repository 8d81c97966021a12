/*
 * Holds one device's fields in the shape JavaScript receives. The JSON uses these field names, in
 * this order, as keys, e.g.
 * {"name":"Thermo","rssi":-60,"macAddress":...,"bondState":"BOND_NONE","connected":false}.
 */
package com.ixreno.device.JSONModels;

import com.ixreno.device.BleEnumNames;

/**
 * A device found by a scan or already connected, as JavaScript receives it. The numeric bond
 * state is stored as the name BleEnumNames gives it.
 */
public class RNLeScanResult {

    private String name;
    private int rssi;
    private String macAddress;
    private String bondState;
    private boolean connected;

    public RNLeScanResult(String name, int rssi, String macAddress, int bondState, boolean connected) {
        this.name = name;
        this.rssi = rssi;
        this.macAddress = macAddress;
        // The name is looked up once, here, so the stored bond state is a name such as BOND_NONE
        // and never a number.
        this.bondState = BleEnumNames.bondStateName(bondState);
        this.connected = connected;
    }
}
