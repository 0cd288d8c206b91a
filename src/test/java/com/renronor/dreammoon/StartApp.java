package com.renronor.dreammoon;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Starts the app under Robolectric, plays its Dart side and a sleep device, and walks through
 * scan, connect and Wi-Fi set-up, printing every reply and every message native sends to Dart.
 * The README's start command runs it; the test command does not.
 */
public class StartApp extends AppHarness {
    private int printed;

    @Test
    public void run() {
        SleepDevice device = foundDevice();
        show();
        call("ble_connect", 0);
        device.accept();
        show();
        call("ble_configureNetwork", Map.of("ssid", "home", "pwd", "secret", "userID", 1));
        show();
        byte[] packet = device.written();
        System.out.println("device got: " + new String(packet, 3, packet.length - 3, StandardCharsets.UTF_8));
        device.send(SleepDevice.wifiReply(20000, 0));
        show();
    }

    @Override
    Object call(String method, Object arguments) {
        System.out.println("Dart -> native: " + method + " " + arguments);
        Object reply = super.call(method, arguments);
        System.out.println("  reply: " + reply);
        return reply;
    }

    /** Lets a second pass, then prints what native sent to Dart since the last time. */
    private void show() {
        idle(1000);
        for (MethodCall call : dart.invokedByNative().subList(printed, dart.invokedByNative().size())) {
            System.out.println("native -> Dart: " + call.method + " " + call.arguments);
        }
        printed = dart.invokedByNative().size();
    }
}
