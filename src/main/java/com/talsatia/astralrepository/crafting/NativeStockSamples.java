/*
 * Indexes the item and fluid keys of a stock map into sample stacks and objects, then answers
 * which stocked keys a native ingredient accepts by reflectively calling its `test` method on each
 * sample. Item samples are kept both as a flat list and in buckets per Item, keyed by identity.
 * For a plain vanilla ingredient whose values hold only an item or a tag, `matching` tests only
 * the buckets of items the ingredient lists. Every answer is cached per ingredient instance by
 * identity, so repeated queries with the same instance reuse the first result.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Snapshot-local index of stocked item and fluid samples for native ingredient tests. */
@SuppressWarnings("unchecked")
final class NativeStockSamples {
    /**
     * Pairs each stock key with the sample stack taken once at construction.
     */
    private record Sample(ItemKey key, ItemStack prototype) { }
    private record FluidSample(FluidKey key, Object prototype) { }
    private final List<Sample> items;
    private final Map<Item, List<Sample>> byItem;
    private final List<FluidSample> fluids;

    /**
     * Only the key set is read; amounts are ignored, and keys that are neither items nor fluids
     * are skipped.
     */
    NativeStockSamples(Map<ResourceKey, Long> available) {
        List<Sample> allItems = new ArrayList<>();
        Map<Item, List<Sample>> indexedItems = new IdentityHashMap<>();
        List<FluidSample> fluidSamples = new ArrayList<>();
        for (ResourceKey key : available.keySet()) {
            if (key instanceof ItemKey item) {
                ItemStack prototype = item.sample();
                Sample candidate = new Sample(item, prototype);
                allItems.add(candidate);
                // Buckets samples by Item identity, so keys for the same item with different
                // components share one bucket.
                indexedItems.computeIfAbsent(prototype.getItem(), type -> new ArrayList<>()).add(candidate);
            } else if (key instanceof FluidKey fluid) {
                fluidSamples.add(new FluidSample(fluid, fluid.sample()));
            }
        }
        // Stores unmodifiable copies, including a copy of each bucket list.
        fluids = List.copyOf(fluidSamples);
        items = List.copyOf(allItems);
        Map<Item, List<Sample>> frozen = new IdentityHashMap<>();
        indexedItems.forEach((type, values) -> frozen.put(type, List.copyOf(values)));
        byItem = Collections.unmodifiableMap(frozen);
    }

    /**
     * Returns true only for a plain Ingredient that is not custom. Each of its values must be a
     * class nested in Ingredient with exactly one non-static field, typed ItemStack or TagKey.
     * Any reflection failure counts as false.
     */
    private static boolean completeVanillaDomain(Ingredient ingredient) {
        // An exact class comparison, so any subclass of Ingredient is rejected.
        if (ingredient.getClass() != Ingredient.class) return false;
        try {
            // Read reflectively; a non-null custom ingredient or a TRUE `isCustom` result counts
            // as custom.
            if (NativeBackendReflection.optional(ingredient, "getCustomIngredient") != null
                    || Boolean.TRUE.equals(NativeBackendReflection.optional(ingredient, "isCustom"))) return false;
            Object values = NativeBackendReflection.optional(ingredient, "getValues");
            if (values == null) return false;
            // JVM field descriptors of the form "L<package/Class>;" built from the class names,
            // compared against the field descriptors read below.
            String itemHolder = "L" + ItemStack.class.getName().replace('.', '/') + ";";
            String tagHolder = "L" + TagKey.class.getName().replace('.', '/') + ";";
            for (Object value : NativeBackendReflection.list(values)) {
                if (value == null || value.getClass().getEnclosingClass() != Ingredient.class) return false;
                // Static fields are ignored, so each value must have exactly one instance field,
                // typed ItemStack or TagKey.
                List<NativeBytecode.Field> fields = NativeBytecode.inspect(value.getClass()).fields().stream()
                        .filter(field -> (field.access() & Modifier.STATIC) == 0).toList();
                if (fields.size() != 1 || !(fields.getFirst().descriptor().equals(itemHolder)
                        || fields.getFirst().descriptor().equals(tagHolder))) return false;
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Caches the non-empty item stacks an ingredient lists. */
    List<ItemStack> representations(Ingredient ingredient) {
        // Maps each listed item to a stack and drops empty ones; computed once per ingredient
        // instance.
        return representations.computeIfAbsent(ingredient, value ->
                value.items().map(ItemStack::new).filter(stack -> !stack.isEmpty()).toList());
    }

    private final Map<Ingredient, List<ItemStack>> representations = new IdentityHashMap<>();

    /** Caches, per ingredient instance, which sampled item keys the ingredient accepts. */
    List<ItemKey> matching(Ingredient ingredient) {
        return matching.computeIfAbsent(ingredient, value -> {
            boolean complete = completeVanillaDomain(value);
            List<Sample> candidates = items;
            // Narrows only when the vanilla check passes and the ingredient lists items; otherwise
            // every sample is tested. Example: an ingredient listing oak logs, with three stocked
            // oak-log keys of different components, tests just those three samples.
            if (complete && !representations(value).isEmpty()) {
                Set<Item> allowed = Collections.newSetFromMap(new IdentityHashMap<>());
                representations(value).forEach(stack -> allowed.add(stack.getItem()));
                List<Sample> narrowed = new ArrayList<>();
                allowed.forEach(type -> narrowed.addAll(byItem.getOrDefault(type, List.of())));
                candidates = narrowed;
            }
            List<ItemKey> matches = new ArrayList<>();
            for (Sample candidate : candidates) {
                // Only a result of Boolean.TRUE counts as a match; null or any other result
                // rejects the sample.
                if (Boolean.TRUE.equals(NativeBackendReflection.call(value, "test", candidate.prototype()))) {
                    matches.add(candidate.key());
                }
            }
            return List.copyOf(matches);
        });
    }

    private final Map<Ingredient, List<ItemKey>> matching = new IdentityHashMap<>();

    /**
     * The fluid ingredient is untyped and gets no narrowing: every fluid sample is tested through
     * the reflective `test` call.
     */
    List<FluidKey> matchingFluid(Object ingredient) {
        return matchingFluids.computeIfAbsent(ingredient, value -> {
            List<FluidKey> matches = new ArrayList<>();
            for (FluidSample fluid : fluids) {
                if (Boolean.TRUE.equals(NativeBackendReflection.call(value, "test", fluid.prototype()))) {
                    matches.add(fluid.key());
                }
            }
            return List.copyOf(matches);
        });
    }

    /**
     * Keyed by identity, like the item caches, so equal but distinct ingredient objects are
     * computed separately.
     */
    private final Map<Object, List<FluidKey>> matchingFluids = new IdentityHashMap<>();
}
