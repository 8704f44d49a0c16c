/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** The components a stack holds beyond its item's defaults. */
public record DataComponentPatch(Map<DataComponentType<?>, Object> values) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public boolean isEmpty() { return values.isEmpty(); }

    /** The stand-in's codec: values that are strings, numbers, booleans or tags, by component id. */
    public CompoundTag save() {
        CompoundTag saved = new CompoundTag();
        values.forEach((type, raw) -> {
            String key = type.id().toString();
            @SuppressWarnings("unchecked") Object value = ((DataComponentType<Object>) type).write().apply(raw);
            if (value instanceof Tag nested) saved.put(key, nested.copy());
            else if (value instanceof String text) saved.putString(key, text);
            else if (value instanceof Integer number) saved.putInt(key, number);
            else if (value instanceof Long number) saved.putLong(key, number);
            else if (value instanceof Boolean flag) saved.putBoolean(key, flag);
        });
        return saved;
    }

    /** Reads what save wrote; unknown component ids are dropped. */
    public static DataComponentPatch load(CompoundTag saved) {
        Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
        for (String key : saved.keySet()) {
            DataComponentType<?> type = DataComponents.byId(Identifier.parse(key));
            Object value = saved.getRaw(key);
            if (type != null) values.put(type, type.read().apply(value instanceof Tag nested ? nested.copy() : value));
        }
        return values.isEmpty() ? EMPTY : new DataComponentPatch(Map.copyOf(values));
    }
}
