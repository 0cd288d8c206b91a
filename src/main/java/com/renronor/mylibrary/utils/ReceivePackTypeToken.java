/*
 * Captures the ReceivePack type so Gson can parse replies in packPro.
 */
package com.renronor.mylibrary.utils;

import com.renronor.mylibrary.ble.baseble.model.ReceivePack;
import com.google.gson.reflect.TypeToken;

public final class ReceivePackTypeToken extends TypeToken<ReceivePack> {
}
