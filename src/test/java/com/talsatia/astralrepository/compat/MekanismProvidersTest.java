/*
 * Drives the Mekanism resource providers against one test machine, placed afresh before every
 * test, that serves a chemical tank, an energy container and a fluid tank. Each test discovers a
 * provider on the machine, then checks insert and extract amounts, simulation, snapshots and which
 * keys are refused. The last test replaces the machine with stone and checks that existing
 * providers lapse and that discovery then finds nothing.
 */
package com.talsatia.astralrepository.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.api.ChemicalKey;
import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.api.ResourceProvider;
import com.talsatia.astralrepository.platform.fluids.FluidStack;

import example.Host;
import example.ResourceRuns;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MekanismProvidersTest {
    private final ServerLevel level = Host.startServer().overworld();
    private final BlockPos pos = new BlockPos(5, 70, 5);
    /**
     * Keys are made from stacks of amount 1; the amounts to move are passed to each call
     * separately.
     */
    private final ChemicalKey hydrogen = ChemicalKey.fromNative(ResourceRuns.HYDROGEN.getStack(1));
    private final FluidKey water = new FluidKey(new FluidStack(Fluids.WATER, 1));

    @BeforeEach
    void placeMachine() {
        // A new machine for each test, so no stored amount carries over from an earlier test.
        level.setBlockAndUpdate(pos, ResourceRuns.MACHINE.defaultBlockState());
    }

    @Test
    void chemicalTankFillsToCapacityAndRefusesOtherKeys() {
        ResourceProvider tank = ChemicalResourceProvider.discover(level, pos, Direction.UP).get(0);
        // This is a simulated insert: only 1000 of the 1500 fit, which is the tank's capacity, and
        // the next snapshot shows nothing was stored.
        assertEquals(1000, tank.insert(hydrogen, 1500, true));
        assertEquals(Map.of(), tank.snapshot());
        assertEquals(1000, tank.insert(hydrogen, 1500, false));
        assertEquals(400, tank.extract(hydrogen, 400, false));
        // 1000 went in and 400 came out, leaving 600.
        assertEquals(Map.of(hydrogen, 600L), tank.snapshot());
        // A different chemical is neither taken into nor drawn from a tank holding hydrogen, and a
        // fluid key is refused outright.
        assertEquals(0, tank.insert(ChemicalKey.fromNative(ResourceRuns.OXYGEN.getStack(1)), 100, false));
        assertEquals(0, tank.extract(ChemicalKey.fromNative(ResourceRuns.OXYGEN.getStack(1)), 100, false));
        assertEquals(0, tank.insert(water, 100, false));
    }

    @Test
    void energyMovesOnlyAmountsThatConvertBackExactly() {
        // This discover returns an Optional list, unlike the chemical one, which returns a plain
        // list.
        ResourceProvider battery = MekanismEnergyResourceProvider.discover(level, pos, null).orElseThrow().get(0);
        assertEquals(10000, battery.capacity());
        // 1001 FE is 2502.5 J, stored as 2502 J, which is only 1000 FE: the provider moves 1000.
        assertEquals(1000, battery.insert(ResourceKinds.FE, 1001, false));
        assertEquals(Map.of(ResourceKinds.FE, 1000L), battery.snapshot());
        assertEquals(300, battery.extract(ResourceKinds.FE, 300, false));
        // A simulated extract is capped at what is left, 1000 minus 300.
        assertEquals(700, battery.extract(ResourceKinds.FE, 5000, true));
        assertEquals(0, battery.insert(hydrogen, 100, false));
    }

    @Test
    void fluidTankMovesOnlyItsOwnFluid() {
        ResourceProvider tank = MekanismFluidResourceProvider.discover(level, pos, Direction.UP).orElseThrow().get(0);
        // 4000 of the 5000 fit; taking 1500 out leaves 2500.
        assertEquals(4000, tank.insert(water, 5000, false));
        assertEquals(1500, tank.extract(water, 1500, false));
        assertEquals(Map.of(water, 2500L), tank.snapshot());
        assertEquals(0, tank.extract(new FluidKey(new FluidStack(Fluids.LAVA, 1)), 100, false));
        assertEquals(0, tank.insert(hydrogen, 100, false));
    }

    @Test
    void providersLapseWhenTheMachineGoes() {
        ResourceProvider tank = MekanismFluidResourceProvider.discover(level, pos, null).orElseThrow().get(0);
        tank.insert(water, 100, false);
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // Once the block is stone, the old provider reports itself invalid and empty instead of
        // reading from the machine that is gone.
        assertTrue(!tank.valid() && tank.snapshot().isEmpty());
        assertEquals(0, tank.insert(water, 100, false));
        assertEquals(Optional.empty(), MekanismFluidResourceProvider.discover(level, pos, null));
        assertTrue(ChemicalResourceProvider.discover(level, pos, null).isEmpty());
    }
}
