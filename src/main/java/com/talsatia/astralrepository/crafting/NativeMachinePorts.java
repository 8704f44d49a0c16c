/*
 * Builds NativeMachineBackend.Port objects over machine handlers reached by reflection: item slot
 * handlers, energy storages and fluid tanks. Each factory looks up the handler's methods by name
 * and signature once, then passes snapshot, insert and extract lambdas to callbacks, which adds
 * amount filtering and immutable snapshots. streaming and retainedInput wrap an existing port and
 * forward everything except one property. Failed method lookups surface as
 * IllegalArgumentException, failed calls as IllegalStateException, and ExtractedResources carries
 * whatever a real extraction removed when the handler returned an unexpected resource.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/** Reflection-based adapters that expose native machine handlers as ports. */
public final class NativeMachinePorts {
    private NativeMachinePorts() {
    }

    /**
     * Callback shape shared by insert and extract: returns the amount moved for key, or the amount
     * that would move when simulate is true.
     */
    @FunctionalInterface
    public interface Transfer {
        long apply(ResourceKey key, long amount, boolean simulate);
    }

    /** Public owner-slot identity; equality and hashing never invoke handler equals(). */
    public static Object identity(Object owner, int index, String kind) {
        // Ports built on the same handler object, index and kind get equal identities, so the
        // backend can recognise two ports for one slot even when handler equals() is overridden.
        return new SlotIdentity(owner, index, kind);
    }

    /**
     * Insert is gated on both the input flag and a positive amount; extract is gated only on a
     * positive amount; the output flag is only reported to callers.
     */
    public static NativeMachineBackend.Port callbacks(Object identity, boolean input, boolean output,
            Supplier<Map<ResourceKey, Long>> snapshot, Transfer insert, Transfer extract) {
        return new NativeMachineBackend.Port() {
            @Override public Object identity() { return identity; }
            @Override public boolean input() { return input; }
            @Override public boolean output() { return output; }
            @Override public Map<ResourceKey, Long> snapshot() {
                Map<ResourceKey, Long> copy = new LinkedHashMap<>();
                // Non-positive amounts are dropped, a null key throws NullPointerException, and
                // duplicate keys are summed with addExact, which throws ArithmeticException on
                // long overflow.
                snapshot.get().forEach((key, amount) -> { if (amount > 0) copy.merge(Objects.requireNonNull(key), amount, Math::addExact); });
                return Map.copyOf(copy);
            }
            @Override public long insert(ResourceKey key, long amount, boolean simulate) {
                return input && amount > 0 ? insert.apply(key, amount, simulate) : 0L;
            }
            @Override public long extract(ResourceKey key, long amount, boolean simulate) {
                return amount > 0 ? extract.apply(key, amount, simulate) : 0L;
            }
        };
    }

    public static List<NativeMachineBackend.Port> items(Object handler, List<Integer> slots, boolean input, boolean output) {
        return slots.stream().map(slot -> itemSlot(handler, slot, input, output)).toList();
    }

    /**
     * All four methods are resolved before the port is built, so a handler lacking any of them
     * fails here with IllegalArgumentException rather than on first use.
     */
    public static NativeMachineBackend.Port itemSlot(Object handler, int slot, boolean input, boolean output) {
        Method get = method(handler, "getStackInSlot", int.class);
        Method insert = method(handler, "insertItem", int.class, ItemStack.class, boolean.class);
        Method extract = method(handler, "extractItem", int.class, int.class, boolean.class);
        Method limit = method(handler, "getSlotLimit", int.class);
        return callbacks(identity(handler, slot, "item"), input, output, () -> {
            ItemStack stack = (ItemStack) call(get, handler, slot);
            // A slot yields at most one entry: the stack's item identity with its count.
            return stack.isEmpty() ? Map.of() : Map.of(new ItemKey(stack), (long) stack.getCount());
        }, (key, amount, simulate) -> {
            if (!(key instanceof ItemKey item)) return 0L;
            // The offer is clamped to int range and to the slot limit (not the free space). For
            // example, amount 200 with limit 64 offers 64; if the handler returns a remainder of
            // 10, the result is 54.
            int count = (int) Math.min(Math.min(amount, Integer.MAX_VALUE), ((Number) call(limit, handler, slot)).longValue());
            if (count <= 0) return 0L;
            ItemStack offered = item.sample().copyWithCount(count);
            ItemStack remainder = (ItemStack) call(insert, handler, slot, offered, simulate);
            // A remainder of another item, or one larger than the offer, would make the returned
            // count negative or credit the wrong resource, so it is rejected.
            if (!remainder.isEmpty() && (!new ItemKey(remainder).equals(key) || remainder.getCount() > count))
                throw new IllegalStateException("Native item insertion returned an invalid remainder");
            return count - remainder.getCount();
        }, (key, amount, simulate) -> {
            if (!(key instanceof ItemKey)) return 0L;
            // Extraction proceeds only when the slot currently holds the requested item, and the
            // request is capped at that stack's count, so the int cast below cannot overflow.
            ItemStack before = (ItemStack) call(get, handler, slot);
            if (before.isEmpty() || !new ItemKey(before).equals(key)) return 0L;
            int count = (int) Math.min(amount, before.getCount());
            ItemStack actual = (ItemStack) call(extract, handler, slot, count, simulate);
            if (actual.isEmpty()) return 0L;
            if (!new ItemKey(actual).equals(key) || actual.getCount() > count) {
                // When simulating, nothing has moved, so a plain exception suffices; during a real
                // extraction the unexpected items have already left the handler, so
                // ExtractedResources reports them to the caller.
                if (simulate) throw new IllegalStateException("Native item extraction simulation returned a different identity");
                throw new ExtractedResources("Native item extraction returned a different identity",
                        Map.of(new ItemKey(actual), (long) actual.getCount()));
            }
            return actual.getCount();
        });
    }

    /** Wraps a port so that it reports streaming output. */
    public static NativeMachineBackend.Port streaming(NativeMachineBackend.Port delegate) {
        // Only streamingOutput is fixed; retainedInputBaseline and tickOwned are forwarded, so
        // streaming(retainedInput(p, b)) still reports baseline b.
        return new NativeMachineBackend.Port() {
            @Override public Object identity() { return delegate.identity(); }
            @Override public boolean input() { return delegate.input(); }
            @Override public boolean output() { return delegate.output(); }
            @Override public Map<ResourceKey, Long> retainedInputBaseline() { return delegate.retainedInputBaseline(); }
            @Override public boolean streamingOutput() { return true; }
            @Override public void tickOwned() { delegate.tickOwned(); }
            @Override public Map<ResourceKey, Long> snapshot() { return delegate.snapshot(); }
            @Override public long insert(ResourceKey key, long amount, boolean simulate) { return delegate.insert(key, amount, simulate); }
            @Override public long extract(ResourceKey key, long amount, boolean simulate) { return delegate.extract(key, amount, simulate); }
        };
    }

    /** Wraps an input port with the positive quantities it must retain. */
    public static NativeMachineBackend.Port retainedInput(NativeMachineBackend.Port delegate, Map<ResourceKey, Long> baseline) {
        // Map.copyOf rejects null keys and values with NullPointerException before the positivity
        // check runs; an empty baseline passes.
        if (!delegate.input()) throw new IllegalArgumentException("Retained setup requires an input port");
        Map<ResourceKey, Long> retained = Map.copyOf(baseline);
        if (retained.values().stream().anyMatch(amount -> amount <= 0)) throw new IllegalArgumentException("Retained setup quantities must be positive");
        return new NativeMachineBackend.Port() {
            @Override public Object identity() { return delegate.identity(); }
            @Override public boolean input() { return delegate.input(); }
            @Override public boolean output() { return delegate.output(); }
            @Override public Map<ResourceKey, Long> retainedInputBaseline() { return retained; }
            @Override public boolean streamingOutput() { return delegate.streamingOutput(); }
            @Override public void tickOwned() { delegate.tickOwned(); }
            @Override public Map<ResourceKey, Long> snapshot() { return delegate.snapshot(); }
            @Override public long insert(ResourceKey key, long amount, boolean simulate) { return delegate.insert(key, amount, simulate); }
            @Override public long extract(ResourceKey key, long amount, boolean simulate) { return delegate.extract(key, amount, simulate); }
        };
    }

    public static NativeMachineBackend.Port energy(Object storage, boolean input, boolean output) {
        Method stored = method(storage, "getEnergyStored");
        Method receive = method(storage, "receiveEnergy", int.class, boolean.class);
        Method extract = method(storage, "extractEnergy", int.class, boolean.class);
        // An energy storage is a single port, so its identity always uses index 0.
        return callbacks(identity(storage, 0, "energy"), input, output, () -> {
            long amount = ((Number) call(stored, storage)).longValue();
            return amount > 0 ? Map.of(ResourceKinds.FE, amount) : Map.of();
        }, (key, amount, simulate) -> key.equals(ResourceKinds.FE)
                ? ((Number) call(receive, storage, (int) Math.min(amount, Integer.MAX_VALUE), simulate)).longValue() : 0L,
                (key, amount, simulate) -> key.equals(ResourceKinds.FE)
                        ? ((Number) call(extract, storage, (int) Math.min(amount, Integer.MAX_VALUE), simulate)).longValue() : 0L);
    }

    public static NativeMachineBackend.Port fluidTank(Object tank, boolean input, boolean output) {
        Method get = method(tank, "getFluid");
        // The runtime class of the current fluid stack supplies the stack type for the fill and
        // drain signatures; a null result from getFluid throws NullPointerException on getClass.
        Object empty = call(get, tank);
        Class<?> stackType = empty.getClass();
        final Class<?> action;
        try {
            // The action enum is expected beside the stack type's package and is loaded through
            // the tank's class loader without being initialised.
            action = Class.forName(stackType.getPackageName() + ".capability.IFluidHandler$FluidAction", false,
                    tank.getClass().getClassLoader());
        } catch (ClassNotFoundException missing) {
            throw new IllegalArgumentException("Native fluid action contract unavailable", missing);
        }
        Method fill = method(tank, "fill", stackType, action);
        Method drain = method(tank, "drain", stackType, action);
        return callbacks(identity(tank, 0, "fluid"), input, output, () -> {
            Object stack = call(get, tank);
            // A zero or negative amount reports an empty map instead of an entry with no quantity.
            long amount = MekanismResourceSupport.amount(stack);
            return amount <= 0 ? Map.of() : Map.of(MekanismResourceSupport.key(stack), amount);
        }, (key, amount, simulate) -> {
            if (!(key instanceof FluidKey)) return 0L;
            Object stack = MekanismResourceSupport.sample(key, Math.min(amount, Integer.MAX_VALUE));
            // The request is clamped to int range before the sample stack is built; the handler's
            // return value is reported as the amount accepted.
            return ((Number) call(fill, tank, stack, action(action, simulate))).longValue();
        }, (key, amount, simulate) -> {
            if (!(key instanceof FluidKey)) return 0L;
            Object offered = MekanismResourceSupport.sample(key, Math.min(amount, Integer.MAX_VALUE));
            // Drain receives a sample of the requested fluid, and a drained stack of a different
            // identity is handled as in the item extractor.
            Object actual = call(drain, tank, offered, action(action, simulate));
            long count = MekanismResourceSupport.amount(actual);
            if (count > 0 && !MekanismResourceSupport.key(actual).equals(key)) {
                if (simulate) throw new IllegalStateException("Native fluid simulation returned a different identity");
                throw new ExtractedResources("Native fluid extraction returned a different identity",
                        Map.of(MekanismResourceSupport.key(actual), count));
            }
            return count;
        });
    }

    private static Object action(Class<?> type, boolean simulate) {
        // The raw Class cast lets Enum.valueOf take a type known only at runtime; a missing
        // constant throws IllegalArgumentException.
        return Enum.valueOf((Class) type, simulate ? "SIMULATE" : "EXECUTE");
    }

    private static Method method(Object target, String name, Class<?>... parameters) {
        try {
            // getMethod finds only public methods, inherited ones included; setAccessible allows
            // invocation even when the declaring class itself is not public.
            Method result = target.getClass().getMethod(name, parameters);
            result.setAccessible(true);
            return result;
        } catch (ReflectiveOperationException unavailable) {
            // NoSuchMethodException and other reflective failures become IllegalArgumentException
            // naming the missing method.
            throw new IllegalArgumentException("Native port contract unavailable: " + name, unavailable);
        }
    }

    private static Object call(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException failed) {
            // Runtime exceptions thrown by the handler propagate unchanged so callers see the
            // native failure; checked exceptions and errors are wrapped in IllegalStateException.
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("Native port call failed", failed.getCause());
        } catch (ReflectiveOperationException unavailable) {
            throw new IllegalStateException("Native port access failed", unavailable);
        }
    }

    /**
     * Extends IllegalStateException, so code catching that type also catches it; the copied map
     * records resources that have already left the handler.
     */
    public static final class ExtractedResources extends IllegalStateException {
        private final Map<ResourceKey, Long> resources;

        public ExtractedResources(String message, Map<ResourceKey, Long> resources) {
            super(message);
            this.resources = Map.copyOf(resources);
        }

        public Map<ResourceKey, Long> resources() { return resources; }
    }

    private record SlotIdentity(Object owner, int index, String kind) {
        @Override public boolean equals(Object other) {
            // Owner is compared by reference, and hashCode uses identityHashCode to match, so the
            // handler's equals() and hashCode() are never called.
            return other instanceof SlotIdentity key && key.owner == owner && key.index == index && key.kind.equals(kind);
        }
        @Override public int hashCode() { return Objects.hash(System.identityHashCode(owner), index, kind); }
    }
}
