/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots, as a chest has. */
public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to count from the slot. */
    ItemStack removeItem(int slot, int count);

    /** Takes the slot's whole stack, without marking the container changed. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() { return 64; }

    /** Whether the stack may go into the slot; any may by default. */
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    void setChanged();

    /** Whether the player may still use the container. */
    boolean stillValid(Player player);

    /** Empties every slot. */
    void clearContent();
}
