package b;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the outcome of a.a_2's connection: a(gatt) once connected with its services
 * discovered, a() when an established link drops, b() when the connection fails.
 */
public interface a_2 {
    void a(BluetoothGatt gatt);

    void a();

    void b();
}
