/*
 * Gives an item stack's capacity cost from StacksNotSlotsCapacity, either passed through ceil(1L)
 * as a whole long or as its exact fraction.
 */
package com.talsatia.astralrepository.compat;

import net.minecraft.world.item.ItemStack;

public final class CapacityCosts {
    private CapacityCosts() {}

    public static long unitCost(ItemStack stack) {
        return StacksNotSlotsCapacity.unitCost(stack).ceil(1L);
    }

    public static StacksNotSlotsCapacity.Fraction exactCost(ItemStack stack) {
        return StacksNotSlotsCapacity.unitCost(stack);
    }
}
