/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Slot work for containers that keep their stacks in a list. */
public final class ContainerHelper {
    /** Takes up to count from the slot; a slot left with none holds the empty stack. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int count) {
        ItemStack taken = items.get(slot).split(count);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    /** Takes the slot's whole stack, leaving it empty. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) { return items.set(slot, ItemStack.EMPTY); }

    private ContainerHelper() {}
}
