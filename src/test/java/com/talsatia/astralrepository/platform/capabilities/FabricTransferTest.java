/*
 * Checks that Capabilities.find and FabricTransfer present Fabric transfer storages through the
 * platform's item, fluid and energy handler interfaces. Every handler call carries a simulate flag
 * or FluidAction, and the simulating form must report what would move while leaving the storage as
 * it was. The tests cover chest slots, lookups at missing or unloaded positions, a single-variant
 * storage without slots, fluid amounts kept in droplets but moved in whole millibuckets, and
 * energy transfer.
 */
package com.talsatia.astralrepository.platform.capabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.platform.energy.IEnergyStorage;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler.FluidAction;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import example.Host;
import example.ResourceRuns;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleVariantStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class FabricTransferTest {
    private final ServerLevel level = Host.startServer().overworld();
    private final BlockPos pos = new BlockPos(3, 70, 3);

    @Test
    void chestSlotsMoveItemsAndSimulationChangesNothing() {
        level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        IItemHandler chest = Capabilities.find(level, Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // A single chest exposes 27 slots.
        assertEquals(27, chest.getSlots());
        // A simulated insert of 40 diamonds reports that all of them fit, yet the slot stays
        // empty.
        assertTrue(chest.insertItem(2, new ItemStack(Items.DIAMOND, 40), true).isEmpty());
        assertTrue(chest.getStackInSlot(2).isEmpty());
        chest.insertItem(2, new ItemStack(Items.DIAMOND, 40), false);
        // With 40 already in, a 64-item slot takes 24 more, so 16 of the next 40 come back; taking
        // out 10 then leaves 54.
        assertEquals(16, chest.insertItem(2, new ItemStack(Items.DIAMOND, 40), false).getCount());
        assertEquals(10, chest.extractItem(2, 10, false).getCount());
        assertEquals(54, chest.getStackInSlot(2).getCount());
        // Extracting from an empty slot gives an empty stack rather than null.
        assertTrue(chest.extractItem(3, 10, false).isEmpty());
        // No storage is below the chest, so find gives null; a null side is accepted.
        assertNull(Capabilities.find(level, Capabilities.ItemHandler.BLOCK, pos.below(), null));
        // A position whose chunk is not loaded finds nothing, and the lookup loads no chunk.
        BlockPos far = new BlockPos(1000, 70, 1000);
        assertNull(Capabilities.find(level, Capabilities.ItemHandler.BLOCK, far, null));
        assertFalse(level.hasChunkAt(far));
    }

    @Test
    void aStorageWithoutSlotsTakesItemsThroughOneSlotOnly() {
        SingleVariantStorage<ItemVariant> box = new SingleVariantStorage<>() {
            @Override protected ItemVariant getBlankVariant() { return ItemVariant.blank(); }
            @Override protected long getCapacity(ItemVariant variant) { return 100; }
        };
        FabricTransfer.ItemHandler handler = new FabricTransfer.ItemHandler(box);
        // The handler reports two slots, yet only slot 0 takes items: slot 1 hands all 30 sticks
        // back both before and after slot 0 holds them.
        assertEquals(2, handler.getSlots());
        assertEquals(30, handler.insertItem(1, new ItemStack(Items.STICK, 30), false).getCount());
        assertTrue(handler.insertItem(0, new ItemStack(Items.STICK, 30), false).isEmpty());
        assertEquals(30, handler.insertItem(1, new ItemStack(Items.STICK, 30), false).getCount());
        assertEquals(30, handler.getStackInSlot(0).getCount());
    }

    @Test
    void fluidMovesOnlyWholeMillibuckets() {
        level.setBlockAndUpdate(pos, ResourceRuns.TANK.defaultBlockState());
        IFluidHandler tank = Capabilities.find(level, Capabilities.FluidHandler.BLOCK, pos, null);
        // The tank takes 4000 of the 6000 millibuckets offered and reports 4000 back in
        // millibuckets.
        assertEquals(4000, tank.fill(new FluidStack(Fluids.WATER, 6000), FluidAction.EXECUTE));
        assertEquals(4000, tank.getFluidInTank(0).getAmount());
        ResourceRuns.Tank stored = (ResourceRuns.Tank) level.getBlockEntity(pos);
        // The block entity holds droplets, 81 per millibucket, so 8150 is 100 whole millibuckets
        // (8100) plus 50 droplets that cannot move.
        stored.fluid.amount = 8150;
        // A simulated drain of 1000 can give only the 100 whole millibuckets and leaves the 8150
        // untouched.
        assertEquals(100, tank.drain(new FluidStack(Fluids.WATER, 1000), FluidAction.SIMULATE).getAmount());
        assertEquals(8150, stored.fluid.amount);
        assertEquals(100, tank.drain(1000, FluidAction.EXECUTE).getAmount());
        assertEquals(50, stored.fluid.amount);
        // Lava does not match the water held, so nothing drains; after that, the 50 leftover
        // droplets are less than one millibucket, so the last drain is empty.
        assertEquals(0, tank.drain(new FluidStack(Fluids.LAVA, 1000), FluidAction.EXECUTE).getAmount());
        assertTrue(tank.drain(1000, FluidAction.EXECUTE).isEmpty());
    }

    @Test
    void energyMovesOnlyWhenNotSimulated() {
        level.setBlockAndUpdate(pos, ResourceRuns.BATTERY.defaultBlockState());
        IEnergyStorage battery = Capabilities.find(level, Capabilities.EnergyStorage.BLOCK, pos, Direction.DOWN);
        // 1000 of the 1500 offered is accepted, whether simulated or not, and only the real call
        // stores it.
        assertEquals(1000, battery.receiveEnergy(1500, true));
        assertEquals(0, battery.getEnergyStored());
        assertEquals(1000, battery.receiveEnergy(1500, false));
        // Taking 400 out of the 1000 stored leaves 600.
        assertEquals(400, battery.extractEnergy(400, false));
        assertEquals(600, battery.getEnergyStored());
    }
}
