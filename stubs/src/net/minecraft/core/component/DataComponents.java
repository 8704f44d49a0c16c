/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class DataComponents {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<String> CUSTOM_NAME = register("custom_name");

    private static <T> DataComponentType<T> register(String path) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(path));
        BY_ID.put(type.id(), type);
        return type;
    }

    public static DataComponentType<?> byId(Identifier id) { return BY_ID.get(id); }

    private DataComponents() {}
}
