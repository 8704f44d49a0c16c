/*
 * Adapts Thermal machine block entities, reached only through reflection and bytecode scans, into
 * the crafting service's machine and recipe model. A Host is built for a Thermal block entity at a
 * loaded position. It records the recipe managers that the entity's cacheRecipe method obtains
 * through static calls, plus a configuration made of augment properties and catalyst items.
 * recipes() reads each manager's recipe list once per distinct manager and configuration pair. It
 * turns each native recipe into ingredients and output maps, using a detached preview inventory,
 * gives it an original recipe id, and writes an audit entry. Each produced recipe carries a Bound
 * payload, so only hosts with the same manager and an equal configuration accept it; those hosts
 * then supply readiness, completion and item and fluid ports.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Native crafting backend for Thermal machines, driven by their shared recipe managers. */
public final class ThermalBackend implements NativeMachineBackend {
    /**
     * Fully qualified Thermal type names: block entities and manager return types are checked
     * against the first two, and the preview proxy implements the third.
     */
    private static final String MACHINE = "cofh.thermal.lib.common.block.entity.MachineBlockEntity";
    private static final String MANAGER = "cofh.thermal.lib.util.managers.IRecipeManager";
    private static final String INVENTORY = "cofh.thermal.lib.util.recipes.IMachineInventory";

    /**
     * Native payload stored in each produced Recipe; accepts() compares its manager by list
     * containment and its configuration by equals.
     */
    private record Bound(Object manager, Object recipe, List<Object> configuration) {
    }

    /** Audit entry describing how a native recipe was classified. */
    public record Classification(String manager, String recipe, String status, String reason) {
    }

    /**
     * Replaced as a whole at the end of each recipes() call and empty before the first one.
     */
    private List<Classification> audit = List.of();

    /**
     * Returns the classifications from the most recent recipes() call, one entry for each native
     * recipe read for each distinct manager and configuration pair.
     */
    public List<Classification> audit() {
        return audit;
    }

    @Override
    public String id() {
        return "thermal";
    }

    @Override
    public Object identityAt(ServerLevel level, BlockPos position) {
        // A null level or an unloaded position yields null before getBlockEntity is consulted.
        if (level == null || !level.hasChunkAt(position)) {
            return null;
        }
        Object entity = level.getBlockEntity(position);
        // Only entities satisfying the MACHINE contract count as identities; anything else,
        // including no entity, gives null.
        return NativeBackendReflection.contract(entity, MACHINE) ? entity : null;
    }

    @Override
    public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        // getLevel can return null for an absent dimension, which identityAt turns into a null
        // identity and so a null machine.
        ServerLevel level = access.level().getServer().getLevel(position.dimension());
        Object identity = identityAt(level, position.pos());
        return identity instanceof BlockEntity entity ? new Host(entity) : null;
    }

    /**
     * Cached per block entity class. Walks the class hierarchy's cacheRecipe methods, keeping
     * invokestatic references with no arguments and an object return whose return type meets the
     * manager contract.
     */
    private static final ClassValue<List<NativeBytecode.Reference>> MANAGERS = new ClassValue<>() {
        @Override
        protected List<NativeBytecode.Reference> computeValue(Class<?> type) {
            List<NativeBytecode.Reference> result = new ArrayList<>();
            for (NativeBytecode.Shape shape : NativeBytecode.hierarchy(type)) {
                for (NativeBytecode.Method method : shape.methods()) {
                    if (!method.name().equals("cacheRecipe")) {
                        continue;
                    }
                    for (NativeBytecode.Reference reference : method.references()) {
                        // 184 is the invokestatic opcode
                        if (reference.opcode() == 184 && reference.descriptor().startsWith("()L")) {
                            try {
                                // The return type is resolved with the entity class's loader; a
                                // resolution failure drops only that reference.
                                Class<?> returns = MethodType.fromMethodDescriptorString(
                                        reference.descriptor(), type.getClassLoader()).returnType();
                                if (NativeBackendReflection.contract(returns, MANAGER)) {
                                    result.add(reference);
                                }
                            } catch (LinkageError | RuntimeException ignored) {
                            }
                        }
                    }
                    // Scanning stops after the first cacheRecipe method, in hierarchy order, that
                    // leaves any manager reference.
                    if (!result.isEmpty()) {
                        return List.copyOf(result);
                    }
                }
            }
            return List.copyOf(result);
        }
    };

    /** Resolve the recipe managers that the machine's cacheRecipe obtains through static no-argument calls. */
    private static List<Object> managers(Object entity) {
        // Each cached reference is invoked statically on its owner class. Unloadable owners and
        // null results are dropped, and distinct removes managers that compare equal.
        return MANAGERS.get(entity.getClass()).stream()
                .map(reference -> {
                    Class<?> owner = NativeBackendReflection.optionalClass(reference.owner());
                    return owner == null ? null : NativeBackendReflection.call(owner, reference.name());
                })
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Order is significant because configurations are compared with equals. The list holds the
     * five property values first, then one entry per catalyst slot: "empty" or that slot's item
     * key. A machine with one empty catalyst slot gives six entries ending in "empty".
     */
    private static List<Object> configuration(Object entity) {
        List<Object> result = new ArrayList<>();
        Object properties = NativeBackendReflection.call(entity, "getMachineProperties");
        for (String getter : List.of("getPrimaryMod", "getSecondaryMod", "getEnergyMod",
                "getMinOutputChance", "getUseChance")) {
            result.add(NativeBackendReflection.call(properties, getter));
        }
        Object inventory = NativeBackendReflection.field(entity, "inventory");
        for (Object catalyst : NativeBackendReflection.list(NativeBackendReflection.field(inventory, "catalystSlots"))) {
            ItemStack stack = NativeBackendReflection.item(NativeBackendReflection.call(catalyst, "getItemStack"));
            result.add(stack.isEmpty() ? "empty" : new ItemKey(stack));
        }
        return List.copyOf(result);
    }

    @Override
    public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines) {
        List<Recipe> result = new ArrayList<>();
        List<Classification> classified = new ArrayList<>();
        // Keys are List.of(manager, configuration), compared by equals. A second machine with the
        // same manager and an equal configuration is skipped, and its recipes come from the first.
        Set<List<Object>> seen = new HashSet<>();
        List<NativeRecipeSource.Entry> registered = NativeRecipeSource.entries(access.level());
        // Identity map, so original recipe candidates are built once per manager object whatever
        // the configuration.
        Map<Object, List<NativeRecipeSource.Entry>> byManager = new IdentityHashMap<>();
        // Each manager is read once per distinct machine configuration.
        for (Machine candidate : loadedMachines) {
            if (!(candidate instanceof Host host)) {
                continue;
            }
            for (Object manager : host.managers) {
                if (!seen.add(List.of(manager, host.configuration))) {
                    continue;
                }
                List<NativeRecipeSource.Entry> originalRecipes = byManager.computeIfAbsent(manager,
                        mapKey -> originalRecipes(mapKey, registered));
                for (Object nativeRecipe : NativeBackendReflection.list(NativeBackendReflection.call(manager,
                        "getRecipeList"))) {
                    String provider = manager.getClass().getName();
                    // Any runtime or linkage failure while converting one recipe, including the
                    // checks below and arithmetic overflow, turns it into an "unsupported" audit
                    // entry and the scan goes on.
                    try {
                        List<?> itemInputs = NativeBackendReflection.list(NativeBackendReflection.call(nativeRecipe, "getInputItems"));
                        List<?> fluidInputs = NativeBackendReflection.list(NativeBackendReflection.call(nativeRecipe, "getInputFluids"));
                        List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
                        // Empty item stacks are left out; each other stack becomes a single-key
                        // ingredient of its stack count.
                        for (Object value : itemInputs) {
                            ItemStack stack = NativeBackendReflection.item(value);
                            if (!stack.isEmpty()) {
                                inputs.add(new CraftRecipe.Ingredient<>(List.of(new ItemKey(stack)), stack.getCount()));
                            }
                        }
                        // Fluid inputs count only with a positive amount.
                        for (Object value : fluidInputs) {
                            if (MekanismResourceSupport.amount(value) > 0) {
                                inputs.add(new CraftRecipe.Ingredient<>(List.of(MekanismResourceSupport.key(value)),
                                        MekanismResourceSupport.amount(value)));
                            }
                        }
                        // A recipe that consumes nothing from the inventory is rejected here and
                        // audited as unsupported.
                        if (inputs.isEmpty()) {
                            throw new IllegalArgumentException("Native producer has no consumed inventory resource");
                        }

                        // Built per recipe from that recipe's own inputs, so the output and energy
                        // queries below see those inputs laid out in this machine's slots.
                        Object preview = preview(host.entity, itemInputs, fluidInputs);
                        List<?> items = NativeBackendReflection.list(NativeBackendReflection.call(
                                nativeRecipe, "getOutputItems", preview));
                        List<?> chances = NativeBackendReflection.list(NativeBackendReflection.call(
                                nativeRecipe, "getOutputItemChances", preview));
                        Map<ResourceKey, Long> guaranteed = new LinkedHashMap<>();
                        Map<ResourceKey, Long> possible = new LinkedHashMap<>();
                        for (int index = 0; index < items.size(); index++) {
                            ItemStack stack = NativeBackendReflection.item(items.get(index));
                            if (stack.isEmpty()) {
                                continue;
                            }
                            // A missing chance counts as 1. Negative, NaN and infinite chances are
                            // rejected.
                            double chance = index < chances.size() ? ((Number) chances.get(index)).doubleValue() : 1;
                            if (!Double.isFinite(chance) || chance < 0) {
                                throw new IllegalArgumentException("Invalid native output chance");
                            }
                            // Floor of the chance gives the guaranteed amount and ceiling the
                            // possible amount. A count of 2 at chance 1.5 gives minimum 2 and
                            // maximum 4; at 0.25 it gives 0 and 2, so the item is only possible;
                            // at 0 it appears in neither map.
                            long minimum = Math.multiplyExact(stack.getCount(), (long) Math.floor(chance));
                            long maximum = Math.multiplyExact(stack.getCount(), (long) Math.ceil(chance));
                            // multiplyExact and addExact throw ArithmeticException on overflow,
                            // which the catch below records as unsupported.
                            if (maximum > 0) {
                                possible.merge(new ItemKey(stack), maximum, Math::addExact);
                            }
                            if (minimum > 0) {
                                guaranteed.merge(new ItemKey(stack), minimum, Math::addExact);
                            }
                        }
                        // Fluid outputs have no chance, so each positive amount goes into both
                        // maps.
                        for (Object value : NativeBackendReflection.list(NativeBackendReflection.call(nativeRecipe,
                                "getOutputFluids", preview))) {
                            if (MekanismResourceSupport.amount(value) > 0) {
                                ResourceKey key = MekanismResourceSupport.key(value);
                                long count = MekanismResourceSupport.amount(value);
                                guaranteed.merge(key, count, Math::addExact);
                                possible.merge(key, count, Math::addExact);
                            }
                        }
                        // A recipe whose every output is empty or has zero chance is rejected.
                        if (possible.isEmpty()) {
                            throw new IllegalArgumentException("Native recipe produces no transferable output");
                        }
                        String original = originalRecipeId(access, manager, nativeRecipe, itemInputs, fluidInputs,
                                originalRecipes);
                        // Duration is energy divided by the machine's current speed, rounded up
                        // and at least 1; speed below 1 counts as 1 and 1 is the fallback value.
                        // Energy 4000 at speed 20 gives 200; energy 0 gives 1.
                        int duration = Math.max(1, (int) Math.ceil(
                                ((Number) NativeBackendReflection.call(nativeRecipe, "getEnergy", preview)).doubleValue()
                                        / Math.max(1, NativeBackendReflection.number(NativeBackendReflection.call(
                                        host.entity, "getCurSpeed"), 1))));
                        // Joins the manager class name with a profile of the configuration, so
                        // differently configured machines produce distinct process strings.
                        String process = provider + "/" + NativeMachineAdapter.profile(access.level(), host.configuration);
                        // The seventh argument is max(7200, duration * 32): 7200 for duration 200,
                        // 16000 for duration 500. The final flag is true when any output is
                        // chance-based, so the guaranteed and possible maps differ.
                        result.add(new Recipe(original, process, inputs, guaranteed, possible, duration,
                                Math.max(7200, duration * 32), new Bound(manager, nativeRecipe, host.configuration),
                                !guaranteed.equals(possible)));
                        classified.add(new Classification(provider, original, "native",
                                "shared recipe-manager and grouped port contracts"));
                    } catch (RuntimeException | LinkageError unsupported) {
                        classified.add(new Classification(provider, nativeRecipe.getClass().getName(), "unsupported",
                                String.valueOf(unsupported.getMessage())));
                    }
                }
            }
        }
        // Published only after all managers are read, so audit() never shows a partial scan.
        audit = List.copyOf(classified);
        return List.copyOf(result);
    }

    // Build a detached inventory view over copied storages for output prediction.
    private static Object preview(Object machine, List<?> inputItems, List<?> inputFluids) {
        Class<?> api = NativeBackendReflection.optionalClass(INVENTORY);
        List<Object> slots = new ArrayList<>();
        for (Object source : NativeBackendReflection.list(NativeBackendReflection.call(machine, "inputSlots"))) {
            slots.add(copyStorage(source));
        }
        Set<Object> catalysts = Collections.newSetFromMap(new IdentityHashMap<>());
        catalysts.addAll(NativeBackendReflection.list(NativeBackendReflection.field(
                NativeBackendReflection.field(machine, "inventory"), "catalystSlots")));
        // Read a second time so the copies can be lined up by index against the real slots, whose
        // identities are what the catalyst set holds.
        List<?> realSlots = NativeBackendReflection.list(NativeBackendReflection.call(machine, "inputSlots"));
        int next = 0;
        for (int index = 0; index < slots.size(); index++) {
            if (!catalysts.contains(realSlots.get(index))) {
                NativeBackendReflection.call(slots.get(index), "setItemStack",
                        next < inputItems.size() ? NativeBackendReflection.item(inputItems.get(next++)) : ItemStack.EMPTY);
            }
        }
        List<Object> tanks = new ArrayList<>();
        for (Object source : NativeBackendReflection.list(NativeBackendReflection.call(machine, "inputTanks"))) {
            tanks.add(copyStorage(source));
        }
        // Tanks are filled by position; extra tanks keep the copied contents.
        for (int index = 0; index < tanks.size(); index++) {
            if (index < inputFluids.size()) {
                NativeBackendReflection.call(tanks.get(index), "setFluidStack", inputFluids.get(index));
            }
        }
        // The proxy answers only inputSlots, inputTanks and getMachineProperties besides the
        // Object methods. Any other call throws, which recipes() records as unsupported. If
        // INVENTORY cannot be loaded, api is null and the call fails the same way.
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> switch (method.getName()) {
            case "inputSlots" -> slots;
            case "inputTanks" -> tanks;
            case "getMachineProperties" -> NativeBackendReflection.call(machine, "getMachineProperties");
            // Identity-based hashCode and equals keep each preview distinct from every other
            // object.
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> "Astral native Thermal preview";
            default -> throw new IllegalStateException("Unsupported native preview call " + method.getName());
        });
    }

    /**
     * Sources with getItemStack get an item storage holding their item. Anything else gets a fluid
     * storage of capacity Integer.MAX_VALUE, so any copied amount fits, holding a copy of the
     * source's fluid stack.
     */
    private static Object copyStorage(Object source) {
        try {
            if (NativeBackendReflection.has(source, "getItemStack")) {
                Object result = NativeBackendReflection.optionalClass("cofh.lib.common.inventory.ItemStorageCoFH")
                        .getConstructor().newInstance();
                NativeBackendReflection.call(result, "setItemStack",
                        NativeBackendReflection.item(NativeBackendReflection.call(source, "getItemStack")));
                return result;
            }
            Object result = NativeBackendReflection.optionalClass("cofh.lib.common.fluid.FluidStorageCoFH")
                    .getConstructor(int.class).newInstance(Integer.MAX_VALUE);
            Object fluid = NativeBackendReflection.call(source, "getFluidStack");
            NativeBackendReflection.call(result, "setFluidStack", NativeBackendReflection.call(fluid, "copy"));
            return result;
        } catch (ReflectiveOperationException unavailable) {
            // Reflection failures are rethrown unchecked so the calling recipe is audited as
            // unsupported.
            throw new IllegalStateException("Native detached storage unavailable", unavailable);
        }
    }

    /**
     * Converted recipes come first so they win matching over registered ones. With no recipe types
     * found, every candidate passes the type filter. Only values exposing both input getters are
     * kept, since originalRecipeId calls them directly.
     */
    private static List<NativeRecipeSource.Entry> originalRecipes(Object manager,
            List<NativeRecipeSource.Entry> registered) {
        // Candidates are the manager's converted recipes followed by the registered ones.
        List<NativeRecipeSource.Entry> candidates = new ArrayList<>();
        for (Object converted : NativeBackendReflection.list(NativeBackendReflection.optional(
                manager, "getConvertedRecipes"))) {
            NativeRecipeSource.Entry entry = NativeRecipeSource.entry(converted);
            if (entry != null) {
                candidates.add(entry);
            }
        }
        candidates.addAll(registered);
        Set<Object> nativeTypes = recipeTypes(manager);
        return candidates.stream()
                .filter(holder -> nativeTypes.isEmpty()
                        || nativeTypes.contains(NativeRecipeSource.type(holder.value())))
                .filter(holder -> NativeBackendReflection.has(holder.value(), "getInputItems")
                        && NativeBackendReflection.has(holder.value(), "getInputFluids"))
                .toList();
    }

    /**
     * Returns the id of the first candidate with the same number of item and fluid ingredients
     * whose ingredients each accept the input at the same position. A test that returns anything
     * other than TRUE, or is absent, counts as a mismatch.
     */
    private static String originalRecipeId(CraftingService.NetworkAccess access,
                                           Object manager,
                                           Object nativeRecipe,
                                           List<?> items,
                                           List<?> fluids,
                                           List<NativeRecipeSource.Entry> candidates) {
        // Match candidates by positional ingredient tests; otherwise derive an id from the inputs.
        for (NativeRecipeSource.Entry holder : candidates) {
            Object value = holder.value();
            List<?> itemIngredients = NativeBackendReflection.list(
                    NativeBackendReflection.call(value, "getInputItems"));
            List<?> fluidIngredients = NativeBackendReflection.list(
                    NativeBackendReflection.call(value, "getInputFluids"));
            // Sizes include empty item stacks, so the native input list is compared exactly as
            // reported.
            if (itemIngredients.size() != items.size() || fluidIngredients.size() != fluids.size()) {
                continue;
            }
            boolean matches = true;
            for (int itemIndex = 0; itemIndex < items.size() && matches; itemIndex++) {
                matches = Boolean.TRUE.equals(NativeBackendReflection.optional(
                        itemIngredients.get(itemIndex), "test", items.get(itemIndex)));
            }
            for (int fluidIndex = 0; fluidIndex < fluids.size() && matches; fluidIndex++) {
                matches = Boolean.TRUE.equals(NativeBackendReflection.optional(
                        fluidIngredients.get(fluidIndex), "test", fluids.get(fluidIndex)));
            }
            if (matches) {
                return holder.id().toString();
            }
        }
        // Fallback id is "thermal:manager/" plus the lowercase simple class name of the manager,
        // then "/" and a profile of the non-empty inputs with their counts.
        List<Object> inputs = new ArrayList<>();
        for (Object value : items) {
            ItemStack stack = NativeBackendReflection.item(value);
            if (!stack.isEmpty()) {
                inputs.add(List.of(new ItemKey(stack), stack.getCount()));
            }
        }
        for (Object value : fluids) {
            if (MekanismResourceSupport.amount(value) > 0) {
                inputs.add(List.of(MekanismResourceSupport.key(value), MekanismResourceSupport.amount(value)));
            }
        }
        return "thermal:manager/" + manager.getClass().getSimpleName().toLowerCase(Locale.ROOT)
                + "/" + NativeMachineAdapter.profile(access.level(), inputs);
    }

    /**
     * Collects RecipeType instances from static reads in the manager's refresh method, unwrapping
     * Suppliers first. Uses identity so equal-looking types stay distinct, and stops at the first
     * refresh method that yields any.
     */
    private static Set<Object> recipeTypes(Object manager) {
        Set<Object> result = Collections.newSetFromMap(new IdentityHashMap<>());
        for (NativeBytecode.Shape shape : NativeBytecode.hierarchy(manager.getClass())) {
            for (NativeBytecode.Method method : shape.methods()) {
                if (!method.name().equals("refresh")) {
                    continue;
                }
                for (NativeBytecode.Reference reference : method.references()) {
                    if (reference.staticRead()) {
                        try {
                            Object candidate = reference.readStatic(manager.getClass().getClassLoader());
                            if (candidate instanceof Supplier<?> supplier) {
                                candidate = supplier.get();
                            }
                            if (candidate instanceof RecipeType<?>) {
                                result.add(candidate);
                            }
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
                if (!result.isEmpty()) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Managers and configuration are captured once at construction, so later augment or catalyst
     * changes need a new Host to be seen.
     */
    private static final class Host implements Machine {
        final BlockEntity entity;
        final List<Object> managers;
        final List<Object> configuration;
        final boolean initiallyActive;

        Host(BlockEntity entity) {
            this.entity = entity;
            this.managers = ThermalBackend.managers(entity);
            this.configuration = ThermalBackend.configuration(entity);
            this.initiallyActive = Boolean.TRUE.equals(NativeBackendReflection.field(entity, "isActive"));
        }

        @Override
        public Object identity() {
            return entity;
        }

        @Override
        public Object instance() {
            return entity;
        }

        @Override
        public boolean valid() {
            // Invalid once the entity is removed, loses its level, or is no longer the block
            // entity at its own position.
            return !entity.isRemoved() && entity.getLevel() != null
                    && entity.getLevel().getBlockEntity(entity.getBlockPos()) == entity;
        }

        @Override
        public boolean accepts(Recipe recipe) {
            // Matches only recipes produced by this backend for one of this host's managers with
            // an equal configuration.
            return recipe.nativeRecipe() instanceof Bound bound
                    && managers.contains(bound.manager())
                    && configuration.equals(bound.configuration());
        }

        @Override
        public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            // Ready when the entity's isActive field is not TRUE and its process value is at most
            // zero, with 0 as the fallback.
            return !Boolean.TRUE.equals(NativeBackendReflection.field(entity, "isActive"))
                    && NativeBackendReflection.number(NativeBackendReflection.field(entity, "process"), 0) <= 0;
        }

        @Override
        public List<GlobalPos> claimedPositions() {
            // Assumes a level, which valid() checks before use.
            return List.of(GlobalPos.of(entity.getLevel().dimension(), entity.getBlockPos()));
        }

        @Override
        public Object catalogState() {
            // Changes whenever the configuration or any manager's recipe list changes under
            // equals.
            return List.of(configuration, managers.stream()
                    .map(manager -> List.copyOf(NativeBackendReflection.list(
                            NativeBackendReflection.call(manager, "getRecipeList")))).toList());
        }

        @Override
        public boolean completed(Recipe recipe, int polls) {
            // Requires at least one poll, so the idle state seen before the craft starts is not
            // taken as finished.
            return polls > 0
                    && !Boolean.TRUE.equals(NativeBackendReflection.field(entity, "isActive"))
                    && NativeBackendReflection.number(NativeBackendReflection.field(entity, "process"), 0) <= 0;
        }

        @Override
        public List<Port> ports(Recipe recipe) {
            // Ports are ordered as input slots, output slots, input tanks, output tanks. Catalyst
            // slots get no port, so transfers never fill or drain them.
            List<Port> ports = new ArrayList<>();
            Set<Object> catalysts = Collections.newSetFromMap(new IdentityHashMap<>());
            catalysts.addAll(NativeBackendReflection.list(NativeBackendReflection.field(
                    NativeBackendReflection.field(entity, "inventory"), "catalystSlots")));
            for (Object slot : NativeBackendReflection.list(NativeBackendReflection.call(entity, "inputSlots"))) {
                if (!catalysts.contains(slot)) {
                    ports.add(NativeMachinePorts.itemSlot(slot, 0, true, false));
                }
            }
            for (Object slot : NativeBackendReflection.list(NativeBackendReflection.call(entity, "outputSlots"))) {
                ports.add(NativeMachinePorts.itemSlot(slot, 0, false, true));
            }
            for (Object tank : NativeBackendReflection.list(NativeBackendReflection.call(entity, "inputTanks"))) {
                ports.add(fluid(tank, true, false));
            }
            for (Object tank : NativeBackendReflection.list(NativeBackendReflection.call(entity, "outputTanks"))) {
                ports.add(fluid(tank, false, true));
            }
            return List.copyOf(ports);
        }
    }

    private static Port fluid(Object tank, boolean input, boolean output) {
        // FluidAction is looked up in the repository's platform package first, then in Forge.
        Class<?> action = NativeBackendReflection.optionalClass(
                "com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler$FluidAction");
        if (action == null) {
            action = NativeBackendReflection.optionalClass(
                    "net.minecraftforge.fluids.capability.IFluidHandler$FluidAction");
        }
        // Effectively final copy so the lambdas below can capture it.
        Class<?> actions = action;
        return NativeMachinePorts.callbacks(tank, input, output, () -> {
                    Object stack = NativeBackendReflection.call(tank, "getFluidStack");
                    long amount = MekanismResourceSupport.amount(stack);
                    return amount > 0 ? Map.of(MekanismResourceSupport.key(stack), amount) : Map.of();
                },
                (key, amount, simulate) -> {
                    // Non-fluid keys are refused with zero moved.
                    if (!(key instanceof FluidKey)) {
                        return 0L;
                    }
                    Object nativeAction = enumValue(actions, simulate ? "SIMULATE" : "EXECUTE");
                    // Requested amounts are capped at Integer.MAX_VALUE before building the sample
                    // stack.
                    return NativeBackendReflection.number(NativeBackendReflection.call(tank, "fill",
                            MekanismResourceSupport.sample(key, Math.min(amount, Integer.MAX_VALUE)), nativeAction), 0);
                },
                (key, amount, simulate) -> {
                    if (!(key instanceof FluidKey)) {
                        return 0L;
                    }
                    Object stack = NativeBackendReflection.call(tank, "drain",
                            MekanismResourceSupport.sample(key, Math.min(amount, Integer.MAX_VALUE)),
                            enumValue(actions, simulate ? "SIMULATE" : "EXECUTE"));
                    long actual = MekanismResourceSupport.amount(stack);
                    // A drain that returns a fluid other than the requested key throws rather than
                    // reporting a transfer of the wrong resource.
                    if (actual > 0 && !MekanismResourceSupport.key(stack).equals(key)) {
                        throw new IllegalStateException("Native Thermal fluid identity changed");
                    }
                    return actual;
                });
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(Class<?> type, String name) {
        // Raw cast lets Enum.valueOf take a class known only at runtime; an unknown name throws
        // IllegalArgumentException.
        return Enum.valueOf((Class) type, name);
    }
}
