/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The vanilla enchantments the stand-in ships. Enchantments are data in the game; here REGISTRY is the
 * world's enchantment registry, filled with these when the class loads.
 */
public final class Enchantments {
    public static final MappedRegistry<Enchantment> REGISTRY = new MappedRegistry<>(Registries.ENCHANTMENT, null);
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> SMITE = key("smite");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> MENDING = key("mending");

    static {
        // Every enchantment here goes only on a diamond sword, unlike the game, where these also
        // go on other swords, axes and further items.
        HolderSet<Item> swords = HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.DIAMOND_SWORD));
        TagKey<Enchantment> damage = TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("exclusive_set/damage"));
        HolderSet<Enchantment> damageSet = REGISTRY.getOrCreateTag(damage);
        Enchantment sharpness = register(SHARPNESS, new Enchantment(new Enchantment.EnchantmentDefinition(swords, 10, 5,
                new Enchantment.Cost(1, 11), new Enchantment.Cost(21, 11), 1), damageSet));
        Enchantment smite = register(SMITE, new Enchantment(new Enchantment.EnchantmentDefinition(swords, 5, 5,
                new Enchantment.Cost(5, 8), new Enchantment.Cost(25, 8), 2), damageSet));
        register(UNBREAKING, new Enchantment(new Enchantment.EnchantmentDefinition(swords, 5, 3,
                new Enchantment.Cost(5, 8), new Enchantment.Cost(55, 8), 2), HolderSet.direct()));
        Enchantment mending = register(MENDING, new Enchantment(new Enchantment.EnchantmentDefinition(swords, 2, 1,
                new Enchantment.Cost(25, 25), new Enchantment.Cost(75, 25), 4), HolderSet.direct()));
        REGISTRY.bindTag(damage, List.of(sharpness, smite));
        REGISTRY.bindTag(EnchantmentTags.TREASURE, List.of(mending));
    }

    private static ResourceKey<Enchantment> key(String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(path));
    }

    private static Enchantment register(ResourceKey<Enchantment> key, Enchantment enchantment) {
        return REGISTRY.add(key.location(), enchantment);
    }

    private Enchantments() {}
}
