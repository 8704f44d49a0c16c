/*
 * Connects Oritech machines to the crafting service through reflection and bytecode inspection.
 * recipes() walks the native recipe holders and parses each one's inputs into ingredients and its
 * outputs into resource amounts. It registers one Recipe per distinct output projection and
 * records in diagnostics why each native recipe was skipped or projected. machine() resolves a
 * position to an active controller block entity and wraps it in Host. Host re-derives outputs to
 * accept a recipe, gates starts on progress, redstone and output-slot contents, and exposes item
 * slots and fluid tanks as ports. Fluid amounts move between native units and millibuckets only
 * when the conversion is exact, and throw otherwise.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.fluids.FluidStack;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;

/// Executes native Oritech item/fluid production recipes. Recipes without a declared item or fluid output (energy, burn fuel, world mutation)
/// are reported as unsupported instead of being offered as inventory cycles.
public final class OritechBackend implements NativeMachineBackend {
    /**
     * Class names tested with NativeBackendReflection.contract: MACHINE marks a resolvable owner,
     * and NATIVE_RECIPE marks recipes parsed without a host projection.
     */
    private static final String MACHINE = "rearth.oritech.block.base.entity.MachineBlockEntity";
    private static final String NATIVE_RECIPE = "rearth.oritech.init.recipes.OritechRecipe";
    /**
     * Keyed by native recipe id and cleared at the start of each recipes() pass, so it describes
     * only the latest pass; a later put for the same id replaces an earlier message.
     */
    private final Map<String, String> diagnostics = new LinkedHashMap<>();
    @Override public String id() {return "oritech";}

    /**
     * Returns null when the resolved owner is not a block entity or is not active; a null level
     * from getLevel falls through owner() to null.
     */
    @Override public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        var level = access.level().getServer().getLevel(position.dimension());
        var owner = owner(level, position.pos());
        return owner instanceof BlockEntity entity && active(entity) ? new Host(level, entity) : null;
    }

    /**
     * Parts and cores resolve to their controller here, so every block of one multiblock reports
     * the same identity object.
     */
    @Override public Object identityAt(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos position) {return owner(level, position);}

    /**
     * Follows up to four controller hops. Example: a core block leads through getControllerPos to
     * the controller, which passes the MACHINE contract on the next iteration. Returns null on an
     * unloaded chunk, on a non-Oritech class that is neither a core nor a controller, on a
     * self-reference, or when the hops run out.
     */
    private static Object owner(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos position) {
        if (level == null || !level.hasChunkAt(position)) return null;
        Object candidate = level.getBlockEntity(position);
        for (int depth = 0; candidate != null && depth < 4; depth++) {
            // Only an Oritech machine block entity is an owner; other Oritech parts and multiblock cores are followed to their controller.
            if (NativeBackendReflection.contract(candidate, MACHINE)) return candidate;
            // Any class whose name starts with the Oritech package is followed even without the
            // core or controller contracts.
            if (!candidate.getClass().getName().startsWith("rearth.oritech.")
                    && !NativeBackendReflection.contract(candidate, "rearth.oritech.block.entity.MachineCoreEntity")
                    && !NativeBackendReflection.contract(candidate, "rearth.oritech.util.MultiblockMachineController")) return null;
            var positionValue = NativeBackendReflection.optional(candidate, "getControllerPos");
            // Stops resolution instead of reading a block entity from an unloaded chunk at the
            // controller position.
            if (positionValue instanceof net.minecraft.core.BlockPos controllerPosition)
                if (!level.hasChunkAt(controllerPosition)) return null;
            Object controller = positionValue instanceof net.minecraft.core.BlockPos controllerPosition ? level.getBlockEntity(controllerPosition)
                    : NativeBackendReflection.optional(candidate, "getCachedController");
            // Lookup order is getControllerPos, then getCachedController, then the owningRefinery
            // field, each used only when the earlier one yields nothing.
            if (controller == null) controller = NativeBackendReflection.field(candidate, "owningRefinery");
            // A part naming itself as its controller would otherwise loop until the depth limit.
            if (controller == candidate) return null;
            candidate = controller;
        }
        return null;
    }

    /**
     * Any isActive result other than Boolean.TRUE, null included, counts as inactive, as does a
     * removed entity.
     */
    private static boolean active(BlockEntity owner) {
        return !owner.isRemoved() && Boolean.TRUE.equals(NativeBackendReflection.optional(owner, "isActive", owner.getBlockState()));
    }

    /**
     * Builds the recipe catalogue for one pass. For each recipe, it collects the recipe types that
     * loaded hosts execute and filters out non-Oritech recipes of other types. It parses the
     * inputs and base outputs, then adds one unscaled recipe plus one projection per loaded host
     * of that type. A RuntimeException thrown for one recipe is turned into its diagnostic, and
     * the loop continues.
     */
    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines) {
        diagnostics.clear();
        var result = new LinkedHashMap<String, Recipe>();
        var stock = access.resourceSnapshot();
        var itemStock = NativeBackendReflection.itemStock(stock);
        // Recipe types executed by the loaded native hosts.
        var nativeTypes = new HashSet<Object>();
        for (var machine : loadedMachines) if (machine instanceof Host host) nativeTypes.addAll(host.types());
        for (var holder : NativeRecipeSource.entries(access.level())) {
            Object recipe = holder.value();
            var nativeId = holder.id().toString();
            // Non-Oritech recipe classes are kept only when a loaded host executes their type; those of an oritech recipe type get a diagnostic.
            if (!NativeBackendReflection.contract(recipe, NATIVE_RECIPE)) {
                // An Oritech-namespace type gets this diagnostic even when a host executes it;
                // processing then continues, and the later diagnostics overwrite it.
                var typeId = BuiltInRegistries.RECIPE_TYPE.getKey(holder.type());
                if (typeId != null && typeId.getNamespace().equals("oritech"))
                    diagnostics.put(nativeId, "Native player/research data has no transferable machine production contract: " + recipe.getClass().getName());
                if (!nativeTypes.contains(holder.type())) continue;
            }
            try {
                // Parse before machine availability so unsupported ingredient and fluid contracts produce precise diagnostics.
                var inputs = inputs(recipe, stock, itemStock);
                // Non-Oritech recipe classes are projected against the first loaded host that executes their type.
                Object projectionHost = NativeBackendReflection.contract(recipe, NATIVE_RECIPE) ? null : loadedMachines.stream().filter(Host.class::isInstance).map(Host.class::cast)
                        .filter(host -> host.types().contains(holder.type())).map(host -> host.entity).findFirst().orElse(null);
                var base = outputs(recipe, projectionHost);
                // Inputs are checked first, so a recipe that has neither inputs nor outputs is
                // reported as lacking inputs.
                if (inputs.isEmpty()) {
                    diagnostics.put(nativeId, "Native recipe has no consumed transferable input contract");
                    continue;
                }
                if (base.isEmpty()) {
                    diagnostics.put(nativeId, "Native burn/world recipe has no declared item or fluid product; energy/world execution is not an inventory cycle");
                    continue;
                }
                var type = NativeRecipeSource.type(recipe);
                // Uses getTime when present, otherwise the cooking time, with 1 when the value is
                // not a number; Math.max then keeps at least one tick.
                var duration = NativeBackendReflection.number(NativeBackendReflection.has(recipe, "getTime")
                        ? NativeBackendReflection.call(recipe, "getTime")
                        : NativeRecipeSource.cookingTime(recipe), 1);
                // The base recipe is registered whether or not any host of this type is loaded.
                add(result, access.level(), nativeId, recipe, type, inputs, base, Math.max(1, duration));
                for (Machine machine : loadedMachines) if (machine instanceof Host host && host.types().contains(type)) {
                    var projected = outputs(recipe, host.entity);
                    // Duration scales by the host's speed multiplier. Example: 200 with speed 0.5
                    // rounds to 100 ticks. The id depends only on the output profile, so a
                    // projection whose outputs match an earlier entry is dropped by putIfAbsent,
                    // and that earlier duration is kept.
                    if (!projected.isEmpty()) add(result, access.level(), nativeId, recipe, type, inputs, projected, Math.max(1, Math.round(duration * speed(host.entity))));
                }
                diagnostics.put(nativeId, "Native item/fluid recipe projected; execution requires a matching formed native host and roles");
            } catch (RuntimeException unsupported) {
                // Falls back to the exception class name when there is no message, so diagnostics
                // never holds a null value for Map.copyOf to reject.
                diagnostics.put(nativeId, unsupported.getMessage() == null ? unsupported.getClass().getName() : unsupported.getMessage());
            }
        }
        // The result follows LinkedHashMap insertion order: holder order, and within a holder the
        // base entry before the host projections.
        return List.copyOf(result.values());
    }

    /**
     * An immutable snapshot of the latest recipes() pass; its iteration order is not the insertion
     * order.
     */
    public Map<String, String> diagnostics() {return Map.copyOf(diagnostics);}

    /**
     * Builds the id from the output profile and the native id, so identical outputs collapse to
     * one entry while differing projections stay separate.
     */
    private static void add(Map<String, Recipe> result, net.minecraft.server.level.ServerLevel level, String nativeId, Object nativeRecipe,
                            Object type, List<CraftRecipe.Ingredient<ResourceKey>> inputs,
                            Map<ResourceKey, Long> outputs, long duration) {
        var variant = NativeMachineAdapter.profile(level, outputs);
        var id = "oritech/native/" + variant + "/" + nativeId;
        // Caps the duration at 67108863 so that ticks * 32 stays within int range (67108863 * 32 =
        // 2147483616). The second limit is at least 7200. Example: 100 ticks gives 7200, and 500
        // ticks gives 16000.
        int ticks = (int) Math.min(67108863L, duration);
        // Each distinct output projection gets its own variant id, so recipes sharing a native id stay separate.
        result.putIfAbsent(id, new Recipe(id, "oritech/" + type + "/" + variant, inputs, outputs, outputs, ticks, Math.max(7200, ticks * 32),
                new Binding(nativeRecipe, type, outputs), false));
    }

    /**
     * A missing or non-numeric getSpeedMultiplier gives 1; values below 0.001, zero and negatives
     * included, are raised to 0.001.
     */
    private static float speed(Object owner) {
        var value = NativeBackendReflection.optional(owner, "getSpeedMultiplier");
        return value instanceof Number number ? Math.max(0.001F, number.floatValue()) : 1F;
    }

    /**
     * Converts the native inputs to ingredients. Each non-empty item Ingredient becomes one entry
     * of amount 1, so repeated ingredients stay separate entries. A fluid input with a positive
     * native amount becomes one ingredient whose alternatives are its listed stacks plus the
     * snapshot fluids it matches. Any item input that is not an Ingredient throws
     * IllegalArgumentException.
     */
    private static List<CraftRecipe.Ingredient<ResourceKey>> inputs(Object recipe, Map<ResourceKey, Long> stock, NativeBackendReflection.ItemStock available) {
        var result = new java.util.ArrayList<CraftRecipe.Ingredient<ResourceKey>>();
        var itemInputs = NativeBackendReflection.has(recipe, "getInputs") ? NativeBackendReflection.call(recipe, "getInputs")
                : NativeRecipeSource.ingredients(recipe);
        for (Object value : NativeBackendReflection.list(itemInputs)) {
            if (!(value instanceof Ingredient ingredient)) throw new IllegalArgumentException("Unknown native item ingredient contract");
            if (ingredient.isEmpty()) continue;
            result.add(NativeBackendReflection.ingredient(ingredient, 1, available));
        }
        var fluid = NativeBackendReflection.optional(recipe, "getFluidInput");
        // A recipe without getFluidInput, or with a zero amount, contributes no fluid ingredient.
        long nativeAmount = fluid == null ? 0L : NativeBackendReflection.number(NativeBackendReflection.optional(fluid, "amount"), 0L);
        if (nativeAmount > 0L) {
            var alternatives = new LinkedHashSet<ResourceKey>();
            for (Object variant : NativeBackendReflection.list(NativeBackendReflection.call(fluid, "getFluidStacks"))) {
                var key = fluidKey(variant);
                if (key != null) alternatives.add(key);
            }
            // The native ingredient owns tag/predicate matching. Add only resources present in this snapshot.
            for (var resource : stock.keySet()) if (resource instanceof FluidKey key
                    && Boolean.TRUE.equals(NativeBackendReflection.optional(fluid, "matchesFluid", nativeFluid(key, 1L)))) alternatives.add(key);
            // Throws when the native amount is not a whole number of millibuckets; the exception
            // reaches the per-recipe catch in recipes().
            long amount = toMilliBuckets(nativeAmount);
            if (alternatives.isEmpty() || amount < 1L)
                throw new IllegalArgumentException("Native fluid ingredient has no exact transferable alternatives");
            // A tagged fluid ingredient carries its tag name.
            var tag = Boolean.TRUE.equals(NativeBackendReflection.optional(fluid, "hasTag")) ? String.valueOf(NativeBackendReflection.call(fluid, "getTag")) : "";
            result.add(new CraftRecipe.Ingredient<>(List.copyOf(alternatives), amount, tag));
        }
        return List.copyOf(result);
    }

    /**
     * Item outputs come from the owner's getCraftingResults, then the recipe's getResults, then
     * NativeRecipeSource.output for a block-entity owner. With none of these the method returns an
     * empty map before looking at fluids. Duplicate keys are summed with addExact, so overflow
     * throws ArithmeticException, which recipes() records as a diagnostic.
     */
    private static Map<ResourceKey, Long> outputs(Object recipe, Object owner) {
        var result = new LinkedHashMap<ResourceKey, Long>();
        // A loaded owner's live projection takes precedence over the recipe's declared results.
        Object itemOutputs;
        if (owner != null && NativeBackendReflection.has(owner, "getCraftingResults", recipe)) itemOutputs = NativeBackendReflection.call(owner, "getCraftingResults", recipe);
        else if (NativeBackendReflection.has(recipe, "getResults")) itemOutputs = NativeBackendReflection.call(recipe, "getResults");
        else if (owner instanceof BlockEntity entity) itemOutputs = NativeRecipeSource.output(recipe, entity.getLevel().registryAccess());
        else return Map.of();
        for (Object value : NativeBackendReflection.list(itemOutputs)) {
            var stack = NativeBackendReflection.item(value);
            if (!stack.isEmpty()) result.merge(new ItemKey(stack), (long) stack.getCount(), Math::addExact);
        }
        // Fluid outputs use the same precedence: the owner's calculateOutputFluids, then
        // calculateOutputFluid, then the recipe's getFluidOutputs.
        Object fluidOutputs = owner != null && NativeBackendReflection.has(owner, "calculateOutputFluids", recipe)
                ? NativeBackendReflection.call(owner, "calculateOutputFluids", recipe)
                : owner != null && NativeBackendReflection.has(owner, "calculateOutputFluid", recipe)
                ? NativeBackendReflection.call(owner, "calculateOutputFluid", recipe)
                : NativeBackendReflection.optional(recipe, "getFluidOutputs");
        // A host whose craftFluids only takes `getFirst()` produces just the first declared fluid output.
        if (owner != null && !NativeBackendReflection.has(owner, "calculateOutputFluids", recipe)
                && !NativeBackendReflection.has(owner, "calculateOutputFluid", recipe) && NativeBytecode.hierarchy(owner.getClass()).stream()
                .flatMap(shape -> shape.methods().stream()).filter(method -> method.name().equals("craftFluids"))
                .flatMap(method -> method.references().stream())
                .anyMatch(reference -> reference.owner().equals("java.util.List")
                        && reference.name().equals("getFirst"))) {
            // Keeps only the first declared fluid, so the projection matches what such a host's
            // craftFluids actually fills.
            var values = NativeBackendReflection.list(fluidOutputs);
            fluidOutputs = values.isEmpty() ? List.of() : List.of(values.getFirst());
        }
        for (Object value : NativeBackendReflection.list(fluidOutputs)) {
            var key = fluidKey(value);
            // Zero amounts and empty stacks are skipped; a non-exact amount throws.
            long amount = toMilliBuckets(NativeBackendReflection.number(NativeBackendReflection.optional(value, "getAmount"), 0L));
            if (key != null && amount > 0L) result.merge(key, amount, Math::addExact);
        }
        // The copy drops insertion order, but Binding comparisons use Map.equals, which ignores
        // order.
        return Map.copyOf(result);
    }

    /**
     * Wraps one resolved controller block entity; the level is held so validity and port checks
     * re-read live world state.
     */
    private static final class Host implements Machine {
        final net.minecraft.server.level.ServerLevel level;
        final BlockEntity entity;
        Host(net.minecraft.server.level.ServerLevel level, BlockEntity entity) {this.level = level; this.entity = entity;}
        @Override public Object identity() {return entity;}
        @Override public Object instance() {return entity;}
        /**
         * Fails once the block entity at that position has been replaced or removed, its chunk is
         * unloaded, or the machine is inactive.
         */
        @Override public boolean valid() {return level.hasChunkAt(entity.getBlockPos())
                && level.getBlockEntity(entity.getBlockPos()) == entity && active(entity);}
        /**
         * Re-derives outputs on every call, so a host whose modules or multipliers have changed
         * stops accepting recipes bound to its old projection.
         */
        @Override public boolean accepts(Recipe recipe) {return recipe.nativeRecipe() instanceof Binding binding
                && types().contains(binding.type()) && binding.outputs().equals(outputs(binding.recipe(), entity));}

        /**
         * Checks are ordered so the Binding cast runs only after accepts() has confirmed the type.
         * A missing disabledViaRedstone field counts as enabled, and a missing progress field
         * counts as zero.
         */
        @Override public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            return valid() && !Boolean.TRUE.equals(NativeBackendReflection.field(entity, "disabledViaRedstone"))
                    // A machine with an unfinished native cycle must not start another one.
                    && NativeBackendReflection.number(NativeBackendReflection.field(entity, "progress"), 0L) == 0L && accepts(recipe)
                    && exactOutputIdentity((Binding) recipe.nativeRecipe());
        }

        /**
         * Returns false when the host's canOutputRecipe refuses, when there are more projected
         * items than output slots, or when an occupied output slot holds a different item. It also
         * returns false when a fluid output has no storage, or when the target tank holds another
         * fluid. Stack sizes and tank capacity are not checked here.
         */
        private boolean exactOutputIdentity(Binding binding) {
            Object recipe = binding.recipe();
            // Native hosts may refuse an equally typed recipe, so the host's own output check is a second gate.
            if (NativeBackendReflection.has(entity, "canOutputRecipe", recipe)
                    && !Boolean.TRUE.equals(NativeBackendReflection.call(entity, "canOutputRecipe", recipe))) return false;
            // Each projected item must match whatever already occupies the output slot at the same position.
            var inventory = NativeBackendReflection.field(entity, "inventory");
            var assignment = NativeBackendReflection.call(entity, "getSlotAssignments");
            // Math.toIntExact throws when a slot index does not fit in an int.
            int start = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(assignment, "outputStart"), 0L));
            int count = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(assignment, "outputCount"), 0L));
            var projectedItems = NativeBackendReflection.has(entity, "getCraftingResults", recipe)
                    ? NativeBackendReflection.call(entity, "getCraftingResults", recipe)
                    : NativeBackendReflection.has(recipe, "getResults") ? NativeBackendReflection.call(recipe, "getResults")
                    : NativeRecipeSource.output(recipe, level.registryAccess());
            var items = NativeBackendReflection.list(projectedItems);
            // Example: three projected items and two output slots give false.
            if (items.size() > count) return false;
            for (int index = 0; index < items.size(); index++) {
                var expected = NativeBackendReflection.item(items.get(index));
                var actual = NativeBackendReflection.item(NativeBackendReflection.call(inventory, "getStackInSlot", start + index));
                // An empty slot accepts anything; an occupied slot must hold the same ItemKey, and
                // it blocks a projection whose item at that position is empty.
                if (!actual.isEmpty() && (expected.isEmpty() || !new ItemKey(actual).equals(new ItemKey(expected)))) return false;
            }
            var projectedFluids = NativeBackendReflection.has(entity, "calculateOutputFluids", recipe)
                    ? NativeBackendReflection.call(entity, "calculateOutputFluids", recipe)
                    : NativeBackendReflection.has(entity, "calculateOutputFluid", recipe)
                    ? NativeBackendReflection.call(entity, "calculateOutputFluid", recipe)
                    : NativeBackendReflection.optional(recipe, "getFluidOutputs");
            var fluids = NativeBackendReflection.list(projectedFluids);
            var fluidStorage = NativeBackendReflection.optional(entity, "getFluidStorage", (Object) null);
            if (!fluids.isEmpty() && fluidStorage == null) return false;
            for (int index = 0; index < fluids.size(); index++) {
                var expected = fluidKey(fluids.get(index));
                // Empty or zero-amount projected fluids impose no tank constraint.
                if (expected == null) continue;
                Object target = NativeBackendReflection.has(entity, "getOutputStorage", index)
                        ? NativeBackendReflection.call(entity, "getOutputStorage", index)
                        : NativeBackendReflection.optional(fluidStorage, "getOutputContainer");
                // Without a dedicated output tank only the first fluid output can go to the shared storage.
                if (target == null) {
                    if (index > 0) return false;
                    // Only the first output index may fall back to the shared storage; later
                    // indexes without their own tank fail at the check above.
                    target = fluidStorage;
                }
                // An empty tank yields null keys and passes.
                for (var actual : NativeBackendReflection.list(NativeBackendReflection.call(target, "getContent"))) {
                    var actualKey = fluidKey(actual);
                    // A tank holding another fluid cannot take this output.
                    if (actualKey != null && !actualKey.equals(expected)) return false;
                }
            }
            return true;
        }

        /**
         * Provider references are cached per class by PROVIDERS, but each call reads the static
         * constants and the getOwnRecipeType value afresh.
         */
        Set<Object> types() {return executedTypes(entity);}

        // Speed and output multipliers, module choices, addon data and the selected output vary per instance but are not in the recipe key.
        // Capturing their live values lets differently equipped machines classify distinctly.
        @Override public Object catalogState() {
            var state = new LinkedHashMap<String, Object>();
            state.put("types", List.copyOf(types())); state.put("speed", speed(entity));
            for (var method : List.of("getModuleCount", "getOutputMultiplier", "getBaseAddonData")) {
                var value = NativeBackendReflection.optional(entity, method);
                // Missing or null values are skipped, because Map.copyOf rejects nulls.
                if (value != null) state.put(method, value);
            }
            var selected = NativeBackendReflection.field(entity, "selectedOutput");
            if (selected != null) state.put("selectedOutput", selected);
            return Map.copyOf(state);
        }

        /**
         * Collects the controller position, the loaded connected cores, and up to three loaded
         * blocks above whose owner() resolves to this entity. The LinkedHashSet drops positions
         * found by more than one route.
         */
        @Override public List<GlobalPos> claimedPositions() {
            var result = new LinkedHashSet<GlobalPos>();
            result.add(GlobalPos.of(level.dimension(), entity.getBlockPos()));
            // Loaded multiblock cores reported by the machine itself.
            for (var value : NativeBackendReflection.list(NativeBackendReflection.optional(entity, "getConnectedCores")))
                if (value instanceof net.minecraft.core.BlockPos position && level.hasChunkAt(position)) result.add(GlobalPos.of(level.dimension(), position));
            // Loaded blocks directly above that resolve back to this controller also belong to it.
            for (int n = 1; n <= 3; n++) {
                var position = entity.getBlockPos().above(n);
                if (level.hasChunkAt(position) && owner(level, position) == entity) result.add(GlobalPos.of(level.dimension(), position));
            }
            return List.copyOf(result);
        }
        /**
         * Returns no ports for a recipe this host does not accept. The item ports are the input
         * and output slot ranges from getSlotAssignments; a slot in both ranges becomes one port
         * with both flags, and a slot in neither gets no port. Fluid ports come from the fluid
         * storage's input and output containers, or from the whole storage.
         */
        @Override public List<Port> ports(Recipe recipe) {
            if (!(recipe.nativeRecipe() instanceof Binding binding) || !accepts(recipe)) return List.of();
            var result = new java.util.ArrayList<Port>();
            var inventory = NativeBackendReflection.optional(entity, "getInventoryStorage", (Object) null);
            // Prefers getInventoryStorage and falls back to the raw inventory field.
            if (inventory == null) inventory = NativeBackendReflection.field(entity, "inventory");
            var assignment = NativeBackendReflection.call(entity, "getSlotAssignments");
            int inputCount = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(assignment, "inputCount"), 0L));
            int inputStart = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(assignment, "inputStart"), 0L));
            int outputCount = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(assignment, "outputCount"), 0L));
            int outputStart = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(assignment, "outputStart"), 0L));
            int slotCount = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.optional(inventory, "getSlotCount"), 0L));
            // Example: slotCount 3, inputs 0..1, and outputStart 2 with outputCount 2 give 4 > 3,
            // which throws IllegalStateException.
            if (slotCount > 4096 || inputStart < 0 || outputStart < 0 || inputStart + inputCount > slotCount || outputStart + outputCount > slotCount)
                throw new IllegalStateException("Invalid native slot assignment");
            for (int index = 0; index < slotCount; index++) {
                boolean input = index >= inputStart && index < inputStart + inputCount;
                boolean output = index >= outputStart && index < outputStart + outputCount;
                if (input || output) result.add(itemPort(inventory, index, input, output));
            }
            var storage = NativeBackendReflection.optional(entity, "getFluidStorage", (Object) null);
            if (storage != null) {
                // Use the processor's own input and output tanks.
                var inputTank = NativeBackendReflection.optional(storage, "getInputContainer");
                var outputTank = NativeBackendReflection.optional(storage, "getOutputContainer");
                if (inputTank != null) result.add(fluidPort(inputTank, true, false));
                if (outputTank != null) result.add(fluidPort(outputTank, false, true));
                // Without separate tanks the whole storage is the input, and also the output when the recipe produces fluid.
                if (inputTank == null && outputTank == null) result.add(fluidPort(storage, true, binding.outputs().keySet().stream().anyMatch(FluidKey.class::isInstance)));
                // Add the per-index output tanks for each projected fluid output.
                if (NativeBackendReflection.has(entity, "getOutputStorage", 0)) {
                    // The number of per-index tanks follows calculateOutputFluids when present,
                    // otherwise the recipe's getFluidOutputs.
                    int outputPorts = NativeBackendReflection.list(NativeBackendReflection.has(entity, "calculateOutputFluids", binding.recipe())
                            ? NativeBackendReflection.call(entity, "calculateOutputFluids", binding.recipe())
                            : NativeBackendReflection.call(binding.recipe(), "getFluidOutputs")).size();
                    for (int index = 0; index < outputPorts; index++) {
                        var port = NativeBackendReflection.call(entity, "getOutputStorage", index);
                        // Compared by reference, so a per-index tank that is the same object as
                        // the shared output container is not added twice.
                        if (port != outputTank) result.add(fluidPort(port, false, true));
                    }
                }
            }
            return List.copyOf(result);
        }
    }

    /**
     * Record equality on inventory and slot, so separately created ports for the same slot compare
     * equal.
     */
    private record ItemPortIdentity(Object inventory, int slot) {}
    /**
     * Captures the native recipe, its type and the outputs projected at registration; accepts()
     * compares these outputs with a fresh projection.
     */
    private record Binding(Object recipe, Object type, Map<ResourceKey, Long> outputs) {}
    private record Providers(List<NativeBytecode.Reference> constants, boolean dynamicType) {}
    /**
     * Computes providerShape once per host class and reuses it for later executedTypes calls.
     */
    private static final ClassValue<Providers> PROVIDERS = new ClassValue<>() {
        @Override protected Providers computeValue(Class<?> type) {return providerShape(type);}
    };

    /// Recipe types are static executed constants or the native dynamic own-type getter. A provider must be reached from the executable tick root rather than an unrelated public method on the concrete host.
    private static Set<Object> executedTypes(Object host) {
        var providers = PROVIDERS.get(host.getClass());
        var types = new LinkedHashSet<Object>();
        for (var reference : providers.constants()) {
            var value = reference.readStatic(host.getClass().getClassLoader());
            if (value instanceof RecipeType<?>) types.add(value);
        }
        if (providers.dynamicType()) {var value = NativeBackendReflection.optional(host, "getOwnRecipeType"); if (value != null) types.add(value);}
        return Set.copyOf(types);
    }
    /**
     * Walks calls breadth-first from the first serverTick in the host's hierarchy, visiting at
     * most 256 methods. It collects static reads whose descriptor contains "RecipeType;" and
     * follows only invoke opcodes 182 to 185 whose owner the host class fulfils. Reaching
     * getOwnRecipeType sets the dynamic flag instead of inspecting that method.
     */
    private static Providers providerShape(Class<?> hostType) {
        var constants = new LinkedHashSet<NativeBytecode.Reference>(); boolean dynamicType = false;
        record MethodKey(Class<?> owner, String name, String descriptor) {}
        var visited = new HashSet<MethodKey>();
        var queue = new java.util.ArrayDeque<MethodKey>();
        // Only the first serverTick found in the hierarchy is used as the root.
        for (var shape : NativeBytecode.hierarchy(hostType)) {
            var method = shape.methods().stream().filter(candidate -> candidate.name().equals("serverTick")).findFirst();
            if (method.isEmpty()) continue;
            var owner = NativeBackendReflection.optionalClass(shape.name());
            if (owner != null) queue.add(new MethodKey(owner, method.get().name(), method.get().descriptor()));
            // The loop stops at the first shape with a serverTick even when its class cannot be
            // loaded; the queue then stays empty and no types are found.
            break;
        }
        while (!queue.isEmpty() && visited.size() < 256) {
            var key = queue.removeFirst();
            if (!visited.add(key)) continue;
            // The dynamic getter is recorded but not walked; its value is read at runtime in
            // executedTypes.
            if (key.name().equals("getOwnRecipeType")) {dynamicType = true; continue;}
            var method = NativeBytecode.inspect(key.owner()).methods().stream()
                    .filter(candidate -> candidate.name().equals(key.name()) && candidate.descriptor().equals(key.descriptor())).findFirst().orElse(null);
            if (method == null) continue;
            for (var reference : method.references()) {
                if (reference.staticRead() && (reference.descriptor().contains("RecipeType;") || reference.descriptor().contains("OritechRecipeType;"))) constants.add(reference);
                else if (reference.opcode() >= 182 && reference.opcode() <= 185 && NativeBackendReflection.contract(hostType, reference.owner())) {
                    // invokespecial targets its named owner; other calls resolve from the concrete host upward.
                    var concrete = reference.opcode() == 183 ? NativeBackendReflection.optionalClass(reference.owner()) : hostType;
                    // Only the superclass chain up to Object is searched; the first class
                    // declaring the same name and descriptor is queued.
                    for (var type = concrete; type != null && type != Object.class; type = type.getSuperclass())
                        if (NativeBytecode.inspect(type).methods().stream().anyMatch(candidate -> candidate.name().equals(reference.name())
                                && candidate.descriptor().equals(reference.descriptor()))) {
                            queue.add(new MethodKey(type, reference.name(), reference.descriptor())); break;
                        }
                }
            }
        }
        return new Providers(List.copyOf(constants), dynamicType);
    }
    /**
     * Wraps one inventory slot. Insert works only on input ports and clamps the amount to int
     * range. Extract takes at most what is present. Example: a request for 64 from a slot holding
     * 10 asks for 10.
     */
    private static NativeMachineBackend.Port itemPort(Object inventory, int slot, boolean input, boolean output) {
        return new NativeMachineBackend.Port() {
            @Override public Object identity() {return new ItemPortIdentity(inventory, slot);}
            @Override public boolean input() {return input;} @Override public boolean output() {return output;}
            @Override public Map<ResourceKey, Long> snapshot() {
                var stack = NativeBackendReflection.item(NativeBackendReflection.call(inventory, "getStackInSlot", slot));
                return stack.isEmpty() ? Map.of() : Map.of(new ItemKey(stack), (long) stack.getCount());
            }
            @Override public long insert(ResourceKey resource, long amount, boolean simulate) {
                // Non-item resources and amounts below one move nothing.
                if (!input || !(resource instanceof ItemKey key) || amount < 1L) return 0L;
                return NativeBackendReflection.number(NativeBackendReflection.call(inventory, "insertToSlot",
                        key.sample().copyWithCount((int) Math.min(Integer.MAX_VALUE, amount)), slot, simulate), 0L);
            }
            @Override public long extract(ResourceKey resource, long amount, boolean simulate) {
                if (!(resource instanceof ItemKey key) || amount < 1L) return 0L;
                var present = NativeBackendReflection.item(NativeBackendReflection.call(inventory, "getStackInSlot", slot));
                if (present.isEmpty() || !new ItemKey(present).equals(resource)) return 0L;
                int requested = (int) Math.min(amount, present.getCount());
                // Simulation on a Container input slot reports the requested count without
                // touching the slot.
                if (input && inventory instanceof Container container) {
                    if (simulate) return requested;
                    // Input slots are drained through the container directly; a removed stack that differs from the request is reported.
                    var removed = container.removeItem(slot, requested);
                    // A removed stack of a different item, or larger than requested, is thrown as
                    // ExtractedResources carrying that stack.
                    if (!removed.isEmpty() && (!new ItemKey(removed).equals(resource) || removed.getCount() > requested))
                        throw new NativeMachinePorts.ExtractedResources("Native input recovery changed identity",
                                Map.of(new ItemKey(removed), (long) removed.getCount()));
                    return removed.getCount();
                }
                // Output slots, and inventories that are not a Container, extract through
                // extractFromSlot.
                return NativeBackendReflection.number(NativeBackendReflection.call(inventory, "extractFromSlot",
                        key.sample().copyWithCount(requested), slot, simulate), 0L);
            }
        };
    }
    /**
     * Wraps one fluid storage, whose identity is the storage object itself, so the same tank
     * reached twice has one identity. The snapshot sums the contents in millibuckets. Insert works
     * only on input ports, and extract only for fluids present in the current snapshot.
     */
    private static NativeMachineBackend.Port fluidPort(Object storage, boolean input, boolean output) {
        return new NativeMachineBackend.Port() {
            @Override public Object identity() {return storage;}
            @Override public boolean input() {return input;} @Override public boolean output() {return output;}
            @Override public Map<ResourceKey, Long> snapshot() {
                var result = new java.util.HashMap<ResourceKey, Long>();
                for (var value : NativeBackendReflection.list(NativeBackendReflection.call(storage, "getContent"))) {
                    var key = fluidKey(value);
                    long amount = toMilliBuckets(NativeBackendReflection.number(NativeBackendReflection.optional(value, "getAmount"), 0L));
                    if (key != null && amount > 0L) result.merge(key, amount, Math::addExact);
                }
                return Map.copyOf(result);
            }
            @Override public long insert(ResourceKey resource, long amount, boolean simulate) {
                return input && resource instanceof FluidKey key ? transfer("insert", key, amount, simulate) : 0L;
            }
            @Override public long extract(ResourceKey resource, long amount, boolean simulate) {
                return resource instanceof FluidKey key && snapshot().containsKey(resource) ? transfer("extract", key, amount, simulate) : 0L;
            }
            private long transfer(String method, FluidKey key, long amount, boolean simulate) {
                if (amount < 1L) return 0L;
                // Converts the millibucket request to a native stack, then converts the native
                // amount moved back to millibuckets; that back-conversion throws on a non-exact
                // amount.
                long moved = NativeBackendReflection.number(NativeBackendReflection.call(storage, method, nativeFluid(key, amount), simulate), 0L);
                // update() runs only after a real, non-simulated move of a positive amount.
                if (moved > 0L && !simulate) NativeBackendReflection.call(storage, "update");
                return toMilliBuckets(moved);
            }
        };
    }
    /**
     * Reads the Architectury bucket size reflectively; a missing class or a non-numeric result
     * gives 1000.
     */
    private static long bucketAmount() {
        var type = NativeBackendReflection.optionalClass("dev.architectury.fluid.FluidStack");
        return type == null ? 1000L : NativeBackendReflection.number(NativeBackendReflection.call(type, "bucketAmount"), 1000L);
    }
    /**
     * Example: with a bucket of 1000, a native 250 gives 250000 / 1000 = 250 millibuckets. If the
     * bucket were 3000, a native 1 would give 1000 % 3000 ≠ 0 and throw. Overflow in multiplyExact
     * throws ArithmeticException.
     */
    private static long toMilliBuckets(long nativeAmount) {
        long nativeBucket = bucketAmount();
        if (nativeAmount == 0L) return 0L;
        long scaled = Math.multiplyExact(nativeAmount, 1000);
        if (scaled % nativeBucket != 0L) throw new IllegalArgumentException("Native fluid amount is below one exact millibucket");
        return scaled / nativeBucket;
    }
    /**
     * Returns null for a null, empty, non-Fluid or non-positive stack. The key sample always
     * carries amount 1, so the stack's own amount does not reach the key.
     */
    private static FluidKey fluidKey(Object nativeStack) {
        if (nativeStack == null || Boolean.TRUE.equals(NativeBackendReflection.optional(nativeStack, "isEmpty"))) return null;
        // FluidKey keeps the exact fluid plus DataComponentPatch.
        var fluid = NativeBackendReflection.optional(nativeStack, "getFluid");
        if (!(fluid instanceof Fluid liquid) || NativeBackendReflection.number(NativeBackendReflection.optional(nativeStack, "getAmount"), 0L) <= 0L) return null;
        var patch = NativeBackendReflection.optional(nativeStack, "getPatch");
        var sample = new FluidStack(FluidVariant.of(liquid,
                patch instanceof DataComponentPatch components ? components : DataComponentPatch.EMPTY), 1);
        return new FluidKey(sample);
    }
    /**
     * Converts millibuckets to a native Architectury stack. Example: with a bucket of 1000, 250
     * millibuckets give 250000 / 1000 = 250 native units. A non-exact result throws
     * IllegalArgumentException, and a missing Architectury class throws IllegalStateException.
     */
    private static Object nativeFluid(FluidKey key, long amount) {
        long scaled = Math.multiplyExact(amount, bucketAmount());
        if (scaled % 1000L != 0L) throw new IllegalArgumentException("Fluid amount has no exact native representation");
        var sample = key.sample();
        var type = NativeBackendReflection.optionalClass("dev.architectury.fluid.FluidStack");
        if (type == null) throw new IllegalStateException("Oritech architectury fluid contract is unavailable");
        return NativeBackendReflection.call(type, "create", sample.getFluid(), scaled / 1000L, sample.variant().getComponents());
    }
}
