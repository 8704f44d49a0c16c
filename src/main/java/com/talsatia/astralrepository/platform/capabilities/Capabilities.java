package com.talsatia.astralrepository.platform.capabilities;

import com.talsatia.astralrepository.platform.energy.IEnergyStorage;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.util.function.Function;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Fabric-backed stand-in for NeoForge's block capabilities.
 * Fabric uses a block API lookup plus its own storage type, so this shim folds both into one call,
 * wrapping the storage found in FabricTransfer's handlers.
 */
public final class Capabilities {

    public static final class ItemHandler {
        /**
         * The Direction context type lets find pass the side straight through to Fabric.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                new BlockCapability<>(ItemStorage.SIDED, FabricTransfer.ItemHandler::new);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                new BlockCapability<>(FluidStorage.SIDED, FabricTransfer.FluidHandler::new);
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                new BlockCapability<>(team.reborn.energy.api.EnergyStorage.SIDED, FabricTransfer.EnergyHandler::new);
    }

    /**
     * Looks up a capability on the block at {@code pos}. Returns {@code null} if the
     * position is not loaded, or no storage is present.
     */
    public static <T, C> T find(Level level, BlockCapability<T, C> capability, BlockPos pos, C context) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity tile = level.getBlockEntity(pos);
        // Only a Direction context selects a side; any other context type, or null, queries the
        // capability with a null side.
        Direction side = context instanceof Direction d ? d : null;
        // A storage Fabric does not find becomes null, so callers must null-check the result rather than
        // test presence.
        return capability.find(level, pos, tile, side);
    }

    /**
     * Fabric-backed stand-in for NeoForge's BlockCapability.
     * Wraps a Fabric block lookup and the handler that wraps what it finds; {@code C} is the type of the lookup context.
     */
    public static final class BlockCapability<T, C> {
        private final Finder<T> finder;

        <S> BlockCapability(BlockApiLookup<S, Direction> lookup, Function<S, T> wrap) {
            this.finder = (level, pos, tile, side) -> {
                S storage = lookup.find(level, pos, level.getBlockState(pos), tile, side);
                return storage == null ? null : wrap.apply(storage);
            };
        }

        T find(Level level, BlockPos pos, BlockEntity tile, Direction side) {
            return finder.find(level, pos, tile, side);
        }

        private interface Finder<T> {
            T find(Level level, BlockPos pos, BlockEntity tile, Direction side);
        }
    }
}
