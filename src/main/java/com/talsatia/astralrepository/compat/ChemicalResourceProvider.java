/*
 * Exposes each chemical tank that a block entity reports for one side as a ResourceProvider,
 * reaching the Mekanism tank API only through reflection. discover screens the block entity class
 * with a cached method scan, then checks security and the multiblock owner, then calls the tank
 * getters by name, keeping each distinct tank once. Each provider resolves its reflective handles
 * and enum constants in the constructor. Every read or transfer first calls valid() to confirm
 * that the block entity, the owner and the tank are still the same objects. owner and publicAccess
 * are package-visible and are shared with the energy provider.
 */
package com.talsatia.astralrepository.compat;

import com.talsatia.astralrepository.api.ChemicalKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.api.ResourceProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ChemicalResourceProvider implements ResourceProvider {
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockEntity tile;
    /**
     * The formed multiblock, or the tile itself for a single block; valid() compares it by
     * identity, so a rebuilt multiblock makes this provider invalid.
     */
    private final Object owner;
    private final Object tank;
    /**
     * The getter that first listed this tank; valid() calls it again with the same side to check
     * the tank is still exposed.
     */
    private final Method getter;
    private final Direction side;
    private final Identifier kind;
    private final String id;
    private final Method read;
    private final Method insert;
    private final Method extract;
    private final Method capacity;
    /**
     * Constants of the native Action and AutomationType enums, passed to every insert and extract
     * call.
     */
    private final Object execute;
    private final Object simulate;
    private final Object external;

    /**
     * Caches, per block entity class, whether it has any tank getter or a getMultiblock returning
     * a mekanism type, so each class's methods are scanned only once.
     */
    private static final Map<Class<?>, Boolean> SURFACES = new ConcurrentHashMap<>();

    private static boolean potential(Class<?> type) {
        return SURFACES.computeIfAbsent(type, key -> Arrays.stream(key.getMethods()).anyMatch(method ->
            method.getName().matches("get(Chemical|Gas|Infusion|Pigment|Slurry)Tanks")
                || method.getName().equals("getMultiblock") && method.getReturnType().getName().startsWith("mekanism."))
        );
    }

    /**
     * Throws if an API class or method can't be resolved, and discover then returns an empty list;
     * for example, slot 2 of a tank list gets the id "mekanism_" plus the kind path plus "_2".
     */
    private ChemicalResourceProvider(ServerLevel level, BlockPos pos, BlockEntity tile, Object owner, Object tank, Method getter, Direction side, int slot) throws ReflectiveOperationException {
        this.level = level;
        this.pos = pos.immutable();
        this.tile = tile;
        this.owner = owner;
        this.tank = tank;
        this.getter = getter;
        this.side = side;
        Class<?> api = Class.forName("mekanism.api.chemical.IChemicalTank");
        this.read = api.getMethod("getStack");
        // The current stack is read only for its runtime class, which picks both the resource kind
        // and the insert overload whose first parameter accepts it.
        Object sample = read.invoke(tank);
        this.kind = kind(sample.getClass().getName());
        this.id = "mekanism_" + kind.getPath() + "_" + slot;
        this.insert = find(api, "insert", 3, sample);
        // A null sample selects the extract overload whose first parameter is a primitive long
        // amount.
        this.extract = find(api, "extract", 3, null);
        this.capacity = api.getMethod("getCapacity");
        Class<?> action = Class.forName("mekanism.api.Action");
        Class<?> automation = Class.forName("mekanism.api.AutomationType");
        this.execute = enumValue(action, "EXECUTE");
        this.simulate = enumValue(action, "SIMULATE");
        this.external = enumValue(automation, "EXTERNAL");
    }

    public static List<ResourceProvider> discover(ServerLevel level, BlockPos pos, Direction side) {
        BlockEntity tile = level.getBlockEntity(pos);
        if (tile == null || !potential(tile.getClass())) {
            return List.of();
        }

        List<ResourceProvider> result = new ArrayList<>();
        // Tanks are compared by identity because several getters can return the same tank object;
        // each tank becomes one provider, tied to the getter that listed it first.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            if (!publicAccess(tile)) {
                return List.of();
            }
            Object owner = owner(tile);
            if (owner == null) {
                return List.of();
            }
            for (String name : new String[] {"getChemicalTanks", "getGasTanks", "getInfusionTanks", "getPigmentTanks", "getSlurryTanks"}) {
                Method getter;
                try {
                    getter = tile.getClass().getMethod(name, Direction.class);
                } catch (NoSuchMethodException absent) {
                    continue;
                }
                Object raw = getter.invoke(tile, side);
                // A getter that returns something other than a List is skipped, not treated as an
                // error.
                if (!(raw instanceof List<?> tanks)) {
                    continue;
                }
                for (int i = 0; i < tanks.size(); i++) {
                    if (seen.add(tanks.get(i))) {
                        // The slot number is the index in that getter's list, so a skipped
                        // duplicate leaves a gap in the ids.
                        result.add(new ChemicalResourceProvider(level, pos, tile, owner, tanks.get(i), getter, side, i));
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return List.of();
        }
        return List.copyOf(result);
    }

    /**
     * Returns the formed multiblock, or null while it is unformed, or the tile itself when it has
     * no getMultiblock method.
     */
    static Object owner(BlockEntity tile) throws ReflectiveOperationException {
        try {
            Object owner = tile.getClass().getMethod("getMultiblock").invoke(tile);
            if (owner == null) {
                return null;
            }
            return (Boolean) owner.getClass().getMethod("isFormed").invoke(owner) ? owner : null;
        } catch (NoSuchMethodException singleBlock) {
            return tile;
        }
    }

    /**
     * Only an explicit Boolean.FALSE denies access; a missing method or any other result, null
     * included, counts as public.
     */
    static boolean publicAccess(BlockEntity tile) throws ReflectiveOperationException {
        try {
            Object verdict = tile.getClass().getMethod("validateSecurityIsPublic").invoke(tile);
            return !Boolean.FALSE.equals(verdict);
        } catch (NoSuchMethodException ignored) {}
        return true;
    }

    /**
     * Chooses the kind from package segments of the native stack's class name; a name matching
     * none of them falls back to CHEMICAL.
     */
    private static Identifier kind(String name) {
        return name.contains(".gas.") ? ResourceKinds.GAS
            : name.contains(".infuse.") ? ResourceKinds.INFUSION
            : name.contains(".pigment.") ? ResourceKinds.PIGMENT
            : name.contains(".slurry.") ? ResourceKinds.SLURRY
            : ResourceKinds.CHEMICAL;
    }

    /**
     * Among the public overloads with this name and argument count, returns the first whose first
     * parameter accepts the sample, or is long when no sample is given.
     */
    private static Method find(Class<?> type, String name, int arguments, Object sample) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments) {
                continue;
            }
            if (sample == null ? method.getParameterTypes()[0] == long.class : method.getParameterTypes()[0].isInstance(sample)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(Class<?> type, String name) {
        // The raw cast lets Enum.valueOf accept a Class<?> that is only known at runtime.
        return Enum.valueOf((Class) type, name);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public Object identity() {
        return tank;
    }

    @Override
    public Identifier resourceType() {
        return kind;
    }

    @Override
    public String unit() {
        return "mB";
    }

    @Override
    public boolean valid() {
        try {
            // hasChunkAt comes first so a check on an unloaded chunk returns false instead of
            // looking up the block entity there; every later test compares by identity.
            return level.hasChunkAt(pos)
                && level.getBlockEntity(pos) == tile
                && publicAccess(tile)
                && owner(tile) == owner
                && ((List<?>) getter.invoke(tile, side)).stream().anyMatch(current -> current == tank);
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
            Object stack = read.invoke(tank);
            long amount = amount(stack);
            // An empty or negative tank gives an empty map, never a zero entry.
            return amount <= 0 ? Map.of() : Map.of(ChemicalKey.fromNative(stack), amount);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Chemical tank read failed", failure);
        }
    }

    @Override
    public long insert(ResourceKey key, long amount, boolean simulation) {
        // The key's type must equal this tank's kind, so a key of one kind is never offered to a
        // tank of another kind.
        if (!valid() || !(key instanceof ChemicalKey chemical) || !kind.equals(chemical.type()) || amount <= 0) {
            return 0;
        }
        try {
            Object rejected = insert.invoke(tank, chemical.sampleWithAmount(amount), simulation ? simulate : execute, external);
            // The native insert returns the part it rejected; offering 1000 with a remainder of
            // 300 reports 700 accepted.
            return amount - amount(rejected);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Chemical tank insertion failed", failure);
        }
    }

    @Override
    public long extract(ResourceKey key, long amount, boolean simulation) {
        if (!valid() || !(key instanceof ChemicalKey) || amount <= 0) {
            return 0;
        }
        try {
            Object current = read.invoke(tank);
            // The long-based extract takes no chemical type, so the stored chemical is checked
            // against the key first; otherwise a request could drain whatever the tank holds.
            if (amount(current) <= 0 || !ChemicalKey.fromNative(current).equals(key)) {
                return 0;
            }
            Object stack = extract.invoke(tank, amount, simulation ? simulate : execute, external);
            if (amount(stack) <= 0) {
                return 0;
            }
            // The returned stack is checked again, and a mismatch throws instead of reporting a
            // wrong amount.
            if (!ChemicalKey.fromNative(stack).equals(key)) {
                throw new IllegalStateException("Chemical tank returned another chemical");
            }
            return amount(stack);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Chemical tank extraction failed", failure);
        }
    }

    @Override
    public long capacity() {
        try {
            // The native capacity is widened or narrowed to long through Number; a reflective
            // failure reports 0.
            return ((Number) capacity.invoke(tank)).longValue();
        } catch (ReflectiveOperationException failure) {
            return 0;
        }
    }

    private static long amount(Object stack) throws ReflectiveOperationException {
        // getAmount is looked up on the stack's runtime class on each call, not cached.
        return ((Number) stack.getClass().getMethod("getAmount").invoke(stack)).longValue();
    }
}
