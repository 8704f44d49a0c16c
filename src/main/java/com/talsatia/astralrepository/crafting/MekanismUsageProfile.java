/*
 * Works out how much chemical input one recipe operation on a given machine may consume. It reads
 * the machine's native state by reflection and returns a Profile with a positive budget and a
 * fixed set of reported keys. profile first decides whether usage is per tick, and a recipe that
 * is not per tick gets a budget of 1. For per-tick recipes it fixes an operation length and then
 * tries three sources in turn: supplier fields inside the machine's usage-multiplier object, a
 * statistical mode bounded at three times the rounded-up mean per tick, and finally a base total
 * or the tick count. Two ClassValue caches keep the per-class field readers and the
 * statistical-mode handle, so the lookups run once per class.
 */
package com.talsatia.astralrepository.crafting;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/** Extracts Mekanism usage semantics from contracts, fields, and live native state. */
public final class MekanismUsageProfile {
    /**
     * Scans the class and then each superclass, and for each of the two multiplier interfaces
     * tries each listed field name. The readers are kept in that order (subclass first, then
     * interface, then name), and oracle() takes the first non-null value in this order. Interfaces
     * that cannot be loaded, and name/type pairs with no such field, are skipped.
     */
    private static final ClassValue<List<Reader>> ORACLES = new ClassValue<>() {
        @Override
        protected List<Reader> computeValue(Class<?> type) {
            List<Reader> result = new ArrayList<>();
            for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
                for (String api : List.of(
                        "mekanism.api.recipes.cache.ItemStackConstantChemicalToObjectCachedRecipe$ChemicalUsageMultiplier",
                        "mekanism.api.recipes.cache.ItemStackConstantChemicalToItemStackCachedRecipe$ChemicalUsageMultiplier")) {
                    Class<?> contract;
                    try {
                        // Uses the handler class's own loader and does not initialize the
                        // interface.
                        contract = Class.forName(api, false, type.getClassLoader());
                    } catch (ClassNotFoundException | LinkageError absent) {
                        continue;
                    }
                    for (String name : List.of("gasUsageMultiplier", "chemicalUsageMultiplier", "injectUsageMultiplier")) {
                        try {
                            result.add(new Reader(MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                                    .findVarHandle(owner, name, contract), name));
                        } catch (ReflectiveOperationException ignored) {
                        }
                    }
                }
            }
            return List.copyOf(result);
        }
    };

    /**
     * Returns a handle for the first class in the superclass chain where a no-argument boolean
     * useStatisticalMechanics resolves, or empty when none does.
     */
    private static final ClassValue<Optional<MethodHandle>> RANDOM_MODE = new ClassValue<>() {
        @Override
        protected Optional<MethodHandle> computeValue(Class<?> type) {
            Class<?> owner = type;
            while (owner != null) {
                try {
                    return Optional.of(MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                            .findVirtual(owner, "useStatisticalMechanics", MethodType.methodType(boolean.class)));
                } catch (ReflectiveOperationException expected) {
                    owner = owner.getSuperclass();
                }
            }
            return Optional.empty();
        }
    };

    public record Profile(long budget, Map<String, Number> state) {
        /**
         * The budget must be at least 1. The state is copied into an insertion-ordered
         * unmodifiable map, so later changes to the caller's map do not reach the record.
         */
        public Profile {
            if (budget < 1L) throw new IllegalArgumentException("Non-positive usage budget");
            state = Collections.unmodifiableMap(new LinkedHashMap<>(state));
        }
    }

    private MekanismUsageProfile() {
    }

    public static Map<String, Number> catalogState(Object handler) {
        // With a null handler the result holds only the randomizedConsumption entry, which is 1, 0
        // or -1.
        Map<String, Number> state = new LinkedHashMap<>(handler == null ? Map.of() : MekanismMachineAccess.usageState(handler));
        state.put("randomizedConsumption", randomizedConsumption());
        return Collections.unmodifiableMap(state);
    }

    public static Profile profile(Object recipe, Object handler) {
        if (recipe == null) return new Profile(1L, catalogState(handler));
        // The recipe's own perTickUsage answer wins when it has one. Otherwise && binds tighter
        // than ||, so a dissolution recipe counts as per tick even when the handler is null, and
        // that case then throws just below.
        boolean perTick = MekanismRecipeDiscovery.hasMethod(recipe, "perTickUsage")
                ? Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(recipe, "perTickUsage"))
                : handler != null && MekanismRecipeDiscovery.implementsContract(handler.getClass(),
                "mekanism.common.recipe.lookup.IRecipeLookupHandler$ConstantUsageRecipeLookupHandler")
                || MekanismRecipeDiscovery.implementsContract(recipe.getClass(),
                "mekanism.api.recipes.ChemicalDissolutionRecipe");
        // A recipe that is not per tick reports only perTick=0, with no machine state.
        if (!perTick) return new Profile(1L, Map.of("perTick", 0));
        if (handler == null) throw new IllegalArgumentException("A per-tick recipe requires a native machine profile");

        Map<String, Number> state = new LinkedHashMap<>(catalogState(handler));
        state.put("perTick", 1);
        long machineTicks = state.getOrDefault("ticks", 0).longValue();
        long recipeTicks = MekanismRecipeDiscovery.hasMethod(recipe, "getDuration")
                ? ((Number) MekanismRecipeDiscovery.invoke(recipe, "getDuration")).longValue() : 0L;
        // The recipe duration is used only when it is positive and the machine reports no
        // baseTotalUsage. For example, recipe 100 and machine 200 give 100, but if baseTotalUsage
        // is present they give 200.
        long ticks = recipeTicks > 0L && !state.containsKey("baseTotalUsage") ? recipeTicks : machineTicks;
        if (ticks < 1L) throw new IllegalStateException("Native machine has no positive operation duration");
        state.put("ticks", ticks);
        state.put("effectiveTicks", ticks);
        if (recipeTicks > 0L) state.put("recipeTicks", recipeTicks);

        Oracle oracle = oracle(handler);
        // Supplier fields are read only from the multiplier object found on the handler, if there
        // is one.
        Suppliers suppliers = oracle == null ? null : suppliers(oracle.value());
        if (suppliers != null) {
            long total = suppliers.total().getAsLong();
            long suppliedTicks = suppliers.ticks().getAsInt();
            // When the supplied total equals the supplied tick count, the total is rescaled to the
            // recipe duration. For example, total 200 over 200 machine ticks becomes 100 for a
            // 100-tick recipe.
            if (recipeTicks > 0L && !state.containsKey("baseTotalUsage") && total == suppliedTicks) total = recipeTicks;
            state.put("random", 0);
            state.put("operationMultiplier", total);
            // Math.max keeps the budget at 1 or above even when a supplier reports 0 or a negative
            // total.
            return new Profile(Math.max(1L, total), effectiveState(state));
        }

        Boolean nativeRandom = randomMode(handler);
        // The handler's own statistical-mode answer wins. Without it, random mode is inferred from
        // which rate keys the catalog state holds.
        boolean random = nativeRandom != null ? nativeRandom :
                state.containsKey("injectUsage")
                        || oracle != null && !state.containsKey("baseTotalUsage")
                        && (state.containsKey("gasPerTickMeanMultiplier")
                        || state.containsKey("chemicalPerTickMeanMultiplier"));
        if (random) {
            // The rate key follows the field the multiplier came from, then falls back to
            // whichever rate key the state contains.
            String rateField = oracle != null && oracle.field().equals("gasUsageMultiplier") ? "gasPerTickMeanMultiplier"
                    : oracle != null && oracle.field().equals("chemicalUsageMultiplier") ? "chemicalPerTickMeanMultiplier"
                    : state.containsKey("injectUsage") ? "injectUsage"
                    : state.containsKey("chemicalPerTickMeanMultiplier") ? "chemicalPerTickMeanMultiplier"
                    : "gasPerTickMeanMultiplier";
            Number value = state.get(rateField);
            if (value == null) throw new IllegalStateException("Native random usage has no readable rate");
            double mean = value.doubleValue();
            if (!Double.isFinite(mean) || mean < 0.0D) throw new IllegalStateException("Invalid native chemical usage mean");
            // Per-tick upper bound: three times the rounded-up mean, saturating at Long.MAX_VALUE.
            long perTickBound = mean >= Long.MAX_VALUE / 3.0D
                    ? Long.MAX_VALUE : Math.multiplyExact(3L, (long) Math.ceil(mean));
            // For example, a mean of 2.3 rounds up to 3, giving a bound of 9 per tick. Over 100
            // ticks that is a total of 900, saturating if the product overflows.
            long total = multiply(ticks, perTickBound);
            state.put("random", 1);
            state.put("meanPerTick", mean);
            state.put("maxPerTick", perTickBound);
            state.put("operationMultiplier", total);
            return new Profile(Math.max(1L, total), effectiveState(state));
        }

        // A reported baseTotalUsage replaces the tick count as the whole-operation total.
        long total = state.containsKey("baseTotalUsage") ? state.get("baseTotalUsage").longValue() : ticks;
        state.put("random", 0);
        state.put("operationMultiplier", total);
        return new Profile(Math.max(1L, total), effectiveState(state));
    }

    private static Oracle oracle(Object handler) {
        for (Reader reader : ORACLES.get(handler.getClass())) {
            Object value = reader.field().get(handler);
            if (value != null) return new Oracle(value, reader.name());
        }
        return null;
    }

    /**
     * Looks only at fields declared on the multiplier's own class, not on its superclasses. If
     * several fields qualify, the last one read wins. A value that is both kinds of supplier is
     * taken as the total. The result is null unless both a total and a tick supplier are found.
     */
    private static Suppliers suppliers(Object oracle) {
        LongSupplier total = null;
        IntSupplier ticks = null;
        for (Field field : oracle.getClass().getDeclaredFields()) {
            if (!LongSupplier.class.isAssignableFrom(field.getType())
                    && !IntSupplier.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                // Fields that cannot be made accessible are skipped instead of failing the scan.
                if (!field.trySetAccessible()) continue;
                Object value = field.get(oracle);
                if (value instanceof LongSupplier longSupplier) total = longSupplier;
                else if (value instanceof IntSupplier intSupplier) ticks = intSupplier;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return total == null || ticks == null ? null : new Suppliers(total, ticks);
    }

    private static Boolean randomMode(Object handler) {
        Optional<MethodHandle> method = RANDOM_MODE.get(handler.getClass());
        // Null means the handler has no such method, so the caller falls back to inferring the
        // mode. A failure while invoking the method is rethrown instead.
        if (method.isEmpty()) return null;
        try {
            return (boolean) method.get().invoke(handler);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot read native statistical usage mode", failure);
        }
    }

    /**
     * Reads the usage configuration's randomizedConsumption flag by public reflection. It returns
     * 1 when the flag reads Boolean.TRUE and 0 for any other value. Any failure to load or read it
     * gives -1.
     */
    private static int randomizedConsumption() {
        try {
            Class<?> config = Class.forName("mekanism.common.config.MekanismConfig");
            Class<?> usageType = Class.forName("mekanism.common.config.UsageConfig");
            Class<?> valueType = Class.forName("mekanism.common.config.value.CachedBooleanValue");
            Object usage = MethodHandles.publicLookup().findStaticVarHandle(config, "usage", usageType).get();
            Object value = MethodHandles.publicLookup()
                    .findVarHandle(usageType, "randomizedConsumption", valueType).get(usage);
            return Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(value, "get")) ? 1 : 0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return -1;
        }
    }

    /**
     * Keeps only the reported keys, in a fixed order. Catalog entries such as baseTotalUsage or
     * the rate keys are therefore left out of the returned profile.
     */
    private static Map<String, Number> effectiveState(Map<String, Number> source) {
        Map<String, Number> result = new LinkedHashMap<>();
        for (String key : List.of("perTick", "ticks", "effectiveTicks", "recipeTicks", "random", "meanPerTick", "maxPerTick", "operationMultiplier")) {
            if (source.containsKey(key)) result.put(key, source.get(key));
        }
        return result;
    }

    private static long multiply(long a, long b) {
        try {
            // Returns Long.MAX_VALUE when the exact product does not fit in a long.
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooLarge) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Holds the non-null multiplier object and the name of the field it was read from.
     */
    private record Oracle(Object value, String field) {
    }

    private record Reader(VarHandle field, String name) {
    }

    private record Suppliers(LongSupplier total, IntSupplier ticks) {
    }
}
