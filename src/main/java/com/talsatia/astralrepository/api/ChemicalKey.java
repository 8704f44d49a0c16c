/*
 * Wraps a chemical stack, reached only through reflection, in a ResourceKey whose identity is the
 * kind plus the registry id. fromNative classifies a native stack by the package of its class and
 * reads its registry name. resolve works the other way: it looks the id up in the registry for
 * that kind, builds a one-unit stack, and feeds it back through fromNative to confirm the round
 * trip. The key keeps a one-unit sample, and sampleWithAmount hands out new stacks through
 * copyWithAmount, which tries the newer copyWithAmount call before copy plus setAmount.
 */
package com.talsatia.astralrepository.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Mekanism chemical identity: kind plus registry id plus a one-unit sample stack. */
public final class ChemicalKey implements ResourceKey {
    /**
     * One of the five chemical kinds from ResourceKinds, chosen from the package segment of the
     * stack's class.
     */
    private final Identifier kind;
    private final Identifier id;
    /**
     * Typed as Object and used only through reflection, so no chemical API type appears in this
     * class's signatures.
     */
    private final Object sample;

    private ChemicalKey(Identifier kind, Identifier id, Object sample) {
        this.kind = kind;
        this.id = id;
        // The stored sample is whatever copyWithAmount returns for amount 1, so a caller's
        // 1000-unit stack is kept as a 1-unit sample.
        this.sample = copyWithAmount(sample, 1L);
    }

    public static ChemicalKey fromNative(Object stack) {
        Objects.requireNonNull(stack);
        try {
            // Empty stacks are rejected before anything else because they carry no identity.
            if ((Boolean) stack.getClass().getMethod("isEmpty").invoke(stack)) {
                throw new IllegalArgumentException("Empty chemical identity");
            }
            String name = stack.getClass().getName();
            // Only classes under the chemical API package are accepted, which the package-segment
            // matching below depends on.
            if (!name.startsWith("mekanism.api.chemical.")) {
                throw new IllegalArgumentException("Not a Mekanism chemical stack");
            }
            // For example, a class name containing ".gas." maps to GAS, while a class in none of
            // the four sub-packages falls through to CHEMICAL.
            Identifier kind = name.contains(".gas.")
                ? ResourceKinds.GAS
                : name.contains(".infuse.")
                    ? ResourceKinds.INFUSION
                    : name.contains(".pigment.")
                        ? ResourceKinds.PIGMENT
                        : name.contains(".slurry.")
                            ? ResourceKinds.SLURRY
                            : ResourceKinds.CHEMICAL;
            // The registry name is parsed from its string form, so whatever id type the API
            // returns becomes this mod's Identifier.
            Object id = stack.getClass().getMethod("getTypeRegistryName").invoke(stack);
            return new ChemicalKey(kind, Identifier.parse(id.toString()), stack);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Unsupported Mekanism chemical stack", failure);
        }
    }

    public Object sample() {
        return sampleWithAmount(1L);
    }

    /** Returns a copy of the sample with the given amount; amount is never part of identity. */
    public Object sampleWithAmount(long amount) {
        // Zero is allowed and passes straight to copyWithAmount.
        if (amount < 0L) throw new IllegalArgumentException("Negative chemical amount");
        return copyWithAmount(sample, amount);
    }

    @Override public Identifier type() { return kind; }
    public Identifier kind() { return kind; }
    @Override public Identifier id() { return id; }

    @Override
    public boolean equals(Object other) {
        // The sample is ignored, so keys built from stacks that differ only in amount are equal,
        // which matches hashCode over kind and id.
        return other instanceof ChemicalKey key && kind.equals(key.kind) && id.equals(key.id);
    }

    @Override public int hashCode() {
        return Objects.hash(kind, id);
    }

    @Override public String toString() {
        return kind + "/" + id;
    }

    private static Object copyWithAmount(Object stack, long amount) {
        try {
            // NoSuchMethodException is caught before the broader ReflectiveOperationException
            // because Java rejects a subclass catch that follows its superclass.
            return stack.getClass().getMethod("copyWithAmount", long.class).invoke(stack, amount);
        } catch (NoSuchMethodException oldApi) {
            try {
                // Fallback path: setAmount is applied to the copy, not to the source stack.
                Object copy = stack.getClass().getMethod("copy").invoke(stack);
                copy.getClass().getMethod("setAmount", long.class).invoke(copy, amount);
                return copy;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("Cannot copy chemical stack", failure);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot copy chemical stack", failure);
        }
    }

    /**
     * Rebuilds a key from a saved kind and id against the live registry, and reports any failure,
     * including absent API classes (a LinkageError), as IllegalArgumentException.
     */
    public static ChemicalKey resolve(Identifier kind, Identifier id) {
        try {
            Class<?> api = Class.forName("mekanism.api.MekanismAPI");
            Object registry = null;
            // CHEMICAL reads a static field. The other four kinds each call their own static
            // registry accessor, and unknown kinds are rejected before any call.
            if (kind.equals(ResourceKinds.CHEMICAL)) {
                registry = api.getField("CHEMICAL_REGISTRY").get(null);
            } else {
                String method = kind.equals(ResourceKinds.GAS)
                    ? "gasRegistry"
                    : kind.equals(ResourceKinds.INFUSION)
                        ? "infuseTypeRegistry"
                        : kind.equals(ResourceKinds.PIGMENT)
                            ? "pigmentRegistry"
                            : kind.equals(ResourceKinds.SLURRY)
                                ? "slurryRegistry" : "";
                if (method.isEmpty()) throw new IllegalArgumentException("Unknown chemical kind");
                registry = api.getMethod(method).invoke(null);
            }
            Object chemical = null;
            // Tries getValue before get, taking the first public one-argument overload whose
            // parameter accepts the Identifier. A null result moves on to the next name.
            for (String methodName : new String[]{"getValue", "get"}) {
                for (Method method : registry.getClass().getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(id)) {
                        chemical = method.invoke(registry, id);
                        break;
                    }
                }
                if (chemical != null) break;
            }
            if (chemical == null) throw new IllegalArgumentException("Chemical no longer registered");
            Object stack;
            try {
                // getStack(long) is tried first. When it is absent, the stack class is chosen by
                // kind and built through a constructor taking the chemical and a long.
                stack = chemical.getClass().getMethod("getStack", long.class).invoke(chemical, 1L);
            } catch (NoSuchMethodException legacy) {
                String name = kind.equals(ResourceKinds.GAS)
                    ? "gas.GasStack"
                    : kind.equals(ResourceKinds.INFUSION)
                        ? "infuse.InfusionStack"
                        : kind.equals(ResourceKinds.PIGMENT)
                            ? "pigment.PigmentStack"
                            : kind.equals(ResourceKinds.SLURRY)
                                ? "slurry.SlurryStack" : "ChemicalStack";
                stack = null;
                for (Constructor<?> constructor
                    : Class.forName("mekanism.api.chemical." + name).getConstructors()) {
                    Class<?>[] parameters = constructor.getParameterTypes();
                    if (parameters.length == 2 && parameters[0].isInstance(chemical)
                        && parameters[1] == long.class) {
                        stack = constructor.newInstance(chemical, 1L);
                        break;
                    }
                }
                if (stack == null) throw new IllegalArgumentException("Cannot resolve native chemical stack");
            }
            // If the built stack classifies to another kind or reports another id than the one
            // requested, the lookup counts as unregistered.
            ChemicalKey result = fromNative(stack);
            if (!result.type().equals(kind) || !result.id().equals(id)) {
                throw new IllegalArgumentException("Chemical no longer registered");
            }
            return result;
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalArgumentException("Mekanism chemical unavailable: " + id, failure);
        }
    }
}
