package a;

import c.CharacteristicCallback;

/**
 * Hands BleManager the callback of a characteristic that can't notify, through BleManager.register.
 */
public class NotifyRequest {
    final BleManager manager;
    final CharacteristicCallback callback;

    public NotifyRequest(BleManager manager, CharacteristicCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }
}
