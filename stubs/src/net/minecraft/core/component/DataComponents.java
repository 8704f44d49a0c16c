/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.armortrim.ArmorTrim;

public final class DataComponents {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<String> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ArmorTrim> TRIM = register("trim");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Enchantable> ENCHANTABLE = register("enchantable");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Repairable> REPAIRABLE = register("repairable");

    private static <T> DataComponentType<T> register(String path) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(path));
        BY_ID.put(type.id(), type);
        return type;
    }

    public static DataComponentType<?> byId(Identifier id) { return BY_ID.get(id); }

    private DataComponents() {}
}
