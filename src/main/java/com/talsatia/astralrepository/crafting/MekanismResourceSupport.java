/*
 * Converts Mekanism's native recipe resources (item stacks, chemical and fluid stacks, and plain
 * numbers treated as energy) into network ResourceKey and amount pairs, and back again. It reaches
 * Mekanism types only through reflection helpers in MekanismRecipeDiscovery. amount and key read a
 * native stack's size and identity, and sample builds a native stack from a key and an amount.
 * flatten walks a recipe output of unknown shape and sums each resource it finds per key. Energy
 * values pass through Mekanism's FORGE_ENERGY unit in both directions.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ChemicalKey;
import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Mekanism native-resource identity, amount and energy conversion. */
public final class MekanismResourceSupport {
    private MekanismResourceSupport() {}

    public static long amount(Object stack) {
        if (stack == null) return 0L;
        if (stack instanceof ItemStack item) return item.getCount();
        if (stack instanceof Number scalar) return scalar.longValue();
        // The empty check runs before getAmount, so an empty native stack reports 0 whatever
        // amount it still holds.
        if (MekanismRecipeDiscovery.hasMethod(stack, "isEmpty")
                && Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(stack, "isEmpty"))) {
            return 0L;
        }
        return ((Number) MekanismRecipeDiscovery.invoke(stack, "getAmount")).longValue();
    }

    public static ResourceKey key(Object stack) {
        if (stack instanceof ItemStack item) return new ItemKey(item);
        // Any Number counts as energy and maps to the shared FE key, whatever its value.
        if (stack instanceof Number) return ResourceKinds.FE;
        if (MekanismRecipeDiscovery.resource(stack).equals("chemical")) return ChemicalKey.fromNative(stack);
        if (MekanismRecipeDiscovery.resource(stack).equals("fluid")) {
            // FluidKey's public constructors are scanned for one taking a single parameter that
            // accepts this stack. If none fits, control falls through to the unsupported-resource
            // exception below.
            for (Constructor<?> constructor : FluidKey.class.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(stack)) {
                    try {
                        return (ResourceKey) constructor.newInstance(stack);
                    } catch (ReflectiveOperationException failure) {
                        throw new IllegalStateException("Native fluid identity could not be read", failure);
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unsupported native resource " + stack.getClass().getName());
    }

    /**
     * Both directions look up the FORGE_ENERGY constant reflectively on every call. Only the
     * invoked method name differs between them, and each takes and returns a long.
     */
    public static long energyToNetwork(long nativeAmount) { return energyConvert(nativeAmount, "convertToAsLong"); }
    public static long energyFromNetwork(long networkAmount) { return energyConvert(networkAmount, "convertFrom"); }

    private static long energyConvert(long amount, String method) {
        try {
            Object unit = Class.forName("mekanism.common.util.UnitDisplayUtils$EnergyUnit")
                    .getField("FORGE_ENERGY").get(null);
            return ((Number) MekanismRecipeDiscovery.invoke(unit, method,
                    new Class<?>[] { long.class }, amount)).longValue();
        } catch (ReflectiveOperationException unsupported) {
            throw new IllegalStateException("Native energy conversion API is unavailable", unsupported);
        }
    }

    /**
     * Any key that is not an item, fluid or chemical key, including null, is reported as energy.
     */
    public static String kind(ResourceKey key) {
        return key instanceof ItemKey ? "item" : key instanceof FluidKey ? "fluid" :
                key instanceof ChemicalKey ? "chemical" : "energy";
    }

    /**
     * Items and fluids need the amount to fit in an int, and Math.toIntExact throws
     * ArithmeticException otherwise. Energy keys return the boxed amount unchanged.
     */
    public static Object sample(ResourceKey key, long amount) {
        if (key instanceof ItemKey item) return item.sample().copyWithCount(Math.toIntExact(amount));
        if (key instanceof ChemicalKey chemical) return chemical.sampleWithAmount(amount);
        if (key instanceof FluidKey fluid) {
            Object sample = fluid.sample();
            // When the sample exposes copy, copyWithAmount is called on the copy rather than on
            // the key's own sample.
            if (MekanismRecipeDiscovery.hasMethod(sample, "copy")) {
                sample = MekanismRecipeDiscovery.invoke(sample, "copy");
            }
            return MekanismRecipeDiscovery.invoke(sample, "copyWithAmount",
                    new Class<?>[] { int.class }, Math.toIntExact(amount));
        }
        return amount;
    }

    public static Map<ResourceKey, Long> flatten(Object output) {
        Map<ResourceKey, Long> result = new LinkedHashMap<>();
        flatten(output, result, 0);
        // The returned map is unmodifiable, and Map.copyOf does not keep the insertion order.
        return Map.copyOf(result);
    }

    private static void flatten(Object value, Map<ResourceKey, Long> result, int depth) {
        // Each wrapper level adds one to depth. Values reached at depth 5 or deeper, such as a
        // stack inside five nested lists, are silently skipped.
        if (value == null || depth > 4) return;
        if (value instanceof Optional<?> optional) { optional.ifPresent(part -> flatten(part, result, depth + 1)); return; }
        if (value instanceof Collection<?> values) { values.forEach(part -> flatten(part, result, depth + 1)); return; }
        if (value instanceof ItemStack || value instanceof Number
                || !MekanismRecipeDiscovery.resource(value).equals("unknown")) {
            long amount = amount(value);
            // Numbers become network energy before merging. Zero or negative amounts are dropped.
            // Repeated keys are summed with addExact, which throws on long overflow.
            if (value instanceof Number) amount = energyToNetwork(amount);
            if (amount > 0L) result.merge(key(value), amount, Math::addExact);
            return;
        }
        // A record is explored through every one of its component accessors.
        if (value.getClass().isRecord()) {
            for (RecordComponent component : value.getClass().getRecordComponents()) {
                flatten(MekanismRecipeDiscovery.invoke(value, component.getName()), result, depth + 1);
            }
            return;
        }
        // Every getter in this list that the value exposes is followed. For example, an object
        // with both getLeftOutput and getRightOutput contributes both sides to the result.
        for (String getter : List.of("getLeftOutput", "getRightOutput", "getItemOutput", "getGasOutput", "getFluidOutput",
                "left", "right", "item", "chemical", "fluid", "optionalItem")) {
            if (MekanismRecipeDiscovery.hasMethod(value, getter)) {
                flatten(MekanismRecipeDiscovery.invoke(value, getter), result, depth + 1);
            }
        }
    }
}
