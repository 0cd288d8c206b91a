/*
 * Checks the Wi-Fi set-up job: the packet that native writes after ble_configureNetwork, and how
 * framed replies, notified back in chunks, end in CONFIGURE_WIFI states. Each frame is 0x10, a
 * length-size flag, then a one- or two-byte payload length and the JSON payload, as
 * SleepDevice.wifiReply builds it. configure connects once per test and keeps the device in a
 * field.
 */
package com.renronor.dreammoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WifiSetupTest extends AppHarness {
    private SleepDevice device;

    /** Connects, asks for the Wi-Fi set-up and lets its packet go out. */
    private void configure(String ssid) {
        // The field is reused, so a second configure does not connect again, and a test can
        // connect first to change the gatt before configuring.
        if (device == null) {
            device = connectedDevice();
        }
        call("ble_configureNetwork", Map.of("ssid", ssid, "pwd", "secret", "userID", 42));
        // The 800 ms count toward the reply timeout: 800 + 19 199 leaves the job waiting, and one
        // more millisecond, 20 000 in all, times it out.
        idle(800);
    }

    private String lastState() {
        return (String) states().get(states().size() - 1);
    }

    @Test
    public void packetCarriesTheCredentialsAndTheReplyInTwoNotificationsSucceeds() throws Exception {
        configure("home");
        assertEquals("CONFIGURE_WIFI_PROCESS", lastState());
        byte[] packet = device.written();
        // A payload under 256 bytes gives the flag 0 and a one-byte length equal to packet.length
        // minus the three header bytes.
        assertEquals(List.of((byte) 0x10, (byte) 0, (byte) (packet.length - 3)),
                List.of(packet[0], packet[1], packet[2]));
        // The payload starts after the three header bytes; ve carries the ssid as sd, the password
        // as pd, the user as ud and dd.
        JSONObject value = new JSONObject(new String(packet, 3, packet.length - 3, StandardCharsets.UTF_8)).getJSONObject("ve");
        assertEquals("home secret 42 0", value.getString("sd") + " " + value.getString("pd") + " "
                + value.getInt("ud") + " " + value.getLong("dd"));

        byte[] reply = SleepDevice.wifiReply(20000, 0);
        // The reply is split after byte 10 into two notifications, which must be joined into one
        // frame.
        device.send(Arrays.copyOf(reply, 10), Arrays.copyOfRange(reply, 10, reply.length));
        // Indexes 0 to 3 hold the scan and connect states; 30 seconds later nothing follows
        // CONFIGURE_WIFI_SUCCESS, so success ends the reply timer.
        idle(30_000);
        assertEquals(List.of("CONFIGURE_WIFI_PROCESS", "CONFIGURE_WIFI_SUCCESS"), states().subList(4, states().size()));
    }

    @Test
    public void anotherCodeFails() {
        configure("home");
        // Code 40001, unlike 20000, ends in CONFIGURE_WIFI_FAILURE.
        device.send(SleepDevice.wifiReply(40001, 0));
        idle(0);
        assertEquals("CONFIGURE_WIFI_FAILURE", lastState());
    }

    @Test
    public void noReplyTimesOutAfter20Seconds() {
        configure("home");
        idle(19_199);
        assertEquals("CONFIGURE_WIFI_PROCESS", lastState());
        idle(1);
        assertEquals("CONFIGURE_WIFI_TIMEOUT", lastState());
    }

    @Test
    public void replyOf256BytesOrMoreTakesTwoLengthBytesAndMayStartWithAHeaderOnlyChunk() {
        configure("home");
        // Padding to 300 bytes makes the payload at least 256 bytes long, so the header grows to
        // four bytes, with flag 1 and a two-byte length.
        byte[] reply = SleepDevice.wifiReply(20000, 300);
        assertEquals(0x01, reply[1]);
        // The first notification is the four-byte header alone; the payload follows in chunks of
        // 20 bytes.
        device.send(Arrays.copyOf(reply, 4));
        for (int at = 4; at < reply.length; at += 20) {
            device.send(Arrays.copyOfRange(reply, at, Math.min(at + 20, reply.length)));
        }
        idle(0);
        assertEquals("CONFIGURE_WIFI_SUCCESS", lastState());
    }

    @Test
    public void notificationEndingOneFrameAndHoldingTheNextGivesBoth() {
        configure("home");
        byte[] failure = SleepDevice.wifiReply(40001, 0);
        byte[] success = SleepDevice.wifiReply(20000, 0);
        // The second notification holds the failure reply from byte 8 on, followed by the whole
        // success reply; both frames must be read, in order.
        byte[] tail = Arrays.copyOf(Arrays.copyOfRange(failure, 8, failure.length), failure.length - 8 + success.length);
        System.arraycopy(success, 0, tail, failure.length - 8, success.length);
        device.send(Arrays.copyOf(failure, 8), tail);
        idle(0);
        assertEquals(List.of("CONFIGURE_WIFI_FAILURE", "CONFIGURE_WIFI_SUCCESS"), states().subList(5, states().size()));
    }

    @Test
    public void shortOrForeignChunksAreDroppedWhileIdle() {
        configure("home");
        // The first chunk is a bare header that announces 5 bytes which never come; the second
        // starts with 0x20 instead of 0x10. Neither may leave bytes behind that would swallow the
        // real reply that follows.
        device.send(new byte[] {0x10, 0, 5}, new byte[] {0x20, 0, 3, '{', '}', ' '});
        idle(0);
        assertEquals("CONFIGURE_WIFI_PROCESS", lastState());
        device.send(SleepDevice.wifiReply(20000, 0));
        idle(0);
        assertEquals("CONFIGURE_WIFI_SUCCESS", lastState());
    }

    @Test
    public void failedWriteIsRetriedThreeTimesThenDroppedForTheNextPacket() {
        device = connectedDevice();
        // With the write result 257 each write fails; four BLE log lines mean the first attempt
        // plus three retries, all within configure's 800 ms.
        shadowOf(device.gatt()).setWriteCharacteristicResult(257);
        configure("first");
        assertEquals(4, ShadowLog.getLogsForTag("BLE").size());
        shadowOf(device.gatt()).setWriteCharacteristicResult(0);
        configure("next");
        String written = new String(device.written(), StandardCharsets.UTF_8);
        // The next packet holds only "next", so the failed packet was dropped rather than sent
        // ahead of it.
        assertEquals(List.of(true, false), List.of(written.contains("next"), written.contains("first")));
    }
}
