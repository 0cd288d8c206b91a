package com.renronor.dreammoon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.renronor.mylibrary.utils.BluetoothTools;
import com.renronor.mylibrary2.R;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts MainActivity as Android does, in a fresh process, and plays the Dart side of its channel.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    DartExecutor dart;

    @Before
    public void launch() throws ReflectiveOperationException {
        // The BLE singletons live as long as the process; each test starts a new one.
        for (Class<?> singleton : new Class<?>[] {BluetoothTools.class, a.BleManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The Dart side asks the user for it before scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    Object call(String method, Object arguments) {
        return dart.invokeMethod("zhimeng_nativeChannel", method, arguments);
    }

    /** The arguments of each message native sent to Dart under method, in order. */
    List<Object> sent(String method) {
        return dart.invokedByNative().stream()
                .filter(call -> call.method.equals(method)).map(call -> call.arguments).collect(Collectors.toList());
    }

    List<Object> states() {
        return sent("ble_stateChanged");
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A device advertising the app's service, found by a scan. */
    SleepDevice foundDevice() {
        SleepDevice device = new SleepDevice("00:11:22:33:44:55", "ZzzMoon-A", SleepDevice.uuid(R.string.ws));
        call("ble_startScan", null);
        device.advertise();
        return device;
    }

    /** A found device, connected. */
    SleepDevice connectedDevice() {
        SleepDevice device = foundDevice();
        call("ble_connect", 0);
        device.accept();
        idle(0);
        return device;
    }
}
