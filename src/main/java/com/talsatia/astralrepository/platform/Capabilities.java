package com.talsatia.astralrepository.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Forge-compatible stand-in for NeoForge's block capabilities.
 * Forge uses a capability token plus a {@code LazyOptional<T>} result, so this shim folds both into one call.
 */
public final class Capabilities {

    public static final class ItemHandler {
        /**
         * The Direction context type lets get pass the side straight through to Forge.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                new BlockCapability<>(ForgeCapabilities.ITEM_HANDLER);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                new BlockCapability<>(ForgeCapabilities.FLUID_HANDLER);
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                new BlockCapability<>(ForgeCapabilities.ENERGY);
    }

    /**
     * Looks up a capability on the block entity at {@code pos}. Returns {@code null} if the
     * position is not loaded, there is no block entity, or no capability is present.
     */
    public static <T, C> T get(Level level, BlockCapability<T, C> capability, BlockPos pos, C context) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity tile = level.getBlockEntity(pos);
        if (tile == null) {
            return null;
        }
        // Only a Direction context selects a side; any other context type, or null, queries the
        // capability with a null side.
        Direction side = context instanceof Direction d ? d : null;
        // An empty LazyOptional becomes null, so callers must null-check the result rather than
        // test presence.
        return tile.getCapability(capability.capability(), side).orElse(null);
    }
}
