package c;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives a characteristic: a(characteristic) for a notification or a write that succeeded, a()
 * for a write that failed.
 */
public interface b_2 {
    void a(BluetoothGattCharacteristic characteristic);

    void a();
}
