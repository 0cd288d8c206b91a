/*
 * Finds BLE peripherals that advertise a configured service UUID, connects to one, and sends it
 * Wi-Fi credentials as a length-framed JSON packet, reporting every step as a State to one
 * listener. Callers go from startScan to connectDevice, then call configureNetwork once
 * CONNECT_SUCCESS is reported; configureNetwork does nothing until the connect callback has stored
 * a GATT handle. Each phase's timeout is a Runnable posted on one Handler, and the success paths
 * cancel it, so state, the timers and the shared mGatt/mCharacteristic fields act as one state
 * machine. Outgoing frames pass through a queue that writes one frame at a time. Incoming
 * notification chunks are reassembled into a frame whose JSON reply ends the configuration phase.
 */
package com.renronor.mylibrary.utils;

import a.BleManager;
import a.NotifyRequest;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import b.ConnectCallback;

import c.CharacteristicCallback;

import com.renronor.mylibrary.ble.baseble.common.State;
import com.renronor.mylibrary.ble.baseble.model.ReceivePack;
import com.renronor.mylibrary2.R;
import com.google.gson.Gson;

import e.HexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

public class BluetoothTools {
    private static BluetoothTools instance;

    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored.
     * configWifi uses it to read key names.
     */
    private static Context context;
    /**
     * Last state reported; blueStateChange always sends this field, so it must be assigned before
     * each call.
     */
    private State state = State.SCAN_START;

    private BluetoothScanResultList bluetoothScanResultListListener;
    private BluetoothStateListener bluetoothStateListener;

    /**
     * Read once from string resources when the singleton is created; serviceUuid filters both scan
     * results and GATT services.
     */
    private static UUID notifyUuid, serviceUuid, writeUuid;

    /**
     * Double-checked locking: only the first call initialises BleManager and reads the UUIDs, and
     * UUID.fromString throws IllegalArgumentException if a resource is not in UUID form.
     */
    public static BluetoothTools getInstance(Context cxt) {
        if (instance == null) {
            synchronized (BluetoothTools.class) {
                if (instance == null) {
                    instance = new BluetoothTools();

                    BleManager.getInstance().init(cxt);
                    context = cxt;

                    notifyUuid = UUID.fromString(context.getString(R.string.wn));
                    serviceUuid = UUID.fromString(context.getString(R.string.ws));
                    writeUuid = UUID.fromString(context.getString(R.string.ww));
                }
            }
        }
        return instance;
    }

    /**
     * One-second ticks that scanRun has made while no matching device was found.
     */
    private int scanCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, so the
     * first getInstance call must come from a thread with a Looper; all timers and the state
     * changes they report run there.
     */
    private final Handler handler = new Handler();
    /**
     * Scan watchdog that ticks every second while no match has arrived, reporting SCAN_PROCESS
     * each time. The first tick comes 1 s after startScan with scanCount 1, so the 61st tick,
     * about 61 s in, stops the scan and reports SCAN_TIMEOUT. Once a device is found it stops
     * rescheduling itself.
     */
    private final Runnable scanRun = new Runnable() {
        public void run() {
            handler.removeCallbacks(scanRun);
            if (scanResults.size() <= 0) {
                BluetoothTools.this.scanCount++;
                if (BluetoothTools.this.scanCount > 60) {
                    BleManager.getInstance().stopScan(scanCallback);
                    state = State.SCAN_TIMEOUT;
                    handler.removeCallbacks(scanRun);
                    BluetoothTools.this.blueStateChange();
                    return;
                }

                state = State.SCAN_PROCESS;
                BluetoothTools.this.blueStateChange();
                handler.postDelayed(scanRun, 1000L);
            }
        }
    };

    /**
     * Set by onConnected and cleared on disconnect or failure; configureNetwork, stopScan and the
     * send path use it as the sign of a live connection.
     */
    public BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic = null;
    /**
     * Connect watchdog posted 10 s after connectDevice; every connect callback removes it, so it
     * runs only when no callback arrived in time. If there is no write characteristic, or
     * BleManager's state is not CONNECT_SUCCESS, it reports CONNECT_TIMEOUT; otherwise it only
     * disconnects.
     */
    private final Runnable connectRun = new Runnable() {
        public void run() {
            BleManager.getInstance().stopScan(scanCallback);
            if ((mCharacteristic == null) || !(BleManager.getInstance().connectState == State.CONNECT_SUCCESS)) {
                state = State.CONNECT_TIMEOUT;
                handler.removeCallbacks(scanRun);
                blueStateChange();
            } else {
                BleManager.getInstance().disconnect();
            }
        }
    };

    /**
     * Matching results in discovery order, at most one per device address; startScan clears it.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Accepts only results whose advertised service UUIDs include serviceUuid, and ignores
     * addresses already in scanResults.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            if ((result != null) && (result.getDevice() != null) && result.getDevice().getAddress() != null) {
                ScanRecord scanRecord = result.getScanRecord();
                if ((scanRecord != null) && (scanRecord.getServiceUuids() != null)) {
                    boolean isNeedDevice = false;
                    for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
                        if (uuid.getUuid().compareTo(serviceUuid) == 0) {
                            isNeedDevice = true;
                            break;
                        }
                    }
                    if (isNeedDevice) {
                        boolean isHaveThisDevice = false;
                        for (ScanResult scanResult : scanResults) {
                            if ((scanResult != null) && (scanResult.getDevice() != null) && (scanResult.getDevice().getAddress() != null) && scanResult.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                                isHaveThisDevice = true;
                            }
                        }
                        if (!isHaveThisDevice) {
                            scanResults.add(result);
                            if (bluetoothScanResultListListener != null) {
                                // Builds a fresh snapshot, so the listener gets every device found
                                // so far on each call, not just the new one.
                                List<BluetoothDevice> deviceList = new ArrayList<>();
                                for (int i = 0; i < scanResults.size(); i++) {
                                    deviceList.add(scanResults.get(i).getDevice());
                                }
                                bluetoothScanResultListListener.bluetoothScanResultList(deviceList);
                            }

                            // The scan keeps running after a match; only the watchdog is
                            // cancelled, and each further new device reports SCAN_SUCCESS again.
                            handler.removeCallbacks(scanRun);
                            state = State.SCAN_SUCCESS;
                            blueStateChange();
                        }
                    }
                }
            }
        }
    };

    /**
     * Cancels pending timers and clears earlier results before scanning, so an old timeout cannot
     * fire into the new scan. The stopScan call is the same one used to end scanning elsewhere in
     * this class, and it comes before startScan.
     */
    public void startScan() {
        state = State.SCAN_START;
        this.blueStateChange();
        this.handler.removeCallbacks(this.scanRun);
        this.handler.removeCallbacks(this.connectRun);
        this.scanResults.clear();
        // Reset so the watchdog's 61-tick limit counts from this scan.
        this.scanCount = 0;
        this.handler.postDelayed(this.scanRun, 1000L);
        BleManager.getInstance().stopScan(this.scanCallback);
        BleManager.getInstance().startScan(this.scanCallback);
    }

    /**
     * Cancels all four timers so none can report a state after the caller stops, then disconnects
     * only if a GATT handle exists and BleManager reports a successful connection.
     */
    public void stopScan() {
        this.handler.removeCallbacks(this.scanRun);
        this.handler.removeCallbacks(this.connectRun);
        this.handler.removeCallbacks(this.sendPassword);
        this.handler.removeCallbacks(this.waitServiceBind);
        BleManager.getInstance().stopScan(this.scanCallback);
        if (mGatt != null && (BleManager.getInstance().connectState == State.CONNECT_SUCCESS)) {
            BleManager.getInstance().disconnect();
        }
    }

    /**
     * A null device is ignored and no state is reported. The watchdog is posted before connecting,
     * so a connect that never answers still ends in a reported state.
     */
    public void connectDevice(BluetoothDevice device) {
        if (device != null) {
            this.handler.postDelayed(this.connectRun, 10000L);
            state = State.CONNECT_PROCESS;
            this.blueStateChange();

            BleManager.getInstance().connect(device, new ConnectCallback() {
                @Override
                public void onConnected(BluetoothGatt gatt) {
                    // Only the GATT handle is stored here; configureNetwork finds the write
                    // characteristic later.
                    handler.removeCallbacks(connectRun);
                    mGatt = gatt;
                    state = State.CONNECT_SUCCESS;
                    BluetoothTools.this.blueStateChange();
                }

                @Override
                public void onDisconnected() {
                    // Disconnect and failure both clear the handles and report DISCONNECT, so
                    // listeners cannot tell them apart by state.
                    handler.removeCallbacks(connectRun);
                    mCharacteristic = null;
                    mGatt = null;
                    state = State.DISCONNECT;
                    BluetoothTools.this.blueStateChange();
                }

                @Override
                public void onConnectFailure() {
                    handler.removeCallbacks(connectRun);
                    mCharacteristic = null;
                    mGatt = null;
                    state = State.DISCONNECT;
                    BluetoothTools.this.blueStateChange();
                }
            });
        }
    }

    /**
     * Posted by displayGattServices 800 ms after the write characteristic is found. It sends the
     * stored credentials only if the connection is still up, with expire fixed at 0.
     */
    private Runnable sendPassword = new Runnable() {
        @Override
        public void run() {
            if ((mCharacteristic != null) && (mGatt != null)) {
                configWifi(account, pwd, uid, 0L);
            }

        }
    };

    /**
     * Credentials kept by configureNetwork for sendPassword, which runs later on the handler.
     */
    private int uid = 0;
    private String account;
    private String pwd;

    /**
     * Stores the credentials. Only when connected does it start the 20-second waitServiceBind
     * timeout and look up the characteristics; sendPassword sends the JSON, not this method.
     * Called without a connection, it stores the values and reports nothing.
     */
    public void configureNetwork(String account, String pwd, int uid) {
        this.account = account;
        this.pwd = pwd;
        this.uid = uid;

        if (mGatt != null) {
            state = State.CONFIGURE_WIFI_PROCESS;
            this.blueStateChange();

            this.count = 0;
            this.handler.postDelayed(this.waitServiceBind, 1000L);

            // getServices returns what service discovery has already produced; if that list is
            // empty, nothing is set up and only the timeout ends this phase.
            this.displayGattServices(mGatt.getServices());
        }
    }


    /**
     * Copies the value before logging and reassembly, so the reassembler works on its own array
     * rather than the characteristic's.
     */
    private CharacteristicCallback bleCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(BluetoothGattCharacteristic characteristic) {
            if ((characteristic != null) && (characteristic.getValue() != null)) {
                byte[] backdata = characteristic.getValue();
                byte[] buf = new byte[backdata.length];
                System.arraycopy(backdata, 0, buf, 0, backdata.length);
                HexLogger.log(buf);
                receivePack(buf);
            }

        }

        @Override
        public void onFailure() {

        }
    };

    /**
     * Looks only inside the service matching serviceUuid. The notify characteristic gets a
     * notification subscription when it has the NOTIFY property, or a NotifyRequest registration
     * otherwise. The write characteristic is stored and schedules sendPassword.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices != null) {
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().compareTo(serviceUuid) == 0) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().compareTo(notifyUuid) == 0) {
                            BleManager bleManager = BleManager.getInstance();
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                bleManager.notifyCallback = this.bleCallback;
                                // Passes BleManager's own gatt field rather than mGatt.
                                bleManager.enableNotification(bleManager.gatt, gattCharacteristic);
                            } else {
                                if (this.bleCallback == null) {
                                    continue;
                                }
                                bleManager.register(new NotifyRequest(bleManager, this.bleCallback));
                            }
                        } else if (gattCharacteristic.getUuid().compareTo(writeUuid) == 0) {
                            mCharacteristic = gattCharacteristic;
                            // Removing first keeps a single pending send even if the write
                            // characteristic matches more than once.
                            this.handler.removeCallbacks(this.sendPassword);
                            this.handler.postDelayed(this.sendPassword, 800L);
                        }
                    }
                }
            }
        }

    }

    /**
     * Reassembly state for the frame in progress; receivePack is null between frames.
     */
    private byte[] receivePack;
    private int receivePosition;
    private int receiveLength;
    private int receiveHeader;

    private int blueCode;
    private ReceivePack pack;

    /**
     * Reassembles notification chunks into one frame. A first chunk's header from bytes 0 and 1
     * must have 0x1000 in its top four bits, as the 16 that sendPackToWifiConfig writes in byte 0
     * gives (16*256 = 0x1000). Bit 0 then picks a one-byte length in byte 2 with payload from byte
     * 3, or a two-byte big-endian length in bytes 2-3 with payload from byte 4.
     */
    private void receivePack(byte[] data) {
        // A chunk of three bytes or fewer cannot start a frame and falls to the final else; a
        // chunk whose header does not match is also dropped, because data is cleared either way.
        if ((receivePack == null) && (data.length > 3)) {
            receiveHeader = data[0] * 256 + data[1];
            if ((receiveHeader & 0xf000) == 0x1000) {
                if ((receiveHeader & 0x0001) == 0) {
                    receiveLength = data[2] & 0x00ff;
                    receivePack = new byte[receiveLength];
                    int copyLength = Math.min(data.length - 3, receiveLength);
                    receivePosition = 0;
                    receivePosition += copyLength;
                    System.arraycopy(data, 3, receivePack, 0, copyLength);
                } else {
                    // Example: bytes 0x01 and 0x2C give (1 << 8) | 44 = 300.
                    receiveLength = ((data[2] & 0x00ff) << 8) | (data[3] & 0x00ff);
                    receivePack = new byte[receiveLength];
                    int copyLength = Math.min(data.length - 4, receiveLength);
                    receivePosition = 0;
                    receivePosition += copyLength;
                    System.arraycopy(data, 4, receivePack, 0, copyLength);
                }
            }
            // Bytes past the declared length in this first chunk are not carried over.
            data = null;
        } else if (receivePack != null) {
            // The chunk overruns the frame, so only the missing bytes are copied and the rest
            // stays in data for the recursive call. Example: with length 10, position 6 and a
            // 9-byte chunk, 4 bytes are copied and 5 are left over.
            if (receivePosition + data.length > receiveLength) {
                int needCopy = receiveLength - receivePosition;
                if (needCopy <= data.length) {
                    System.arraycopy(data, 0, receivePack, receivePosition, needCopy);
                    receivePosition += needCopy;
                    byte[] buf = new byte[data.length - needCopy];
                    System.arraycopy(data, needCopy, buf, 0, data.length - needCopy);
                    data = buf;
                }
            } else {
                System.arraycopy(data, 0, receivePack, receivePosition, data.length);
                receivePosition += data.length;
                data = null;
            }
        } else {
            data = null;
        }

        // Frame complete: parse it, then clear receivePack so the next chunk is read as a new
        // header.
        if ((receivePack != null) && (receiveLength <= receivePosition)) {
            packPro();
            receivePack = null;
        }

        // Leftover bytes are processed only after the finished frame is cleared, so they are
        // treated as the start of the next frame.
        if (data != null) {
            receivePack(data);
        }

    }

    /**
     * Decodes the frame as JSON into a ReceivePack and handles only cmd 3. Code 20000 reports
     * CONFIGURE_WIFI_SUCCESS and any other code CONFIGURE_WIFI_FAILURE; either one cancels the
     * configuration timeout. Other commands are ignored, and parse errors are printed and
     * swallowed, which leaves the timeout running.
     */
    private void packPro() {
        // new String uses the platform default charset, which is UTF-8 on Android.
        String result = new String(this.receivePack);

        try {
            Gson gson = new Gson();
            this.pack = gson.fromJson(result, new ReceivePackTypeToken().getType());
            if (this.pack != null) {

                switch (this.pack.getCmd()) {
                    case 3:
                        this.blueCode = this.pack.getValue().getCode();
                        if (this.blueCode != 20000) {
                            this.state = State.CONFIGURE_WIFI_FAILURE;
                        } else {
                            this.state = State.CONFIGURE_WIFI_SUCCESS;
                        }
                        this.handler.removeCallbacks(this.waitServiceBind);

                        this.blueStateChange();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Frames a JSON object for writing: byte 0 is 16, and byte 1 is 0 for a one-byte length or 1
     * for a two-byte big-endian length, followed by the payload. Example: a 300-byte payload gives
     * 1, 300/256 = 1 and 300%256 = 44, for 304 bytes in all. A 200-byte payload gives 0 and 200,
     * for 203 bytes.
     */
    private void sendPackToWifiConfig(JSONObject value) {
        if (value != null) {
            // The length written into the frame counts encoded bytes, not characters.
            byte[] data = value.toString().getBytes();
            byte[] src = null;
            if (data.length >= 256) {
                src = new byte[data.length + 4];
                src[1] = 1;
                src[2] = (byte) (data.length / 256);
                src[3] = (byte) (data.length % 256);
                System.arraycopy(data, 0, src, 4, data.length);
            } else {
                src = new byte[data.length + 3];
                src[1] = 0;
                src[2] = (byte) (data.length % 256);
                System.arraycopy(data, 0, src, 3, data.length);
            }


            src[0] = 16;
            this.setSendPack(src);
        }

    }

    /**
     * Key names come from string resources. userId is sent as the value under R.string.ud.
     */
    private void configWifi(String wifiName, String wifiPwd, int userId, long expire) {
        JSONObject configWifiJsonObject = null;

        JSONObject value;
        try {
            configWifiJsonObject = new JSONObject();
            // Two fixed entries go in the outer object, and the credentials go in a nested object
            // added last.
            configWifiJsonObject.put(context.getString(R.string.md), "1234");
            configWifiJsonObject.put(context.getString(R.string.cd), 1);

            value = new JSONObject();
            value.put(context.getString(R.string.sd), wifiName);
            value.put(context.getString(R.string.pd), wifiPwd);
            value.put(context.getString(R.string.ud), userId);
            value.put(context.getString(R.string.dd), expire);

            configWifiJsonObject.put(context.getString(R.string.ve), value);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while building leaves the object null, so no partial packet is sent.
            configWifiJsonObject = null;
        }

        if (configWifiJsonObject != null) {
            this.sendPackToWifiConfig(configWifiJsonObject);
        }
    }

    public int count = 0;
    /**
     * Configuration timeout whose first tick comes 1 s after configureNetwork. It reschedules
     * while count is below 20, so the 20th tick, about 20 s in, reports CONFIGURE_WIFI_TIMEOUT
     * unless packPro or stopScan has removed it.
     */
    private Runnable waitServiceBind = new Runnable() {
        @Override
        public void run() {
            count++;
            if (count < 20) {
                handler.postDelayed(waitServiceBind, 1000L);
            } else {
                state = State.CONFIGURE_WIFI_TIMEOUT;
                handler.removeCallbacks(waitServiceBind);
                blueStateChange();
            }

        }
    };


    /**
     * Forwards the state field, not a parameter; with no listener set, the change is lost.
     */
    private void blueStateChange() {
        if (this.bluetoothStateListener != null) {
            this.bluetoothStateListener.bluetoothStateCallback(state);
        }

    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public void setBluetoothStateListener(BluetoothStateListener listener) {
        this.bluetoothStateListener = listener;
    }

    /**
     * Outgoing frames; the head stays queued until its write is confirmed or abandoned.
     */
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque = new LinkedBlockingDeque<>();

    /**
     * True while a write is outstanding; new frames wait in the queue until sendCallback starts
     * them.
     */
    private boolean isSending = false;

    /**
     * Frames are queued only while there is a connection and a write characteristic; otherwise
     * they are discarded. A write starts here only when none is in flight.
     */
    private void setSendPack(byte[] byteArr) {
        if ((mCharacteristic != null) && (mGatt != null)) {

            linkedBlockingDeque.add(byteArr);

            if (!isSending) {
                byteArr = linkedBlockingDeque.peekFirst();

                if (byteArr != null) {
                    HexLogger.log(byteArr);
                    isSending = true;
                    BleManager.getInstance().write(mGatt, mCharacteristic, byteArr, sendCallback);
                }
            }
        }
    }

    /**
     * Completion handler for each write: on success it removes the head and starts the next frame.
     * On failure it retries the head, and sendErrorCount passes 3 on the fourth consecutive
     * failure, which drops that frame, so each frame gets at most four attempts.
     */
    public CharacteristicCallback sendCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(BluetoothGattCharacteristic characteristic) {
            isSending = false;
            linkedBlockingDeque.removeFirst();
            sendErrorCount = 0;

            byte[] byteArr = linkedBlockingDeque.peekFirst();
            // If the connection was lost in the meantime, the remaining frames stay queued and the
            // next setSendPack writes the old head first.
            if ((byteArr != null) && (mGatt != null) && (mCharacteristic != null)) {
                HexLogger.log(byteArr);
                isSending = true;
                BleManager.getInstance().write(mGatt, mCharacteristic, byteArr, sendCallback);
            }

        }

        @Override
        public void onFailure() {
            isSending = false;

            sendErrorCount++;

            if (sendErrorCount > 3) {
                sendErrorCount = 0;
                linkedBlockingDeque.removeFirst();
            }

            byte[] byteArr = linkedBlockingDeque.peekFirst();
            if ((byteArr != null) && (mGatt != null) && (mCharacteristic != null)) {
                HexLogger.log(byteArr);
                isSending = true;
                BleManager.getInstance().write(mGatt, mCharacteristic, byteArr, sendCallback);
            }
        }
    };

    private int sendErrorCount = 0;

    /**
     * Only one scan listener is kept; it receives the full device list on each new match.
     */
    public void setBluetoothScanResultListListener(BluetoothScanResultList listener) {
        this.bluetoothScanResultListListener = listener;
    }
}
