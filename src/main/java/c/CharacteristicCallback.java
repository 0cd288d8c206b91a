package c;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives a characteristic: onCharacteristic for a notification or a write that succeeded,
 * onFailure for a write that failed.
 */
public interface CharacteristicCallback {
    void onCharacteristic(BluetoothGattCharacteristic characteristic);

    void onFailure();
}
