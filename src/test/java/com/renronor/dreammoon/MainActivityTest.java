/*
 * Checks that MainActivity answers unknown channel methods and that it passes a tapped
 * notification on to Dart.
 */
package com.renronor.dreammoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class MainActivityTest extends AppHarness {
    @Test
    public void startsAndAnswersEveryCallWithoutNotifying() {
        // Unknown methods, with or without the ble_ prefix, get the same fixed reply.
        assertEquals("是安卓回调结果啦~", call("noSuchMethod", null));
        assertEquals("是安卓回调结果啦~", call("ble_noSuchMethod", null));
        // Two seconds of looper time with nothing sent shows that no unknown call started a timer.
        idle(2000);
        assertTrue(dart.invokedByNative().isEmpty());
    }

    @Test
    public void tappedNotificationReachesDartAfterOneSecond() {
        // PopupNotifyClick reads these extras; extraMap keeps its key order, so it prints as
        // {page=report, day=17}.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("title", "Sleep report")
                .putExtra("summary", "Your night is ready")
                .putExtra("extraMap", "{\"page\":\"report\",\"day\":\"17\"}");
        dart = Robolectric.buildActivity(MainActivity.class, tapped).create().get().getFlutterEngine().getDartExecutor();
        // The message is held back until exactly 1 000 ms: none at 999, one at 1 000.
        idle(999);
        assertTrue(sent("push_onSysNoticeOpened").isEmpty());
        idle(1);
        assertEquals(List.of("Receive notification, title: Sleep report, content: Your night is ready, extraMap: {page=report, day=17}"),
                sent("push_onSysNoticeOpened"));
    }
}
