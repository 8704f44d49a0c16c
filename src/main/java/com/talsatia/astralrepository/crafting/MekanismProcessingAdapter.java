/*
 * Turns Mekanism machines at the network's workstation positions into crafting recipes, and runs
 * those recipes on the machines. recipes() reads every machine and its native recipes through the
 * reflection helpers, expands each native recipe into generated CraftRecipe entries, and stores a
 * Binding under each generated id. supports() and start() look that Binding up by the plan node's
 * recipe id, so recipes() must have run first, on this instance or on a snapshot copied by
 * capturePlan(). start() returns a NativeOperation that inserts inputs, polls the output ports
 * until the guaranteed outputs appear, then extracts the outputs and any leftover inputs. A
 * machine that fails during insertion or cleanup is added to an identity set that plan snapshots
 * share, and supports() refuses it from then on.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ChemicalKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.GlobalPos;

public final class MekanismProcessingAdapter implements ResourceProcessingAdapter {
    /**
     * Maps each generated recipe id to the native recipe and cost it came from. recipes() clears
     * it, so ids produced by an earlier scan no longer resolve here.
     */
    private final Map<String, Binding> bindings = new HashMap<>();
    /**
     * Holds "recipeId:message" keys that have already been logged. It is never cleared, so each
     * distinct warning is logged once per adapter instance.
     */
    private final Set<String> diagnostics = new HashSet<>();
    /**
     * Holds machine handlers that must not be offered more work. Membership is by object identity,
     * and snapshots share the same set, so a handler marked by one is refused by all.
     */
    private final Set<Object> unavailable;

    public MekanismProcessingAdapter() {
        // The identity-backed set keeps two distinct handler objects apart even when they compare
        // equal.
        unavailable = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    // Plan snapshots share the set of machines marked unavailable with their source.
    private MekanismProcessingAdapter(MekanismProcessingAdapter source) {
        unavailable = source.unavailable;
        // Copies the current bindings into the snapshot. A later recipes() call on the source
        // clears only the source's own map, so the snapshot keeps resolving the ids it was planned
        // with.
        bindings.putAll(source.bindings);
    }

    @Override
    public ResourceProcessingAdapter capturePlan() {
        return new MekanismProcessingAdapter(this);
    }

    @Override
    public List<?> catalogState(CraftingService.NetworkAccess access) {
        // Builds one entry per loaded workstation with a handler: position, process, usage state,
        // mode ("" if none), identity and the native recipe list. A caller can compare two results
        // to tell whether the machines or their recipes changed.
        List<Object> result = new ArrayList<>();
        for (GlobalPos position : access.workstations()) {
            Object handler = at(access, position);
            if (handler == null) {
                continue;
            }
            // A machine with no getRecipeType contributes an empty recipe list instead of failing
            // the whole catalog.
            Object provider = MekanismRecipeDiscovery.hasMethod(handler, "getRecipeType") ? MekanismRecipeDiscovery.invoke(handler, "getRecipeType") : null;
            Object recipes = provider == null ? List.of() : MekanismRecipeDiscovery.invoke(provider, "getRecipes", new Class<?>[]{Level.class}, access.level());
            result.add(List.of(position, MekanismMachineAccess.process(handler),
                MekanismUsageProfile.catalogState(handler), MekanismRecipeDiscovery.hasMethod(handler, "getMode")
                ? MekanismRecipeDiscovery.invoke(handler, "getMode") : "", MekanismMachineAccess.identity(handler), List.copyOf((List<?>) recipes)));
        }
        return List.copyOf(result);
    }

    @Override
    public List<CraftRecipe<ResourceKey>> recipes(CraftingService.NetworkAccess access) {
        // Clearing first means the bindings describe only the recipes returned by this call.
        bindings.clear();
        List<CraftRecipe<ResourceKey>> result = new ArrayList<>();
        // Maps each process to its distinct usage sources and one representative handler.
        // UsageSource is a record, so machines with the same class, usage state and continuity
        // collapse into one key. putIfAbsent keeps the first handler in workstation order.
        Map<String, Map<UsageSource, Object>> sources = new HashMap<>();
        List<Object> handlers = new ArrayList<>();
        for (GlobalPos position : access.workstations()) {
            Object handler = at(access, position);
            if (handler != null) {
                handlers.add(handler);
                String process = MekanismMachineAccess.process(handler);
                UsageSource source = new UsageSource(handler.getClass(), MekanismUsageProfile.catalogState(handler), continuous(handler));
                sources.computeIfAbsent(process, ignored -> new LinkedHashMap<>()).putIfAbsent(source, handler);
            }
        }
        // Discovery receives every handler found, so the recipe types it returns match the
        // machines present.
        List<MekanismRecipeDiscovery.Entry> entries = MekanismRecipeDiscovery.recipes(access.level(), handlers);
        if (entries.isEmpty()) {
            return List.of();
        }
        // Stock prototypes let an input match stored resources that the recipe's own
        // representations do not list.
        Map<String, List<StockPrototype>> stock = stockPrototypes(access.resourceSnapshot());
        for (MekanismRecipeDiscovery.Entry entry : entries) {
            try {
                List<MekanismRecipeDiscovery.Input> inputs = MekanismRecipeDiscovery.inputs(entry.recipe());
                if (inputs.isEmpty()) {
                    diagnostic(entry.id(), "recipe exposes no native InputIngredient contract");
                    continue;
                }
                boolean explicit = MekanismRecipeDiscovery.hasMethod(entry.recipe(), "perTickUsage");
                // When the recipe declares perTickUsage, that value overrides any inference from
                // the machine.
                boolean explicitValue = explicit && Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(entry.recipe(), "perTickUsage"));
                Set<MachineCost> available = new LinkedHashSet<>();
                for (Map.Entry<UsageSource, Object> source : sources.getOrDefault(entry.type(), Map.of()).entrySet()) {
                    // Without an explicit flag, usage counts as per-tick when the machine is a
                    // constant-usage handler or the recipe is a chemical dissolution recipe.
                    boolean perTick = explicit ? explicitValue : source.getKey().continuous() || legacyDissolution(entry.recipe());
                    // A once-only cost does not depend on the machine, so it uses budget 1 with an
                    // empty state.
                    MekanismUsageProfile.Profile profile = perTick ? MekanismUsageProfile.profile(entry.recipe(), source.getValue()) : new MekanismUsageProfile.Profile(1L, Map.of());
                    // The set removes machines that would produce an identical cost, so each
                    // distinct cost yields one variant.
                    available.add(new MachineCost(profile.budget(), profile.state(), source.getKey().continuous()));
                }
                // With no machine of this type present, a single once-only cost is still added so
                // the recipe remains listed.
                if (available.isEmpty()) {
                    available.add(new MachineCost(1L, Map.of(), false));
                }
                // Recipes without any fluid/chemical direction flag go down the native output
                // path. The others are split by direction below.
                if (!(MekanismRecipeDiscovery.hasMethod(entry.recipe(), "hasFluidToChemical")
                    || MekanismRecipeDiscovery.hasMethod(entry.recipe(), "hasChemicalToFluid")
                    || MekanismRecipeDiscovery.hasMethod(entry.recipe(), "hasFluidToGas")
                    || MekanismRecipeDiscovery.hasMethod(entry.recipe(), "hasGasToFluid"))) {
                    // Once-only variants are the same for every cost, so at most one is emitted
                    // per entry. Per-tick variants are emitted once per distinct cost. Example:
                    // two non-continuous costs with no explicit flag give one recipe.
                    boolean onceAdded = false;
                    for (MachineCost cost : available) {
                        boolean perTick = explicit ? explicitValue : cost.continuous() || legacyDissolution(entry.recipe());
                        if (!perTick && onceAdded) {
                            continue;
                        }
                        add(entry, inputs, MekanismRecipeDiscovery.hasMethod(entry.recipe(), "getMainOutputDefinition")
                            ? "getMainOutputDefinition" : "getOutputDefinition", perTick, perTick ? cost : null, stock, result, "native");
                        onceAdded |= !perTick;
                    }
                    continue;
                }
                // Either naming of the direction flags and the chemical output getter is accepted,
                // whichever the recipe exposes.
                String forward = MekanismRecipeDiscovery.hasMethod(entry.recipe(), "hasFluidToChemical") ? "hasFluidToChemical" : "hasFluidToGas";
                String reverse = MekanismRecipeDiscovery.hasMethod(entry.recipe(), "hasChemicalToFluid") ? "hasChemicalToFluid" : "hasGasToFluid";
                String chemicalOutput = MekanismRecipeDiscovery.hasMethod(entry.recipe(), "getChemicalOutputDefinition")
                    ? "getChemicalOutputDefinition" : "getGasOutputDefinition";
                // The forward direction keeps only the fluid inputs and reads the chemical output;
                // the reverse keeps only the chemical inputs and reads the fluid output. Both can
                // apply to one entry, and both are always once-only.
                if (Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(entry.recipe(), forward))) {
                    add(entry, inputs.stream().filter(input -> input.resource().equals("fluid")).toList(),
                        chemicalOutput, false, null, stock, result, "fluid_to_chemical");
                }
                if (Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(entry.recipe(), reverse))) {
                    add(entry, inputs.stream().filter(input -> input.resource().equals("chemical")).toList(),
                        "getFluidOutputDefinition", false, null, stock, result, "chemical_to_fluid");
                }
            } catch (RuntimeException failure) {
                // A failure while expanding one entry is logged and skips only that entry, so the
                // other recipes are still produced.
                diagnostic(entry.id(), failure.getMessage());
            }
        }
        return List.copyOf(result);
    }

    /**
     * guaranteed holds the outputs one run always yields, and possible holds the most any run can
     * yield. shortOutput marks recipes whose output key is only a chance secondary. costState is
     * the usage state a machine must match.
     */
    private record Binding(String process, Object recipe, List<MekanismRecipeDiscovery.Input> inputs,
                           Map<ResourceKey, Long> guaranteed, Map<ResourceKey, Long> possible, boolean perTick,
                           boolean shortOutput, Map<String, Number> costState) {
    }

    /**
     * One distinct machine cost: the usage budget, the profile state, and whether the machine
     * consumes continuously.
     */
    private record MachineCost(long budget, Map<String, Number> state, boolean continuous) {
    }

    /**
     * The grouping key for machines; equal class, state and continuity mean interchangeable costs.
     */
    private record UsageSource(Class<?> type, Map<String, Number> state, boolean continuous) {
    }

    /**
     * A stored resource key together with a native sample of amount 1, used to test whether an
     * input accepts it.
     */
    private record StockPrototype(ResourceKey key, Object sample) {
    }

    /**
     * Alternative keys that all need the same count for one input slot.
     */
    private record Choice(List<ResourceKey> alternatives, long count) {
    }

    private void add(MekanismRecipeDiscovery.Entry entry, List<MekanismRecipeDiscovery.Input> inputs,
                     String outputGetter, boolean perTick, MachineCost cost, Map<String, List<StockPrototype>> stock,
                     List<CraftRecipe<ResourceKey>> result, String direction) {
        // The planner accepts between one and nine inputs, and every input needs at least one
        // representation.
        if (inputs.isEmpty() || inputs.size() > 9 || inputs.stream().anyMatch(input -> input.representations().isEmpty())) {
            diagnostic(entry.id(), "native input representations are empty or exceed the planner limit");
            return;
        }
        List<?> definitions = definitions(entry.recipe(), outputGetter);
        if (definitions.isEmpty()) {
            diagnostic(entry.id(), "native output definitions are unavailable");
            return;
        }
        // possible takes the largest amount of each key across all output definitions.
        Map<ResourceKey, Long> possible = new LinkedHashMap<>();
        definitions.forEach(definition -> MekanismResourceSupport.flatten(definition)
                .forEach((key, amount) -> possible.merge(key, amount, Math::max)));
        Map<ResourceKey, Long> secondary = new LinkedHashMap<>();
        double chance = 0;
        if (MekanismRecipeDiscovery.hasMethod(entry.recipe(), "getSecondaryOutputDefinition")) {
            // getSecondaryChance is read only when the recipe has a secondary output getter, and
            // its result is treated as a Number.
            chance = ((Number) MekanismRecipeDiscovery.invoke(entry.recipe(), "getSecondaryChance")).doubleValue();
            for (Object output : definitions(entry.recipe(), "getSecondaryOutputDefinition")) {
                MekanismResourceSupport.flatten(output).forEach((key, amount) -> secondary.merge(key, amount, Math::max));
            }
            double roll = chance;
            // possible gains the secondary amount times ceil(chance), at least once. Example:
            // amount 2 at chance 1.5 adds 4, and at chance 0.25 adds 2.
            secondary.forEach((key, amount) -> possible.merge(key,
                Math.multiplyExact(amount, Math.max(1L, (long) Math.ceil(roll))), Math::addExact));
        }
        List<List<Choice>> choices = new ArrayList<>();
        for (MekanismRecipeDiscovery.Input input : inputs) {
            // Groups the accepted keys by required count, so keys needing the same amount become
            // one Choice with several alternatives. Example: two items needing 1 form one Choice,
            // and a third needing 2 forms a second Choice.
            Map<Long, LinkedHashSet<ResourceKey>> groups = new LinkedHashMap<>();
            for (Object representation : input.representations()) {
                // Representations with a non-positive amount are skipped, so they add no
                // zero-count ingredient.
                if (MekanismResourceSupport.amount(representation) <= 0L) {
                    continue;
                }
                ResourceKey key = MekanismResourceSupport.key(representation);
                long count = input.amount(representation);
                // Per-tick chemical inputs are scaled to the whole run. Example: 1 per tick with
                // budget 200 gives 200.
                if (perTick && input.resource().equals("chemical")) {
                    count = Math.multiplyExact(count, Math.max(1L, cost.budget()));
                }
                groups.computeIfAbsent(count, ignored -> new LinkedHashSet<>()).add(key);
            }
            for (StockPrototype prototype : stock.getOrDefault(input.resource(), List.of())) {
                ResourceKey key = prototype.key();
                Object sample = prototype.sample();
                // A stored resource joins only if the input accepts its sample. Its count comes
                // from the input's own amount for that sample.
                if (!input.accepts(sample)) {
                    continue;
                }
                long count = input.amount(sample);
                if (perTick && input.resource().equals("chemical")) {
                    count = Math.multiplyExact(count, Math.max(1L, cost.budget()));
                }
                groups.computeIfAbsent(count, ignored -> new LinkedHashSet<>()).add(key);
            }
            // One list of Choices per input. An input whose list ends up empty yields no
            // combinations, so nothing is emitted for the entry.
            choices.add(groups.entrySet().stream().map(group -> new Choice(List.copyOf(group.getValue()), group.getKey())).toList());
        }
        List<List<Choice>> combinations = new ArrayList<>();
        // Builds every pick of one Choice per input, as a cartesian product in input order.
        combinations(choices, 0, new ArrayList<>(), combinations);
        int variant = 0;
        for (List<Choice> combination : combinations) {
            for (Object definition : definitions) {
                // Each definition starts its own guaranteed map. With chance 1 or more,
                // floor(chance) secondary rolls are certain. Example: amount 2 at chance 1.5 adds
                // 2.
                Map<ResourceKey, Long> guaranteed = new LinkedHashMap<>(MekanismResourceSupport.flatten(definition));
                if (chance >= 1) {
                    long guaranteedRolls = (long) Math.floor(chance);
                    secondary.forEach((key, amount) -> guaranteed.merge(key,
                            Math.multiplyExact(amount, guaranteedRolls), Math::addExact));
                }
                if (guaranteed.isEmpty() && secondary.isEmpty()) {
                    diagnostic(entry.id(), "native output definitions contain no produced resource");
                    continue;
                }
                List<List<Choice>> refined = new ArrayList<>();
                // With several definitions the output depends on which inputs are used. refine
                // splits alternatives into single keys and keeps only the picks whose native
                // getOutput covers this definition.
                if (definitions.size() == 1) {
                    refined.add(combination);
                } else {
                    refine(entry.recipe(), combination, guaranteed, 0, new ArrayList<>(), refined, new int[]{4096});
                }
                for (List<Choice> selected : refined) {
                    List<CraftRecipe.Ingredient<ResourceKey>> ingredients = selected.stream()
                        .map(choice -> new CraftRecipe.Ingredient<>(choice.alternatives(), choice.count())).toList();
                    Map<ResourceKey, Long> aliases = new LinkedHashMap<>(guaranteed);
                    // A secondary output with chance between 0 and 1 becomes its own recipe output
                    // without entering guaranteed, so its Binding is marked shortOutput.
                    if (chance > 0 && chance < 1) {
                        secondary.forEach((key, amount) -> aliases.putIfAbsent(key, amount));
                    }
                    for (Map.Entry<ResourceKey, Long> output : aliases.entrySet()) {
                        // The cost segment is "once" for once-only runs, "unbound" for per-tick
                        // runs with no state, and otherwise a hash of the cost.
                        String costKey = perTick ? cost.state().isEmpty() ? "unbound" : costKey(cost) : "once";
                        // variant increases for every generated recipe, which keeps ids unique
                        // within the entry even when type, direction and cost repeat.
                        String id = "astral_repository:mekanism/" + entry.type().replace(':', '/') + "/"
                            + direction + "/" + costKey + "/" + variant++ + "/" + entry.id();
                        // self sums the counts of ingredients that can be the output key itself.
                        long self = ingredients.stream().filter(ingredient -> ingredient.alternatives().contains(output.getKey()))
                            .mapToLong(CraftRecipe.Ingredient::count).reduce(0L, Math::addExact);
                        // When a guaranteed output exceeds what it consumes of itself, that amount
                        // becomes the seed and is subtracted from the yield. Example: output 3 of
                        // X with 1 X as ingredient gives seed 1 and yield 2. Otherwise seed is 0.
                        long seed = guaranteed.containsKey(output.getKey()) && output.getValue() > self ? self : 0;
                        result.add(new CraftRecipe<>(id, output.getKey(), output.getValue() - seed,
                                "mekanism/" + entry.type() + "/" + direction + "/" + costKey, ingredients, 0,
                                (int) Math.min(Integer.MAX_VALUE, duration(entry.recipe())), seed));
                        // The Binding keeps the full input list and both output maps, so
                        // supports() and the operation can check and drain the machine later.
                        bindings.put(id, new Binding(entry.type(), entry.recipe(), inputs,
                                Map.copyOf(guaranteed), Map.copyOf(possible), perTick,
                                !guaranteed.containsKey(output.getKey()), perTick ? cost.state() : Map.of()));
                    }
                }
            }
        }
    }

    /**
     * Groups the snapshot's keys by resource kind, leaving out energy, each with a sample of
     * amount 1.
     */
    private static Map<String, List<StockPrototype>> stockPrototypes(Map<ResourceKey, Long> snapshot) {
        Map<String, List<StockPrototype>> result = new HashMap<>();
        for (ResourceKey key : snapshot.keySet()) {
            String kind = MekanismResourceSupport.kind(key);
            if (!kind.equals("energy")) {
                result.computeIfAbsent(kind, ignored -> new ArrayList<>())
                    .add(new StockPrototype(key, MekanismResourceSupport.sample(key, 1L)));
            }
        }
        // The lists and the map are made immutable before they are returned.
        result.replaceAll((kind, values) -> List.copyOf(values));
        return Map.copyOf(result);
    }

    /**
     * A machine counts as continuous when its class implements the named constant-usage lookup
     * interface, matched by class name.
     */
    private static boolean continuous(Object handler) {
        return MekanismRecipeDiscovery.implementsContract(handler.getClass(),
                "mekanism.common.recipe.lookup.IRecipeLookupHandler$ConstantUsageRecipeLookupHandler");
    }

    private static boolean legacyDissolution(Object recipe) {
        return MekanismRecipeDiscovery.implementsContract(recipe.getClass(), "mekanism.api.recipes.ChemicalDissolutionRecipe");
    }

    private static String costKey(MachineCost cost) {
        // The state is sorted by key so equal maps give the same string, for example
        // "200/true/{a=1}". Only the first 8 digest bytes are kept, giving 16 hex characters.
        String state = cost.budget() + "/" + cost.continuous() + "/" + new TreeMap<>(cost.state());
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(state.getBytes(StandardCharsets.UTF_8)), 0, 8);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Missing SHA-256", impossible);
        }
    }

    private static void refine(Object recipe, List<Choice> choices, Map<ResourceKey, Long> expected, int index,
                               List<Choice> current, List<List<Choice>> result, int[] budget) {
        // One shared counter is decremented on every call, leaves included, so the whole search
        // stops with an exception after 4096 calls.
        if (--budget[0] < 0) {
            throw new IllegalStateException("conditional native output combinations exceed 4096");
        }
        // Each alternative is tried as a single key; current is restored after each branch for
        // backtracking.
        if (index < choices.size()) {
            Choice choice = choices.get(index);
            for (ResourceKey key : choice.alternatives()) {
                current.add(new Choice(List.of(key), choice.count()));
                refine(recipe, choices, expected, index + 1, current, result, budget);
                current.remove(current.size() - 1);
            }
            return;
        }
        // At a leaf, one native sample is built per chosen key at the chosen count.
        List<Object> samples = current.stream().map(choice -> MekanismResourceSupport.sample(choice.alternatives().get(0), choice.count())).toList();
        // Considers public, non-bridge getOutput methods with one parameter per sample, skipping
        // those whose return type name mentions Chance.
        for (Method method : recipe.getClass().getMethods()) {
            if (!method.getName().equals("getOutput") || method.isBridge() || method.getParameterCount() != samples.size()
                || method.getReturnType().getSimpleName().contains("Chance")) {
                continue;
            }
            Object[] args = new Object[samples.size()];
            Set<Integer> used = new HashSet<>();
            boolean matches = true;
            // Each parameter takes the first unused sample of a matching type, in order. A
            // parameter left empty rejects the method.
            for (int i = 0; i < args.length; i++) {
                for (int j = 0; j < samples.size(); j++) {
                    if (!used.contains(j) && method.getParameterTypes()[i].isInstance(samples.get(j))) {
                        args[i] = samples.get(j);
                        used.add(j);
                        break;
                    }
                }
                if (args[i] == null) {
                    matches = false;
                    break;
                }
            }
            if (!matches) {
                continue;
            }
            Map<ResourceKey, Long> actual = MekanismResourceSupport.flatten(MekanismRecipeDiscovery.invoke(recipe,
                    "getOutput", method.getParameterTypes(), args));
            // The pick is kept only if the native output covers every expected amount. The first
            // matching method decides the leaf, and the method returns.
            if (expected.entrySet().stream().allMatch(output -> actual.getOrDefault(output.getKey(), 0L) >= output.getValue())) {
                result.add(List.copyOf(current));
            }
            return;
        }
        // Reached only when no getOutput overload fits the samples, which aborts this recipe
        // entry.
        throw new IllegalStateException("conditional output has no deterministic native getOutput contract");
    }

    private static List<?> definitions(Object recipe, String getter) {
        Object value = MekanismRecipeDiscovery.invoke(recipe, getter);
        // The getter's result may be a List, which is returned as is, or an array, which is
        // copied; anything else, null included, gives an empty list.
        if (value instanceof List<?> list) {
            return list;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return List.of();
    }

    private static void combinations(List<List<Choice>> choices, int index, List<Choice> current, List<List<Choice>> output) {
        // The check runs on every call, so a product that grows past 4096 throws instead of being
        // truncated.
        if (output.size() > 4096) {
            throw new IllegalStateException("native input quantity combinations exceed 4096");
        }
        if (index == choices.size()) {
            output.add(List.copyOf(current));
            return;
        }
        for (Choice choice : choices.get(index)) {
            current.add(choice);
            combinations(choices, index + 1, current, output);
            current.remove(current.size() - 1);
        }
    }

    private static long duration(Object recipe) {
        // A recipe without getDuration defaults to 200 ticks; reported durations are raised to at
        // least 1.
        return MekanismRecipeDiscovery.hasMethod(recipe, "getDuration")
            ? Math.max(1, ((Number) MekanismRecipeDiscovery.invoke(recipe, "getDuration")).longValue()) : 200;
    }

    private void diagnostic(String recipe, String message) {
        // Set.add returns false for a repeat, which suppresses the duplicate log line.
        if (diagnostics.add(recipe + ":" + message)) {
            CraftingService.LOGGER.warn("Mekanism recipe {} unavailable: {}", recipe, message);
        }
    }

    @Override
    public boolean isProcessingPosition(CraftingService.NetworkAccess access, GlobalPos position) {
        return at(access, position) != null;
    }

    @Override
    public Object processorIdentity(CraftingService.NetworkAccess access, GlobalPos position) {
        Object handler = at(access, position);
        // With no handler the position itself serves as the identity.
        return handler == null ? position : MekanismMachineAccess.identity(handler);
    }

    @Override
    public boolean supports(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ResourceKey> node) {
        Binding binding = bindings.get(node.recipe().id());
        Object handler = at(access, position);
        // A missing binding means the id came from another scan or adapter. Machines marked
        // unavailable are refused.
        if (binding == null || handler == null || unavailable.contains(handler)) {
            return false;
        }
        // A machine with a different process can serve only as a converter for this recipe.
        if (!binding.process().equals(MekanismMachineAccess.process(handler))) {
            return !converters(handler, node, binding).isEmpty();
        }
        // Uses the same per-tick rule as recipes(), so a recipe built for one usage mode is not
        // run on a machine with the other.
        boolean actualContinuous = MekanismRecipeDiscovery.hasMethod(binding.recipe(), "perTickUsage")
            ? Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(binding.recipe(), "perTickUsage"))
            : continuous(handler) || legacyDissolution(binding.recipe());
        // Per-tick recipes also need a bound cost whose state equals this machine's current
        // profile state; "unbound" ones are never run.
        if (actualContinuous != binding.perTick()
            || (binding.perTick() && (binding.costState().isEmpty()
            || !binding.costState().equals(MekanismUsageProfile.profile(binding.recipe(), handler).state())))) {
            return false;
        }
        // Machines without getMode are accepted without checking slots.
        if (!MekanismRecipeDiscovery.hasMethod(handler, "getMode")) {
            return true;
        }
        List<MekanismMachineAccess.Port> inputs = MekanismMachineAccess.ports(handler).stream()
            .filter(port -> port.input && !port.converter && !port.kind.equals("energy")).toList();
        // Every ingredient needs its own non-converter, non-energy input port whose role fits the
        // ingredient name and which accepts one unit of some alternative in a simulated insert. A
        // null assignment means no fit.
        return MachineSlotAssignment.assign(IntStream.range(0, inputs.size()).boxed().toList(),
            IntStream.range(0, node.recipe().ingredients().size()).boxed().toList(),
            (slot, ingredient) -> acceptsRole(binding.inputs().get(ingredient).name(), inputs.get(slot), inputs)
                && node.recipe().ingredients().get(ingredient).alternatives().stream()
                    .anyMatch(key -> inputs.get(slot).insert(key, 1L, true) > 0L)) != null;
    }

    private static boolean acceptsRole(String ingredient, MekanismMachineAccess.Port port, List<MekanismMachineAccess.Port> inputs) {
        // Role names are enforced only when some port carries the matching role. Main goes to a
        // non-EXTRA port, Extra to an EXTRA port, Left to INPUT_1 and Right to INPUT_2; any other
        // name fits any port.
        if (ingredient.contains("Main") && inputs.stream().anyMatch(candidate -> candidate.semanticRoles.contains("EXTRA"))) {
            return !port.semanticRoles.contains("EXTRA");
        }
        if (ingredient.contains("Extra") && inputs.stream().anyMatch(candidate -> candidate.semanticRoles.contains("EXTRA"))) {
            return port.semanticRoles.contains("EXTRA");
        }
        if (ingredient.contains("Left") && inputs.stream().anyMatch(candidate -> candidate.semanticRoles.contains("INPUT_1"))) {
            return port.semanticRoles.contains("INPUT_1");
        }
        if (ingredient.contains("Right") && inputs.stream().anyMatch(candidate -> candidate.semanticRoles.contains("INPUT_2"))) {
            return port.semanticRoles.contains("INPUT_2");
        }
        return true;
    }

    private static List<MekanismMachineAccess.Port> converters(
        Object handler,
        CraftPlan.Node<ResourceKey> node,
        Binding binding
    ) {
        // Conversion applies only to a single item input whose guaranteed outputs include no item.
        if (binding.inputs().size() != 1 || !binding.inputs().get(0).resource().equals("item")
            || binding.guaranteed().keySet().stream().anyMatch(ItemKey.class::isInstance)) {
            return List.of();
        }
        List<MekanismMachineAccess.Port> ports = MekanismMachineAccess.ports(handler);
        CraftRecipe.Ingredient<ResourceKey> ingredient = node.recipe().ingredients().get(0);
        // Keeps converter ports that accept one unit of an alternative and link to a port whose
        // kind matches some guaranteed output.
        return ports.stream().filter(port -> port.converter
            && ingredient.alternatives().stream().anyMatch(key -> port.insert(key,
            Math.min(ingredient.count(), 1L), true) > 0)
            && ports.stream().anyMatch(output -> port.linksTo(output)
            && binding.guaranteed().keySet().stream().anyMatch(key -> MekanismResourceSupport.kind(key).equals(output.kind)))).toList();
    }

    @Override
    public CraftScheduler.Operation<ResourceKey> start(
        CraftingService.NetworkAccess access,
        GlobalPos position,
        CraftPlan.Node<ResourceKey> node
    ) {
        // Supports is checked again because the machine may have changed since planning; a null
        // result means the node cannot start here.
        if (!supports(access, position, node) || node.selected().isEmpty()) {
            return null;
        }
        Object handler = at(access, position);
        Binding binding = bindings.get(node.recipe().id());
        List<MekanismMachineAccess.Port> ports = MekanismMachineAccess.ports(handler);
        // In conversion mode the converter ports are the inputs, and the ports they link to are
        // the outputs.
        boolean conversion = !binding.process().equals(MekanismMachineAccess.process(handler));
        List<MekanismMachineAccess.Port> inputs = conversion ? converters(handler, node, binding)
            : ports.stream().filter(port -> port.input && !port.kind.equals("energy") && !port.converter).toList();
        List<MekanismMachineAccess.Port> outputs = conversion
            ? ports.stream().filter(port -> inputs.stream().anyMatch(input -> input.linksTo(port))).toList()
            : ports.stream().filter(port -> port.output && !port.kind.equals("energy") && !port.converter).toList();
        // Input ports must be empty, and in normal mode output ports must be empty too, so any
        // contents found later come from this run.
        if (inputs.isEmpty() || outputs.isEmpty()
            || inputs.stream().anyMatch(port -> port.amount() > 0)
            || (!conversion && outputs.stream().anyMatch(port -> port.amount() > 0))) {
            return null;
        }
        // In conversion mode a regular input port holding something also blocks the start, unless
        // that port is one of the outputs.
        if (conversion && ports.stream().anyMatch(port -> port.input && !port.converter
            && !port.kind.equals("energy") && port.amount() > 0 && !outputs.contains(port))) {
            return null;
        }
        List<Integer> assigned = MachineSlotAssignment.assign(IntStream.range(0, inputs.size()).boxed().toList(),
            IntStream.range(0, node.selected().size()).boxed().toList(),
            (index, ingredient) -> {
                CraftPlan.Selection<ResourceKey> selected = node.selected().get(ingredient);
                MekanismMachineAccess.Port port = inputs.get(index);
                // Items are test-inserted at the full selected count; other kinds at one unit.
                return acceptsRole(binding.inputs().get(ingredient).name(), port, inputs)
                    && port.insert(selected.key(), selected.key() instanceof ItemKey
                    ? selected.count() : Math.min(selected.count(), 1L), true) > 0;
            });
        if (assigned == null) {
            return null;
        }
        return new NativeOperation(access, position, node, handler, binding, inputs, outputs, assigned);
    }

    private final class NativeOperation implements CraftScheduler.Operation<ResourceKey> {
        /**
         * access, position and handler tie the operation to one machine, and poll() throws when
         * the handler at the position changes.
         */
        private final CraftingService.NetworkAccess access;
        private final GlobalPos position;
        private final CraftPlan.Node<ResourceKey> node;
        private final Object handler;
        private final Binding binding;
        private final List<MekanismMachineAccess.Port> inputPorts;
        private final List<MekanismMachineAccess.Port> outputPorts;
        private final List<Integer> assigned;
        /**
         * pending holds amounts not yet inserted, starting from the node's inputs. committed holds
         * what the machine actually accepted.
         */
        private final Map<ResourceKey, Long> pending = new LinkedHashMap<>();
        private final Map<ResourceKey, Long> committed = new LinkedHashMap<>();
        /**
         * collected holds what has been extracted and is owed back to the caller.
         */
        private final Map<ResourceKey, Long> collected = new LinkedHashMap<>();
        /**
         * baseline and baselinePorts record output contents present before the run, so they are
         * neither counted as produced nor extracted. baselinePorts is keyed by native port
         * identity.
         */
        private final Map<ResourceKey, Long> baseline = new HashMap<>();
        private final Map<Object, Map<ResourceKey, Long>> baselinePorts = new IdentityHashMap<>();
        /**
         * pendingDelay holds the ticks until topped-up resources arrive; feeding a key waits until
         * its delay reaches 0.
         */
        private final Map<ResourceKey, Integer> pendingDelay = new HashMap<>();
        private RuntimeException failure;
        private boolean settled;
        private int ticks;

        NativeOperation(
            CraftingService.NetworkAccess access,
            GlobalPos position,
            CraftPlan.Node<ResourceKey> node,
            Object handler,
            Binding binding,
            List<MekanismMachineAccess.Port> inputPorts,
            List<MekanismMachineAccess.Port> outputPorts,
            List<Integer> assigned
        ) {
            this.access = access;
            this.position = position;
            this.node = node;
            this.handler = handler;
            this.binding = binding;
            this.inputPorts = inputPorts;
            this.outputPorts = outputPorts;
            this.assigned = assigned;
            // The baseline must be taken before feed() inserts anything.
            for (MekanismMachineAccess.Port port : outputPorts) {
                if (port.amount() > 0) {
                    baseline.merge(port.key(), port.amount(), Math::addExact);
                    baselinePorts.put(port.nativePort, Map.of(port.key(), port.amount()));
                }
            }
            pending.putAll(node.inputs());
            feed();
        }

        private void feed() {
            for (int i = 0; i < node.selected().size() && failure == null; i++) {
                CraftPlan.Selection<ResourceKey> selection = node.selected().get(i);
                long remaining = pending.getOrDefault(selection.key(), 0L);
                // Keys with nothing left or still in transit are skipped this round.
                if (remaining <= 0 || pendingDelay.getOrDefault(selection.key(), 0) > 0) {
                    continue;
                }
                MekanismMachineAccess.Port port = inputPorts.get(assigned.get(i));
                // Items are offered at most one selection count per call; other kinds up to
                // Integer.MAX_VALUE at once.
                long offered = selection.key() instanceof ItemKey
                    ? Math.min(remaining, selection.count()) : Math.min(remaining, Integer.MAX_VALUE);
                try {
                    long accepted = port.insert(selection.key(), offered, false);
                    if (accepted < 0 || accepted > offered) {
                        throw new IllegalStateException("Native machine returned an invalid insertion amount");
                    }
                    // The key is removed once the remainder reaches 0, so an empty pending map
                    // means every input has been inserted.
                    pending.computeIfPresent(selection.key(), (key, amount) -> amount == accepted ? null : amount - accepted);
                    if (accepted > 0) {
                        committed.merge(selection.key(), accepted, Math::addExact);
                    }
                } catch (RuntimeException uncertain) {
                    // When insertion fails, the whole offer is taken off pending and recorded as
                    // uncertain for the origin, since its fate is unknown. The machine is marked
                    // unavailable, and the failure is thrown at the next poll.
                    pending.computeIfPresent(selection.key(), (key, amount) -> amount == offered ? null : amount - offered);
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(selection.key(), offered));
                    unavailable.add(handler);
                    failure = uncertain;
                }
            }
        }

        @Override
        public Map<ResourceKey, Long> poll() {
            if (settled) {
                return Map.of();
            }
            ServerLevel level = access.level().getServer().getLevel(position.dimension());
            if (level == null || !level.hasChunkAt(position.pos())) {
                // An unloaded chunk returns null without counting a tick, so waiting there cannot
                // trigger the stall limit.
                return null;
            }
            if (at(access, position) != handler) {
                throw new IllegalStateException("Mekanism processor changed; physical contents remain in-world");
            }
            if (failure != null) {
                throw failure;
            }
            Map<ResourceKey, Long> ready = new HashMap<>();
            for (MekanismMachineAccess.Port port : outputPorts) {
                if (port.amount() > 0) {
                    ready.merge(port.key(), port.amount(), Math::addExact);
                }
            }
            // ready is the output present now minus the baseline, meaning only what this run
            // added.
            baseline.forEach((key, amount) -> ready.merge(key, -amount, Long::sum));
            // Recipes with guaranteed outputs finish when every amount is present. Recipes without
            // them finish once every input has been inserted and the input ports no longer hold
            // any committed key.
            boolean produced = !binding.guaranteed().isEmpty()
                ? binding.guaranteed().entrySet().stream().allMatch(output -> ready.getOrDefault(output.getKey(), 0L) >= output.getValue())
                : !committed.isEmpty() && pending.isEmpty() && inputPorts.stream()
                .noneMatch(port -> port.amount() > 0 && committed.containsKey(port.key()));
            // Conversion also needs all inputs inserted and drained, even when the outputs already
            // show up.
            if (!binding.process().equals(MekanismMachineAccess.process(handler))) {
                produced &= pending.isEmpty() && !committed.isEmpty() && inputPorts.stream()
                    .noneMatch(port -> port.amount() > 0 && committed.containsKey(port.key()));
            }
            if (produced) {
                // Collecting outputs before inputs keeps the two apart; pending amounts never
                // inserted are returned with them.
                collect();
                reclaimInputs();
                collected.putAll(merge(collected, pending));
                pending.clear();
                settled = true;
                return Map.copyOf(collected);
            }
            // Each poll counts down the transit delays before feeding again.
            pendingDelay.replaceAll((key, delay) -> Math.max(0, delay - 1));
            feed();
            if (binding.perTick()) {
                topUp();
            }
            // The stall limit is the larger of 7200 ticks and 32 times the duration. Example:
            // duration 200 gives 7200, and 400 gives 12800.
            if (++ticks > Math.max(7200, node.recipe().durationTicks() * 32L)) {
                throw new IllegalStateException("Mekanism processor stalled; check native power, heat, mode and resources at "
                    + position.pos());
            }
            return null;
        }

        private void topUp() {
            for (int i = 0; i < node.selected().size(); i++) {
                CraftPlan.Selection<ResourceKey> selection = node.selected().get(i);
                // Only chemical selections with nothing pending are topped up.
                if (!(selection.key() instanceof ChemicalKey) || pending.getOrDefault(selection.key(), 0L) > 0) {
                    continue;
                }
                MekanismUsageProfile.Profile profile = MekanismUsageProfile.profile(binding.recipe(), handler);
                long ticks = Math.max(1, profile.state().getOrDefault("effectiveTicks", 200).longValue());
                // The per-tick rate is maxPerTick when present, otherwise the budget divided by
                // effectiveTicks and rounded up. Example: budget 1000 over 200 ticks gives 5.
                long perTick = profile.state().containsKey("maxPerTick") ? profile.state().get("maxPerTick").longValue()
                    : Math.max(1L, (profile.budget() + ticks - 1) / ticks);
                long ingredient = binding.inputs().get(i).amount(MekanismResourceSupport.sample(selection.key(), 1L));
                long headroom = Math.max(1L, Math.multiplyExact(ingredient, Math.max(1L, perTick)));
                // Tops up only when the port holds less than one tick's worth, given as the
                // ingredient's per-unit amount times the rate, at least 1.
                if (inputPorts.get(assigned.get(i)).amount() >= headroom) {
                    continue;
                }
                Map<GlobalPos, Long> receipts = new LinkedHashMap<>();
                // Reserves one selection count, at least 1, from the network; receipts records
                // which positions supplied how much.
                long amount = access.reserveResource(selection.key(), Math.max(1, selection.count()),
                    (from, count) -> receipts.merge(from, count, Math::addExact));
                if (amount <= 0) {
                    continue;
                }
                // The reserved amount becomes pending, so feed() inserts it after the longest
                // travel delay.
                pending.merge(selection.key(), amount, Math::addExact);
                for (Map.Entry<GlobalPos, Long> receipt : receipts.entrySet()) {
                    int travel;
                    try {
                        travel = Math.max(0, access.travelTicks(receipt.getKey(), position));
                    } catch (RuntimeException invalidRoute) {
                        // A route that cannot be computed stops the top-up and fails the next
                        // poll.
                        failure = invalidRoute;
                        break;
                    }
                    pendingDelay.merge(selection.key(), travel, Math::max);
                    try {
                        access.visualResource(receipt.getKey(), position, selection.key(), receipt.getValue(), travel);
                    } catch (RuntimeException cosmetic) {
                        // A failed transport visual is only logged; the reserved resources are
                        // still counted.
                        CraftingService.LOGGER.debug("Mekanism supplemental transport visual unavailable", cosmetic);
                    }
                }
            }
        }

        private void collect() {
            for (MekanismMachineAccess.Port port : outputPorts) {
                ResourceKey key = port.key();
                if (key == null) {
                    continue;
                }
                // Only growth over this port's own baseline counts, capped by what possible allows
                // minus what has already been collected. Example: possible 4, baseline 3, current
                // 6 gives 3.
                long ownedDelta = port.amount()
                    - baselinePorts.getOrDefault(port.nativePort, Map.of()).getOrDefault(key, 0L);
                long allowed = Math.min(binding.possible().getOrDefault(key, 0L)
                        - collected.getOrDefault(key, 0L), ownedDelta);
                if (allowed <= 0) {
                    continue;
                }
                long extracted = port.extract(Math.min(allowed, port.amount()), false);
                if (extracted > 0) {
                    collected.merge(key, extracted, Math::addExact);
                }
            }
        }

        private void reclaimInputs() {
            Map<ResourceKey, Long> recovered = new HashMap<>();
            for (MekanismMachineAccess.Port port : inputPorts) {
                ResourceKey key = port.key();
                if (key == null) {
                    continue;
                }
                // recovered spans the ports in this call, so the total extracted for a key never
                // goes above its committed amount, even when several ports hold it.
                long allowed = committed.getOrDefault(key, 0L) - recovered.getOrDefault(key, 0L);
                if (allowed <= 0) {
                    continue;
                }
                long extracted = port.extract(Math.min(allowed, port.amount()), false);
                if (extracted > 0) {
                    recovered.merge(key, extracted, Math::addExact);
                    collected.merge(key, extracted, Math::addExact);
                }
            }
        }

        @Override
        public Map<ResourceKey, Long> cancel() {
            if (settled) {
                return Map.of();
            }
            // Settling first makes a second cancel, or a later poll, return an empty map.
            settled = true;
            // Cleanup is skipped when a different handler now stands at the position; its contents
            // stay in the world.
            if (at(access, position) == handler) {
                try {
                    reclaimInputs();
                    collect();
                } catch (RuntimeException incomplete) {
                    // A failed cleanup marks the machine unavailable and keeps whatever was
                    // already collected.
                    unavailable.add(handler);
                    CraftingService.LOGGER.error(
                        "Mekanism cleanup incomplete; remaining native contents stay in-world at {}", position, incomplete);
                }
            }
            // Returns what was extracted plus what was never inserted, then clears both.
            Map<ResourceKey, Long> result = merge(collected, pending);
            pending.clear();
            collected.clear();
            return result;
        }

        @Override
        public Map<ResourceKey, Long> recoverable() {
            // Reports the same sum as cancel() without extracting or settling.
            return settled ? Map.of() : merge(collected, pending);
        }

        @Override
        public boolean mayReturnShortOutput() {
            return binding.shortOutput();
        }
    }

    private static Map<ResourceKey, Long> merge(Map<ResourceKey, Long> first, Map<ResourceKey, Long> second) {
        Map<ResourceKey, Long> result = new LinkedHashMap<>(first);
        // Amounts for keys in both maps are added with overflow checks, and the result is
        // immutable.
        second.forEach((key, amount) -> result.merge(key, amount, Math::addExact));
        return Map.copyOf(result);
    }

    private static Object at(CraftingService.NetworkAccess access, GlobalPos position) {
        ServerLevel level = access.level().getServer().getLevel(position.dimension());
        // A missing dimension, an unloaded chunk, or a block entity the helpers reject all count
        // as no machine.
        if (level == null || !level.hasChunkAt(position.pos())) {
            return null;
        }
        try {
            return MekanismMachineAccess.handler(level.getBlockEntity(position.pos()));
        } catch (RuntimeException unsupported) {
            return null;
        }
    }
}
