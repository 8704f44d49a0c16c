/*
 * Exposes each distinct fluid tank of a Mekanism block entity as a ResourceProvider, reaching
 * Mekanism's API only through reflection. discover checks the block entity's class for tank
 * methods, resolves its owner and public access through ChemicalResourceProvider, then wraps every
 * tank listed for the given side. Each later provider call re-runs valid(), which repeats those
 * checks and confirms this exact tank is still listed, before invoking the tank's read, insert,
 * extract or capacity method with the EXTERNAL automation type.
 */
package com.talsatia.astralrepository.compat;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.api.ResourceProvider;
import com.talsatia.astralrepository.platform.fluids.FluidStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Native Mekanism fluid tank exposed by a publicly accessible block entity. */
public final class MekanismFluidResourceProvider implements ResourceProvider {
    /**
     * Caches per block entity class whether it has a public getFluidTanks or getMultiblock method,
     * so getMethods is scanned once per class; the concurrent map lets discovery run from several
     * threads.
     */
    private static final Map<Class<?>, Boolean> SURFACES = new ConcurrentHashMap<>();
    private final ServerLevel level; private final BlockPos pos; private final BlockEntity tile; private final Object owner, tank, execute, simulate, external;
    private final Direction side; private final Method getter, read, insert, extract, capacity; private final String id;

    /**
     * Throws if the Mekanism classes, methods or enum constants cannot be resolved; discover turns
     * that into an empty list. The id uses the tank's position in the raw list, so skipped
     * duplicates leave gaps: tanks [A, A, B] give mekanism_fluid_0 and mekanism_fluid_2.
     */
    private MekanismFluidResourceProvider(ServerLevel level, BlockPos pos, BlockEntity tile, Object owner, Object tank, Method getter, Direction side, int index) throws ReflectiveOperationException {
        this.level = level; this.pos = pos.immutable(); this.tile = tile; this.owner = owner; this.tank = tank; this.getter = getter; this.side = side; this.id = "mekanism_fluid_" + index;
        Class<?> tankType = Class.forName("mekanism.api.fluid.IExtendedFluidTank"), action = Class.forName("mekanism.api.Action"), automation = Class.forName("mekanism.api.AutomationType");
        read = tankType.getMethod("getFluid"); capacity = tankType.getMethod("getCapacity"); insert = tankType.getMethod("insert", FluidStack.class, action, automation); extract = tankType.getMethod("extract", int.class, action, automation);
        execute = enumValue(action, "EXECUTE"); simulate = enumValue(action, "SIMULATE"); external = enumValue(automation, "EXTERNAL");
    }

    public static Optional<List<ResourceProvider>> discover(ServerLevel level, BlockPos pos, Direction side) {
        BlockEntity tile = level.getBlockEntity(pos);
        if (tile == null || !SURFACES.computeIfAbsent(tile.getClass(), type -> Arrays.stream(type.getMethods()).anyMatch(method -> method.getName().equals("getFluidTanks") || method.getName().equals("getMultiblock")))) return Optional.empty();
        // Returns empty when Mekanism classes are missing or the owner is not a fluid handler, but
        // an empty list when the owner is null or its lookup fails in another way.
        final Object owner; try { owner = ChemicalResourceProvider.owner(tile); if (owner == null) return Optional.of(List.of()); if (!Class.forName("mekanism.api.fluid.IMekanismFluidHandler").isInstance(owner)) return Optional.empty(); }
        catch (ClassNotFoundException | LinkageError absent) { return Optional.empty(); } catch (ReflectiveOperationException | RuntimeException unavailable) { return Optional.of(List.of()); }
        try {
            if (!ChemicalResourceProvider.publicAccess(tile)) return Optional.of(List.of());
            Method getter = tile.getClass().getMethod("getFluidTanks", Direction.class); Object raw = getter.invoke(tile, side);
            if (!(raw instanceof List<?> tanks)) return Optional.of(List.of());
            List<ResourceProvider> result = new ArrayList<>(); Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // The identity set compares by reference, so a tank object listed twice yields one
            // provider even if equals would differ.
            for (int i = 0; i < tanks.size(); i++) if (seen.add(tanks.get(i))) result.add(new MekanismFluidResourceProvider(level, pos, tile, owner, tanks.get(i), getter, side, i));
            return Optional.of(List.copyOf(result));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return Optional.of(List.of()); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) { return Enum.valueOf((Class) type, name); }
    @Override public String id() { return id; }
    @Override public Object identity() { return tank; }
    @Override public Identifier resourceType() { return ResourceKinds.FLUID; }
    @Override public String unit() { return "mB"; }

    @Override public boolean valid() {
        // Every check must pass: chunk loaded, same block entity instance, still public, same
        // owner, and the getter for this side still returns this exact tank; any exception counts
        // as invalid.
        try { return level.hasChunkAt(pos) && level.getBlockEntity(pos) == tile && ChemicalResourceProvider.publicAccess(tile) && ChemicalResourceProvider.owner(tile) == owner && ((List<?>) getter.invoke(tile, side)).stream().anyMatch(value -> value == tank); }
        catch (ReflectiveOperationException | RuntimeException failure) { return false; }
    }
    @Override public Map<ResourceKey, Long> snapshot() {
        if (!valid()) return Map.of();
        // A tank holds one fluid, so the snapshot has at most one entry.
        try { FluidStack stack = (FluidStack) read.invoke(tank); return stack.isEmpty() ? Map.of() : Map.of(new FluidKey(stack), (long) stack.getAmount()); }
        catch (ReflectiveOperationException failure) { throw new IllegalStateException("Native fluid tank read failed", failure); }
    }
    @Override public long insert(ResourceKey key, long amount, boolean simulation) {
        if (!valid() || !(key instanceof FluidKey fluid) || amount <= 0) return 0;
        // Mekanism amounts are ints, so larger requests are clamped. insert returns the remainder,
        // so accepted equals offer minus remainder: offering 1000 mB with 300 mB of room leaves
        // 700 and returns 300.
        int offer = (int) Math.min(amount, Integer.MAX_VALUE);
        try { return offer - ((FluidStack) insert.invoke(tank, copy(fluid.sample(), offer), simulation ? simulate : execute, external)).getAmount(); }
        catch (ReflectiveOperationException failure) { throw new IllegalStateException("Native fluid tank insertion failed", failure); }
    }
    @Override public long extract(ResourceKey key, long amount, boolean simulation) {
        if (!valid() || !(key instanceof FluidKey) || amount <= 0) return 0;
        try {
            FluidStack before = (FluidStack) read.invoke(tank);
            // The tank extracts by amount only, so the stored fluid is matched against the key
            // first; a different fluid yields 0.
            if (before.isEmpty() || !new FluidKey(before).equals(key)) return 0;
            FluidStack result = (FluidStack) extract.invoke(tank, (int) Math.min(amount, Integer.MAX_VALUE), simulation ? simulate : execute, external);
            if (result.isEmpty()) return 0;
            if (!new FluidKey(result).equals(key)) throw new IllegalStateException("Native tank returned another fluid");
            return result.getAmount();
        } catch (ReflectiveOperationException failure) { throw new IllegalStateException("Native fluid tank extraction failed", failure); }
    }
    /**
     * Unlike the other operations, a reflective failure here reports 0 rather than throwing.
     */
    @Override public long capacity() { try { return ((Number) capacity.invoke(tank)).longValue(); } catch (ReflectiveOperationException failure) { return 0; } }
    private static FluidStack copy(FluidStack stack, int amount) { return stack.copyWithAmount(amount); }
}
