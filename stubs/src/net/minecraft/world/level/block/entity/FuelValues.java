/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.entity;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** How long each fuel item burns in a furnace, in ticks. */
public final class FuelValues {
    public static final FuelValues VANILLA = new FuelValues(Map.of(Items.COAL, 1600, Items.CHARCOAL, 1600,
            Items.OAK_LOG, 300, Items.OAK_PLANKS, 300, Items.STICK, 100));

    private final Map<Item, Integer> values;

    private FuelValues(Map<Item, Integer> values) { this.values = values; }

    public int burnDuration(ItemStack stack) { return values.getOrDefault(stack.getItem(), 0); }
}
