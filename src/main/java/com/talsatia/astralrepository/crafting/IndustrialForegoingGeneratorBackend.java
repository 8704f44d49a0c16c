/*
 * Finds generator block entities that extend the Titanium GeneratorTile and hold a mycelial
 * generator type, reads that type's fuel definitions by reflection, and turns each concrete fuel
 * combination into a recipe that consumes the fuel and yields FE plus any leftovers. A per-class
 * ClassValue caches bytecode references to the type field, the input buffer array and the progress
 * bar, and find and audit use it to build Host machines. catalog walks each host's definitions,
 * choices expands one definition into per-buffer alternatives, and enumerate evaluates every
 * combination through TitaniumRecipeEvaluator, re-checks it and records a fingerprinted recipe.
 * Diagnostics and the definition count are instance state reset by each catalog call, so audit
 * reads them straight after its own catalog run. Hosts then expose ports for a recipe and poll the
 * progress bar to tell when a burn has finished.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;

/** Turns reachable IF consumed-native fuels into ordinary generation previews. */
public final class IndustrialForegoingGeneratorBackend implements NativeMachineBackend {
    /**
     * Its slash-separated descriptor form marks the provider field on a block entity, and its
     * static TYPES list is read in audit to count registered provider types.
     */
    private static final String TYPE = "com.buuz135.industrial.block.generator.mycelial.IMycelialGeneratorType";
    /**
     * Field scanning for the provider and input array stops below this class; this class itself is
     * scanned only for the progress bar field.
     */
    private static final String GENERATOR = "com.hrznstudio.titanium.block.tile.GeneratorTile";

    /**
     * Owner class whose getName labels item buffers when building a Role.
     */
    private static final String INVENTORY = "com.hrznstudio.titanium.component.inventory.InventoryComponent";

    /**
     * Owner class whose getName labels fluid buffers when building a Role.
     */
    private static final String TANK = "com.hrznstudio.titanium.component.fluid.FluidTankComponent";

    private static final String PROGRESS = "com.hrznstudio.titanium.component.progress.ProgressBarComponent";

    /**
     * Bytecode field references found on one block entity class; each is null when no matching
     * field exists, and a class outside the generator hierarchy gets all three null.
     */
    private record Surface(NativeBytecode.Reference type, NativeBytecode.Reference inputs,
            NativeBytecode.Reference progress) {
    }

    /**
     * Name-based key for one buffer slot: the component's getName plus slot index, with tanks
     * always at slot 0, so a stored recipe can be matched to a live host's buffers by equality.
     */
    private record Role(String name, int slot, boolean fluid) {
    }

    /**
     * Native payload stored on each recipe: type and state must equal a host's for accepts to
     * pass, and the keys of inputs and remainders choose which ports that host exposes.
     */
    private record Binding(String type, Map<Role, TitaniumRecipeEvaluator.Quantity> inputs,
            Map<Role, TitaniumRecipeEvaluator.Quantity> remainders, int ticks, int power, Object state) {
    }

    /**
     * Status is one of UNSUPPORTED, PROVIDER_UNAVAILABLE, CATALOGUED, HOST_UNAVAILABLE,
     * NO_REGISTERED_HOST or REGISTRY_UNAVAILABLE; reason is capped at 800 characters.
     */
    public record Diagnostic(String subject, String status, String reason) {
    }

    public record Audit(int nativeTypes, int physicalHostTypes, int declaredDefinitions, int catalogProfiles,
            List<Diagnostic> diagnostics) {
    }

    /**
     * Cleared at the start of every catalog call, so it holds only the outcome of the latest run.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();

    /**
     * Counts every definition seen in the latest catalog run, including ones later rejected.
     */
    private int declaredDefinitions;

    /**
     * ClassValue computes the Surface once per block entity class and reuses it on later lookups.
     */
    private static final ClassValue<Surface> SURFACES = new ClassValue<>() {
        @Override
        protected Surface computeValue(Class<?> type) {
            if (!contract(type, GENERATOR)) {
                return new Surface(null, null, null);
            }
            NativeBytecode.Reference provider = null;
            NativeBytecode.Reference inputs = null;
            // Walks from the concrete class upward; since subclass fields are visited first, a
            // match in a superclass overwrites one found lower down.
            for (Class<?> current = type; current != null && !current.getName().equals(GENERATOR); current = current
                    .getSuperclass()) {
                NativeBytecode.Shape shape = NativeBytecode.inspect(current);
                for (NativeBytecode.Field field : shape.fields()) {
                    // Static fields are skipped because the references are read from a tile
                    // instance.
                    if ((field.access() & Modifier.STATIC) != 0) {
                        continue;
                    }
                    // 180 = GETFIELD
                    if (field.descriptor().equals("L" + TYPE.replace('.', '/') + ";")) {
                        provider = new NativeBytecode.Reference(180, shape.name(), field.name(),
                                field.descriptor());
                    }
                    // The input buffer field is any array whose element type descriptor ends in
                    // INBTSerializable.
                    if (field.descriptor().startsWith("[")
                            && field.descriptor().endsWith("/common/util/INBTSerializable;")) {
                        inputs = new NativeBytecode.Reference(180, shape.name(), field.name(),
                                field.descriptor());
                    }
                }
            }
            NativeBytecode.Reference progress = null;
            // Only GeneratorTile itself is searched here, so a progress bar declared in a subclass
            // is not picked up.
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                if (current.getName().equals(GENERATOR)) {
                    NativeBytecode.Shape shape = NativeBytecode.inspect(current);
                    for (NativeBytecode.Field field : shape.fields()) {
                        if ((field.access() & Modifier.STATIC) == 0
                                && field.descriptor().equals("L" + PROGRESS.replace('.', '/') + ";")) {
                            progress = new NativeBytecode.Reference(180, shape.name(), field.name(),
                                    field.descriptor());
                        }
                    }
                }
            }
            return new Surface(provider, inputs, progress);
        }
    };

    @Override
    public String id() {
        return "industrialforegoing_generators";
    }

    public List<Diagnostic> diagnostics() {
        return List.copyOf(diagnostics);
    }

    @Override
    public NativeMachineBackend.Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        // The position's own dimension is looked up on the server; if it is not loaded the level
        // is null and find returns null.
        ServerLevel level = access.level().getServer().getLevel(position.dimension());
        return find(level, position.pos());
    }

    @Override
    public Object identityAt(ServerLevel level, BlockPos position) {
        Host host = find(level, position);
        return host == null ? null : host.identity();
    }

    private Host find(ServerLevel level, BlockPos position) {
        // A missing level or an unloaded chunk yields no machine rather than a block entity
        // lookup.
        if (level == null || !level.hasChunkAt(position)) {
            return null;
        }
        BlockEntity tile = level.getBlockEntity(position);
        if (tile == null) {
            return null;
        }
        Surface surface = SURFACES.get(tile.getClass());
        // The type and input array are both required here; the progress reference is only demanded
        // later by progress().
        if (surface.type() == null || surface.inputs() == null) {
            return null;
        }
        Object type = surface.type().readInstance(tile);
        Object inputs = surface.inputs().readInstance(tile);
        return type == null || inputs == null ? null : new Host(level, tile, type, inputs);
    }

    @Override
    public List<NativeMachineBackend.Recipe> recipes(CraftingService.NetworkAccess access,
            List<NativeMachineBackend.Machine> machines) {
        return catalog(access.level(), access.resourceSnapshot(), machines);
    }

    /**
     * Runs every host's definitions through choices and enumerate, collecting deduplicated recipes
     * and one diagnostic per definition or per evaluated combination.
     */
    private List<NativeMachineBackend.Recipe> catalog(ServerLevel level, Map<ResourceKey, Long> stock,
            List<NativeMachineBackend.Machine> machines) {
        diagnostics.clear();
        declaredDefinitions = 0;
        List<NativeMachineBackend.Recipe> result = new ArrayList<>();
        // Wraps the stock snapshot so ingredients can be resolved to concrete item keys held in
        // the network.
        NativeStockSamples indexed = new NativeStockSamples(stock);
        // Recipe ids already emitted in this run, shared across all hosts so identical profiles
        // appear once.
        Set<String> seen = new HashSet<>();
        for (NativeMachineBackend.Machine machine : machines) {
            // Machines from other backends are ignored.
            if (!(machine instanceof Host host)) {
                continue;
            }
            try {
                // Tries getRecipes with the registry access first and falls back to the
                // no-argument form when that yields null.
                Object definitions = NativeBackendReflection.optional(host.type, "getRecipes",
                        level.registryAccess());
                if (definitions == null) {
                    definitions = NativeBackendReflection.call(host.type, "getRecipes");
                }
                int index = 0;
                for (Object definition : NativeBackendReflection.list(definitions)) {
                    declaredDefinitions++;
                    // Subject is the type name plus the definition's position, for example
                    // "typeName/0", and labels every diagnostic for that definition.
                    String subject = host.typeName() + "/" + index++;
                    try {
                        List<Choices> choices = choices(host, definition, indexed);
                        if (choices.isEmpty()) {
                            throw new UnsupportedOperationException(
                                    "No declared consumed item/fluid fuel; ambient generation is a native resource source");
                        }
                        enumerate(host, subject, choices, 0, new LinkedHashMap<>(), result, seen);
                    } catch (RuntimeException unsupported) {
                        diagnostics.add(new Diagnostic(subject, "UNSUPPORTED", reason(unsupported)));
                    }
                }
            } catch (RuntimeException unsupported) {
                // Failure to obtain the definition list at all is recorded once for the host.
                diagnostics.add(new Diagnostic(host.typeName(), "PROVIDER_UNAVAILABLE", reason(unsupported)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds sample hosts from every block in the industrialforegoing namespace that creates block
     * entities, catalogs them with an empty stock, and compares the types found against the type
     * registry.
     */
    public Audit audit(ServerLevel level) {
        List<NativeMachineBackend.Machine> machines = new ArrayList<>();
        // Identity-based set, so each provider type object yields exactly one sample host even
        // when several blocks share it.
        Set<Object> types = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Diagnostic> unavailable = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("industrialforegoing")
                    || !(block instanceof EntityBlock factory)) {
                continue;
            }
            try {
                // The block entity is created at BlockPos.ZERO with the default state and is never
                // placed in the level.
                BlockEntity tile = factory.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
                if (tile == null) {
                    continue;
                }
                Surface surface = SURFACES.get(tile.getClass());
                if (surface.type() == null || surface.inputs() == null) {
                    continue;
                }
                Object type = surface.type().readInstance(tile);
                Object inputs = surface.inputs().readInstance(tile);
                if (type != null && inputs != null && types.add(type)) {
                    machines.add(new Host(level, tile, type, inputs));
                }
            } catch (RuntimeException | LinkageError failure) {
                unavailable.add(new Diagnostic(BuiltInRegistries.BLOCK.getKey(block).toString(),
                        "HOST_UNAVAILABLE", reason(failure)));
            }
        }
        // This run also refills diagnostics and declaredDefinitions, which are read below.
        List<NativeMachineBackend.Recipe> profiles = catalog(level, Map.of(), machines);
        int registered = 0;
        try {
            // 178 = GETSTATIC
            NativeBytecode.Reference registry = new NativeBytecode.Reference(178, TYPE, "TYPES",
                    "Ljava/util/List;");
            // Reads the static TYPES list through this class's loader; each entry counts as one
            // registered native type.
            for (Object type : NativeBackendReflection.list(registry.readStatic(getClass().getClassLoader()))) {
                registered++;
                // An entry with no sample host is reported; the check uses the identity set built
                // above.
                if (!types.contains(type)) {
                    unavailable.add(new Diagnostic(call(type, TYPE, "getName").toString(), "NO_REGISTERED_HOST",
                            "Native fuel provider has no discoverable registered generator buffers"));
                }
            }
        } catch (RuntimeException failure) {
            unavailable.add(
                    new Diagnostic(TYPE, "REGISTRY_UNAVAILABLE", reason(failure)));
        }
        List<Diagnostic> combined = new ArrayList<>(diagnostics);
        combined.addAll(unavailable);
        // nativeTypes is the registry count, physicalHostTypes the distinct types with hosts, and
        // catalogProfiles the recipes produced.
        return new Audit(registered, types.size(), declaredDefinitions, profiles.size(), List.copyOf(combined));
    }

    private record Choices(TitaniumRecipeEvaluator.Address address,
            List<TitaniumRecipeEvaluator.Quantity> alternatives) {
    }

    /**
     * Expands one definition into per-buffer alternative lists, mapping each declared item or
     * fluid position to a host buffer address and keeping only resources that buffer accepts.
     */
    private static List<Choices> choices(Host host, Object definition, NativeStockSamples stock) {
        List<?> itemDefinitions = NativeBackendReflection.list(NativeBackendReflection.call(definition, "getInputItems"));
        List<?> fluidDefinitions = NativeBackendReflection.list(NativeBackendReflection.call(definition, "getFluidItems"));
        List<TitaniumRecipeEvaluator.Address> items = host.addresses().values().stream()
                .filter(address -> !address.fluid()).toList();
        List<TitaniumRecipeEvaluator.Address> fluids = host.addresses().values().stream()
                .filter(TitaniumRecipeEvaluator.Address::fluid).toList();
        List<TitaniumRecipeEvaluator.Address> nativeOrder = List.copyOf(host.addresses().values());
        // Positional mapping is used when the declared count equals the host's total buffer count;
        // for example with two item slots and one tank, three item entries map by native order and
        // entry 2 must not be the tank, while one item entry maps to the first item address.
        boolean itemPositions = itemDefinitions.size() == nativeOrder.size();
        boolean fluidPositions = fluidDefinitions.size() == nativeOrder.size();
        List<Choices> result = new ArrayList<>();
        // Running product of alternatives per kept buffer, used to cap the enumeration below.
        long combinations = 1;
        for (int slot = 0; slot < itemDefinitions.size(); slot++) {
            Map<ResourceKey, Long> alternatives = new LinkedHashMap<>();
            for (Object candidate : NativeBackendReflection.list(itemDefinitions.get(slot))) {
                if (candidate instanceof Ingredient ingredient) {
                    // Display stacks become alternatives with their own count, at least 1.
                    for (ItemStack stack : stock.representations(ingredient)) {
                        ItemStack normalized = NativeRecipeSource.normalizeDisplay(stack,
                                host.level.registryAccess());
                        alternatives.put(new ItemKey(normalized), (long) Math.max(1, normalized.getCount()));
                    }
                    // Stock items matching the ingredient are added with count 1 only when no
                    // display already set a count.
                    for (ItemKey key : stock.matching(ingredient)) {
                        alternatives.putIfAbsent(key, 1L);
                    }
                }
            }
            // A position with no alternatives is dropped and does not count toward the product.
            if (alternatives.isEmpty()) {
                continue;
            }
            // In positional mode the address at that index must be an item buffer; otherwise the
            // position must fit among the item addresses.
            if (itemPositions ? nativeOrder.get(slot).fluid() : slot >= items.size()) {
                throw new UnsupportedOperationException(
                        "Native fuel display item role disagrees with actual native buffers");
            }
            TitaniumRecipeEvaluator.Address address = itemPositions ? nativeOrder.get(slot) : items.get(slot);
            // Resources the target buffer rejects are removed before counting.
            alternatives
                    .entrySet()
                    .removeIf(entry -> !TitaniumRecipeEvaluator.accepts(address, entry.getKey()));
            if (alternatives.isEmpty()) {
                continue;
            }
            // multiplyExact throws ArithmeticException on overflow, which catalog records as
            // UNSUPPORTED for this definition.
            combinations = Math.multiplyExact(combinations, alternatives.size());
            result.add(new Choices(address,
                    alternatives
                    .entrySet()
                    .stream()
                    .map(entry -> new TitaniumRecipeEvaluator.Quantity(entry.getKey(), entry.getValue()))
                    .toList()));
        }
        for (int slot = 0; slot < fluidDefinitions.size(); slot++) {
            Map<ResourceKey, Long> alternatives = new LinkedHashMap<>();
            for (Object candidate : NativeBackendReflection.list(fluidDefinitions.get(slot))) {
                // Empty fluid stacks are skipped; a repeated fluid key keeps the last amount.
                if (candidate instanceof FluidStack stack && !stack.isEmpty()) {
                    alternatives.put(new FluidKey(stack), (long) stack.getAmount());
                }
            }
            if (alternatives.isEmpty()) {
                continue;
            }
            // In positional mode the address at that index must be a tank; otherwise the position
            // must fit among the tank addresses.
            if (fluidPositions ? !nativeOrder.get(slot).fluid() : slot >= fluids.size()) {
                throw new UnsupportedOperationException(
                        "Native fuel display fluid role disagrees with actual native buffers");
            }
            TitaniumRecipeEvaluator.Address address = fluidPositions ? nativeOrder.get(slot) : fluids.get(slot);
            alternatives
                    .entrySet()
                    .removeIf(entry -> !TitaniumRecipeEvaluator.accepts(address, entry.getKey()));
            if (alternatives.isEmpty()) {
                continue;
            }
            combinations = Math.multiplyExact(combinations, alternatives.size());
            result.add(new Choices(address,
                    alternatives
                    .entrySet()
                    .stream()
                    .map(entry -> new TitaniumRecipeEvaluator.Quantity(entry.getKey(), entry.getValue()))
                    .toList()));
        }
        // For example three buffers with 20 alternatives each give 8000 and pass, while a fourth
        // buffer with 2 more gives 16000 and rejects the whole definition.
        if (combinations > 8192) {
            throw new UnsupportedOperationException("Native fuel candidate product exceeds8192");
        }
        return List.copyOf(result);
    }

    /**
     * Depth-first cartesian product over the choices: each level puts one alternative into seed
     * and recurses, and at full depth the seed is evaluated; choices [A:{a1,a2}], [B:{b1}]
     * evaluate {A=a1,B=b1} then {A=a2,B=b1}.
     */
    private void enumerate(Host host, String subject, List<Choices> choices, int index,
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> seed,
            List<NativeMachineBackend.Recipe> recipes, Set<String> seen) {
        if (index < choices.size()) {
            Choices input = choices.get(index);
            for (TitaniumRecipeEvaluator.Quantity alternative : input.alternatives()) {
                seed.put(input.address(), alternative);
                enumerate(host, subject, choices, index + 1, seed, recipes, seen);
            }
            // Removing this level's entry leaves seed as the caller passed it.
            seed.remove(input.address());
            return;
        }
        // Phase tracks the current step so a failure's diagnostic names where it happened.
        String phase = "native fuel preview";
        try {
            TitaniumRecipeEvaluator.Fuel fuel = new TitaniumRecipeEvaluator(host.tile, seed).fuel(host.type, host.inputs);
            // A null fuel, zero burn time or zero power per tick means this combination does not
            // burn.
            if (fuel == null || fuel.ticks() < 1 || fuel.powerPerTick() < 1) {
                throw new UnsupportedOperationException("Native generator rejects this exact fuel identity");
            }
            phase = "native buffer roles";
            Map<Role, TitaniumRecipeEvaluator.Quantity> consumed = roles(fuel.resources().consumed());
            Map<Role, TitaniumRecipeEvaluator.Quantity> remainders = roles(fuel.resources().produced());
            if (consumed.isEmpty()) {
                throw new UnsupportedOperationException("Native generation has no consumed inventory fuel");
            }
            // Re-evaluates with only the resources the first run consumed, rejecting fuels whose
            // result depends on other seeded items.
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> exact = new LinkedHashMap<>();
            fuel.resources().consumed().forEach(exact::put);
            phase = "minimal native fuel preview";
            TitaniumRecipeEvaluator.Fuel checked = new TitaniumRecipeEvaluator(host.tile, exact)
                    .fuel(host.type, host.inputs);
            // Burn time, power and both resource maps must match exactly for the combination to be
            // catalogued.
            if (checked == null || checked.ticks() != fuel.ticks()
                    || checked.powerPerTick() != fuel.powerPerTick()
                    || !checked.resources().consumed().equals(fuel.resources().consumed())
                    || !checked.resources().produced().equals(fuel.resources().produced())) {
                throw new UnsupportedOperationException(
                        "Native fuel depends on additional retained setup or variable batch contents");
            }
            Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
            // Total FE is ticks times power per tick, for example 200 ticks at 40 per tick gives
            // 8000; remainders are summed into the same map with overflow checks.
            outputs.put(ResourceKinds.FE, Math.multiplyExact((long) fuel.ticks(), fuel.powerPerTick()));
            fuel.resources().produced().values().forEach(value -> outputs.merge(value.key(), value.count(),
                    Math::addExact));
            // Each consumed resource becomes a single-key ingredient with its consumed count.
            List<CraftRecipe.Ingredient<ResourceKey>> inputs = consumed.values().stream()
                    .map(value -> new CraftRecipe.Ingredient<ResourceKey>(List.of(value.key()), value.count())).toList();
            phase = "native machine state";
            Object state = host.catalogState();
            List<Object> signatures = consumed.entrySet().stream()
                    .<Object>map(
                            entry -> Map
                            .of("role", entry.getKey().toString(), "resource",
                                    entry.getValue().key(), "count", entry.getValue().count()))
                    .toList();
            // The fingerprint covers machine state, consumed signatures, outputs and burn time, so
            // combinations with identical results share an id.
            String fingerprint = NativeMachineAdapter.profile(host.level, Map.of("state",
                    state, "inputs", signatures, "outputs", outputs, "ticks", fuel.ticks()));
            String id = "industrialforegoing:generator/" + host.typeName() + "/" + fingerprint;
            if (seen.add(id)) {
                // The second duration is four times the burn time with a floor of 7200, so 200
                // ticks gives 7200 and 3000 ticks gives 12000.
                recipes.add(new NativeMachineBackend.Recipe(id, host.typeName() + "/" + fingerprint, inputs, outputs, outputs,
                        fuel.ticks(), Math.max(7200, fuel.ticks() * 4),
                        new Binding(host.typeName(), consumed, remainders, fuel.ticks(), fuel.powerPerTick(), state),
                        false));
            }
            // CATALOGUED is recorded even when the id was already emitted earlier in this run.
            diagnostics.add(new Diagnostic(subject, "CATALOGUED", id));
        } catch (RuntimeException unsupported) {
            diagnostics.add(new Diagnostic(subject, "UNSUPPORTED", phase + ": " + reason(unsupported)));
        }
    }

    /**
     * Rekeys evaluator addresses by Role and orders entries by the Role's string form, so the
     * result's order does not depend on the evaluator's map order.
     */
    private static Map<Role, TitaniumRecipeEvaluator.Quantity> roles(
            Map<TitaniumRecipeEvaluator.Address, TitaniumRecipeEvaluator.Quantity> values) {
        Map<Role, TitaniumRecipeEvaluator.Quantity> result = new LinkedHashMap<>();
        values.entrySet().stream().sorted(Comparator.comparing(entry -> role(entry.getKey()).toString()))
                .forEach(entry -> result.put(role(entry.getKey()), entry.getValue()));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Fluid addresses take their name from the tank component, item addresses from the inventory
     * component.
     */
    private static Role role(TitaniumRecipeEvaluator.Address address) {
        return new Role(call(address.owner(),
                address.fluid() ? TANK : INVENTORY, "getName").toString(), address.slot(),
                address.fluid());
    }

    /**
     * Live or sample generator bound to one block entity, its provider type object and its input
     * buffer array.
     */
    private final class Host implements NativeMachineBackend.Machine {
        final ServerLevel level;

        final BlockEntity tile;

        final Object type;

        final Object inputs;

        /**
         * Latches true once the progress bar is seen above zero, so completion needs a start
         * before an idle reading.
         */
        boolean observedRunning;

        Host(ServerLevel level, BlockEntity tile, Object type, Object inputs) {
            this.level = level;
            this.tile = tile;
            this.type = type;
            this.inputs = inputs;
        }

        String typeName() {
            return call(type, TYPE, "getName").toString();
        }

        @Override
        public Object identity() {
            return tile;
        }

        @Override
        public Object instance() {
            return tile;
        }

        @Override
        public boolean valid() {
            // Valid only while the tile is not removed, its chunk is loaded, and the level still
            // holds this very object at its position.
            return !tile.isRemoved() && level.hasChunkAt(tile.getBlockPos())
                    && level.getBlockEntity(tile.getBlockPos()) == tile;
        }

        @Override
        public boolean accepts(NativeMachineBackend.Recipe recipe) {
            // A recipe fits only if its binding came from the same type name and the same catalog
            // state, including energy capacity.
            return recipe
                    .nativeRecipe() instanceof Binding binding
                            && typeName().equals(binding.type()) && catalogState().equals(binding.state());
        }

        @Override
        public boolean ready(NativeMachineBackend.Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            // The generator is ready only while its progress bar reads zero; the selection is not
            // consulted.
            Object bar = progress();
            return ((Number) call(bar, PROGRESS, "getProgress")).intValue() == 0;
        }

        @Override
        public Object catalogState() {
            // Class name, type name and max energy capacity; a capacity change alters the
            // fingerprint and stops accepts from matching older recipes.
            return List.of(type.getClass().getName(), typeName(),
                    ((Number) NativeBackendReflection.call(energy(), "getMaxEnergyStored"))
                            .longValue());
        }

        @Override
        public boolean requiresNativeCompletion(NativeMachineBackend.Recipe recipe) {
            return true;
        }

        @Override
        public boolean completed(NativeMachineBackend.Recipe recipe, int polls,
                Map<ResourceKey, Long> produced) {
            // For example polls reading 0, 37, 120, 0 report completion only at the fourth, after
            // progress has been seen rising and returning to zero.
            Object bar = progress();
            int progress = ((Number) call(bar, PROGRESS, "getProgress")).intValue();
            observedRunning |= progress > 0;
            return observedRunning && progress == 0 && polls > 0;
        }

        @Override
        public List<GlobalPos> claimedPositions() {
            return List.of(GlobalPos.of(level.dimension(), tile.getBlockPos()));
        }

        /**
         * Throws when the class has no progress bar field or the field is still null.
         */
        Object progress() {
            NativeBytecode.Reference reference = SURFACES.get(tile.getClass()).progress();
            if (reference == null) {
                throw new IllegalStateException("Native generator progress component unavailable");
            }
            Object component = reference.readInstance(tile);
            if (component == null) {
                throw new IllegalStateException("Native generator progress component is uninitialized");
            }
            return component;
        }

        Object energy() {
            return call(tile, "com.hrznstudio.titanium.block.tile.PoweredTile", "getEnergyStorage");
        }

        /**
         * Walks the input array in order: each item handler contributes one address per slot, and
         * any other element is treated as a single tank at slot 0; a repeated Role replaces the
         * earlier entry.
         */
        Map<Role, TitaniumRecipeEvaluator.Address> addresses() {
            Map<Role, TitaniumRecipeEvaluator.Address> result = new LinkedHashMap<>();
            for (int index = 0; index < Array.getLength(inputs); index++) {
                Object input = Array.get(inputs, index);
                if (input instanceof IItemHandler inventory) {
                    for (int slot = 0; slot < inventory.getSlots(); slot++) {
                        TitaniumRecipeEvaluator.Address address = new TitaniumRecipeEvaluator.Address(input, slot,
                                false);
                        result.put(role(address), address);
                    }
                } else {
                    TitaniumRecipeEvaluator.Address address = new TitaniumRecipeEvaluator.Address(input, 0, true);
                    result.put(role(address), address);
                }
            }
            return result;
        }

        @Override
        public List<NativeMachineBackend.Port> ports(NativeMachineBackend.Recipe recipe) {
            // Builds one port per role in the recipe's binding, inputs first then remainder-only
            // roles, plus an energy port.
            Binding binding = (Binding) recipe.nativeRecipe();
            Map<Role, TitaniumRecipeEvaluator.Address> addresses = addresses();
            List<NativeMachineBackend.Port> result = new ArrayList<>();
            Set<Role> roles = new LinkedHashSet<>(binding.inputs().keySet());
            roles.addAll(binding.remainders().keySet());
            for (Role role : roles) {
                TitaniumRecipeEvaluator.Address address = addresses.get(role);
                if (address == null) {
                    // A role stored at catalog time with no matching buffer now fails the whole
                    // call.
                    throw new IllegalStateException("Native generator role disappeared: " + role);
                }
                TitaniumRecipeEvaluator.Quantity required = binding.inputs().get(role);
                boolean input = required != null;
                boolean output = binding.remainders().containsKey(role);
                NativeMachineBackend.Port delegate = port(address, input, output);
                // Inserts pass through only for the required key up to the required count; with 4
                // coal required, inserting 4 coal is forwarded while 5 coal or any other item
                // returns 0.
                result.add(NativeMachinePorts.callbacks(delegate.identity(), input, output, delegate::snapshot,
                        (key, count, simulate) -> required != null && required.key().equals(key)
                        && count <= required.count() ? delegate.insert(key, count, simulate) : 0,
                        delegate::extract));
            }
            result.add(NativeMachinePorts.streaming(NativeMachinePorts.energy(energy(), false, true)));
            return List.copyOf(result);
        }
    }

    /**
     * Adapts one buffer address to a port; item inserts are first checked with the inventory's
     * isItemValid for that slot.
     */
    private static NativeMachineBackend.Port port(TitaniumRecipeEvaluator.Address address, boolean input, boolean output) {
        if (!address.fluid()) {
            IItemHandler inventory = (IItemHandler) address.owner();
            NativeMachineBackend.Port delegate = NativeMachinePorts.itemSlot(inventory, address.slot(), input, output);
            return NativeMachinePorts.callbacks(delegate.identity(), input, output, delegate::snapshot,
                    (key, amount, simulate) -> key instanceof ItemKey item
                    && inventory.isItemValid(address.slot(), item.sample())
                    ? delegate.insert(key, amount, simulate) : 0,
                    delegate::extract);
        }
        // Tanks are driven through reflective calls on the tank component, with amounts clamped to
        // the int range.
        Object tank = address.owner();
        return NativeMachinePorts.callbacks(NativeMachinePorts.identity(tank, 0, "fluid"), input, output,
                () -> {
                    // The snapshot holds the tank's current fluid and amount, or is empty when the
                    // tank is empty.
                    FluidStack stack = (FluidStack) call(tank, TANK, "getFluid");
                    return stack.isEmpty() ? Map.<ResourceKey, Long>of()
                            : Map.of(new FluidKey(stack), Long.valueOf(stack.getAmount()));
                },
                (key, amount, simulate) -> key instanceof FluidKey fluid
                ? ((Number) IndustrialForegoingBackend.call(tank, TANK, "fill",
                new Class<?>[]{ FluidStack.class, IFluidHandler.FluidAction.class }, fluid.sample()
                .copyWithAmount((int) Math.min(Integer.MAX_VALUE, amount)),
                simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE)).longValue() : 0,
                (key, amount, simulate) -> {
                    if (key instanceof FluidKey fluid) {
                        // Drains through drainForced with the requested fluid and clamped amount,
                        // in simulate or execute mode.
                        FluidStack actual = (FluidStack) IndustrialForegoingBackend.call(tank, TANK, "drainForced",
                                new Class<?>[]{ FluidStack.class, IFluidHandler.FluidAction.class },
                                fluid.sample().copyWithAmount((int) Math.min(Integer.MAX_VALUE, amount)),
                                simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
                        // A different fluid or a larger amount than requested fails: on execution
                        // the drained fluid is reported in ExtractedResources, on simulation an
                        // IllegalStateException is thrown.
                        if (!actual.isEmpty() && (!new FluidKey(actual).equals(key) || actual.getAmount() > amount)) {
                            if (!simulate) {
                                throw new NativeMachinePorts.ExtractedResources(
                                        "Native generator extracted a different fluid",
                                        Map.of(new FluidKey(actual), Long.valueOf(actual.getAmount())));
                            } else {
                                throw new IllegalStateException("Native generator fluid extraction simulation mismatch");
                            }
                        }
                        return actual.getAmount();
                    }
                    // Non-fluid keys extract nothing from a tank.
                    return 0;
                });
    }

    /**
     * True when the class, any interface it implements, or any superclass has the given binary
     * name, checked recursively.
     */
    private static boolean contract(Class<?> type, String name) {
        if (type == null) {
            return false;
        }
        if (type.getName().equals(name)) {
            return true;
        }
        for (Class<?> api : type.getInterfaces()) {
            if (contract(api, name)) {
                return true;
            }
        }
        return contract(type.getSuperclass(), name);
    }

    private static Object call(Object target, String owner, String method) {
        return IndustrialForegoingBackend.call(target, owner, method);
    }

    /**
     * Uses the message cut to 800 characters, or the exception's class name when there is no
     * message.
     */
    private static String reason(Throwable failure) {
        String text = failure.getMessage();
        return text == null ? failure.getClass().getName() : text.length() > 800 ? text.substring(0, 800) : text;
    }
}
