/*
 * Exposes each Mekanism energy container that a block entity reports for one side as an FE
 * ResourceProvider, converting between FE and the native unit through MekanismResourceSupport.
 * discover returns Optional.empty() when this provider does not apply to the block, and an
 * Optional holding an empty list when it applies but nothing can be offered. Every amount passes
 * through quantum, so FE values and native values match exactly both ways. insert and extract
 * always simulate first, then execute only the amount the simulation settled on, and throw if the
 * real transfer differs.
 */
package com.talsatia.astralrepository.compat;

import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.api.ResourceProvider;
import com.talsatia.astralrepository.crafting.MekanismResourceSupport;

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

public final class MekanismEnergyResourceProvider implements ResourceProvider {
    /**
     * Caches, per block entity class, whether it has getEnergyContainers or getMultiblock, so the
     * method scan runs once per class.
     */
    private static final Map<Class<?>, Boolean> SURFACES = new ConcurrentHashMap<>();
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockEntity tile;
    private final Direction side;
    private final Object owner;
    private final Object container;
    private final String id;
    private final Method getter;
    private final Method read;
    private final Method capacity;
    private final Method insert;
    private final Method extract;
    private final Object execute;
    private final Object simulate;
    private final Object external;

    private MekanismEnergyResourceProvider(
        ServerLevel level,
        BlockPos pos,
        BlockEntity tile,
        Object owner,
        Object container,
        Method getter,
        Direction side,
        int slot
    ) throws ReflectiveOperationException {
        this.level = level;
        this.pos = pos.immutable();
        this.tile = tile;
        this.owner = owner;
        this.container = container;
        this.getter = getter;
        this.side = side;
        // The index in the container list becomes the id, so containers 0 and 2 give
        // "mekanism_energy_0" and "mekanism_energy_2".
        this.id = "mekanism_energy_" + slot;
        Class<?> api = Class.forName("mekanism.api.energy.IEnergyContainer");
        Class<?> action = Class.forName("mekanism.api.Action");
        Class<?> automation = Class.forName("mekanism.api.AutomationType");
        this.read = api.getMethod("getEnergy");
        this.capacity = api.getMethod("getMaxEnergy");
        // The insert and extract overloads are looked up with getEnergy's return type as the
        // amount parameter, so native amounts always have the type the container reports.
        this.insert = api.getMethod("insert", read.getReturnType(), action, automation);
        this.extract = api.getMethod("extract", read.getReturnType(), action, automation);
        this.execute = enumValue(action, "EXECUTE");
        this.simulate = enumValue(action, "SIMULATE");
        this.external = enumValue(automation, "EXTERNAL");
    }

    public static Optional<List<ResourceProvider>> discover(ServerLevel level, BlockPos pos, Direction side) {
        BlockEntity tile = level.getBlockEntity(pos);
        // A class with neither method is treated as not handled by this provider at all.
        if (tile == null || !SURFACES.computeIfAbsent(tile.getClass(), type ->
            Arrays.stream(type.getMethods()).anyMatch(method ->
                method.getName().equals("getEnergyContainers") || method.getName().equals("getMultiblock")
            )
        )) {
            return Optional.empty();
        }
        Object owner;
        try {
            owner = ChemicalResourceProvider.owner(tile);
            if (owner == null) {
                // An unformed multiblock is handled but offers nothing, so this returns an empty
                // list and skips the energy-handler check.
                return Optional.of(List.of());
            }
            if (!Class.forName("mekanism.api.energy.IMekanismStrictEnergyHandler").isInstance(tile)) {
                return Optional.empty();
            }
        } catch (ClassNotFoundException | LinkageError absent) {
            return Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return Optional.of(List.of());
        }
        try {
            if (!ChemicalResourceProvider.publicAccess(tile)) {
                return Optional.of(List.of());
            }
            // When the FE display unit is disabled, the block is still claimed but exposes no
            // providers.
            if (!unitsEnabled()) {
                return Optional.of(List.of());
            }
            Method getter = tile.getClass().getMethod("getEnergyContainers", Direction.class);
            Object raw = getter.invoke(tile, side);
            if (!(raw instanceof List<?> containers)) {
                return Optional.of(List.of());
            }
            List<ResourceProvider> result = new ArrayList<>();
            // Containers are deduplicated by identity, as in the chemical provider.
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < containers.size(); i++) {
                if (seen.add(containers.get(i))) {
                    result.add(new MekanismEnergyResourceProvider(level, pos, tile, owner, containers.get(i), getter, side, i));
                }
            }
            return Optional.of(List.copyOf(result));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return Optional.of(List.of());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public Object identity() {
        return container;
    }

    @Override
    public Identifier resourceType() {
        return ResourceKinds.ENERGY;
    }

    @Override
    public String unit() {
        return "FE";
    }

    @Override
    public boolean valid() {
        try {
            // unitsEnabled is checked again here, so turning the FE unit off invalidates existing
            // providers as well as blocking new ones.
            return level.hasChunkAt(pos)
                && level.getBlockEntity(pos) == tile
                && unitsEnabled()
                && ChemicalResourceProvider.publicAccess(tile)
                && ChemicalResourceProvider.owner(tile) == owner
                && ((List<?>) getter.invoke(tile, side)).stream().anyMatch(candidate -> candidate == container);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    @Override
    public Map<ResourceKey, Long> snapshot() {
        if (!valid()) {
            return Map.of();
        }
        try {
            // The stored energy is converted to FE and then reduced to an exactly representable
            // amount; an amount that can't be represented gives an empty map.
            Quantum represented = quantum(toFE(read.invoke(container)));
            return represented == null ? Map.of() : Map.of(ResourceKinds.FE, represented.fe());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native energy read failed", failure);
        }
    }

    @Override
    public long insert(ResourceKey key, long requestedFe, boolean simulation) {
        if (!valid() || !ResourceKinds.FE.equals(key) || requestedFe <= 0) {
            return 0;
        }
        // The request is reduced to a representable FE amount before anything reaches the
        // container.
        Quantum requested = quantum(requestedFe);
        if (requested == null) {
            return 0;
        }
        try {
            // Always simulates first, even for a real insert, to learn how much of the native
            // amount would fit.
            Object remainder = insert.invoke(container, requested.nativeAmount(), simulate, external);
            Object nativeAccepted = difference(requested.nativeAmount(), remainder);
            // Accepted energy is capped at the request and reduced again; for example, a request
            // of 1000 FE whose simulation leaves 600 FE worth of native space settles on 600.
            Quantum accepted = quantum(Math.min(requested.fe(), toFE(nativeAccepted)));
            if (accepted == null) {
                return 0;
            }
            if (!simulation) {
                Object actualRemainder = insert.invoke(container, accepted.nativeAmount(), execute, external);
                // The real insert must take the whole accepted amount; any remainder throws.
                // difference uses subtractExact, so an overflow throws ArithmeticException out of
                // this method.
                if (!difference(accepted.nativeAmount(), actualRemainder).equals(accepted.nativeAmount())) {
                    throw new IllegalStateException("Native energy insertion changed after simulation");
                }
            }
            return accepted.fe();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native energy insertion failed", failure);
        }
    }

    @Override
    public long extract(ResourceKey key, long requestedFe, boolean simulation) {
        if (!valid() || !ResourceKinds.FE.equals(key) || requestedFe <= 0) {
            return 0;
        }
        try {
            // The request is first capped at the FE now stored, so a container holding 400 FE
            // never gets asked for more than 400.
            Quantum available = quantum(Math.min(requestedFe, toFE(read.invoke(container))));
            if (available == null) {
                return 0;
            }
            Object simulated = extract.invoke(container, available.nativeAmount(), simulate, external);
            Quantum extracted = quantum(Math.min(available.fe(), toFE(simulated)));
            if (extracted == null) {
                return 0;
            }
            if (!simulation) {
                Object actual = extract.invoke(container, extracted.nativeAmount(), execute, external);
                // The real extract has to return exactly the simulated native amount; anything
                // else throws.
                if (!actual.equals(extracted.nativeAmount())) {
                    throw new IllegalStateException("Native energy extraction changed after simulation");
                }
            }
            return extracted.fe();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native energy extraction failed", failure);
        }
    }

    @Override
    public long capacity() {
        try {
            // Capacity is reduced to a representable FE amount; an unrepresentable capacity or a
            // reflective failure reports 0.
            Quantum represented = quantum(toFE(capacity.invoke(container)));
            return represented == null ? 0 : represented.fe();
        } catch (ReflectiveOperationException failure) {
            return 0;
        }
    }

    /**
     * Reads the static FORGE_ENERGY enum constant and asks whether it is enabled; any failure, a
     * missing class included, counts as disabled.
     */
    private static boolean unitsEnabled() {
        try {
            Class<?> unitType = Class.forName("mekanism.common.util.UnitDisplayUtils$EnergyUnit");
            Object unit = unitType.getField("FORGE_ENERGY").get(null);
            return Boolean.TRUE.equals(unit.getClass().getMethod("isEnabled").invoke(unit));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    // Steps down to an FE amount that survives the round trip through the native unit unchanged.
    private static Quantum quantum(long requestedFe) {
        // At most 64 steps are tried. A conversion that yields zero or grows the value returns
        // null at once. If 10 FE converts to a native amount worth 8 FE, the next round tries 8,
        // and returns when the value converts back unchanged.
        long fe = requestedFe;
        for (int round = 0; round < 64 && fe > 0; round++) {
            Object exact = MekanismResourceSupport.energyFromNetwork(fe);
            long represented = toFE(exact);
            if (represented == fe) {
                return new Quantum(fe, exact);
            }
            if (represented <= 0 || represented > fe) {
                return null;
            }
            fe = represented;
        }
        return null;
    }

    private static long toFE(Object nativeAmount) {
        // Any native numeric type is narrowed to long through Number before it is converted.
        return MekanismResourceSupport.energyToNetwork(((Number) nativeAmount).longValue());
    }

    private static Object difference(Object left, Object right) {
        // Returns a boxed long, which callers compare with equals against the native amount.
        return Math.subtractExact(((Number) left).longValue(), ((Number) right).longValue());
    }

    /**
     * Holds an FE amount together with the native amount that converts back to exactly that FE.
     */
    private record Quantum(long fe, Object nativeAmount) {
    }
}
