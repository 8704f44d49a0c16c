/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core.component;

import java.util.Map;

/** The components a stack holds beyond its item's defaults. */
public record DataComponentPatch(Map<DataComponentType<?>, Object> values) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public boolean isEmpty() { return values.isEmpty(); }
}
