/*
 * Bluetooth scan, connect and Wi-Fi configuration states, each with a fixed integer code from 0 to
 * 12 in declaration order.
 */
package com.renronor.mylibrary.ble.baseble.common;

/**
 * 蓝牙状态枚举
 *
 */
public enum State {
    SCAN_START(0),
    SCAN_PROCESS(1),
    SCAN_SUCCESS(2),
    SCAN_TIMEOUT(3),
    CONNECT_PROCESS(4),
    CONNECT_SUCCESS(5),
    CONNECT_FAILURE(6),
    CONNECT_TIMEOUT(7),
    DISCONNECT(8),
    CONFIGURE_WIFI_PROCESS(9),
    CONFIGURE_WIFI_SUCCESS(10),
    CONFIGURE_WIFI_FAILURE(11),
    CONFIGURE_WIFI_TIMEOUT(12);
    // 枚举的构造方法
    private State(int code) {
        this.code = code;
    }

    private int code;

    // 读取枚举项中的value值
    public int getCode() {
        return code;
    }
}
