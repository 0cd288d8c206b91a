package com.renronor.dreammoon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.renronor.mylibrary2.R;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the app under Robolectric, plays its Dart side and a sleep device, and walks through
 * scan, connect and Wi-Fi set-up, printing every reply and every message native sends to Dart.
 * The README's start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private DartExecutor dart;
    private int printed;

    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        SleepDevice device = new SleepDevice("00:11:22:33:44:55", "ZzzMoon-A", SleepDevice.uuid(R.string.ws));

        call("ble_startScan", null);
        device.advertise();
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

    private void call(String method, Object arguments) {
        System.out.println("Dart -> native: " + method + " " + arguments);
        System.out.println("  reply: " + dart.invokeMethod("zhimeng_nativeChannel", method, arguments));
    }

    /** Lets a second pass, then prints what native sent to Dart since the last time. */
    private void show() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (MethodCall call : dart.invokedByNative().subList(printed, dart.invokedByNative().size())) {
            System.out.println("native -> Dart: " + call.method + " " + call.arguments);
        }
        printed = dart.invokedByNative().size();
    }
}
