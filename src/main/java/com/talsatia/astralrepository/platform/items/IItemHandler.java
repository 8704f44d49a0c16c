package com.talsatia.astralrepository.platform.items;

import net.minecraft.world.item.ItemStack;

/** Item slots, in the shape NeoForge gives them. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns the part of the stack that was not inserted. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was extracted. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
