package com.renronor.dreammoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppHarness {
    @Test
    public void startsAndAnswersEveryCallWithoutNotifying() {
        assertEquals("是安卓回调结果啦~", call("noSuchMethod", null));
        assertEquals("是安卓回调结果啦~", call("ble_noSuchMethod", null));
        idle(2000);
        assertTrue(dart.invokedByNative().isEmpty());
    }
}
