/*
 * Turns machine block entities of the industrialforegoing namespace into crafting-network recipes,
 * using reflection on their Titanium components and class inspection through NativeBytecode.
 * recipes() first decodes registered datapack recipes that these machines process and expands them
 * into stored-recipe completions. It then profiles the machines that have no recipe type as finite
 * transforms: it stages candidate resources into input slots, simulates them with
 * TitaniumRecipeEvaluator, and binary-searches down to the minimal amounts. Host answers
 * acceptance, readiness, ports and completion for those recipes, and ready() records what
 * completed() later checks. The diagnostics list and the sourceRecipeIds index are instance state
 * that recipes() and auditProcessors() rewrite on each run.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public final class IndustrialForegoingBackend implements NativeMachineBackend {
    /**
     * Fully qualified names that contract() matches against class hierarchies. call() also uses
     * them as the declaring type when it looks up Titanium methods reflectively, so the lookup
     * does not depend on the concrete tile class.
     */
    private static final String MACHINE = "com.buuz135.industrial.block.tile.IndustrialMachineTile";
    private static final String PROCESSING = "com.buuz135.industrial.block.tile.IndustrialProcessingTile";
    private static final String ACTIVE = "com.hrznstudio.titanium.block.tile.ActiveTile";
    private static final String INVENTORY = "com.hrznstudio.titanium.component.inventory.InventoryComponent";
    private static final String TANK = "com.hrznstudio.titanium.component.fluid.FluidTankComponent";
    /**
     * Caches one Surface per block entity class. A class whose hierarchy never reaches MACHINE
     * gets an empty non-machine surface. For a machine, the surface holds the inspected shape of
     * the class and of each superclass below MACHINE: for A extends B extends
     * IndustrialMachineTile, shapes are [A, B]. The machine class itself is excluded.
     */
    private static final ClassValue<Surface> SURFACES = new ClassValue<>() {
        @Override
        protected Surface computeValue(Class<?> type) {
            if (!IndustrialForegoingBackend.contract(type, MACHINE)) {
                return new Surface(false, false, List.of());
            }
            // The walk stops at MACHINE or at null. If MACHINE is reached only through an
            // interface, the walk runs up to the top of the superclass chain.
            List<NativeBytecode.Shape> shapes = new ArrayList<>();
            for (Class<?> current = type; current != null && !current.getName().equals(MACHINE);
                 current = current.getSuperclass()) {
                shapes.add(NativeBytecode.inspect(current));
            }
            // processing is a separate flag because a machine tile without the PROCESSING contract
            // is reported as a world or entity worker and is never wrapped in a Host.
            return new Surface(true, IndustrialForegoingBackend.contract(type, PROCESSING), List.copyOf(shapes));
        }
    };

    /**
     * status holds a fixed upper-case code such as CATALOGUED, FINITE_TRANSFORM or
     * UNSUPPORTED_TRANSFORM, and reason holds free text. Callers outside this class read them
     * through diagnostics().
     */
    public record Diagnostic(String subject, String nativeClass, String status, String reason) {}

    /**
     * Pairs a decoded datapack recipe with its registered recipe type object. Host.accepts checks
     * that type against recipeTypes(), which is an identity set.
     */
    private record NativeRecipe(Object recipe, Object type) {}

    /**
     * Stable key for a component slot: the component's getName() result, the slot index, and
     * whether it is a tank. Recipes store roles rather than addresses, so that Host.addresses()
     * can rebind them to the live components of whichever tile runs the recipe.
     */
    private record Role(String name, int slot, boolean fluid) {}

    /**
     * consumed holds per-cycle inputs. produced holds every output role seen across symbolic
     * outcomes, while representative holds only the roles of the base evaluation, which ready()
     * compares against. setup holds staged amounts in unconsumed slots. storedRecipe and
     * storedSlot are set only for stored-recipe completions. randomTarget is the enchant target.
     * internalInputs lists the roles profiled through a preview input context. retainedInputs is
     * extra staged stock in consumed slots that the cycle leaves behind.
     */
    private record FiniteRecipe(String type, Object state, Map<Role, TitaniumRecipeEvaluator.Quantity> consumed,
            Map<Role, TitaniumRecipeEvaluator.Quantity> produced,
            Map<Role, TitaniumRecipeEvaluator.Quantity> representative,
            Map<Role, TitaniumRecipeEvaluator.Quantity> setup, Object storedRecipe, int storedSlot,
            ItemKey randomTarget, Set<Role> internalInputs, boolean pooledBatch,
            Map<Role, TitaniumRecipeEvaluator.Quantity> retainedInputs) {}

    private record Surface(boolean machine, boolean processing, List<NativeBytecode.Shape> shapes) {}
    /**
     * Cleared at the start of each recipes() run and appended to by finite(), stored(),
     * candidates() and Host.recipeTypes(). auditProcessors reads only the slice that each finite()
     * call appends.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Identity map from a recipe object to the sorted ids of every registry entry that holds that
     * same object. sources() uses it to name the datapack recipes behind a finite profile. It is
     * empty when recipes() runs with no machines.
     */
    private Map<Object, Set<String>> sourceRecipeIds = Map.of();

    @Override public String id() {
        return "industrialforegoing";
    }

    @Override public boolean usesRequestedOutputs() {
        return true;
    }

    /**
     * Returns a copy, so a later recipes() run that clears the live list does not change what a
     * caller already holds.
     */
    public List<Diagnostic> diagnostics() {
        return List.copyOf(diagnostics);
    }

    /**
     * Classifies each registered block whose id namespace is industrialforegoing and that is an
     * EntityBlock. For each, it builds a throwaway block entity at BlockPos.ZERO from the default
     * state, which is never placed in the level. The checks run in order: no entity, not a
     * machine, no processing contract, brewing, enchanting, recipe types, and finally finite
     * profiling. The first check that applies decides the status. The method overwrites
     * sourceRecipeIds and appends to diagnostics as a side effect.
     */
    public List<Diagnostic> auditProcessors(ServerLevel level) {
        List<Diagnostic> result = new ArrayList<>();
        indexSources(NativeRecipeSource.entries(level));
        // An empty stock map makes the candidates every non-empty registry item, every source
        // fluid at one unit, and the ore-fluid samples. This profiles the machines independently
        // of any network contents.
        List<ResourceKey> candidates = candidates(Map.of());
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals("industrialforegoing") || !(block instanceof EntityBlock factory)) continue;
            try {
                BlockEntity tile = factory.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
                if (tile == null) {
                    result.add(new Diagnostic(id.toString(), block.getClass().getName(), "NO_BLOCK_ENTITY",
                            "Native factory returns no block entity"));
                    continue;
                }
                Surface surface = SURFACES.get(tile.getClass());
                if (!surface.machine()) {
                    result.add(new Diagnostic(id.toString(), tile.getClass().getName(), "OTHER_NATIVE_SURFACE",
                            "Does not implement the native IndustrialMachineTile processing lifecycle"));
                    continue;
                }
                if (!surface.processing()) {
                    // A machine without the processing contract is explained by up to eight
                    // distinct references in its shapes to entity classes, or to members whose
                    // descriptor mentions Level, joined with "; ". When none exist, a fixed
                    // fallback text is used instead.
                    String reason = surface.shapes().stream().flatMap(shape -> shape.references().stream())
                            .filter(reference -> reference.owner().startsWith("net.minecraft.world.entity.")
                                    || reference.descriptor().contains("Lnet/minecraft/world/level/Level;"))
                            .map(reference -> reference.owner() + "." + reference.name()).distinct().limit(8)
                            .reduce((first, second) -> first + "; " + second)
                            .orElse("Native working lifecycle has no declared inventory recipe provider");
                    result.add(new Diagnostic(id.toString(), tile.getClass().getName(), "WORLD_OR_ENTITY_WORKER",
                            reason));
                    continue;
                }
                // The Host gets the real level but position ZERO, so recipeTypes() and finite()
                // can scan registries and run simulations without a placed block.
                Host host = new Host(level, BlockPos.ZERO, tile);
                if (IndustrialForegoingBrewingBackend.matches(tile.getClass())) {
                    result.add(new Diagnostic(id.toString(), tile.getClass().getName(), "NATIVE_BREWING_PREFIX",
                            "Whole native brewing prefixes retain intermediate bottles and water setup; real blaze fuel is charged natively"));
                    continue;
                }
                if (NativeEnchantmentPreview.usesNativeEnchanting(tile.getClass())) {
                    result.add(new Diagnostic(id.toString(), tile.getClass().getName(), "TARGETED_NATIVE_TRANSFORM",
                            "Native random enchanting validates exact requested/taught targets without rolling; the external essence feed must be empty"));
                } else if (!host.recipeTypes().isEmpty()) {
                    result.add(new Diagnostic(id.toString(), tile.getClass().getName(), "RECIPE_PROCESSOR",
                            host.recipeTypes().toString()));
                } else {
                    // Records the diagnostics size first so that the subList afterwards is exactly
                    // the entries finite() appended for this tile. That is normally its own
                    // summary line with the joined reasons.
                    int before = diagnostics.size();
                    List<Recipe> profiles = finite(host, candidates);
                    List<Diagnostic> classified = diagnostics.subList(before, diagnostics.size());
                    String reasons = classified.stream().map(Diagnostic::reason)
                            .reduce((first, second) -> first + "; " + second)
                            .orElse("Native transformation returned no finite data");
                    // The status is FINITE_TRANSFORM when any profile came back. With no profile,
                    // it is POOLED_RESOURCE_SOURCE when the slice carries that status, and
                    // UNSUPPORTED_TRANSFORM otherwise.
                    String status = profiles.isEmpty()
                            ? classified.stream().anyMatch(value -> value.status().equals("POOLED_RESOURCE_SOURCE"))
                            ? "POOLED_RESOURCE_SOURCE" : "UNSUPPORTED_TRANSFORM" : "FINITE_TRANSFORM";
                    result.add(new Diagnostic(id.toString(), tile.getClass().getName(), status, reasons));
                }
            } catch (RuntimeException | LinkageError unavailable) {
                result.add(new Diagnostic(id.toString(), block.getClass().getName(), "NATIVE_CONSTRUCTION_UNAVAILABLE",
                        unavailable.getClass().getSimpleName() + ": " + unavailable.getMessage()));
            }
        }
        return List.copyOf(result);
    }

    @Override public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        // The level of the position's dimension may be null, and find() returns null for it.
        ServerLevel level = access.level().getServer().getLevel(position.dimension());
        return find(level, position.pos());
    }

    @Override public Object identityAt(ServerLevel level, BlockPos position) {
        Host machine = find(level, position);
        return machine == null ? null : machine.identity();
    }

    /**
     * Returns a Host only for a loaded chunk whose block entity's surface is both a machine and a
     * processing machine. The position is copied with immutable() because the Host keeps it for
     * later validity checks and port identities.
     */
    private Host find(ServerLevel level, BlockPos position) {
        if (level == null || !level.hasChunkAt(position)) {
            return null;
        }
        BlockEntity tile = level.getBlockEntity(position);
        if (tile == null || !SURFACES.get(tile.getClass()).machine()) {
            return null;
        }
        return SURFACES.get(tile.getClass()).processing() ? new Host(level, position.immutable(), tile) : null;
    }

    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> machines) {
        return recipes(access, machines, List.of());
    }

    /**
     * Rebuilds the full catalogue for the given machines. It decodes datapack recipes and adds
     * stored completions per distinct host configuration, then adds finite profiles for each Host
     * by the branch matching its tile: subprocess contexts, enchanting targets, enchant mutation,
     * or plain. Hosts with recipe types or brewing tiles get no finite profiles. Each recipe is
     * returned once per id.
     */
    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> machines,
                                                 List<ResourceKey> requestedOutputs) {
        diagnostics.clear();
        List<Recipe> result = new ArrayList<>();
        // NativeStockSamples indexes the network snapshot so that ingredients resolve first to
        // resources actually held, and only then to the ingredient's own sample stacks.
        Map<ResourceKey, Long> stock = access.resourceSnapshot();
        NativeStockSamples indexed = new NativeStockSamples(stock);
        // RecipeType objects are compared by identity, matching recipeTypes() and
        // NativeRecipe.type.
        Set<Object> types = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Machine machine : machines) {
            if (machine instanceof Host host) {
                types.addAll(host.recipeTypes());
            }
        }
        List<NativeRecipeSource.Entry> nativeEntries = NativeRecipeSource.entries(access.level());
        // With no machines the index is emptied rather than rebuilt, so sources() returns nothing
        // and no stale ids from an earlier level remain.
        if (!machines.isEmpty()) {
            indexSources(nativeEntries);
        } else {
            sourceRecipeIds = Map.of();
        }
        for (NativeRecipeSource.Entry holder : nativeEntries) {
            net.minecraft.world.item.crafting.Recipe<?> recipe = holder.value();
            String type = NativeRecipeSource.typeKey(recipe).toString();
            // A recipe qualifies when its type id is in the industrialforegoing namespace or when
            // any given host reads its type. A failing decode only records a diagnostic and skips
            // that recipe.
            if (type.startsWith("industrialforegoing:") || types.contains(holder.type())) {
                try {
                    Recipe decoded = decode(holder, indexed, access.level());
                    result.add(decoded);
                    // Stored expansion runs once per distinct catalogState among hosts that carry
                    // a vanilla recipe field and process this type. Two machines with equal
                    // configurations share one set of stored recipes.
                    Set<Object> profiled = new HashSet<>();
                    for (Machine machine : machines) {
                        if (machine instanceof Host host && host.recipeTypes().contains(holder.type())
                                && host.hasVanillaRecipeCache() && profiled.add(host.catalogState())) {
                            result.addAll(stored(host, decoded));
                        }
                    }
                    diagnostics.add(new Diagnostic(holder.id().toString(), recipe.getClass().getName(),
                            "CATALOGUED", type));
                } catch (UnsupportedOperationException unsupported) {
                    diagnostics.add(new Diagnostic(holder.id().toString(), recipe.getClass().getName(),
                            "UNSUPPORTED", unsupported.getMessage()));
                } catch (RuntimeException unsupported) {
                    diagnostics.add(new Diagnostic(holder.id().toString(), recipe.getClass().getName(),
                            "CONTRACT_UNAVAILABLE", unsupported.getMessage()));
                }
            }
        }
        // Adds one summary line per host. Hosts with no recipe type are marked for finite
        // evaluation, which runs below only when machines is non-empty.
        for (Machine machine : machines) {
            if (machine instanceof Host host) {
                diagnostics.add(new Diagnostic(host.position.toString(), host.tile.getClass().getName(),
                        host.recipeTypes().isEmpty() ? "NATIVE_TRANSFORM" : "RECIPE_PROCESSOR",
                        host.recipeTypes().isEmpty()
                                ? "No stored recipe provider; finite native transformation evaluation required"
                                : host.recipeTypes().toString()));
            }
        }
        if (!machines.isEmpty()) {
            // This is a mutable copy because the inputs for enchanting targets are appended to it
            // below.
            List<ResourceKey> candidates = new ArrayList<>(candidates(stock));
            // Requested outputs come first, then the non-empty exposed products. The set keeps
            // first-seen order and drops duplicates. contextCandidates walks backward from these
            // keys.
            Set<ResourceKey> desired = new LinkedHashSet<>(requestedOutputs);
            for (ItemStack output : access.exposedProducts()) {
                if (!output.isEmpty()) {
                    desired.add(new ItemKey(output));
                }
            }
            // Collects requested items, exposed products and every stocked item that is an
            // enchanting target. The removeIf below then keeps only enchanting targets, so
            // non-target requests add nothing here.
            Set<ItemKey> targets = new LinkedHashSet<>();
            for (ResourceKey output : requestedOutputs) {
                if (output instanceof ItemKey item) {
                    targets.add(item);
                }
            }
            for (ItemStack output : access.exposedProducts()) {
                if (!output.isEmpty()) {
                    targets.add(new ItemKey(output));
                }
            }
            for (ResourceKey output : stock.keySet()) {
                if (output instanceof ItemKey item && NativeEnchantmentTargets.isTarget(item.sample())) {
                    targets.add(item);
                }
            }
            targets.removeIf(candidate -> !NativeEnchantmentTargets.isTarget(candidate.sample()));
            for (ItemKey target : targets) {
                ItemStack input = NativeEnchantmentTargets.inputForTarget(target.sample());
                // Each target's source item is added as a candidate if it is non-empty and not yet
                // listed, so enchant machines can be profiled for items the network does not hold.
                if (!input.isEmpty() && !candidates.contains(new ItemKey(input))) candidates.add(new ItemKey(input));
            }
            // Ids of profiles already emitted across all hosts. When two machines yield the same
            // id, only the first host's recipe is kept.
            Set<String> profiles = new HashSet<>();
            for (Machine machine : machines) {
                if (!(machine instanceof Host host)
                        || IndustrialForegoingBrewingBackend.matches(host.tile.getClass())) {
                    continue;
                }
                // A tile with subprocess input contexts is profiled once per context, with
                // previewInput set and with candidates limited to what the recipe graph says can
                // lead to the desired outputs. It is then profiled once more without a context,
                // over fluid candidates only. The continue skips every later branch for this tile.
                Set<Object> contexts = TitaniumRecipeEvaluator.subprocessInputs(host.tile, host.level);
                if (!contexts.isEmpty()) {
                    List<ResourceKey> relevant = contextCandidates(host.level, indexed, desired, stock.keySet());
                    for (Object input : contexts) {
                        host.previewInput = input;
                        for (Recipe recipe : finite(host, relevant)) {
                            if (profiles.add(recipe.id())) result.add(recipe);
                        }
                    }
                    // previewInput must be reset before the fluid-only pass, because finite() and
                    // the evaluator treat any non-null preview as context mode.
                    host.previewInput = null;
                    for (Recipe recipe : finite(host, candidates.stream()
                            .filter(key -> key instanceof FluidKey).toList())) {
                        if (profiles.add(recipe.id())) result.add(recipe);
                    }
                    continue;
                }
                // Machines that read a recipe type are covered by the decoded and stored recipes
                // above and get no finite profile.
                if (!host.recipeTypes().isEmpty()) {
                    continue;
                }
                if (NativeEnchantmentPreview.usesNativeEnchanting(host.tile.getClass())) {
                    if (targets.isEmpty()) {
                        diagnostics.add(new Diagnostic(host.position.toString(), host.tile.getClass().getName(),
                                "TARGETED_NATIVE_TRANSFORM", "Native random output uses exact requested/taught metadata; no target is currently supplied"));
                    }
                    // Each target is profiled with previewTarget set. Item candidates are
                    // restricted to those that inputMayProduce the target, and every fluid or
                    // other non-item candidate is kept. previewTarget is cleared afterwards so
                    // later hosts run untargeted.
                    for (ItemKey target : targets) {
                        host.previewTarget = target;
                        List<ResourceKey> relevant = candidates.stream().filter(key -> !(key instanceof ItemKey item)
                                || NativeEnchantmentTargets.inputMayProduce(item.sample(), target.sample())).toList();
                        for (Recipe recipe : finite(host, relevant)) if (profiles.add(recipe.id())) result.add(recipe);
                    }
                    host.previewTarget = null;
                } else {
                    List<ResourceKey> relevant = candidates;
                    // Enchant-mutation tiles replace the candidate list. It becomes the stocked
                    // keys, a plain book, each desired item's source input, the carrier of each
                    // desired enchanting target, and all non-item candidates.
                    if (NativeEnchantmentPreview.usesEnchantMutation(host.tile.getClass())) {
                        Set<ResourceKey> nativeInputs = new LinkedHashSet<>(stock.keySet());
                        nativeInputs.add(new ItemKey(new ItemStack(Items.BOOK)));
                        for (ResourceKey output : desired) {
                            if (output instanceof ItemKey item) {
                                nativeInputs.add(new ItemKey(NativeEnchantmentTargets.inputForTarget(item.sample())));
                                if (NativeEnchantmentTargets.isTarget(item.sample())) {
                                    nativeInputs.add(new ItemKey(NativeEnchantmentTargets.carrierForTarget(item.sample())));
                                }
                            }
                        }
                        candidates.stream().filter(key -> !(key instanceof ItemKey)).forEach(nativeInputs::add);
                        relevant = List.copyOf(nativeInputs);
                    }
                    for (Recipe recipe : finite(host, relevant)) if (profiles.add(recipe.id())) result.add(recipe);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Groups entries by recipe object identity, because several registry entries can hold the same
     * object. The ids are sorted in a TreeSet and then frozen, and the map is wrapped read-only.
     */
    private void indexSources(List<NativeRecipeSource.Entry> entries) {
        Map<Object, Set<String>> index = new IdentityHashMap<>();
        for (NativeRecipeSource.Entry entry : entries) {
            index.computeIfAbsent(entry.value(), ignored -> new TreeSet<>()).add(entry.id().toString());
        }
        index.replaceAll((recipe, ids) -> Set.copyOf(ids));
        sourceRecipeIds = Collections.unmodifiableMap(index);
    }

    /**
     * Collects the ids of every native source object the evaluation reports. An object that is not
     * in the index contributes nothing, so an empty result means no known datapack origin.
     */
    private Set<String> sources(TitaniumRecipeEvaluator.Result result) {
        Set<String> ids = new TreeSet<>();
        for (Object value : result.nativeSources()) {
            ids.addAll(sourceRecipeIds.getOrDefault(value, Set.of()));
        }
        return Set.copyOf(ids);
    }

    /**
     * Builds the candidate pool in order: stock keys, then the default stack of every registry
     * item, then one unit of every fluid whose default state is a non-empty source, then one
     * sample of each ore fluid. If the ore-fluid reflection fails, a DATA_UNAVAILABLE diagnostic
     * is added and the keys gathered so far are still returned.
     */
    private List<ResourceKey> candidates(Map<ResourceKey, Long> stock) {
        LinkedHashSet<ResourceKey> result = new LinkedHashSet<>(stock.keySet());
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty()) result.add(new ItemKey(stack));
        }
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (!fluid.defaultFluidState().isEmpty() && fluid.defaultFluidState().isSource()) {
                result.add(new FluidKey(new FluidStack(fluid, 1)));
            }
        }
        try {
            // Classes are loaded without initializing them, through the loader of this class and
            // then of the core module.
            Class<?> module = Class.forName("com.buuz135.industrial.module.ModuleCore", false,
                    getClass().getClassLoader());
            Class<?> helper = Class.forName("com.buuz135.industrial.fluid.OreTitaniumFluidType", false,
                    module.getClassLoader());
            Class<?> family = Class.forName("com.buuz135.industrial.fluid.OreFluidInstance", false,
                    module.getClassLoader());
            Class<?> itemHelper = Class.forName("com.buuz135.industrial.utils.ItemStackUtils", false,
                    module.getClassLoader());
            var oreTag = itemHelper.getMethod("getOreTag", ItemStack.class);
            var construct = helper.getMethod("getFluidWithTag", family, int.class, Identifier.class);
            Set<Identifier> tags = new LinkedHashSet<>();
            // Gathers the ore tag of each item candidate. Only values that come back as an
            // Identifier become tags for the fluid families.
            for (ResourceKey key : List.copyOf(result)) {
                if (key instanceof ItemKey item) {
                    Object tag = oreTag.invoke(null, item.sample());
                    if (tag instanceof Identifier id) tags.add(id);
                }
            }
            // Every static ore fluid family of the core module yields one sample per known ore tag.
            for (NativeBytecode.Field field : NativeBytecode.inspect(module).fields()) {
                // Only static OreFluidInstance fields are read.
                if ((field.access() & Modifier.STATIC) == 0 || !field.descriptor().equals("Lcom/buuz135/industrial/fluid/OreFluidInstance;")) continue;
                // Reads the static field value of the family through a NativeBytecode reference.
                // getFluidWithTag is then called once per tag with amount 1, and empty fluid
                // stacks are dropped.
                Object nativeFamily = new NativeBytecode.Reference(178, module.getName(), field.name(), field.descriptor())
                        .readStatic(module.getClassLoader());
                for (Identifier tag : tags) {
                    FluidStack sample = (FluidStack) construct.invoke(null, nativeFamily, 1, tag);
                    if (!sample.isEmpty()) result.add(new FluidKey(sample));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            diagnostics.add(new Diagnostic("native-ore-fluid-data", getClass().getName(), "DATA_UNAVAILABLE",
                    unavailable.getMessage()));
        }
        return List.copyOf(result);
    }

    /**
     * Finds inputs relevant to the desired outputs by walking the recipe graph backward. It first
     * maps each recipe output item to the recipes producing it, skipping entries whose output
     * lookup throws. Then, breadth-first, each non-empty ingredient of a recipe producing a queued
     * key adds its stock matches and sample stacks, and each new input is queued in turn. For
     * desired X made from Y, with Y made from Z, the result is [Y, Z]. The desired keys appear
     * only if they are ingredients themselves.
     */
    private static List<ResourceKey> contextCandidates(ServerLevel level, NativeStockSamples stock,
            Set<ResourceKey> desired, Set<ResourceKey> physical) {
        Map<ItemKey, List<Object>> byOutput = new HashMap<>();
        for (NativeRecipeSource.Entry entry : NativeRecipeSource.entries(level)) {
            try {
                ItemStack output = NativeRecipeSource.output(entry.value(), level.registryAccess());
                if (!output.isEmpty()) {
                    byOutput.computeIfAbsent(new ItemKey(output), ignored -> new ArrayList<>()).add(entry.value());
                }
            } catch (RuntimeException ignored) {
            }
        }
        Set<ResourceKey> result = new LinkedHashSet<>();
        Deque<ResourceKey> pending = new ArrayDeque<>(desired);
        Set<ResourceKey> visited = new HashSet<>();
        // The walk stops after 4096 distinct keys have been visited, which bounds large recipe
        // graphs. The visited set alone keeps cycles from repeating.
        while (!pending.isEmpty() && visited.size() < 4096) {
            ResourceKey key = pending.removeFirst();
            if (!visited.add(key)) continue;
            for (Object recipe : byOutput.getOrDefault(key, List.of())) {
                for (var ingredient : NativeRecipeSource.ingredients(recipe)) {
                    if (ingredient.isEmpty()) continue;
                    Set<ItemKey> alternatives = new LinkedHashSet<>(stock.matching(ingredient));
                    for (ItemStack sample : stock.representations(ingredient)) {
                        if (!sample.isEmpty()) alternatives.add(new ItemKey(sample));
                    }
                    for (ItemKey input : alternatives) {
                        if (result.add(input)) pending.addLast(input);
                    }
                }
            }
        }
        // When the graph yields nothing, every physical stock key is used so the context profile
        // still has candidates.
        if (result.isEmpty()) result.addAll(physical);
        return List.copyOf(result);
    }

    /**
     * Profiles a host as finite transforms over the given candidates. Each selected input slot
     * gets its list of accepted keys. enumerate() then tries the products of those lists and adds
     * recipes, while failure texts gather in reasons. The method always appends exactly one
     * summary diagnostic for the host and returns the recipes deduplicated by id.
     */
    private List<Recipe> finite(Host host, List<ResourceKey> candidates) {
        List<Recipe> result = new ArrayList<>();
        Set<String> reasons = new LinkedHashSet<>();
        try {
            // Output components are computed only in untargeted, non-context mode. Slots they own
            // are excluded as inputs so outputs are never staged. In preview modes the set is
            // empty.
            Set<Object> outputs = host.previewTarget == null && host.previewInput == null
                    ? TitaniumRecipeEvaluator.outputComponents(host.tile, host.level,
                        host.enchantFeed == null ? null
                                : new NativeEnchantmentPreview(host.level, host.enchantFeed, null)) : Set.of();
            Set<Object> referenced = TitaniumRecipeEvaluator.referencedComponents(host.tile);
            List<TitaniumRecipeEvaluator.Address> addresses = new ArrayList<>();
            List<List<ResourceKey>> choices = new ArrayList<>();
            long combinations = 1;
            for (TitaniumRecipeEvaluator.Address address : TitaniumRecipeEvaluator.inputs(host.tile)) {
                // A slot is skipped when a context is set and the slot belongs to another owner,
                // when the tile never references its component, or when the component is an
                // output.
                if ((host.previewInput != null && address.owner() != host.previewInput) || !referenced.contains(address.owner())
                        || outputs.contains(address.owner())) continue;
                // In context mode every item key counts as accepted. Otherwise the evaluator's
                // accepts() filters by slot and key.
                List<ResourceKey> accepted = candidates.stream()
                        .filter(key -> host.previewInput != null ? key instanceof ItemKey
                                : TitaniumRecipeEvaluator.accepts(address, key)).toList();
                if (accepted.isEmpty()) continue;
                // More than 1024 accepted keys for one slot aborts the whole host with
                // UnsupportedOperationException. Its message becomes the reason.
                if (accepted.size() > 1024) throw new UnsupportedOperationException(
                        "Native candidate bound exceeded for component " + role(address));
                addresses.add(address);
                choices.add(accepted);
                // In normal mode the product is exact, and an overflow surfaces as
                // ArithmeticException in the RuntimeException branch below. More than 8192
                // combinations, or more than nine slots, aborts. In context mode the product
                // saturates at 8193 and only the slot count aborts. For example, slots with 10, 20
                // and 30 candidates give 6000 combinations; a fourth slot with 2 gives 12000 and
                // aborts.
                combinations = host.previewInput == null ? Math.multiplyExact(combinations, accepted.size())
                        : Math.min(8193L, combinations * accepted.size());
                if (addresses.size() > 9 || (host.previewInput == null && combinations > 8192)) {
                    throw new UnsupportedOperationException(
                            "Native finite candidate-product bound exceeded: " + combinations);
                }
            }
            // With no stageable slot there is nothing to enumerate, so the host is reported as
            // needing other native data.
            if (addresses.isEmpty()) throw new UnsupportedOperationException(
                    "No finite consumed item/fluid candidate contract; retained setup, energy, loot, or world inputs require separate native data");
            if (host.previewInput != null) {
                // Each slot is profiled on its own first; the joint product only when it stays bounded.
                for (int index = 0; index < addresses.size(); index++) {
                    enumerate(host, List.of(addresses.get(index)), List.of(choices.get(index)), 0,
                            new LinkedHashMap<>(), result, reasons);
                }
                // Because the preview product saturates at 8193, a joint product over 8192 is
                // recorded as a reason while the per-slot profiles already found are kept.
                if (addresses.size() > 1) {
                    if (combinations <= 8192) {
                        enumerate(host, addresses, choices, 0, new LinkedHashMap<>(), result, reasons);
                    } else {
                        reasons.add("Native joint-slot alternatives exceed8192 combinations; independently proven slot profiles remain available");
                    }
                }
            } else {
                enumerate(host, addresses, choices, 0, new LinkedHashMap<>(), result, reasons);
            }
        } catch (UnsupportedOperationException unsupported) {
            reasons.add(unsupported.getMessage());
        } catch (RuntimeException unavailable) {
            reasons.add("Native finite data unavailable: " + unavailable.getClass().getSimpleName()
                    + ": " + unavailable.getMessage());
        }
        // Per-slot and joint enumeration can rediscover the same cycle. The first recipe for each
        // id wins.
        Map<String, Recipe> unique = new LinkedHashMap<>();
        for (Recipe recipe : result) {
            unique.putIfAbsent(recipe.id(), recipe);
        }
        result = new ArrayList<>(unique.values());
        // An empty result with no reasons means every leaf evaluation returned null, which
        // enumerate() treats as a silent rejection.
        if (result.isEmpty() && reasons.isEmpty()) {
            reasons.add("Native guard rejected every finite resource candidate under the current setup and configuration");
        }
        // The summary status is FINITE_TRANSFORM with any recipe. With none, it is
        // POOLED_RESOURCE_SOURCE if a reason carries that prefix, and UNSUPPORTED_TRANSFORM
        // otherwise.
        String status = result.isEmpty() ? reasons.stream()
                .anyMatch(value -> value.startsWith("POOLED_RESOURCE_SOURCE:"))
                ? "POOLED_RESOURCE_SOURCE" : "UNSUPPORTED_TRANSFORM" : "FINITE_TRANSFORM";
        diagnostics.add(new Diagnostic(host.position.toString(), host.tile.getClass().getName(),
                status, result.size() + " profiles; " + String.join("; ", reasons)));
        return List.copyOf(result);
    }

    /**
     * Recursive cartesian product over choices, sharing one seed map. Each level puts its slot's
     * key, recurses, and removes the slot after its loop, so siblings never see stale entries. A
     * fluid slot is staged at full capacity. An item slot is staged at the smaller of capacity and
     * the item's max stack size, so an item that stacks to 16 in a 64-slot stages 16. At a leaf,
     * the cycle is evaluated, minimized and turned into a Recipe. Its
     * UnsupportedOperationException becomes a reason instead of stopping the other combinations.
     */
    private void enumerate(Host host, List<TitaniumRecipeEvaluator.Address> addresses,
            List<List<ResourceKey>> choices, int index,
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> seed,
            List<Recipe> result, Set<String> reasons) {
        if (index < addresses.size()) {
            TitaniumRecipeEvaluator.Address address = addresses.get(index);
            for (ResourceKey key : choices.get(index)) {
                int capacity = TitaniumRecipeEvaluator.capacity(address);
                int amount = address.fluid() ? capacity
                        : Math.min(capacity, ((ItemKey) key).sample().getMaxStackSize());
                seed.put(address, new TitaniumRecipeEvaluator.Quantity(key, amount));
                enumerate(host, addresses, choices, index + 1, seed, result, reasons);
            }
            seed.remove(address);
            return;
        }
        try {
            TitaniumRecipeEvaluator.Result evaluated = evaluator(host, seed).evaluate();
            // A null evaluation means the native guard refused this combination. It is skipped
            // without a reason.
            if (evaluated == null) return;
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> consumed = evaluated.consumed();
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> produced = evaluated.produced();
            // A tile with pooled state that produces output while consuming nothing is classed as
            // a pooled source. The POOLED_RESOURCE_SOURCE: prefix is what finite() tests for.
            if (consumed.isEmpty() && !produced.isEmpty()
                    && !TitaniumRecipeEvaluator.pooledState(host.tile).isEmpty()) {
                throw new UnsupportedOperationException(
                        "POOLED_RESOURCE_SOURCE: native preloaded charges produce background output without a new consumed inventory input");
            }
            if (consumed.isEmpty() || produced.isEmpty()) {
                throw new UnsupportedOperationException(
                        "Native cycle has no finite consumed inventory input/output pair");
            }
            // Binary-search the smallest staged amount per consumed slot that still yields the same cycle.
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> minimal =
                    new LinkedHashMap<>(seed);
            // Each consumed slot is first tried at exactly its consumed count. If the cycle then
            // differs, the count is binary-searched between the consumed count and the staged
            // count for the smallest value that still gives identical consumed and produced maps.
            // For example, staged 64 and consumed 1, where the tile only runs at 8 or more,
            // settles at 8. Slots are minimized in order, each on top of the earlier results, and
            // the search relies on higher counts continuing to give the same cycle.
            for (Map.Entry<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> entry : consumed.entrySet()) {
                TitaniumRecipeEvaluator.Quantity original = minimal.get(entry.getKey());
                TitaniumRecipeEvaluator.Quantity quantity = entry.getValue();
                long low = quantity.count();
                long high = original.count();
                minimal.put(entry.getKey(), quantity);
                if (!same(evaluator(host, minimal).evaluate(), consumed, produced)) {
                    while (low < high) {
                        long midpoint = (low + high) >>> 1;
                        minimal.put(entry.getKey(), new TitaniumRecipeEvaluator.Quantity(quantity.key(), midpoint));
                        if (same(evaluator(host, minimal).evaluate(), consumed, produced)) high = midpoint;
                        else low = midpoint + 1;
                    }
                    minimal.put(entry.getKey(), new TitaniumRecipeEvaluator.Quantity(quantity.key(), low));
                }
            }
            // Minimizing slots one at a time can interact, so the combined minimal staging is
            // evaluated once more and must reproduce the cycle exactly.
            TitaniumRecipeEvaluator.Result exact = evaluator(host, minimal).evaluate();
            if (exact == null || !exact.consumed().equals(consumed) || !exact.produced().equals(produced)) {
                throw new UnsupportedOperationException(
                        "Native consumed/setup quantities do not define an isolated finite cycle");
            }
            // Unconsumed slots are dropped when unneeded, otherwise reduced to the minimal setup amount.
            for (TitaniumRecipeEvaluator.Address address : addresses) {
                // A staged slot the cycle does not consume is removed when the cycle stays the
                // same without it. Otherwise its amount is binary-searched from 1 up to the staged
                // count, and the result becomes setup that must already sit in the machine.
                if (!consumed.containsKey(address)) {
                    TitaniumRecipeEvaluator.Quantity original = minimal.remove(address);
                    TitaniumRecipeEvaluator.Result without = evaluator(host, minimal).evaluate();
                    if (same(without, consumed, produced)) continue;
                    long low = 1;
                    long high = original.count();
                    while (low < high) {
                        long midpoint = (low + high) >>> 1;
                        minimal.put(address, new TitaniumRecipeEvaluator.Quantity(original.key(), midpoint));
                        var probe = evaluator(host, minimal).evaluate();
                        if (same(probe, consumed, produced)) high = midpoint;
                        else low = midpoint + 1;
                    }
                    minimal.put(address, new TitaniumRecipeEvaluator.Quantity(original.key(), low));
                }
            }
            TitaniumRecipeEvaluator.Batch batch = null;
            // Tiles with pooled state, when not targeting, are re-evaluated as a funded batch. The
            // batch needs at least one consumed entry and no open choices, and its consumed and
            // produced maps replace the single-cycle ones for the rest of the recipe.
            if (!TitaniumRecipeEvaluator.pooledState(host.tile).isEmpty() && host.previewTarget == null) {
                batch = evaluator(host, minimal).evaluateBatch();
                if (batch == null || batch.resources().consumed().isEmpty()
                        || !batch.resources().choices().isEmpty()) {
                    throw new UnsupportedOperationException(
                            "Native pooled batch has no deterministic funded finite boundary");
                }
                consumed = batch.resources().consumed();
                produced = batch.resources().produced();
            }
            Map<Role, TitaniumRecipeEvaluator.Quantity> inputRoles = roles(consumed);
            Map<Role, TitaniumRecipeEvaluator.Quantity> representative = roles(produced);
            // The output roles start from the base evaluation and gain any extra role that a
            // symbolic outcome produces below. representative keeps only the base roles for
            // ready().
            Map<Role, TitaniumRecipeEvaluator.Quantity> outputRoles = new LinkedHashMap<>(representative);
            Map<Role, TitaniumRecipeEvaluator.Quantity> setup = new LinkedHashMap<>();
            Map<Role, TitaniumRecipeEvaluator.Quantity> retained = new LinkedHashMap<>();
            // Retained stock is the staged amount minus the consumed amount in the same slot with
            // the same key. Staged 8 and consumed 1 leave 7 retained, which ready() adds back to
            // the seed and setupPresent() expects to find exactly.
            for (var entry : consumed.entrySet()) {
                var staged = minimal.get(entry.getKey());
                if (staged != null && staged.key().equals(entry.getValue().key())
                        && staged.count() > entry.getValue().count()) retained.put(role(entry.getKey()),
                        new TitaniumRecipeEvaluator.Quantity(staged.key(),
                                staged.count() - entry.getValue().count()));
            }
            // Any minimal entry not funded by consumption is setup. The effectively final copy is
            // needed for the lambda.
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> funded = consumed;
            minimal.forEach((address, quantity) -> {
                if (!funded.containsKey(address)) {
                    setup.put(role(address), quantity);
                }
            });
            // Each consumed role becomes one ingredient with a single alternative, its exact key
            // and count.
            List<CraftRecipe.Ingredient<ResourceKey>> inputs = inputRoles.values().stream()
                    .map(value -> new CraftRecipe.Ingredient<ResourceKey>(List.of(value.key()), value.count())).toList();
            Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
            Map<ResourceKey, Long> guaranteed = null;
            Set<String> sourceIds = new TreeSet<>();
            // The outputs take each key's maximum over the symbolic outcomes, and guaranteed takes
            // the minimum, dropping keys that some outcome lacks. Outcome A with 2 X and outcome B
            // with 1 X and 1 Y give outputs {X=2, Y=1} and guaranteed {X=1}. Every outcome must
            // consume exactly the same inputs.
            for (TitaniumRecipeEvaluator.Result outcome : batch == null ? outcomes(host, minimal) : List.of(batch.resources())) {
                sourceIds.addAll(sources(outcome));
                if (!outcome.consumed().equals(consumed)) throw new UnsupportedOperationException(
                        "Symbolic native tag choices change consumed quantities; no isolated single-cycle contract");
                Map<ResourceKey, Long> current = new LinkedHashMap<>();
                outcome.produced().values().forEach(value -> current.merge(value.key(), value.count(), Math::addExact));
                current.forEach((key, amount) -> outputs.merge(key, amount, Math::max));
                if (guaranteed == null) {
                    guaranteed = new LinkedHashMap<>(current);
                } else {
                    Map<ResourceKey, Long> present = current;
                    guaranteed.replaceAll((key, amount) -> Math.min(amount, present.getOrDefault(key, 0L)));
                    guaranteed.values().removeIf(count -> count <= 0L);
                }
                roles(outcome.produced()).forEach(outputRoles::putIfAbsent);
            }
            if (guaranteed == null) throw new UnsupportedOperationException(
                    "Native symbolic alternatives have no completed outcomes");
            // A targeted enchanting profile guarantees nothing. Its output is confirmed at
            // completion instead.
            if (host.previewTarget != null) guaranteed = new LinkedHashMap<>();
            // A pooled batch is bound to configuration(false), which leaves out one element of
            // each pool entry. accepts() uses the same choice when comparing.
            Object state = batch == null ? host.catalogState() : host.configuration(false);
            // Setup and retained amounts, the guaranteed map and the source ids feed the
            // fingerprint. Profiles with identical inputs and outputs but a different staging
            // still get distinct ids.
            List<Object> setupIdentity = setup.entrySet().stream()
                    .<Object>map(entry -> Map.of("role", entry.getKey().toString(), "key", entry.getValue().key(),
                            "count", entry.getValue().count())).toList();
            List<Object> retainedIdentity = retained.entrySet().stream()
                    .<Object>map(entry -> Map.of("role", entry.getKey().toString(), "key", entry.getValue().key(),
                            "count", entry.getValue().count())).toList();
            String fingerprint = fingerprint(host.level, inputs, outputs,
                    List.of(state, setupIdentity, retainedIdentity, guaranteed, sourceIds));
            String type = host.tile.getClass().getName();
            // The tile class name is turned into a lower-case path, so com.a.B yields
            // industrialforegoing:intrinsic/com/a/b/ followed by the fingerprint. With exactly one
            // source recipe, that id is appended as well.
            String id = "industrialforegoing:intrinsic/" + type.replace('.', '/').toLowerCase(Locale.ROOT) + "/" + fingerprint;
            if (sourceIds.size() == 1) id = id + "/" + sourceIds.iterator().next();
            // The cycle length is the tile's max progress, at least 1, multiplied by the batch's
            // cycle count for pooled recipes. The timeout is 20 times the ticks with a floor of
            // 7200, so 100 ticks give 7200 and 400 ticks give 8000.
            int ticks = Math.max(1, ((Number) call(host.tile, PROCESSING, "getMaxProgress")).intValue());
            if (batch != null) ticks = Math.multiplyExact(ticks, batch.cycles());
            result.add(new Recipe(id, "intrinsic/" + type + "/" + fingerprint, inputs, guaranteed, outputs, ticks,
                    Math.max(7200, ticks * 20), new FiniteRecipe(type, state, inputRoles,
                            Collections.unmodifiableMap(outputRoles), representative, Map.copyOf(setup),
                            null, 0, host.previewTarget, host.previewInput == null ? Set.of() : Set.copyOf(inputRoles.keySet()),
                            batch != null, Map.copyOf(retained)), !guaranteed.equals(outputs), sourceIds.isEmpty() ? Set.of(id) : Set.copyOf(sourceIds)));
        } catch (UnsupportedOperationException unsupported) {
            // At most 32 reasons are kept, so a large enumeration cannot flood the summary
            // diagnostic.
            if (reasons.size() < 32) {
                reasons.add(unsupported.getMessage());
            }
        }
    }

    /**
     * Enumerates symbolic tag choices breadth-first. It starts from the empty selection, and every
     * evaluation that reports a named choice with n options queues selections setting that name to
     * each index from 1 to n-1 on top of the current one. Two two-way choices give {}, {a=1},
     * {b=1} and {a=1, b=1}, which is four evaluations. More than 256 distinct selections, or any
     * null evaluation, aborts with UnsupportedOperationException.
     */
    private static List<TitaniumRecipeEvaluator.Result> outcomes(Host host,
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> seed) {
        List<TitaniumRecipeEvaluator.Result> result = new ArrayList<>();
        Set<Map<String, Integer>> visited = new HashSet<>();
        ArrayDeque<Map<String, Integer>> pending = new ArrayDeque<>();
        pending.add(Map.of());
        while (!pending.isEmpty()) {
            Map<String, Integer> selected = pending.removeFirst();
            if (!visited.add(selected)) continue;
            if (visited.size() > 256) throw new UnsupportedOperationException(
                    "Symbolic native tag-choice product exceeds256 alternatives");
            TitaniumRecipeEvaluator.Result value = new TitaniumRecipeEvaluator(host.tile, seed, selected)
                    .inLevel(host.level)
                    .enchanting(host.enchantFeed == null && host.previewTarget == null ? null
                            : new NativeEnchantmentPreview(host.level, host.enchantFeed, host.previewTarget))
                    .fullyFundedPools().evaluate();
            if (value == null) throw new UnsupportedOperationException(
                    "A symbolic native tag choice violates its ready contract");
            result.add(value);
            value.choices().forEach((name, choices) -> {
                for (int index = 1; index < choices.size(); index++) {
                    Map<String, Integer> next = new LinkedHashMap<>(selected);
                    next.put(name, index);
                    if (!visited.contains(next)) pending.addLast(Map.copyOf(next));
                }
            });
        }
        return List.copyOf(result);
    }

    /**
     * Builds the evaluator used for every probe of a finite profile. Enchanting preview is
     * attached only when the host has an external feed or a target, and pools are always treated
     * as fully funded.
     */
    private static TitaniumRecipeEvaluator evaluator(Host host,
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> seed) {
        return new TitaniumRecipeEvaluator(host.tile, seed).inLevel(host.level)
                .enchanting(host.enchantFeed == null && host.previewTarget == null ? null
                        : new NativeEnchantmentPreview(host.level, host.enchantFeed, host.previewTarget))
                .fullyFundedPools();
    }

    /**
     * Expands one decoded recipe into stored completions for this host. A budget shared across the
     * recursion caps the calls at 8192. An UnsupportedOperationException is recorded as a
     * diagnostic, and any completions found before it are still returned.
     */
    private List<Recipe> stored(Host host, Recipe decoded) {
        List<Recipe> result = new ArrayList<>();
        try {
            stored(host, decoded, 0, new LinkedHashMap<>(), result, new int[] {0});
        } catch (UnsupportedOperationException failure) {
            diagnostics.add(new Diagnostic(decoded.id(), host.tile.getClass().getName(),
                    "UNSUPPORTED_NATIVE_COMPLETION", failure.getMessage()));
        }
        return List.copyOf(result);
    }

    /**
     * For each ingredient in order, each alternative is placed in the lowest-numbered free input
     * slot that accepts it. Item slots must also pass the component's insert predicate at that
     * slot, while fluid slots skip it. Alternatives with no slot are skipped. Every call,
     * including leaves, counts toward the budget.
     */
    private void stored(Host host, Recipe decoded, int index,
                               Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> seed,
                               List<Recipe> result, int[] budget) {
        if (++budget[0] > 8192) {
            throw new UnsupportedOperationException(
                    "Native stored-recipe alternative evaluation exceeds8192");
        }
        if (index < decoded.inputs().size()) {
            var ingredient = decoded.inputs().get(index);
            for (ResourceKey key : ingredient.alternatives()) {
                Optional<TitaniumRecipeEvaluator.Address> address = TitaniumRecipeEvaluator.inputs(host.tile)
                        .stream()
                        .filter(candidate -> !seed.containsKey(candidate)
                                && TitaniumRecipeEvaluator.accepts(candidate, key))
                        .filter(candidate -> {
                            if (candidate.fluid()) {
                                return true;
                            }
                            @SuppressWarnings("unchecked")
                            BiPredicate<ItemStack, Integer> predicate = (BiPredicate<ItemStack, Integer>)
                                    call(candidate.owner(), INVENTORY, "getInsertPredicate");
                            return key instanceof ItemKey item && predicate.test(item.sample(), candidate.slot());
                        })
                        .sorted(Comparator.comparingInt(TitaniumRecipeEvaluator.Address::slot))
                        .findFirst();
                if (address.isEmpty()) continue;
                seed.put(address.get(), new TitaniumRecipeEvaluator.Quantity(key, ingredient.count()));
                stored(host, decoded, index + 1, seed, result, budget);
                seed.remove(address.get());
            }
            return;
        }
        // The stored recipe is evaluated from the lowest staged item slot, or from slot 0 when
        // only fluids are staged.
        int slot = seed.keySet().stream().filter(address -> !address.fluid())
                .mapToInt(TitaniumRecipeEvaluator.Address::slot).min().orElse(0);
        Object nativeRecipe = ((NativeRecipe) decoded.nativeRecipe()).recipe();
        TitaniumRecipeEvaluator.Result evaluated = new TitaniumRecipeEvaluator(host.tile, seed)
                .stored(nativeRecipe, host.level.registryAccess(), slot);
        // The completion must consume exactly the staged map, in slots, keys and counts. Otherwise
        // the recipe cannot be described by its staged ingredients.
        if (!evaluated.consumed().equals(seed)) {
            throw new UnsupportedOperationException(
                    "Native completion did not consume exactly the staged stored-recipe inputs");
        }
        Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
        evaluated.produced().values().forEach(quantity ->
                outputs.merge(quantity.key(), quantity.count(), Math::addExact));
        if (outputs.isEmpty() || !evaluated.choices().isEmpty()) {
            throw new UnsupportedOperationException(
                    "Native stored-recipe completion has no deterministic finite output");
        }
        Map<Role, TitaniumRecipeEvaluator.Quantity> consumed = roles(evaluated.consumed());
        Map<Role, TitaniumRecipeEvaluator.Quantity> produced = roles(evaluated.produced());
        List<CraftRecipe.Ingredient<ResourceKey>> inputs = consumed.values().stream()
                .map(quantity -> new CraftRecipe.Ingredient<ResourceKey>(List.of(quantity.key()), quantity.count())).toList();
        Object state = host.catalogState();
        // The fingerprint includes catalogState, so the same recipe under two machine
        // configurations yields two ids of the form
        // industrialforegoing:stored/<fingerprint>/<recipe id>. Duration, timeout and source
        // recipes come from the decoded recipe.
        String fingerprint = fingerprint(host.level, inputs, outputs, state);
        String process = "stored/" + host.tile.getClass().getName() + "/" + fingerprint;
        result.add(new Recipe("industrialforegoing:stored/" + fingerprint + "/" + decoded.id(), process,
                inputs, outputs, outputs, decoded.durationTicks(), decoded.timeoutTicks(),
                new FiniteRecipe(host.tile.getClass().getName(), state, consumed, produced, produced, Map.of(), nativeRecipe,
                        slot, null, Set.of(), false, Map.of()), false, decoded.sourceRecipes()));
    }

    /**
     * Returns false for a null result, so a refused probe counts as a different cycle during the
     * binary searches.
     */
    private static boolean same(TitaniumRecipeEvaluator.Result value,
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> consumed,
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> produced) {
        return value != null && value.consumed().equals(consumed) && value.produced().equals(produced);
    }

    /**
     * Entries are sorted by the role's string form so that equal inputs give equally ordered maps.
     * Two addresses with the same component name, slot and kind would collide, and that aborts
     * with UnsupportedOperationException.
     */
    private static Map<Role, TitaniumRecipeEvaluator.Quantity> roles(
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> values) {
        Map<Role, TitaniumRecipeEvaluator.Quantity> result = new LinkedHashMap<>();
        values.entrySet().stream().sorted(Comparator.comparing(entry -> role(entry.getKey()).toString()))
                .forEach(entry -> {
                    if (result.putIfAbsent(role(entry.getKey()), entry.getValue()) != null) {
                        throw new UnsupportedOperationException("Native component roles are not unique");
                    }
                });
        return Collections.unmodifiableMap(result);
    }

    private static Role role(TitaniumRecipeEvaluator.Address address) {
        // Reads getName from FluidTankComponent for tanks and from InventoryComponent for item
        // slots.
        return new Role(call(address.owner(), address.fluid() ? TANK : INVENTORY, "getName").toString(), address.slot(), address.fluid());
    }

    private static String fingerprint(ServerLevel level, List<CraftRecipe.Ingredient<ResourceKey>> inputs,
                                             Map<ResourceKey, Long> outputs, Object state) {
        // Each ingredient is described by its alternatives, count and tag, and the whole map with
        // outputs and state is hashed by NativeMachineAdapter.profile.
        List<Object> ingredients = inputs.stream().<Object>map(value -> Map.of("alternatives", value.alternatives(),
                "count", value.count(), "tag", value.tag())).toList();
        return NativeMachineAdapter.profile(level, Map.of("inputs", ingredients, "outputs", outputs, "state", state));
    }

    /**
     * Decodes a registered recipe into a Recipe. It walks the instance fields of the recipe class
     * and its non-platform superclasses. Fields named processingtime set ticks, and fields whose
     * lower-cased name starts with input or output feed addInput or addOutput. Only if no such
     * field exists does it fall back to the generic ingredient and output accessors. Empty inputs
     * or outputs reject the recipe.
     */
    private static Recipe decode(NativeRecipeSource.Entry holder, NativeStockSamples stock, ServerLevel level) {
        net.minecraft.world.item.crafting.Recipe<?> recipe = holder.value();
        List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
        Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
        int nativeTicks = NativeRecipeSource.cookingTime(recipe);
        // A cooking time of 1 or less counts as unset, and 200 ticks is used. A numeric
        // processingtime field later overrides this with a minimum of 1.
        int ticks = nativeTicks > 1 ? nativeTicks : 200;
        boolean nativeFields = false;
        for (NativeBytecode.Shape shape : recipeShapes(recipe.getClass())) {
            for (NativeBytecode.Field field : shape.fields()) {
                String name = field.name().toLowerCase(Locale.ROOT);
                // Static fields are skipped.
                if ((field.access() & Modifier.STATIC) != 0) continue;
                // This check runs before the name filter, so any BlockState instance field rejects
                // the recipe, whatever its name.
                if (field.descriptor().equals("L" + BlockState.class.getName().replace('.', '/') + ";")) {
                    throw new UnsupportedOperationException(
                            "Native world-block transition requires real placed-block ownership: " + field.name());
                }
                if (!name.startsWith("input") && !name.startsWith("output") && !name.equals("processingtime")) continue;
                Object value = field(recipe, shape.name(), field);
                if (name.equals("processingtime") && value instanceof Number amount) ticks = Math.max(1, amount.intValue());
                else {
                    nativeFields = true;
                    if (name.startsWith("input")) addInput(value, stock, inputs);
                    else addOutput(value, outputs);
                }
            }
        }
        if (!nativeFields) {
            for (var ingredient : NativeRecipeSource.ingredients(recipe)) {
                if (!ingredient.isEmpty()) addInput(ingredient, stock, inputs);
            }
            addOutput(NativeRecipeSource.output(recipe, level.registryAccess()), outputs);
        }
        if (inputs.isEmpty()) throw new UnsupportedOperationException(
                "No declared consumed inventory inputs; native setup/world/generator contract requires separate classification");
        if (outputs.isEmpty()) {
            throw new UnsupportedOperationException("No deterministic native item/fluid output definition");
        }
        return new Recipe(holder.id().toString(), NativeRecipeSource.typeKey(recipe).toString(), inputs, outputs,
                outputs, ticks, Math.max(7200, ticks * 20), new NativeRecipe(recipe, holder.type()), false);
    }

    /**
     * Flattens Optional, Collection and array values recursively, and ignores null. Item
     * ingredients list stock matches first, then sample stacks, and take one unit per ingredient
     * together with their tag. A sized fluid ingredient, recognised by its class-name suffix, is
     * read reflectively. Non-empty item and fluid stacks become exact single-key ingredients.
     * Anything not matched above throws UnsupportedOperationException.
     */
    private static void addInput(Object value, NativeStockSamples stock,
                                 List<CraftRecipe.Ingredient<ResourceKey>> inputs) {
        if (value == null) {
            return;
        }
        if (value instanceof Optional<?> optional) {
            optional.ifPresent(nested -> addInput(nested, stock, inputs));
            return;
        }
        if (value instanceof Collection<?> collection) {
            collection.forEach(nested -> addInput(nested, stock, inputs));
            return;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                addInput(Array.get(value, i), stock, inputs);
            }
            return;
        }
        var itemIngredient = NativeRecipeSource.nativeIngredient(value);
        if (itemIngredient != null) {
            LinkedHashSet<ResourceKey> alternatives = new LinkedHashSet<>();
            alternatives.addAll(stock.matching(itemIngredient));
            for (ItemStack stack : stock.representations(itemIngredient)) {
                alternatives.add(new ItemKey(stack));
            }
            // An ingredient with neither a stock match nor a sample cannot be satisfied, so the
            // whole recipe is rejected rather than decoded without it.
            if (alternatives.isEmpty()) {
                throw new UnsupportedOperationException("Native item ingredient has no enabled representations");
            }
            inputs.add(new CraftRecipe.Ingredient<>(List.copyOf(alternatives), 1,
                    VanillaProcessingAdapter.ingredientTag(itemIngredient)));
        } else if (value.getClass().getName().endsWith(".fluids.crafting.SizedFluidIngredient")) {
            Object ingredient = NativeBackendReflection.call(value, "ingredient");
            long amount = ((Number) NativeBackendReflection.call(value, "amount")).longValue();
            LinkedHashSet<ResourceKey> alternatives = new LinkedHashSet<>();
            alternatives.addAll(stock.matchingFluid(ingredient));
            for (Object sample : NativeBackendReflection.list(NativeBackendReflection.call(value, "getFluids"))) {
                if (sample instanceof FluidStack stack && !stack.isEmpty()) {
                    alternatives.add(new FluidKey(stack));
                }
            }
            if (alternatives.isEmpty()) {
                throw new UnsupportedOperationException("Native fluid ingredient has no enabled representations");
            }
            inputs.add(new CraftRecipe.Ingredient<>(List.copyOf(alternatives), amount));
        } else if (value instanceof ItemStack stack && !stack.isEmpty()) {
            inputs.add(new CraftRecipe.Ingredient<>(List.of(new ItemKey(stack)), stack.getCount()));
        } else if (value instanceof FluidStack fluidStack && !fluidStack.isEmpty()) {
            inputs.add(new CraftRecipe.Ingredient<>(List.of(new FluidKey(fluidStack)), fluidStack.getAmount()));
        } else {
            throw new UnsupportedOperationException("Unsupported native input data contract " + value.getClass().getName());
        }
    }

    /**
     * Flattens Optional and Collection values, and ignores null and empty stacks. Equal keys are
     * summed with addExact, so an overflow throws ArithmeticException. An Ingredient counts as one
     * unit of its first listed item, and any other value type throws.
     */
    private static void addOutput(Object value, Map<ResourceKey, Long> outputs) {
        if (value == null) {
            return;
        }
        if (value instanceof Optional<?> optional) {
            optional.ifPresent(nested -> addOutput(nested, outputs));
            return;
        }
        if (value instanceof Collection<?> collection) {
            collection.forEach(nested -> addOutput(nested, outputs));
            return;
        }
        if (value instanceof ItemStack stack) {
            if (!stack.isEmpty()) {
                outputs.merge(new ItemKey(stack), (long) stack.getCount(), Math::addExact);
            }
        } else if (value instanceof FluidStack fluidStack) {
            if (!fluidStack.isEmpty()) {
                outputs.merge(new FluidKey(fluidStack), (long) fluidStack.getAmount(), Math::addExact);
            }
        } else if (value instanceof Ingredient ingredient) {
            ItemStack[] representations =
                    ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new);
            if (representations.length > 0) {
                addOutput(representations[0], outputs);
            }
        } else {
            throw new UnsupportedOperationException("Unsupported native output data contract " + value.getClass().getName());
        }
    }

    /**
     * Stops before the first class whose name starts with net.minecraft. or java., so only the
     * mod's own recipe classes are inspected.
     */
    private static List<NativeBytecode.Shape> recipeShapes(Class<?> type) {
        List<NativeBytecode.Shape> result = new ArrayList<>();
        for (Class<?> current = type; current != null && !current.getName().startsWith("net.minecraft.")
                && !current.getName().startsWith("java."); current = current.getSuperclass()) {
            result.add(NativeBytecode.inspect(current));
        }
        return result;
    }

    /**
     * A machine bound to one tile instance at one position. previewTarget and previewInput are set
     * by recipes() only while its finite() call runs. ready() writes the pooledExpected fields and
     * completed() reads them, so for pooled batches ready must succeed before completion is
     * checked. types caches recipeTypes() for the life of this Host.
     */
    private final class Host implements Machine {
        private final ServerLevel level;
        private final BlockPos position;
        private final BlockEntity tile;
        private final NativeEnchantmentPreview.FeedGuard enchantFeed;
        private ItemKey previewTarget;
        private Object previewInput;
        private List<Object> pooledExpectedState = List.of();
        private Map<ResourceKey, Long> pooledExpectedProduction = Map.of();
        private Map<Role, TitaniumRecipeEvaluator.Quantity> pooledExpectedUnused = Map.of();
        private Set<Object> types;

        Host(ServerLevel level, BlockPos position, BlockEntity tile) {
            this.level = level;
            this.position = position;
            this.tile = tile;
            // A feed guard exists only for tiles that draw enchanting essence from outside. Its
            // validity and position then join this host's validity and claimed positions.
            this.enchantFeed = NativeEnchantmentPreview.usesExternalFeed(tile.getClass())
                    ? new NativeEnchantmentPreview.FeedGuard(level, position) : null;
        }

        @Override public Object identity() {
            return tile;
        }

        @Override public Object instance() {
            return tile;
        }

        /**
         * The host stays valid only while its chunk is loaded and the same tile instance still
         * sits at the position, not removed. With a feed guard, the guard must be valid as well.
         */
        @Override public boolean valid() {
            return level.hasChunkAt(position) && !tile.isRemoved() && level.getBlockEntity(position) == tile
                    && (enchantFeed == null || enchantFeed.valid());
        }

        /**
         * A finite recipe fits only the same tile class in an equal configuration with its setup
         * present. A decoded recipe fits only hosts that read its type and have no vanilla recipe
         * field; hosts with such a field take the stored variants instead.
         */
        @Override public boolean accepts(Recipe recipe) {
            if (recipe.nativeRecipe() instanceof FiniteRecipe finite) {
                return finite.type().equals(tile.getClass().getName())
                        && finite.state().equals(finite.pooledBatch() ? configuration(false) : catalogState())
                        && setupPresent(finite);
            }
            return recipe.nativeRecipe() instanceof NativeRecipe nativeRecipe
                    && !hasVanillaRecipeCache() && recipeTypes().contains(nativeRecipe.type());
        }

        /**
         * Retained slots must hold exactly their retained stock. For internal-input recipes, every
         * input slot outside the recipe's consumed, produced and setup roles must be empty. Each
         * setup slot must hold at least its setup amount of the setup key.
         */
        private boolean setupPresent(FiniteRecipe finite) {
            Map<Role, TitaniumRecipeEvaluator.Address> addresses = addresses();
            for (var entry : finite.retainedInputs().entrySet()) {
                TitaniumRecipeEvaluator.Address address = addresses.get(entry.getKey());
                if (address == null || !port(address, false, false).snapshot()
                        .equals(Map.of(entry.getValue().key(), entry.getValue().count()))) return false;
            }
            if (!finite.internalInputs().isEmpty()) {
                for (TitaniumRecipeEvaluator.Address address : TitaniumRecipeEvaluator.inputs(tile)) {
                    Role role = role(address);
                    if (!finite.consumed().containsKey(role) && !finite.produced().containsKey(role)
                            && !finite.setup().containsKey(role)
                            && !port(address, false, false).snapshot().isEmpty()) return false;
                }
            }
            for (var entry : finite.setup().entrySet()) {
                TitaniumRecipeEvaluator.Address address = addresses.get(entry.getKey());
                if (address == null || port(address, false, false).snapshot()
                        .getOrDefault(entry.getValue().key(), 0L) < entry.getValue().count()) return false;
            }
            return true;
        }

        /**
         * Re-simulates a finite recipe against the live tile before it runs. Targeted, fed,
         * internal and pooled recipes first require their output slots empty. The seed is built
         * from consumed amounts, with retained stock added (1 consumed plus 7 retained stages 8),
         * and from setup amounts that must be present. Non-finite recipes are always ready.
         */
        @Override public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            if (recipe.nativeRecipe() instanceof FiniteRecipe finite) {
                if (enchantFeed != null && !enchantFeed.valid()) return false;
                Map<Role, TitaniumRecipeEvaluator.Address> addresses = addresses();
                if (finite.randomTarget() != null || enchantFeed != null || !finite.internalInputs().isEmpty() || finite.pooledBatch()) {
                    for (Role role : finite.produced().keySet()) {
                        TitaniumRecipeEvaluator.Address address = addresses.get(role);
                        if (address == null || !port(address, false, true).snapshot().isEmpty()) return false;
                    }
                }
                Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> seed = new LinkedHashMap<>();
                for (var entry : finite.consumed().entrySet()) {
                    TitaniumRecipeEvaluator.Address address = addresses.get(entry.getKey());
                    if (address == null) return false;
                    seed.put(address, entry.getValue());
                }
                for (var entry : finite.retainedInputs().entrySet()) {
                    TitaniumRecipeEvaluator.Address address = addresses.get(entry.getKey());
                    if (address == null) return false;
                    var own = seed.get(address);
                    var retained = entry.getValue();
                    if (own == null || !own.key().equals(retained.key())) return false;
                    seed.put(address, new TitaniumRecipeEvaluator.Quantity(own.key(), Math.addExact(own.count(), retained.count())));
                }
                for (var entry : finite.setup().entrySet()) {
                    TitaniumRecipeEvaluator.Address address = addresses.get(entry.getKey());
                    if (address == null) return false;
                    Map<ResourceKey, Long> actual = port(address, false, false).snapshot();
                    if (actual.getOrDefault(entry.getValue().key(), 0L) < entry.getValue().count()) return false;
                    seed.put(address, entry.getValue());
                }
                try {
                    TitaniumRecipeEvaluator evaluator = new TitaniumRecipeEvaluator(tile, seed).inLevel(level)
                            .enchanting(enchantFeed == null && finite.randomTarget() == null ? null
                                    : new NativeEnchantmentPreview(level, enchantFeed, finite.randomTarget()));
                    // For a pooled batch, each consumed role may use at most its funded amount of
                    // the same key, and the batch must cover the guaranteed outputs. The expected
                    // pool state, production and leftover slot contents are stored for
                    // completed().
                    if (finite.pooledBatch()) {
                        var batch = evaluator.evaluateBatch();
                        if (batch == null) return false;
                        for (var entry : roles(batch.resources().consumed()).entrySet()) {
                            var owned = finite.consumed().get(entry.getKey());
                            if (owned == null || !owned.key().equals(entry.getValue().key())
                                    || owned.count() < entry.getValue().count()) return false;
                        }
                        Map<ResourceKey, Long> produced = new HashMap<>();
                        batch.resources().produced().values().forEach(value ->
                                produced.merge(value.key(), value.count(), Math::addExact));
                        if (!recipe.guaranteed().entrySet().stream().allMatch(entry ->
                                produced.getOrDefault(entry.getKey(), 0L) >= entry.getValue())) return false;
                        Map<Role, TitaniumRecipeEvaluator.Quantity> unused = new HashMap<>();
                        for (Role role : finite.consumed().keySet()) {
                            var quantity = batch.resources().after().get(addresses.get(role));
                            if (quantity != null) unused.put(role, quantity);
                        }
                        pooledExpectedState = batch.pooledAfter();
                        pooledExpectedProduction = Map.copyOf(produced);
                        pooledExpectedUnused = Map.copyOf(unused);
                        return true;
                    }
                    TitaniumRecipeEvaluator.Result evaluated = finite.storedRecipe() == null
                            ? evaluator.evaluate() : evaluator.stored(finite.storedRecipe(), level.registryAccess(), finite.storedSlot());
                    // Compares by role rather than address, so the live components must reproduce
                    // the profiled cycle exactly. Extra produced roles from symbolic outcomes are
                    // not compared.
                    return evaluated != null && roles(evaluated.consumed()).equals(finite.consumed())
                            && roles(evaluated.produced()).equals(finite.representative());
                } catch (UnsupportedOperationException unavailable) {
                    return false;
                }
            }
            return true;
        }

        @Override public Object catalogState() {
            return configuration(true);
        }

        /**
         * Builds the equality key of the machine's configuration: class name, feed state, each
         * pooled entry, sorted recipe type ids, installed augments, scalar settings, static
         * primitive constants, and the contents of static item tags. With transientPools false,
         * elements 0, 1 and 3 of each pool entry are kept and element 2 is dropped. Each pool
         * entry must therefore be a List of at least four elements.
         */
        private Object configuration(boolean transientPools) {
            List<Object> result = new ArrayList<>();
            result.add(tile.getClass().getName());
            if (enchantFeed != null) result.add(enchantFeed.catalogState());
            for (Object pool : TitaniumRecipeEvaluator.pooledState(tile)) {
                List<?> values = (List<?>) pool;
                result.add(transientPools ? values : List.of(values.get(0), values.get(1), values.get(3)));
            }
            result.addAll(recipeTypes().stream()
                    .map(type -> BuiltInRegistries.RECIPE_TYPE.getKey((RecipeType<?>) type).toString())
                    .sorted().toList());
            Object augments = call(tile, "com.hrznstudio.titanium.block.tile.MachineTile", "getInstalledAugments");
            if (augments instanceof List<?> values) {
                for (Object value : values) {
                    if (value instanceof ItemStack stack && !stack.isEmpty()) {
                        result.add(new ItemKey(stack));
                    }
                }
            }
            for (NativeBytecode.Shape shape : SURFACES.get(tile.getClass()).shapes()) {
                // Scalar fields written by saveSettings are part of the machine configuration.
                for (NativeBytecode.Method method : shape.methods()) {
                    if (method.name().equals("saveSettings")) {
                        for (NativeBytecode.Reference reference : method.references()) {
                            // Only references with the same opcode that field() uses for instance
                            // reads are read through readInstance. Values that are not scalar,
                            // string or enum are skipped, and failing reads are recorded as
                            // unavailable so the key still differs.
                            if (reference.opcode() == 180) {
                                try {
                                    Object value = reference.readInstance(tile);
                                    if (value instanceof Number || value instanceof Boolean
                                            || value instanceof String || value instanceof Enum<?>) {
                                        result.add(reference.owner() + "." + reference.name() + "=" + value);
                                    }
                                } catch (RuntimeException unsupported) {
                                    result.add(reference.owner() + "." + reference.name() + "=unavailable");
                                }
                            }
                        }
                    }
                }
                for (NativeBytecode.Reference reference : shape.references()) {
                    // I, J, Z, D and F are the JVM descriptors for int, long, boolean, double and
                    // float, so only primitive static constants of those kinds join the key.
                    if (reference.staticRead() && (reference.descriptor().equals("I")
                            || reference.descriptor().equals("J") || reference.descriptor().equals("Z")
                            || reference.descriptor().equals("D") || reference.descriptor().equals("F"))) {
                        try {
                            result.add(reference.owner() + "." + reference.name() + "=" + reference.readStatic(tile.getClass().getClassLoader()));
                        } catch (RuntimeException unsupported) {
                            result.add(reference.owner() + "." + reference.name() + "=unavailable");
                        }
                    }
                }
                for (NativeBytecode.Reference reference : shape.references()) {
                    // Static item tags join the key as the tag id and its sorted member ids. A tag
                    // missing from the registry adds an empty list.
                    if (reference.staticRead() && reference.descriptor().equals("L" + TagKey.class.getName().replace('.', '/') + ";")) {
                        Object value = reference.readStatic(tile.getClass().getClassLoader());
                        if (value instanceof TagKey<?> tag && tag.registry().equals(Registries.ITEM)) {
                            @SuppressWarnings("unchecked")
                            TagKey<Item> itemTag = (TagKey<Item>) tag;
                            List<String> entries = BuiltInRegistries.ITEM.get(itemTag).map(set -> set.stream()
                                    .map(holder -> BuiltInRegistries.ITEM.getKey(holder.value()).toString())
                                    .sorted().toList()).orElse(List.of());
                            result.add(List.of(tag.location().toString(), entries));
                        }
                    }
                }
            }
            return List.copyOf(result);
        }

        @Override public List<GlobalPos> claimedPositions() {
            // With a feed guard, the feed block position is claimed along with the machine.
            return enchantFeed == null ? List.of(GlobalPos.of(level.dimension(), position))
                    : List.of(GlobalPos.of(level.dimension(), position), GlobalPos.of(level.dimension(), enchantFeed.position));
        }

        /**
         * A pooled batch is complete only when production meets every amount ready() expected, the
         * progress bar is back at 0, the pooled state equals the recorded state, and each consumed
         * slot holds exactly its expected leftover or is empty. A targeted recipe completes once
         * any item is produced in a positive amount. Any other recipe returns false here.
         */
        @Override public boolean completed(Recipe recipe, int polls,
                                                 Map<ResourceKey, Long> produced) {
            if (recipe.nativeRecipe() instanceof FiniteRecipe finite && finite.pooledBatch()) {
                if (pooledExpectedProduction.isEmpty() || !pooledExpectedProduction.entrySet().stream()
                        .allMatch(entry -> produced.getOrDefault(entry.getKey(), 0L) >= entry.getValue())) {
                    return false;
                }
                Object progress = call(tile, PROCESSING, "getProgressBar");
                if (((Number) call(progress, "com.hrznstudio.titanium.component.progress.ProgressBarComponent",
                        "getProgress")).intValue() != 0
                        || !TitaniumRecipeEvaluator.pooledState(tile).equals(pooledExpectedState)) return false;
                Map<Role, TitaniumRecipeEvaluator.Address> addresses = addresses();
                for (Role role : finite.consumed().keySet()) {
                    TitaniumRecipeEvaluator.Address address = addresses.get(role);
                    if (address == null) return false;
                    var unused = pooledExpectedUnused.get(role);
                    Map<ResourceKey, Long> expected = unused == null ? Map.of()
                            : Map.of(unused.key(), unused.count());
                    if (!port(address, false, false).snapshot().equals(expected)) return false;
                }
                return true;
            }
            return recipe.nativeRecipe() instanceof FiniteRecipe finite && finite.randomTarget() != null
                    && produced.entrySet().stream()
                    .anyMatch(entry -> entry.getKey() instanceof ItemKey && entry.getValue() > 0L);
        }

        @Override public boolean requiresNativeCompletion(Recipe recipe) {
            return recipe.nativeRecipe() instanceof FiniteRecipe finite && finite.pooledBatch();
        }

        @Override public boolean allowsUnusedInputs(Recipe recipe) {
            return recipe.nativeRecipe() instanceof FiniteRecipe finite && finite.pooledBatch();
        }

        /**
         * Strips array brackets from each field type and loads net.minecraft classes without
         * initializing them. It returns true when one is assignable to Recipe. Classes that cannot
         * be found are ignored.
         */
        boolean hasVanillaRecipeCache() {
            for (NativeBytecode.Shape shape : SURFACES.get(tile.getClass()).shapes()) {
                for (NativeBytecode.Field field : shape.fields()) {
                    String descriptor = field.descriptor();
                    while (descriptor.startsWith("[")) descriptor = descriptor.substring(1);
                    if (descriptor.startsWith("Lnet/minecraft/") && descriptor.endsWith(";")) {
                        try {
                            if (net.minecraft.world.item.crafting.Recipe.class.isAssignableFrom(Class.forName(
                                    descriptor.substring(1, descriptor.length() - 1).replace('/', '.'),
                                    false, tile.getClass().getClassLoader()))) return true;
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Computed once and cached in types. It reads static RecipeType or DeferredHolder
         * references, unwrapping suppliers, and keeps RecipeType values. A failing read is
         * recorded as PROVIDER_UNAVAILABLE, only on this first computation.
         */
        Set<Object> recipeTypes() {
            if (types != null) {
                return types;
            }
            Set<Object> discovered = Collections.newSetFromMap(new IdentityHashMap<>());
            ClassLoader loader = tile.getClass().getClassLoader();
            for (NativeBytecode.Shape shape : SURFACES.get(tile.getClass()).shapes()) {
                for (NativeBytecode.Reference reference : shape.references()) {
                    if (reference.staticRead() && (reference.descriptor().contains("RecipeType;")
                            || reference.descriptor().contains("DeferredHolder;"))) {
                        try {
                            Object value = reference.readStatic(loader);
                            if (value instanceof Supplier<?> supplier) {
                                value = supplier.get();
                            }
                            if (value instanceof RecipeType<?>) {
                                discovered.add(value);
                            }
                        } catch (RuntimeException unavailable) {
                            diagnostics.add(new Diagnostic(position.toString(), tile.getClass().getName(),
                                    "PROVIDER_UNAVAILABLE", reference.owner() + "." + reference.name()));
                        }
                    }
                }
            }
            // Recipe-typed fields also bind every registered recipe type whose values inherit that class.
            for (NativeBytecode.Shape shape : SURFACES.get(tile.getClass()).shapes()) {
                for (NativeBytecode.Field field : shape.fields()) {
                    String descriptor = field.descriptor();
                    while (descriptor.startsWith("[")) descriptor = descriptor.substring(1);
                    // After stripping array brackets, only object types whose names contain Recipe
                    // but not RecipeType are matched. Every registered recipe whose class inherits
                    // that name then contributes its type.
                    if (!descriptor.startsWith("L") || !descriptor.endsWith(";")) continue;
                    String name = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
                    if (!name.contains("Recipe") || name.contains("RecipeType")) continue;
                    for (NativeRecipeSource.Entry holder : NativeRecipeSource.entries(level)) {
                        if (inherits(holder.value().getClass(), name)) discovered.add(holder.type());
                    }
                }
            }
            types = Collections.unmodifiableSet(discovered);
            return types;
        }

        /**
         * Finite recipes get one port per consumed or produced role, bound to the live address. A
         * role that can no longer be found throws IllegalStateException. Inserts are limited to
         * the consumed key and at most its consumed count. Retained slots and pooled outputs get
         * the matching wrappers.
         */
        @Override public List<Port> ports(Recipe recipe) {
            if (recipe.nativeRecipe() instanceof FiniteRecipe finite) {
                Map<Role, TitaniumRecipeEvaluator.Address> addresses = addresses();
                List<Port> result = new ArrayList<>();
                Set<Role> roles = new LinkedHashSet<>(finite.consumed().keySet());
                roles.addAll(finite.produced().keySet());
                for (Role role : roles) {
                    TitaniumRecipeEvaluator.Address address = addresses.get(role);
                    if (address == null) throw new IllegalStateException("Native resource role disappeared: " + role);
                    boolean input = finite.consumed().containsKey(role);
                    boolean output = finite.produced().containsKey(role);
                    var quantity = finite.consumed().get(role);
                    Port port = address.fluid()
                            ? IndustrialForegoingBackend.port(address, input, output)
                            : new ItemPort((IItemHandler) address.owner(), address.slot(), input, output, finite.internalInputs().contains(role));
                    Port owned = NativeMachinePorts.callbacks(port.identity(), input, output, port::snapshot,
                            (key, amount, simulate) -> quantity != null && key.equals(quantity.key())
                                    && amount <= quantity.count() ? port.insert(key, amount, simulate) : 0L,
                            port::extract);
                    var retained = finite.retainedInputs().get(role);
                    if (retained != null) owned = NativeMachinePorts.retainedInput(owned, Map.of(retained.key(), retained.count()));
                    result.add(finite.pooledBatch() && output ? NativeMachinePorts.streaming(owned) : owned);
                }
                return List.copyOf(result);
            }
            // Other recipes get every slot of each non-augment inventory whose insert predicate
            // accepts any input alternative, or whose extract predicate accepts any possible
            // output. Tanks are included when their tank action can fill or drain.
            List<Port> ports = new ArrayList<>();
            Object augment = call(tile, "com.hrznstudio.titanium.block.tile.MachineTile", "getAugmentInventory");
            Object inventories = call(tile, ACTIVE, "getMultiInventoryComponent");
            for (Object component : inventories == null ? List.<Object>of()
                    : (Collection<?>) call(inventories,
                    "com.hrznstudio.titanium.component.inventory.MultiInventoryComponent", "getInventoryHandlers")) {
                if (component == augment || !(component instanceof IItemHandler inventory)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                BiPredicate<ItemStack, Integer> insert = (BiPredicate<ItemStack, Integer>)
                        call(component, INVENTORY, "getInsertPredicate");
                @SuppressWarnings("unchecked")
                BiPredicate<ItemStack, Integer> extract = (BiPredicate<ItemStack, Integer>)
                        call(component, INVENTORY, "getExtractPredicate");
                for (int slot = 0; slot < inventory.getSlots(); slot++) {
                    int index = slot;
                    boolean input = recipe.inputs().stream().flatMap(value -> value.alternatives().stream())
                            .anyMatch(key -> key instanceof ItemKey item && insert.test(item.sample(), index));
                    boolean output = recipe.possible().keySet().stream()
                            .anyMatch(key -> key instanceof ItemKey item && extract.test(item.sample(), index));
                    if (input || output) {
                        ports.add(new ItemPort(inventory, slot, input, output));
                    }
                }
            }
            Object tanks = call(tile, ACTIVE, "getMultiTankComponent");
            for (Object component : tanks == null ? List.<Object>of()
                    : (Collection<?>) call(tanks, "com.hrznstudio.titanium.component.fluid.MultiTankComponent", "getTanks")) {
                Object action = call(component, TANK, "getTankAction");
                boolean input = Boolean.TRUE.equals(call(action,
                        "com.hrznstudio.titanium.component.fluid.FluidTankComponent$Action", "canFill"));
                boolean output = Boolean.TRUE.equals(call(action,
                        "com.hrznstudio.titanium.component.fluid.FluidTankComponent$Action", "canDrain"));
                if (input || output) {
                    ports.add(new FluidPort(component, input, output));
                }
            }
            return List.copyOf(ports);
        }

        /**
         * Input addresses come first, then each tank at slot 0. A tank whose role equals an
         * input's replaces that input in the map.
         */
        private Map<Role, TitaniumRecipeEvaluator.Address> addresses() {
            Map<Role, TitaniumRecipeEvaluator.Address> result = new LinkedHashMap<>();
            for (TitaniumRecipeEvaluator.Address address : TitaniumRecipeEvaluator.inputs(tile)) {
                result.put(role(address), address);
            }
            Object tanks = call(tile, ACTIVE, "getMultiTankComponent");
            for (Object tank : tanks == null ? List.<Object>of() : (Collection<?>) call(tanks,
                    "com.hrznstudio.titanium.component.fluid.MultiTankComponent", "getTanks")) {
                TitaniumRecipeEvaluator.Address address = new TitaniumRecipeEvaluator.Address(
                        tank, 0, true);
                result.put(role(address), address);
            }
            return result;
        }
    }

    /**
     * A plain port with no role limits, used here for snapshots and by ports() for finite tanks.
     */
    private static Port port(TitaniumRecipeEvaluator.Address address, boolean input, boolean output) {
        return address.fluid() ? new FluidPort(address.owner(), input, output)
                : new ItemPort((IItemHandler) address.owner(), address.slot(), input, output);
    }

    /**
     * Item ports are identified by inventory and slot, so two ports on different slots of one
     * inventory stay distinct.
     */
    private record ItemIdentity(Object inventory, int slot) {}

    /**
     * With internal set, the inventory's isItemValid check is skipped and insertItem alone
     * decides, so context inputs can be staged into slots that refuse outside items.
     */
    private record ItemPort(IItemHandler inventory, int slot, boolean input, boolean output, boolean internal) implements Port {
        ItemPort(IItemHandler inventory, int slot, boolean input, boolean output) {
            this(inventory, slot, input, output, false);
        }

        @Override public Object identity() {
            return new ItemIdentity(inventory, slot);
        }

        @Override public Map<ResourceKey, Long> snapshot() {
            ItemStack stack = inventory.getStackInSlot(slot);
            return stack.isEmpty() ? Map.of() : Map.of(new ItemKey(stack), (long) stack.getCount());
        }

        @Override public long insert(ResourceKey key, long amount, boolean simulate) {
            // Amounts must fit an int stack count. A non-input port, a non-item key or a
            // non-positive amount inserts nothing.
            if (!input || !(key instanceof ItemKey item) || amount <= 0 || amount > Integer.MAX_VALUE) {
                return 0;
            }
            ItemStack offered = item.sample().copyWithCount((int) amount);
            if (!internal && !inventory.isItemValid(slot, offered)) {
                return 0;
            }
            ItemStack rest = inventory.insertItem(slot, offered, simulate);
            // A remainder must be the same item and no larger than what was offered. Otherwise the
            // returned amount would not describe the staged key.
            if (!rest.isEmpty() && (!item.matches(rest) || rest.getCount() > amount)) {
                throw new IllegalStateException("Titanium returned another insertion resource");
            }
            return amount - rest.getCount();
        }

        @Override public long extract(ResourceKey key, long amount, boolean simulate) {
            if (!(key instanceof ItemKey item) || amount <= 0 || !item.matches(inventory.getStackInSlot(slot))) {
                return 0;
            }
            if (input) {
                // Input slots refuse extraction natively, so staged items are taken back by rewriting the slot.
                ItemStack present = inventory.getStackInSlot(slot);
                // The recovered count is at most what the slot holds, and the slot is rewritten
                // with the rest only when not simulating.
                int recovered = (int) Math.min(amount, present.getCount());
                if (!simulate) {
                    NativeBackendReflection.call(inventory, "setStackInSlot", slot,
                            present.copyWithCount(present.getCount() - recovered));
                }
                return recovered;
            }
            ItemStack result = inventory.extractItem(
                    slot, (int) Math.min(Integer.MAX_VALUE, amount), simulate);
            // A result of another item or of more than was asked cannot be accounted for, so it
            // throws IllegalStateException instead of returning a count.
            if (!result.isEmpty() && (!item.matches(result) || result.getCount() > amount)) {
                throw new IllegalStateException("Titanium extracted another resource");
            }
            return result.getCount();
        }
    }

    private record FluidPort(Object tank, boolean input, boolean output) implements Port {
        @Override public Object identity() {
            return tank;
        }

        @Override public Map<ResourceKey, Long> snapshot() {
            FluidStack stack = (FluidStack) call(tank, TANK, "getFluid");
            return stack.isEmpty() ? Map.of() : Map.of(new FluidKey(stack), (long) stack.getAmount());
        }

        /**
         * Fills through FluidTankComponent.fill with the int amount. Simulation maps to
         * FluidAction.SIMULATE, and the returned filled amount is passed back unchanged.
         */
        @Override public long insert(ResourceKey key, long amount, boolean simulate) {
            if (!input || !(key instanceof FluidKey fluid) || amount <= 0 || amount > Integer.MAX_VALUE) {
                return 0;
            }
            return ((Number) call(tank, TANK, "fill", new Class<?>[] { FluidStack.class, IFluidHandler.FluidAction.class },
                    fluid.sample().copyWithAmount((int) amount),
                    simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE)).longValue();
        }

        @Override public long extract(ResourceKey key, long amount, boolean simulate) {
            if (!(key instanceof FluidKey fluid) || amount <= 0) {
                return 0;
            }
            // Drains through drainForced rather than the tank's ordinary drain method, with the
            // amount capped to an int.
            FluidStack result = (FluidStack) call(tank, TANK, "drainForced",
                    new Class<?>[] { FluidStack.class, IFluidHandler.FluidAction.class },
                    fluid.sample().copyWithAmount((int) Math.min(Integer.MAX_VALUE, amount)),
                    simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
            if (!result.isEmpty() && (!new FluidKey(result).equals(key) || result.getAmount() > amount)) {
                throw new IllegalStateException("Titanium extracted another fluid");
            }
            return result.getAmount();
        }
    }

    private static boolean inherits(Class<?> type, String name) {
        return contract(type, name);
    }

    private static boolean contract(Class<?> type, String name) {
        if (type == null) {
            return false;
        }
        if (type.getName().equals(name)) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (contract(iface, name)) {
                return true;
            }
        }
        return contract(type.getSuperclass(), name);
    }

    /**
     * Reads an instance field declared in the named owner class from the target.
     */
    private static Object field(Object target, String owner, NativeBytecode.Field field) {
        return new NativeBytecode.Reference(180, owner, field.name(), field.descriptor()).readInstance(target);
    }

    static Object call(Object target, String owner, String method) {
        return call(target, owner, method, new Class<?>[0]);
    }

    /**
     * Loads the owner class through the target's class loader without initializing it, and invokes
     * the public method with the given signature. A null receiver, a missing method, a linkage
     * failure, or an exception thrown inside the method (wrapped in InvocationTargetException) all
     * become IllegalStateException.
     */
    static Object call(Object target, String owner, String method, Class<?>[] signature, Object... arguments) {
        if (target == null) {
            throw new IllegalStateException("Null native receiver for " + owner + "." + method);
        }
        try {
            Class<?> api = Class.forName(owner, false, target.getClass().getClassLoader());
            return api.getMethod(method, signature).invoke(target, arguments);
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("Unsupported Titanium contract " + owner + "." + method, failure);
        }
    }
}
