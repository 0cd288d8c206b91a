package e;

import android.util.Log;

/**
 * Logs the bytes sent to and received from the device.
 */
public final class HexLogger {
    private HexLogger() {
    }

    public static void log(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X ", b));
        }
        Log.d("BLE", hex.toString().trim());
    }
}
