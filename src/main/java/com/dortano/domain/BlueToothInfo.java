package com.dortano.domain;

import java.io.Serializable;

/** A device found by a search: its name, address, signal strength and whether it advertised over BLE. */
public class BlueToothInfo implements Serializable {
    private String name;
    private String address;
    private int rssi;
    private boolean ble;

    public BlueToothInfo() {
    }

    public BlueToothInfo(String name, String address, int rssi, boolean ble) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.ble = ble;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isBle() {
        return ble;
    }
}
