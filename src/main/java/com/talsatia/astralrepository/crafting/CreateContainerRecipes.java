/*
 * Discovers Create spout fill cycles and drain empty cycles by calling Create's filling and potion
 * helpers through NativeBackendReflection on detached single-item samples, then turns each
 * verified result into a Cycle that can build a machine-backend recipe. discover seeds candidate
 * items from a per-level cached Base plus the caller's stock and declared outputs, and takes every
 * source fluid from the registry. It then repeats emptying and filling passes until a pass finds
 * no new work, because emptying can reveal new containers and fluids that open further fills. Fill
 * and empty previews are memoised in bounded LRU maps, which are cleared when the recipe
 * generation changes. MAX_PAIRS caps the candidate domain; past it a partial catalog is returned
 * marked incomplete.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.fluids.FluidStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

/**
 * Reconstructs Create spout and drain cycles by simulating the upstream filling and emptying logic. Each validated
 * cycle records the input item, fluid component, amount, and exact output ledger together with its upstream recipe
 * type.
 */
public final class CreateContainerRecipes {
    /**
     * These three class names are looked up at runtime; if any of them is absent, discover returns
     * an empty catalog marked complete.
     */
    private static final String FILLING = "com.simibubi.create.content.fluids.transfer.GenericItemFilling";
    private static final String POTION = "com.simibubi.create.content.fluids.potion.PotionFluidHandler";
    private static final String TYPES = "com.simibubi.create.AllRecipeTypes";
    /**
     * Caps two things: the precomputed fillable × fluid × capacity product, and the running count
     * of distinct pairs that have been tried.
     */
    private static final int MAX_PAIRS = 131_072;

    /**
     * Selects the spout or drain block entity for the duration lookup, and lowercased forms part
     * of both the cycle id and the recipe category suffix.
     */
    public enum Kind { FILL, EMPTY }

    /**
     * subject is an item id, an "item/fluid" pair or the fixed "create:container_filling"; status
     * is an UNSUPPORTED_* code; reason comes from reason().
     */
    public record Diagnostic(String subject, String status, String reason) {
    }

    /**
     * complete is false only when the pair bound stopped discovery; fillingPairs counts distinct
     * pairs attempted (it can reach MAX_PAIRS + 1), and emptyingItems counts emptyable items
     * processed.
     */
    public record Catalog(List<Cycle> cycles, List<Diagnostic> diagnostics,
                          int fillingPairs, int emptyingItems, boolean complete) {
        public Catalog {
            cycles = List.copyOf(cycles);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * For EMPTY cycles fluidInput is null and fluidCount is 0; the drained fluid appears instead
     * in outputs.
     */
    public record Cycle(String id, Object nativeType, Kind kind, ItemKey itemInput,
                        FluidKey fluidInput, long fluidCount, Map<ResourceKey, Long> outputs,
                        int durationTicks) {
        public Cycle { outputs = Map.copyOf(outputs); }

        /**
         * Builds one item ingredient of count 1, plus a fluid ingredient of fluidCount only when
         * fluidInput is set; the category is nativeType followed by "/container/fill" or
         * "/container/empty".
         */
        public NativeMachineBackend.Recipe recipe() {
            List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
            inputs.add(new CraftRecipe.Ingredient<>(List.of(itemInput), 1));
            if (fluidInput != null) inputs.add(new CraftRecipe.Ingredient<>(List.of(fluidInput), fluidCount));
            return new NativeMachineBackend.Recipe(id, nativeType + "/container/"
                    + kind.name().toLowerCase(Locale.ROOT), inputs, outputs, outputs,
                    durationTicks, 7_200, this, false);
        }
    }

    /**
     * capacity is the amount of fluid offered to the filling helper, so the same item and fluid at
     * two capacities are separate cache keys and may give different results.
     */
    private record Pair(ItemKey item, FluidKey fluid, long capacity) {
    }

    /**
     * amount is the fluid consumed by a fill or drained by an empty; outputs is the exact result
     * ledger.
     */
    private record Preview(FluidKey fluid, long amount, Map<ResourceKey, Long> outputs) {
    }

    /**
     * Keyed weakly by level and shared by all instances, so the item scan for a level is reused
     * until its recipe generation changes.
     */
    private static final Map<ServerLevel, Base> BASES = new WeakHashMap<>();
    /**
     * Optional.empty caches a negative probe so it is not repeated; a probe that throws stores
     * nothing and is retried on the next lookup.
     */
    private final Map<Pair, Optional<Preview>> filled = lru(16_384);
    private final Map<ItemKey, Optional<Preview>> emptied = lru(4_096);
    /**
     * Generation last seen by this instance; when it differs, both preview caches are discarded.
     */
    private Object recipeGeneration;

    /**
     * Access-ordered map, so reads refresh recency; after each put the least recently used entry
     * is dropped once size exceeds maximum, e.g. the 16_385th fill entry evicts the oldest.
     */
    private static <K, V> Map<K, V> lru(int maximum) {
        return new LinkedHashMap<>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maximum;
            }
        };
    }

    /**
     * Offers Integer.MAX_VALUE as the only capacity, so each item-fluid pair is probed once with
     * an effectively unlimited fluid sample.
     */
    public Catalog discover(ServerLevel level, Map<ResourceKey, Long> stock,
                            Collection<? extends ResourceKey> declaredOutputs) {
        return discover(level, stock, declaredOutputs, List.of((long) Integer.MAX_VALUE));
    }

    public Catalog discover(ServerLevel level, Map<ResourceKey, Long> stock,
                            Collection<? extends ResourceKey> declaredOutputs,
                            Collection<Long> inputCapacities) {
        if (NativeBackendReflection.optionalClass(FILLING) == null
                || NativeBackendReflection.optionalClass(POTION) == null
                || NativeBackendReflection.optionalClass(TYPES) == null) {
            return new Catalog(List.of(), List.of(), 0, 0, true);
        }
        List<Diagnostic> diagnostics = new ArrayList<>();
        List<Cycle> cycles = new ArrayList<>();
        Set<ItemKey> fillable = new LinkedHashSet<>();
        Set<ItemKey> emptyable = new LinkedHashSet<>();
        Set<FluidKey> fluids = new LinkedHashSet<>();
        List<NativeRecipeSource.Entry> entries = NativeRecipeSource.entries(level);
        // Snapshot compared with equals: the recipe manager together with each entry's id and
        // value. Any change there invalidates the caches and the Base.
        Object generation = List.of(level.getServer().getRecipeManager(), entries.stream()
                .map(entry -> List.of(entry.id(), entry.value())).toList());
        if (!generation.equals(recipeGeneration)) {
            filled.clear();
            emptied.clear();
            recipeGeneration = generation;
        }
        // Base diagnostics are produced only when the Base is rebuilt, so a call that reuses a
        // cached Base reports none of them.
        Base base = BASES.get(level);
        if (base == null || !base.generation().equals(generation)) {
            base = base(level, generation, diagnostics);
            BASES.put(level, base);
        }
        fillable.addAll(base.fillable());
        emptyable.addAll(base.emptyable());
        // Stock and declared outputs are classified on every call because they can carry stacks
        // that differ from registry default instances.
        Set<ResourceKey> current = new LinkedHashSet<>(stock.keySet());
        current.addAll(declaredOutputs);
        for (ResourceKey key : current) {
            if (key instanceof ItemKey item) classify(level, item, fillable, emptyable, diagnostics);
            if (key instanceof FluidKey fluid) fluids.add(fluid);
        }
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            // Only non-empty source fluids are used, so flowing variants never become candidates;
            // each one is keyed from a sample of amount 1.
            if (fluid.defaultFluidState().isEmpty() || !fluid.defaultFluidState().isSource()) continue;
            try {
                fluids.add(new FluidKey(new FluidStack(fluid, 1)));
            } catch (RuntimeException unavailable) {
                diagnostics.add(new Diagnostic(BuiltInRegistries.FLUID.getKey(fluid).toString(),
                        "UNSUPPORTED_FLUID", reason(unavailable)));
            }
        }

        Object fillingType = type("FILLING");
        Object emptyingType = type("EMPTYING");
        // Recipe types are compared by identity against the EMPTYING type resolved above.
        List<NativeRecipeSource.Entry> nativeEmptying = entries.stream()
                .filter(entry -> entry.type() == emptyingType).toList();
        // Drops null, non-positive and over-int values, removes duplicates and sorts ascending,
        // e.g. [250, null, 1000, 250, 0] becomes [250, 1000]. If the list ends up empty, no fill
        // pair is ever tried.
        List<Long> capacities = inputCapacities.stream().filter(Objects::nonNull)
                .filter(value -> value > 0 && value <= Integer.MAX_VALUE)
                .distinct().sorted().toList();
        Set<ItemKey> processedEmpty = new HashSet<>();
        Set<Pair> processedPairs = new HashSet<>();
        Map<String, Cycle> discovered = new LinkedHashMap<>();
        int emptyCount = 0;
        int pairs = 0;
        boolean changed;
        // Repeats until a full pass neither empties a new item nor tries a new pair; one extra
        // pass always runs after the last new work.
        do {
            changed = false;
            // Iterates over a copy because classify below can add to emptyable during the pass.
            for (ItemKey input : List.copyOf(emptyable)) {
                // Each item is emptied at most once per call, however many passes run.
                if (!processedEmpty.add(input)) continue;
                emptyCount++;
                changed = true;
                try {
                    boolean potion = isPotion(input.sample());
                    // Non-potion items already covered by a native emptying recipe are skipped so
                    // they are not duplicated; potions are always simulated.
                    if (!potion && nativeEmptying.stream().anyMatch(entry ->
                            NativeRecipeSource.matches(entry.value(),
                                    NativeRecipeSource.singleInput(input.sample()), level))) {
                        continue;
                    }
                    var preview = emptied.computeIfAbsent(input, key ->
                            Optional.ofNullable(empty(key, potion)));
                    if (preview.isPresent()) {
                        Preview value = preview.get();
                        // The drained fluid joins the fluid set, so the next fill pass pairs it
                        // with every fillable item.
                        fluids.add(value.fluid());
                        Cycle cycle = cycle(level, emptyingType, Kind.EMPTY, input, null, 0, value.outputs());
                        discovered.putIfAbsent(cycle.id(), cycle);
                        // Containers left after emptying are classified, so an emptied bucket, for
                        // example, can become fillable in this same call.
                        for (ResourceKey output : value.outputs().keySet()) {
                            if (output instanceof ItemKey item) {
                                classify(level, item, fillable, emptyable, diagnostics);
                            }
                        }
                        // A failed reverse check only records a diagnostic; the emptying cycle
                        // found above is kept.
                        try {
                            reverse(level, fillingType, input, value, capacities, discovered);
                        } catch (RuntimeException unsupported) {
                            diagnostics.add(new Diagnostic(input.id().toString(),
                                    "UNSUPPORTED_REVERSE_FILLING", reason(unsupported)));
                        }
                    }
                } catch (RuntimeException unsupported) {
                    diagnostics.add(new Diagnostic(input.id().toString(), "UNSUPPORTED_EMPTYING", reason(unsupported)));
                }
            }
            // Computed in long so the triple product cannot overflow, e.g. 500 items × 40 fluids ×
            // 2 capacities = 40_000 passes, while 2_000 × 40 × 2 = 160_000 exceeds the bound and
            // returns early.
            long product = (long) fillable.size() * fluids.size() * capacities.size();
            if (product > MAX_PAIRS) {
                diagnostics.add(new Diagnostic("create:container_filling",
                        "UNSUPPORTED_CANDIDATE_BOUND",
                        "Exact native item-fluid-capacity domain is " + product
                                + ", exceeding finite bound" + MAX_PAIRS
                                + "; validated native cycles remain available"));
                return new Catalog(List.copyOf(discovered.values()), diagnostics, pairs, emptyCount, false);
            }
            for (ItemKey input : List.copyOf(fillable)) {
                for (FluidKey fluid : List.copyOf(fluids)) {
                    for (long capacity : capacities) {
                        Pair pair = new Pair(input, fluid, capacity);
                        // Pairs already tried in an earlier pass are skipped, so pairs counts
                        // distinct attempts only.
                        if (!processedPairs.add(pair)) continue;
                        // The counter is incremented before the check, so the pair that trips the
                        // bound is counted in the reported fillingPairs.
                        if (++pairs > MAX_PAIRS) {
                            diagnostics.add(new Diagnostic("create:container_filling",
                                    "UNSUPPORTED_CANDIDATE_BOUND",
                                    "Native component closure exceeded finite pair bound"
                                            + MAX_PAIRS + "; validated native cycles remain available"));
                            return new Catalog(List.copyOf(discovered.values()), diagnostics,
                                    pairs, emptyCount, false);
                        }
                        changed = true;
                        try {
                            Optional<Preview> preview = filled.computeIfAbsent(pair, value ->
                                    Optional.ofNullable(fill(level, value)));
                            if (preview.isPresent()) {
                                Preview value = preview.get();
                                Cycle cycle = cycle(level, fillingType, Kind.FILL, input, fluid,
                                        value.amount(), value.outputs());
                                discovered.putIfAbsent(cycle.id(), cycle);
                            }
                        } catch (RuntimeException unsupported) {
                            diagnostics.add(new Diagnostic(input.id() + "/" + fluid.id(),
                                    "UNSUPPORTED_FILLING", reason(unsupported)));
                        }
                    }
                }
            }
        } while (changed);

        // Cycles keep discovery order because discovered is a LinkedHashMap keyed by id.
        cycles.addAll(discovered.values());
        return new Catalog(cycles, diagnostics, pairs, emptyCount, true);
    }

    private record Base(Object generation, List<ItemKey> fillable, List<ItemKey> emptyable) {}

    /**
     * Scans the default instance of every registered item, plus brewing inputs and outputs, whose
     * component-bearing potion stacks default instances would not reach.
     */
    private static Base base(ServerLevel level, Object generation,
                             List<Diagnostic> diagnostics) {
        Set<ItemKey> fillable = new LinkedHashSet<>();
        Set<ItemKey> emptyable = new LinkedHashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = item.getDefaultInstance();
            if (!stack.isEmpty()) classify(level, new ItemKey(stack), fillable, emptyable, diagnostics);
        }
        for (BrewingRecipes.Entry entry : BrewingRecipes.entries(level, List.of())) {
            classify(level, new ItemKey(entry.input()), fillable, emptyable, diagnostics);
            classify(level, new ItemKey(entry.output()), fillable, emptyable, diagnostics);
        }
        return new Base(generation, List.copyOf(fillable), List.copyOf(emptyable));
    }

    /**
     * An item can land in both sets. If a later step throws, an earlier add to fillable stays in
     * place and a diagnostic is also recorded.
     */
    private static void classify(ServerLevel level, ItemKey key, Set<ItemKey> fillable,
                                 Set<ItemKey> emptyable, List<Diagnostic> diagnostics) {
        try {
            ItemStack sample = key.sample();
            // Boolean.TRUE.equals treats a null or non-Boolean result as "not fillable".
            if (Boolean.TRUE.equals(NativeBackendReflection.call(
                    NativeBackendReflection.optionalClass(FILLING),
                    "canItemBeFilled", level, sample.copyWithCount(1)))) fillable.add(key);
            if (isPotion(sample)) {
                emptyable.add(key);
            } else {
                Object handler = handler(sample.copyWithCount(1));
                if (handler != null) {
                    // The item is emptyable as soon as any tank reports a positive amount; the
                    // loop stops at the first such tank.
                    for (int index = 0; index < NativeBackendReflection.number(
                            NativeBackendReflection.call(handler, "getTanks"), 0L); index++) {
                        if (MekanismResourceSupport.amount(
                                NativeBackendReflection.call(handler, "getFluidInTank", index)) > 0) {
                            emptyable.add(key);
                            break;
                        }
                    }
                }
            }
        } catch (RuntimeException unavailable) {
            diagnostics.add(new Diagnostic(key.id().toString(), "UNSUPPORTED_CONTAINER", reason(unavailable)));
        }
    }

    /**
     * Two-step probe. The required amount is first asked for with a capacity-sized sample, then
     * the fill runs with exactly that amount, e.g. capacity 1000 and required 250 give a fresh 250
     * sample and Preview(fluid, 250, {filled item: count}).
     */
    private static Preview fill(ServerLevel level, Pair pair) {
        ItemStack item = pair.item().sample().copyWithCount(1);
        Object available = MekanismResourceSupport.sample(pair.fluid(), pair.capacity());
        long required = NativeBackendReflection.number(NativeBackendReflection.call(
                NativeBackendReflection.optionalClass(FILLING),
                "getRequiredAmountForItem", level, item, available), -1L);
        // A required amount of zero or less, or one beyond the offered capacity, means this pair
        // cannot fill.
        if (required <= 0 || required > pair.capacity()) return null;
        // The amount query must leave its detached item and fluid sample unchanged; otherwise the
        // simulation cannot be trusted and the pair is reported as unsupported.
        if (item.getCount() != 1 || !pair.item().matches(item)
                || MekanismResourceSupport.amount(available) != pair.capacity()
                || !MekanismResourceSupport.key(available).equals(pair.fluid())) {
            throw new UnsupportedOperationException("Native filling simulation changed detached input before consumption");
        }
        // A new sample holding exactly the required amount, so the check after the fill can expect
        // it to be drained to 0.
        available = MekanismResourceSupport.sample(pair.fluid(), required);
        ItemStack output = (ItemStack) NativeBackendReflection.call(
                NativeBackendReflection.optionalClass(FILLING), "fillItem", level, (int) required, item, available);
        if (output.isEmpty()) return null;
        // Both the single item and the whole fluid sample must be consumed, so the recorded cycle
        // uses one item and exactly required fluid.
        if (!item.isEmpty() || MekanismResourceSupport.amount(available) != 0) {
            throw new UnsupportedOperationException("Native fill does not consume exactly one item and its declared fluid amount");
        }
        return new Preview(pair.fluid(), required, Map.of(new ItemKey(output), (long) output.getCount()));
    }

    /**
     * Returns null when the item has no fluid handler or drains nothing. Otherwise it returns the
     * drained fluid plus any remaining container as outputs.
     */
    private static Preview empty(ItemKey key, boolean potion) {
        ItemStack item = key.sample().copyWithCount(1);
        Object fluid;
        ItemStack container;
        // For potions the helper gives back a fluid and a container pair, and it must consume the
        // one-item copy.
        if (potion) {
            Object pair = NativeBackendReflection.call(NativeBackendReflection.optionalClass(POTION),
                    "emptyPotion", item, false);
            fluid = first(pair);
            container = (ItemStack) second(pair);
            if (!item.isEmpty()) {
                throw new UnsupportedOperationException("Native potion emptying did not consume exactly one detached bottle");
            }
        } else {
            Object handler = handler(item);
            if (handler == null) return null;
            // The project's platform FluidAction is preferred, with Forge's as the fallback.
            Class<?> actions = NativeBackendReflection.optionalClass(
                    "com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler$FluidAction");
            if (actions == null) {
                actions = NativeBackendReflection.optionalClass(
                        "net.minecraftforge.fluids.capability.IFluidHandler$FluidAction");
            }
            if (actions == null) throw new UnsupportedOperationException("Native item-fluid action contract unavailable");
            // EXECUTE makes the drain act on the detached copy, so getContainer then returns the
            // emptied container rather than the full one.
            Object execute = Enum.valueOf((Class<Enum>) actions, "EXECUTE");
            // Drains up to 1_000 units in a single call; any fluid left after that is not
            // recorded.
            fluid = NativeBackendReflection.call(handler, "drain", 1_000, execute);
            container = ((ItemStack) NativeBackendReflection.call(handler, "getContainer")).copy();
        }
        long amount = MekanismResourceSupport.amount(fluid);
        if (amount <= 0) return null;
        FluidKey identity = (FluidKey) MekanismResourceSupport.key(fluid);
        Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
        outputs.put(identity, amount);
        // The container is listed with its own count only when something is left after emptying.
        if (!container.isEmpty()) outputs.merge(new ItemKey(container), (long) container.getCount(), Math::addExact);
        return new Preview(identity, amount, Map.copyOf(outputs));
    }

    // Chains fill steps from the drained container until the emptied amount is used up, expecting to reach the target.
    private void reverse(ServerLevel level, Object nativeType, ItemKey target, Preview emptied,
                         List<Long> capacities, Map<String, Cycle> cycles) {
        // Only a drain that leaves exactly one container item of count 1 can be chained back, e.g.
        // a full bucket leaving one empty bucket.
        List<Map.Entry<ResourceKey, Long>> containers = emptied.outputs().entrySet().stream()
                .filter(entry -> entry.getKey() instanceof ItemKey).toList();
        if (containers.size() != 1 || containers.getFirst().getValue() != 1) return;
        ItemKey predecessor = (ItemKey) containers.getFirst().getKey();
        // If the container is the input itself, there is no fill path to check.
        if (predecessor.equals(target)) return;
        // Each capacity is checked on its own. With capacity 250 and 1000 drained, up to four fill
        // steps each offer min(250, remaining).
        for (long capacity : capacities) {
            ItemKey current = predecessor;
            long remaining = emptied.amount();
            int steps = 0;
            while (remaining > 0) {
                // Bounds the chain so a cycle of containers that never used up the fluid cannot
                // loop forever.
                if (++steps > 4096) {
                    throw new UnsupportedOperationException(
                            "Requested native container predecessor path exceeds4096 physical cycles");
                }
                Pair pair = new Pair(current, emptied.fluid(), Math.min(capacity, remaining));
                Optional<Preview> preview = filled.computeIfAbsent(pair, value ->
                        Optional.ofNullable(fill(level, value)));
                if (preview.isEmpty()) break;
                Preview value = preview.get();
                // A step that needs more fluid than remains cannot be part of reversing this
                // drain, so the chain stops there.
                if (value.amount() <= 0 || value.amount() > remaining) break;
                Cycle cycle = cycle(level, nativeType, Kind.FILL, current, emptied.fluid(),
                        value.amount(), value.outputs());
                // Each verified step is recorded, even if the chain later fails.
                cycles.putIfAbsent(cycle.id(), cycle);
                List<Map.Entry<ResourceKey, Long>> items = value.outputs().entrySet().stream()
                        .filter(entry -> entry.getKey() instanceof ItemKey).toList();
                // Continuing needs a single count-1 output item; a fill that returns the same item
                // also ends the chain.
                if (items.size() != 1 || items.getFirst().getValue() != 1) break;
                ItemKey next = (ItemKey) items.getFirst().getKey();
                if (next.equals(current)) break;
                current = next;
                remaining -= value.amount();
            }
            // If all fluid is used but the chain ends on an item other than the drained input, the
            // method throws. The caller records this as UNSUPPORTED_REVERSE_FILLING, and cycles
            // already added stay in place.
            if (remaining == 0 && !current.equals(target)) {
                throw new UnsupportedOperationException(
                        "Native container fill is not the inverse of its exact emptying metadata");
            }
        }
    }

    /**
     * Uses the platform capability when present; otherwise it asks Forge's item capability and
     * unwraps it with orElse(null). It returns null when neither class exists.
     */
    private static Object handler(ItemStack item) {
        Class<?> capabilities = NativeBackendReflection.optionalClass(
                "com.talsatia.astralrepository.platform.capabilities.Capabilities$FluidHandler");
        if (capabilities != null) {
            return NativeBackendReflection.optional(item, "getCapability",
                    NativeBackendReflection.field(capabilities, "ITEM"));
        } else {
            Class<?> forge = NativeBackendReflection.optionalClass(
                    "net.minecraftforge.common.capabilities.ForgeCapabilities");
            if (forge == null) return null;
            Object optional = NativeBackendReflection.call(item, "getCapability",
                    NativeBackendReflection.field(forge, "FLUID_HANDLER_ITEM"));
            return optional == null ? null : NativeBackendReflection.call(optional, "orElse", (Object) null);
        }
    }

    private static boolean isPotion(ItemStack stack) {
        return Boolean.TRUE.equals(NativeBackendReflection.call(
                NativeBackendReflection.optionalClass(POTION), "isPotionItem", stack));
    }

    /**
     * Accepts pair objects that expose either getFirst/getSecond or getLeft/getRight.
     */
    private static Object first(Object pair) {
        Object result = NativeBackendReflection.optional(pair, "getFirst");
        return result != null ? result : NativeBackendReflection.call(pair, "getLeft");
    }

    private static Object second(Object pair) {
        Object result = NativeBackendReflection.optional(pair, "getSecond");
        return result != null ? result : NativeBackendReflection.call(pair, "getRight");
    }

    /**
     * Reads the named static field from the recipe types class and returns its getType result.
     */
    private static Object type(String name) {
        return NativeBackendReflection.call(NativeBackendReflection.field(
                NativeBackendReflection.optionalClass(TYPES), name), "getType");
    }

    /**
     * The id is "create:container_<kind>/" plus a fingerprint of kind, input, outputs and, for
     * fills, the fluid and amount. The same simulated result always gives the same id, so
     * putIfAbsent deduplicates it across passes.
     */
    private static Cycle cycle(ServerLevel level, Object type, Kind kind, ItemKey input,
                               FluidKey fluid, long amount, Map<ResourceKey, Long> outputs) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("kind", kind.name());
        profile.put("input", input);
        profile.put("outputs", outputs);
        if (fluid != null) {
            profile.put("fluid", fluid);
            profile.put("amount", amount);
        }
        String fingerprint = NativeMachineAdapter.profile(level, profile);
        String id = "create:container_" + kind.name().toLowerCase(Locale.ROOT) + "/" + fingerprint;
        String owner = kind == Kind.FILL
                ? "com.simibubi.create.content.fluids.spout.SpoutBlockEntity"
                : "com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity";
        // Duration comes from the owning block entity's FILLING_TIME, clamped to at least 1 tick.
        int duration = (int) Math.max(1L, NativeBackendReflection.number(NativeBackendReflection.field(
                NativeBackendReflection.optionalClass(owner), "FILLING_TIME"), 20L));
        return new Cycle(id, type, kind, input, fluid, amount, outputs, duration);
    }

    /**
     * Uses the exception message cut to 600 characters, or the exception class name when there is
     * no message.
     */
    private static String reason(Throwable failure) {
        String message = failure.getMessage();
        return message == null ? failure.getClass().getName()
                : message.length() > 600 ? message.substring(0, 600) : message;
    }
}
