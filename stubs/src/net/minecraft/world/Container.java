/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots, as a chest has. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() { return 64; }

    /** Takes up to count from the slot. */
    default ItemStack removeItem(int slot, int count) {
        ItemStack taken = getItem(slot).split(count);
        if (getItem(slot).isEmpty()) setItem(slot, ItemStack.EMPTY);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    /** Whether the stack may go into the slot; any may by default. */
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    void setChanged();
}
