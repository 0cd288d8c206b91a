/*
 * Callback that receives the full list of matching devices found so far, after each new match.
 */
package com.renronor.mylibrary.utils;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BluetoothScanResultList {
    void bluetoothScanResultList(List<BluetoothDevice> deviceList);
}
