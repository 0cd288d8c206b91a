package a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import b.ConnectCallback;

import c.CharacteristicCallback;

import com.renronor.mylibrary.ble.baseble.common.State;

import java.util.UUID;

/**
 * The BLE manager that BluetoothTools drives: it scans, connects over GATT, enables notifications
 * and writes characteristics. Android calls GATT callbacks on a binder thread; each is handed on
 * to the main looper, where BluetoothTools and its handler run.
 */
public class BleManager {
    /** The Client Characteristic Configuration descriptor, which switches notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    /** The connected gatt, or null. */
    public BluetoothGatt gatt;
    /** Receives the notifications of the characteristic enabled last. */
    public CharacteristicCallback notifyCallback;
    /** The connection state: CONNECT_SUCCESS while connected. */
    public State connectState = State.DISCONNECT;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private ConnectCallback connectCallback;
    private CharacteristicCallback writeCallback;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The scanner is looked up on every call: the adapter may have been switched off or replaced
     * since the last one.
     */
    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public void startScan(ScanCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(callback);
        }
    }

    public void stopScan(ScanCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    public void connect(BluetoothDevice device, ConnectCallback callback) {
        this.connectCallback = callback;
        this.connectState = State.CONNECT_PROCESS;
        this.gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The outcome reaches callback on the main looper: onCharacteristic once written, onFailure
     * when the write is refused or fails.
     */
    public void write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, CharacteristicCallback callback) {
        this.writeCallback = callback;
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            mainHandler.post(callback::onFailure);
        }
    }

    public void register(NotifyRequest request) {
        this.notifyCallback = request.callback;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean linkDropped = connectState == State.CONNECT_SUCCESS;
                    gatt.close();
                    BleManager.this.gatt = null;
                    connectState = State.DISCONNECT;
                    if (linkDropped) {
                        connectCallback.onDisconnected();
                    } else {
                        connectCallback.onConnectFailure();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectState = State.CONNECT_SUCCESS;
                    connectCallback.onConnected(gatt);
                } else {
                    gatt.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        /**
         * The value goes on in a copy of the characteristic: the next notification may change the
         * original before the main looper gets to it.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattCharacteristic received = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    characteristic.getProperties(), characteristic.getPermissions());
            received.setValue(value.clone());
            mainHandler.post(() -> {
                if (notifyCallback != null) {
                    notifyCallback.onCharacteristic(received);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            CharacteristicCallback callback = writeCallback;
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onCharacteristic(characteristic);
                } else {
                    callback.onFailure();
                }
            });
        }
    };
}
