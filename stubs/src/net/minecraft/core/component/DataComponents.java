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
    /**
     * Only the name's plain text is saved, so styling is lost on a round trip, unlike the game's
     * codec, which keeps the whole text component.
     */
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = register(new DataComponentType<>(
            Identifier.withDefaultNamespace("custom_name"), net.minecraft.network.chat.Component::getString, text -> net.minecraft.network.chat.Component.literal((String) text)));
    /**
     * The default writer passes a trim or enchantments value through as it is, and
     * DataComponentPatch.save skips such values; the game saves these components.
     */
    public static final DataComponentType<ArmorTrim> TRIM = register("trim");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Enchantable> ENCHANTABLE = register("enchantable");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Repairable> REPAIRABLE = register("repairable");

    /** A potion's contents are saved as its potion's id (its further effects are not). */
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = register(new DataComponentType<>(
            Identifier.withDefaultNamespace("potion_contents"),
            contents -> contents.potion().map(potion -> net.minecraft.core.registries.BuiltInRegistries.POTION.getKey(potion.value()).toString()).orElse(""),
            id -> new net.minecraft.world.item.alchemy.PotionContents(net.minecraft.core.registries.BuiltInRegistries.POTION
                    .getOptional(Identifier.parse((String) id)).<net.minecraft.core.Holder<net.minecraft.world.item.alchemy.Potion>>map(net.minecraft.core.registries.BuiltInRegistries.POTION::wrapAsHolder), java.util.Optional.empty(), java.util.List.of(), java.util.Optional.empty())));
    /** Brewing charges one item of it gives a brewing stand. */
    public static final DataComponentType<Integer> BREWING_FUEL = register("brewing_fuel");

    private static <T> DataComponentType<T> register(String path) {
        return register(new DataComponentType<>(Identifier.withDefaultNamespace(path)));
    }

    private static <T> DataComponentType<T> register(DataComponentType<T> type) {
        BY_ID.put(type.id(), type);
        return type;
    }

    public static DataComponentType<?> byId(Identifier id) { return BY_ID.get(id); }

    private DataComponents() {}
}
