// Test-scope stand-in for the sleep device, played on Robolectric's Bluetooth shadows: it
// advertises a service, accepts the app's connection, takes what the app writes and notifies
// framed replies.
package com.renronor.dreammoon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.renronor.mylibrary2.R;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class SleepDevice {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /** A device that advertises the one service UUID given. */
    public SleepDevice(String mac, String name, UUID service) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // As on Android 12 and later, the name is refused without the connect permission.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07) // complete list of 128-bit service UUIDs
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0);
    }

    /** The UUID in a string resource of the app. */
    public static UUID uuid(int resource) {
        return UUID.fromString(RuntimeEnvironment.getApplication().getString(resource));
    }

    /** Shows up in every scan that is running. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** Accepts the app's last connection, offering the service with its two characteristics. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid(R.string.ws), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(uuid(R.string.wn), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(R.string.ww),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The last bytes the app wrote. */
    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Notifies each chunk as one notification. */
    public void send(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, chunk);
        }
    }

    /** The framed reply to a Wi-Fi packet: cmd 3 with the code, padded to at least padTo bytes. */
    public static byte[] wifiReply(int code, int padTo) {
        StringBuilder json = new StringBuilder("{\"cd\":3,\"ve\":{\"code\":" + code + ",\"pad\":\"\"}}");
        while (json.length() < padTo) {
            json.insert(json.length() - 3, ' ');
        }
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        int header = payload.length >= 256 ? 4 : 3;
        ByteBuffer frame = ByteBuffer.allocate(header + payload.length).put((byte) 0x10).put((byte) (header - 3));
        if (header == 4) {
            frame.putShort((short) payload.length);
        } else {
            frame.put((byte) payload.length);
        }
        return frame.put(payload).array();
    }
}
