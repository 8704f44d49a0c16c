/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The materials that repair an item in an anvil. */
public record Repairable(HolderSet<Item> items) {
    public boolean isValidRepairItem(ItemStack material) {
        return items.contains(BuiltInRegistries.ITEM.wrapAsHolder(material.getItem()));
    }
}
