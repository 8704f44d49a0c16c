/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public final class ExtraCodecs {
    /** Ids and values one to one, filled while the game loads. */
    public static final class LateBoundIdMapper<I, V> {
        private final Map<I, V> byId = new HashMap<>();
        private final Map<V, I> idOf = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (byId.containsKey(id) || idOf.containsKey(value)) throw new IllegalArgumentException("Duplicate id mapping " + id);
            byId.put(id, value);
            idOf.put(value, id);
            return this;
        }
    }

    private ExtraCodecs() {}
}
