package a;

import c.CharacteristicCallback;

/**
 * Hands a_2 the callback of a characteristic that can't notify, through a_2.a(NotifyRequest).
 */
public class NotifyRequest {
    final a_2 manager;
    final CharacteristicCallback callback;

    public NotifyRequest(a_2 manager, CharacteristicCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }
}
