package com.talsatia.astralrepository.port;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

/** Fuel members whose shape differs between game versions. */
public final class FuelCompat {
    private FuelCompat() {
    }

    /**
     * Ticks the stack burns for in a furnace of the recipe type at the position, 0 for no fuel. The
     * level's fuel values answer; they are the same for every furnace type and position.
     */
    public static int burnTicks(ItemStack stack, ServerLevel level, BlockPos pos, RecipeType<?> type) {
        return stack.isEmpty() ? 0 : level.fuelValues().burnDuration(stack);
    }
}
