package b;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the outcome of a.BleManager's connection: onConnected once connected with its services
 * discovered, onDisconnected when an established link drops, onConnectFailure when the connection
 * fails.
 */
public interface ConnectCallback {
    void onConnected(BluetoothGatt gatt);

    void onDisconnected();

    void onConnectFailure();
}
