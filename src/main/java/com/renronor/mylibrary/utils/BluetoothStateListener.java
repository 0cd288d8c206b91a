/*
 * Callback that receives every scan, connect or Wi-Fi configuration State change.
 */
package com.renronor.mylibrary.utils;

import com.renronor.mylibrary.ble.baseble.common.State;

public interface BluetoothStateListener {
    void bluetoothStateCallback(State state);
}
