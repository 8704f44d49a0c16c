/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An enchantment: the items it goes on, how often and at what power it is drawn, and what it excludes. */
public record Enchantment(EnchantmentDefinition definition, HolderSet<Enchantment> exclusiveSet) {
    public boolean canEnchant(ItemStack stack) {
        return definition.supportedItems().contains(BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem()));
    }

    public int getAnvilCost() { return definition.anvilCost(); }
    public int getMaxLevel() { return definition.maxLevel(); }
    public int getMinCost(int level) { return definition.minCost().calculate(level); }
    public int getMaxCost(int level) { return definition.maxCost().calculate(level); }

    /** Two different enchantments that neither excludes. */
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        return !first.equals(second) && !first.value().exclusiveSet().contains(second)
                && !second.value().exclusiveSet().contains(first);
    }

    public record EnchantmentDefinition(HolderSet<Item> supportedItems, int weight, int maxLevel,
            Cost minCost, Cost maxCost, int anvilCost) {
    }

    /** A power cost growing by a fixed step per level above the first. */
    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }
}
