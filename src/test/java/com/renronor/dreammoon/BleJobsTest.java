/*
 * Checks the scan and connect jobs that Dart starts over the native channel. Each test drives
 * SleepDevice advertisements and connections and advances the main looper's clock. It then reads
 * the ble_stateChanged and ble_deviceList messages that native sent back.
 */
package com.renronor.dreammoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renronor.mylibrary2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleJobsTest extends AppHarness {
    @Test
    public void scanListsEachAdvertisingDeviceOnceInFirstSeenOrder() {
        // Only devices advertising the R.string.ws service count; other advertises a random UUID
        // and must never be listed.
        SleepDevice first = new SleepDevice("00:00:00:00:00:0B", "ZzzMoon-B", SleepDevice.uuid(R.string.ws));
        SleepDevice other = new SleepDevice("00:00:00:00:00:0C", "Headphones", UUID.randomUUID());
        SleepDevice second = new SleepDevice("00:00:00:00:00:0A", "ZzzMoon-A", SleepDevice.uuid(R.string.ws));
        call("ble_startScan", null);
        first.advertise();
        other.advertise();
        second.advertise();
        // A repeat advertisement from an already listed device adds no list and no state.
        first.advertise();

        List<Object> lists = sent("ble_deviceList");
        // One ble_deviceList per newly found matching device: B, then A, gives two lists, the
        // second holding both.
        assertEquals(2, lists.size());
        assertEquals(Map.of("count", 2, "deviceList", List.of(
                Map.of("name", "ZzzMoon-B", "mac", "00:00:00:00:00:0B"),
                Map.of("name", "ZzzMoon-A", "mac", "00:00:00:00:00:0A"))), lists.get(1));
        assertEquals(List.of("SCAN_START", "SCAN_SUCCESS", "SCAN_SUCCESS"), states());
    }

    @Test
    public void scanWithoutTheConnectPermissionListsThePlaceholderName() {
        // SleepDevice throws on the name without this permission, so the list must carry the
        // placeholder instead of "ZzzMoon-A".
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        foundDevice();
        assertEquals(Map.of("count", 1, "deviceList", List.of(Map.of("name", "ZzzMoon-Z10", "mac", "00:11:22:33:44:55"))),
                sent("ble_deviceList").get(0));
    }

    @Test
    public void scanWithNothingToFindTimesOutAfter61Seconds() {
        call("ble_startScan", null);
        // After 60 seconds there is SCAN_START plus one SCAN_PROCESS per second, 1 + 60 = 61
        // entries; at 61 seconds the next entry, index 61, is SCAN_TIMEOUT.
        idle(60_000);
        assertEquals(60, Collections.frequency(states(), "SCAN_PROCESS"));
        assertEquals(61, states().size());
        idle(1000);
        assertEquals("SCAN_TIMEOUT", states().get(61));
    }

    @Test
    public void connectSucceedsThenReportsTheDroppedLink() {
        SleepDevice device = connectedDevice();
        // Indexes 0 and 1 hold SCAN_START and SCAN_SUCCESS from foundDevice, so the connect states
        // start at index 2.
        assertEquals(List.of("CONNECT_PROCESS", "CONNECT_SUCCESS"), states().subList(2, 4));
        device.drop();
        // BleManager posts the disconnection to the main looper; since the state was
        // CONNECT_SUCCESS it reports a dropped link, which shows as DISCONNECT.
        idle(10_000);
        assertEquals(List.of("CONNECT_PROCESS", "CONNECT_SUCCESS", "DISCONNECT"), states().subList(2, 5));
    }

    @Test
    public void connectTimesOutAfter10SecondsWhenTheDeviceNeverAnswers() {
        foundDevice();
        call("ble_connect", 0);
        // The device never accepts, so at 9 999 ms only CONNECT_PROCESS has been added, and
        // CONNECT_TIMEOUT arrives at exactly 10 000 ms.
        idle(9_999);
        assertEquals(List.of("SCAN_START", "SCAN_SUCCESS", "CONNECT_PROCESS"), states());
        idle(1);
        assertEquals("CONNECT_TIMEOUT", states().get(3));
    }

    @Test
    public void connectWithANonIntArgumentStartsNothing() {
        foundDevice();
        // A string index still gets the fixed reply, but no connect starts, not even after 20
        // seconds.
        assertEquals("是安卓回调结果啦~", call("ble_connect", "0"));
        idle(20_000);
        assertEquals(List.of("SCAN_START", "SCAN_SUCCESS"), states());
    }

    @Test
    public void stopWhileConnectedDisconnectsAndEndsTheScanTimers() {
        connectedDevice();
        call("ble_startScan", null);
        call("ble_stopScan", null);
        // 70 seconds outlasts the 61-second scan timeout, yet neither SCAN_PROCESS nor
        // SCAN_TIMEOUT follows, so stopping ended the scan timers and disconnected.
        idle(70_000);
        assertEquals(List.of("CONNECT_SUCCESS", "SCAN_START", "DISCONNECT"), states().subList(3, states().size()));
    }
}
