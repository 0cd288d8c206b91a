package a;

import c.CharacteristicCallback;

/**
 * Hands a_2 the callback of a characteristic that can't notify, through a_2.a(b_2).
 */
public class b_2 {
    final a_2 a;
    final CharacteristicCallback b;

    public b_2(a_2 manager, CharacteristicCallback callback) {
        this.a = manager;
        this.b = callback;
    }
}
