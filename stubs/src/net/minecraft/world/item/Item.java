/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class Item implements net.minecraft.world.level.ItemLike {
    /** Items placed as blocks, filled by BlockItem. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final Item craftingRemainingItem;
    private final Map<net.minecraft.core.component.DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.components = Map.copyOf(properties.components);
    }

    /** What stays in the grid after this item is crafted with, or null. */
    public ItemStackTemplate getCraftingRemainder() { return craftingRemainingItem == null ? null : new ItemStackTemplate(craftingRemainingItem, 1); }

    /** The components every stack of the item has unless it sets its own. */
    public Map<net.minecraft.core.component.DataComponentType<?>, Object> components() { return components; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    @Override public Item asItem() { return this; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        int maxStackSize = 64;

        Item craftingRemainingItem;
        final Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }
        public <T> Properties component(net.minecraft.core.component.DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties setId(net.minecraft.resources.ResourceKey<Item> id) { return this; }
    }
}
