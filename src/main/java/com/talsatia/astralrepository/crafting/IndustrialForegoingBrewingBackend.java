/*
 * Finds block entities of one processing-tile family whose bytecode refers to brewing recipes,
 * reads from their `canIncrease` method the water amount they keep in their tank, and offers them
 * as crafting machines. `recipes` walks, breadth first, chains of native brewing entries for each
 * machine, starting from a water bottle. Each reachable, wanted potion becomes recipes for one to
 * three bottles, with one item per reagent step. `Host` finds the tile's fields and inventories by
 * field descriptor and slot shape, and snapshots the tile's configuration. That snapshot is stored
 * in every recipe's `Binding`, so `accepts` and `valid` turn a recipe down once the lock, filter
 * or water level changes. Per-class inspection results are cached in a `ClassValue`, and the
 * diagnostics of the latest `recipes` call are kept per instance.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class IndustrialForegoingBrewingBackend implements NativeMachineBackend {
    /**
     * Binary class names are compared with `Class.getName()` and turned into field descriptors by
     * replacing '.' with '/', so they stay as strings and are never loaded as types here.
     */
    private static final String PROCESSING = "com.buuz135.industrial.block.tile.IndustrialProcessingTile";
    private static final String ACTIVE =
            "com.hrznstudio.titanium.block.tile.ActiveTile";
    private static final String BUNDLE =
            "com.hrznstudio.titanium.component.bundle.LockableInventoryBundle";
    private static final String PROGRESS =
            "com.hrznstudio.titanium.component.progress.ProgressBarComponent";

    /**
     * Result of inspecting one block-entity class: whether it brews, the bytecode shape of each
     * class from the concrete type up to but not including the processing base, and the retained
     * water amount, which is 0 when no pattern was found.
     */
    private record Surface(
            boolean brewing,
            List<NativeBytecode.Shape> shapes,
            int retainedWater
    ) {
    }

    /**
     * Stored as each `Recipe`'s native recipe. `host` and `configuration` are checked in
     * `Host.accepts`; `reagents` sets the slot checks in `ready` and the ports opened in `ports`.
     */
    private record Binding(
            String host,
            Object configuration,
            List<ItemKey> reagents,
            ItemKey output,
            int batch
    ) {
    }

    /**
     * The statuses made here are `UNSUPPORTED_NATIVE_GUARD`, `UNSUPPORTED_PATH_BOUND` and
     * `NATIVE_BREWING_PREFIX`, each with the tile class name as subject.
     */
    public record Diagnostic(String subject, String status, String reason) {
    }

    /**
     * Cleared at the start of each `recipes` call, so it only ever holds the latest scan.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Computes a `Surface` once per class and caches it. `matches`, `at` and the `Host`
     * constructor then share one bytecode inspection instead of reading it on every lookup.
     */
    private static final ClassValue<Surface> SURFACES = new ClassValue<>() {
        @Override
        protected Surface computeValue(Class<?> type) {
            // A class that fails the contract check against the processing base gets an empty,
            // non-brewing surface, so it is never offered as a machine.
            if (!NativeBackendReflection.contract(type, PROCESSING)) {
                return new Surface(false, List.of(), 0);
            }
            List<NativeBytecode.Shape> shapes = new ArrayList<>();
            // Walks from the concrete class through its superclasses and stops at the processing
            // base, so only subclass code and fields are collected.
            for (Class<?> current = type; current != null && !current.getName().equals(PROCESSING); current = current.getSuperclass()) {
                shapes.add(NativeBytecode.inspect(current));
            }
            // 178 = getstatic
            boolean nativeBrewing = shapes.stream()
                    .flatMap(shape -> shape.references().stream())
                    .anyMatch(reference -> reference.owner().equals(BrewingRecipe.class.getName())
                            || reference.opcode() == 178
                            && reference.owner().equals(RecipeType.class.getName())
                            && reference.readStatic(type.getClassLoader()) == RecipeType.BREWING
                            || reference.owner().equals("net.minecraftforge.common.brewing.BrewingRecipeRegistry"));
            // Stays 0 unless some `canIncrease` holds the pattern. Shapes run from subclass to
            // superclass and a later match overwrites an earlier one, so with several matches the
            // highest class in the chain wins.
            int retained = 0;
            for (NativeBytecode.Shape shape : shapes) {
                for (NativeBytecode.Method method : shape.methods()) {
                    // Every method named `canIncrease` is scanned, whatever its signature.
                    if (!method.name().equals("canIncrease")) {
                        continue;
                    }
                    List<NativeBytecode.Instruction> code = method.instructions();
                    // Looks for "getFluidAmount() != <constant>" (160 = if_icmpne) to learn the retained water amount
                    for (int index = 0; index + 2 < code.size(); index++) {
                        NativeBytecode.Reference reference = code.get(index).reference();
                        // Example: an invoke of `getFluidAmount`, then a push of 250, then
                        // `if_icmpne` sets `retained` to 250. The `index + 2` bound keeps the two
                        // lookahead reads inside the list, and `quantity > 0` ignores zero or
                        // negative constants.
                        if (reference != null && reference.name().equals("getFluidAmount")
                                && code.get(index + 1).constant() instanceof Integer quantity
                                && quantity > 0
                                && code.get(index + 2).opcode() == 160) {
                            retained = quantity;
                        }
                    }
                }
            }
            // The shapes list is made immutable because one `Surface` is shared by every `Host` of
            // that class.
            return new Surface(nativeBrewing, List.copyOf(shapes), retained);
        }
    };

    @Override
    public String id() {
        return "industrialforegoing_brewing";
    }

    @Override
    public boolean usesRequestedOutputs() {
        // Requested outputs matter to this backend: in `recipes` they narrow which potions get
        // recipes.
        return true;
    }

    static boolean matches(Class<?> type) {
        // Only the brewing flag is checked. A matched class with no retained-water pattern is
        // still accepted here and is reported as `UNSUPPORTED_NATIVE_GUARD` by `recipes`.
        return SURFACES.get(type).brewing();
    }

    public List<Diagnostic> diagnostics() {
        // Returns a copy, so callers never see the list being cleared by a later scan.
        return List.copyOf(diagnostics);
    }

    @Override
    public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        // The level is looked up by the position's dimension. If the server has no such level, the
        // null result is handled by `at`.
        return at(access.level().getServer().getLevel(position.dimension()), position.pos());
    }

    @Override
    public Object identityAt(ServerLevel level, BlockPos position) {
        Host host = at(level, position);
        return host == null ? null : host.identity();
    }

    private Host at(ServerLevel level, BlockPos position) {
        // Positions in chunks that are not loaded give no machine, and `at` never loads them.
        if (level == null || !level.hasChunkAt(position)) {
            return null;
        }
        BlockEntity tile = level.getBlockEntity(position);
        if (tile == null || !SURFACES.get(tile.getClass()).brewing()) {
            return null;
        }
        // The constructor throws `IllegalStateException` when a role is missing or ambiguous.
        // Reflection failures also surface as runtime exceptions. All of these become null, so
        // such a tile is simply not a machine.
        try {
            return new Host(level, tile);
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    @Override
    public List<Recipe> recipes(
            CraftingService.NetworkAccess access,
            List<Machine> machines
    ) {
        // With an empty request list, the wanted potions come only from the network's exposed
        // products.
        return recipes(access, machines, List.of());
    }

    @Override
    public List<Recipe> recipes(
            CraftingService.NetworkAccess access,
            List<Machine> machines,
            List<ResourceKey> requested
    ) {
        diagnostics.clear();
        List<Recipe> result = new ArrayList<>();
        // With no machines the method returns at once; since the list was just cleared, no
        // diagnostics are left.
        if (machines.isEmpty()) {
            return List.of();
        }
        // Only item keys in the network snapshot are sampled. Other resource kinds are dropped
        // before the native brewing entries are looked up.
        List<ItemStack> stock = access.resourceSnapshot().keySet().stream()
                .filter(ItemKey.class::isInstance)
                .map(ItemKey.class::cast)
                .map(ItemKey::sample)
                .toList();
        List<BrewingRecipes.Entry> nativeRecipes = BrewingRecipes.entries(access.level(), stock);
        // Index from input potion to its brewing entries; it gives the successors of each node in
        // the breadth-first walk.
        Map<ItemKey, List<BrewingRecipes.Entry>> next = new HashMap<>();
        for (BrewingRecipes.Entry entry : nativeRecipes) {
            next.computeIfAbsent(new ItemKey(entry.input()), ignored -> new ArrayList<>()).add(entry);
        }
        // A linked set drops duplicate requests and keeps them in the order they were added.
        Set<ItemKey> desired = new LinkedHashSet<>();
        for (ResourceKey key : requested) {
            if (key instanceof ItemKey item) {
                desired.add(item);
            }
        }
        for (ItemStack sample : access.exposedProducts()) {
            if (!sample.isEmpty()) {
                desired.add(new ItemKey(sample));
            }
        }
        Set<ItemKey> reachableOutputs = new HashSet<>();
        for (BrewingRecipes.Entry entry : nativeRecipes) {
            reachableOutputs.add(new ItemKey(entry.output()));
        }
        // The water bottle is added because it is the walk's starting path, with zero reagents.
        reachableOutputs.add(new ItemKey(PotionContents.createItemStack(
                Items.POTION,
                Potions.WATER)));
        // Drops wanted items that no brewing entry can make. If nothing is left, `desired` is
        // empty, and the check on path potions below then lets every path through.
        desired.retainAll(reachableOutputs);
        // Recipe ids are deduplicated across all machines. Two tiles of the same class and
        // configuration make the same fingerprints, so only the first adds recipes.
        Set<String> seen = new HashSet<>();

        for (Machine machine : machines) {
            if (!(machine instanceof Host host)) {
                continue;
            }
            // A retained amount below 1 means no `canIncrease` pattern was found. `valid` would
            // have nothing to compare against, so the machine is skipped.
            if (host.surface.retainedWater() < 1) {
                diagnostics.add(new Diagnostic(host.tile.getClass().getName(), "UNSUPPORTED_NATIVE_GUARD",
                        "Native retained-water equality contract is unavailable"));
                continue;
            }
            // Each `Path` holds the current potion, its reagents in slot order, and the potions it
            // has already passed through.
            Deque<Path> pending = new ArrayDeque<>();
            pending.add(new Path(new ItemKey(PotionContents.createItemStack(Items.POTION, Potions.WATER)), List.of(), Set.of()));
            int explored = 0;
            while (!pending.isEmpty()) {
                // `explored` counts dequeued paths, and the one that trips the bound is counted
                // too. When the bound trips, the summary diagnostic reports 8193 while 8192 paths
                // were handled.
                if (++explored > 8192) {
                    diagnostics.add(new Diagnostic(host.tile.getClass().getName(), "UNSUPPORTED_PATH_BOUND",
                            "Native configured brewing paths exceed8192"));
                    break;
                }
                Path path = pending.removeFirst();
                // A path is turned into recipes when nothing specific is wanted or when its potion
                // is wanted; either way it is still extended below.
                if (desired.isEmpty() || desired.contains(path.potion())) {
                    // The constructor requires an output handler with at least three slots, so the
                    // batch always runs from 1 to 3.
                    for (int batch = 1; batch <= Math.min(3, host.output.getSlots()); batch++) {
                        List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
                        // The bottle count grows with the batch, but each reagent stays at one per
                        // recipe.
                        inputs.add(new CraftRecipe.Ingredient<>(
                                List.of(new ItemKey(new ItemStack(Items.GLASS_BOTTLE))),
                                batch));
                        for (ItemKey reagent : path.reagents()) {
                            inputs.add(new CraftRecipe.Ingredient<>(List.of(reagent), 1L));
                        }
                        Object configuration = host.catalogState();
                        Map<ResourceKey, Long> outputs = Map.of(path.potion(), (long) batch);
                        // The fingerprint covers class, configuration, reagents, output and batch.
                        // Identical tiles therefore get identical ids, and `seen` keeps one copy.
                        String fingerprint = NativeMachineAdapter.profile(host.level, Map.of(
                                "class", host.tile.getClass().getName(),
                                "configuration", configuration,
                                "reagents", path.reagents(),
                                "output", path.potion(),
                                "batch", batch));
                        String id = "industrialforegoing:brewing/" + fingerprint;
                        if (seen.add(id)) {
                            // Example: a maximum progress of 100 with two reagents gives 100 × 3 =
                            // 300 ticks. The next argument is then max(7200, 2400) = 7200.
                            // `multiplyExact` throws if the product overflows an int.
                            int duration = Math.multiplyExact(
                                    Math.max(1, ((Number) NativeBackendReflection.call(host.tile, "getMaxProgress")).intValue()),
                                    path.reagents().size() + 1);
                            result.add(new Recipe(
                                    id,
                                    "native_brewing/" + fingerprint,
                                    inputs,
                                    outputs,
                                    outputs,
                                    duration,
                                    Math.max(7200, duration * 8),
                                    new Binding(host.tile.getClass().getName(), configuration,
                                            path.reagents(), path.potion(), batch),
                                    false));
                        }
                    }
                }
                // A path stops growing once it has used every reagent slot. For example, with four
                // slots a chain holds at most four brewing steps.
                if (path.reagents().size() >= host.reagents.getSlots()) {
                    continue;
                }
                for (BrewingRecipes.Entry entry : next.getOrDefault(path.potion(), List.of())) {
                    ItemKey output = new ItemKey(entry.output());
                    // Skips steps that would revisit a potion, steps that loop back to the same
                    // potion, and reagents that the next slot (its index is the current reagent
                    // count) will not take.
                    if (path.visited().contains(output) || output.equals(path.potion()) || !host.reagents.isItemValid(path.reagents().size(), entry.reagent())) {
                        continue;
                    }
                    List<ItemKey> reagents = new ArrayList<>(path.reagents());
                    reagents.add(new ItemKey(entry.reagent()));
                    Set<ItemKey> visited = new HashSet<>(path.visited());
                    visited.add(path.potion());
                    // Each successor gets its own immutable copies, so sibling paths never share
                    // lists or sets.
                    pending.addLast(new Path(output, List.copyOf(reagents), Set.copyOf(visited)));
                }
            }
            // One summary per machine whose walk ran, giving how many paths were dequeued.
            diagnostics.add(new Diagnostic(host.tile.getClass().getName(), "NATIVE_BREWING_PREFIX",
                    explored + " pure native paths; real water setup, fuel and buffered intermediates remain native"));
        }
        return List.copyOf(result);
    }

    private record Path(ItemKey potion, List<ItemKey> reagents, Set<ItemKey> visited) {
    }

    /**
     * Machine view of one tile. All roles are found eagerly in the constructor, so a constructed
     * `Host` always has every handler set.
     */
    private final class Host implements Machine {
        final ServerLevel level;
        final BlockEntity tile;
        final Surface surface;
        /**
         * `bundle` holds the reagent inventory, `water` is the tank whose amount `valid` checks,
         * and `blaze` is the progress component read as the fuel gauge in `supplemental`.
         */
        final Object bundle;
        final Object water;
        final Object blaze;
        final IItemHandler reagents;
        final IItemHandler bottles;
        final IItemHandler fuel;
        final IItemHandler output;
        /**
         * Configuration snapshot taken at construction; `valid` compares it with a fresh snapshot.
         */
        final Object configuration;

        Host(ServerLevel level, BlockEntity tile) {
            this.level = level;
            this.tile = tile;
            surface = SURFACES.get(tile.getClass());
            Object foundBundle = null;
            Object foundWater = null;
            Object foundBlaze = null;
            // Only instance fields whose descriptors match a role are read. A second tank or
            // progress field throws, while a second bundle field just replaces the first.
            for (NativeBytecode.Shape shape : surface.shapes()) {
                for (NativeBytecode.Field field : shape.fields()) {
                    // Only instance fields are read.
                    if ((field.access() & Modifier.STATIC) != 0) {
                        continue;
                    }
                    if (field.descriptor().equals("L" + BUNDLE.replace('.', '/') + ";")) {
                        foundBundle = read(tile, shape, field);
                    }
                    // Matches on the simple class name at the end of the descriptor, so a tank
                    // component from any package qualifies.
                    if (field.descriptor().endsWith("/SidedFluidTankComponent;")) {
                        if (foundWater != null) {
                            throw new IllegalStateException("Ambiguous native brewing setup tanks");
                        }
                        foundWater = read(tile, shape, field);
                    }
                    if (field.descriptor().equals("L" + PROGRESS.replace('.', '/') + ";")) {
                        if (foundBlaze != null) {
                            throw new IllegalStateException("Ambiguous native brewing fuel pool");
                        }
                        foundBlaze = read(tile, shape, field);
                    }
                }
            }
            if (foundBundle == null || foundWater == null || foundBlaze == null) {
                throw new IllegalStateException("Native multi-stage brewing roles unavailable");
            }
            bundle = foundBundle;
            water = foundWater;
            blaze = foundBlaze;
            // The bundle's inventory supplies the reagent slots, and its identity is used below to
            // keep it out of the other roles.
            reagents = (IItemHandler) NativeBackendReflection.call(bundle, "getInventory");
            IItemHandler bottleRole = null;
            IItemHandler fuelRole = null;
            IItemHandler outputRole = null;
            Object augment = NativeBackendReflection.call(tile, "getAugmentInventory");
            Object inventories = NativeBackendReflection.call(tile, "getMultiInventoryComponent");
            for (Object component : NativeBackendReflection.list(
                    NativeBackendReflection.call(inventories, "getInventoryHandlers"))) {
                // The reagent and augment handlers are excluded by identity, so they can never be
                // taken for bottle, fuel or output.
                if (!(component instanceof IItemHandler handler)
                        || component == reagents
                        || component == augment) {
                    continue;
                }
                // The order of checks matters. A one-slot handler that takes bottles becomes the
                // bottle input before the blaze test is tried. A handler with three or more slots
                // counts as output only if it refuses bottles. Handlers that fit none of these are
                // ignored.
                if (handler.getSlots() == 1
                        && handler.isItemValid(0, new ItemStack(Items.GLASS_BOTTLE))) {
                    if (bottleRole != null) {
                        throw new IllegalStateException("Ambiguous native bottle input");
                    }
                    bottleRole = handler;
                } else if (handler.getSlots() == 1
                        && handler.isItemValid(0, new ItemStack(Items.BLAZE_POWDER))) {
                    if (fuelRole != null) {
                        throw new IllegalStateException("Ambiguous native fuel input");
                    }
                    fuelRole = handler;
                } else if (handler.getSlots() >= 3
                        && !handler.isItemValid(0, new ItemStack(Items.GLASS_BOTTLE))) {
                    if (outputRole != null) {
                        throw new IllegalStateException("Ambiguous native brewing output");
                    }
                    outputRole = handler;
                }
            }
            // Every role must be found, and the reagent inventory must have between 1 and 16
            // slots.
            if (bottleRole == null || fuelRole == null || outputRole == null
                    || reagents.getSlots() < 1 || reagents.getSlots() > 16) {
                throw new IllegalStateException("Native brewing buffer shape unavailable");
            }
            bottles = bottleRole;
            fuel = fuelRole;
            output = outputRole;
            // Runs last because `configuration()` reads `bundle` and `reagents`, which are only
            // set above.
            configuration = configuration();
        }

        @Override
        public Object identity() {
            // Identity is the tile object itself, so a replaced block entity at the same position
            // counts as a different machine.
            return tile;
        }

        @Override
        public Object instance() {
            return tile;
        }

        @Override
        public boolean valid() {
            // Valid only while the chunk is loaded and the same tile object is still in place. The
            // configuration must be unchanged, and the tank must hold exactly the retained amount;
            // any other level fails the check.
            return level.hasChunkAt(tile.getBlockPos()) && !tile.isRemoved()
                    && level.getBlockEntity(tile.getBlockPos()) == tile
                    && configuration.equals(configuration())
                    && ((Number) NativeBackendReflection.call(water, "getFluidAmount")).intValue() == surface.retainedWater();
        }

        /**
         * Holds the class name, retained water, reagent slot count, lock flag and each filter
         * entry, with empty stacks as "empty" and non-stack entries skipped. `List.copyOf` gives
         * equality by content for the comparisons in `valid` and `accepts`.
         */
        private Object configuration() {
            List<Object> state = new ArrayList<>();
            state.add(tile.getClass().getName());
            state.add(surface.retainedWater());
            state.add(reagents.getSlots());
            state.add(Boolean.TRUE.equals(NativeBackendReflection.call(bundle, "isLocked")));
            for (Object sample : NativeBackendReflection.list(
                    NativeBackendReflection.call(bundle, "getFilter"))) {
                if (sample instanceof ItemStack stack) {
                    state.add(stack.isEmpty() ? "empty" : new ItemKey(stack));
                }
            }
            return List.copyOf(state);
        }

        @Override
        public Object catalogState() {
            // Computed fresh on each call, so it reflects the tile's current filter and lock.
            return configuration();
        }

        @Override
        public boolean accepts(Recipe recipe) {
            // A recipe fits only when it came from this backend for the same tile class and the
            // same current configuration.
            return recipe.nativeRecipe() instanceof Binding binding
                    && binding.host().equals(tile.getClass().getName())
                    && binding.configuration().equals(configuration());
        }

        @Override
        public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            Binding binding = (Binding) recipe.nativeRecipe();
            for (int slot = 0; slot < output.getSlots(); slot++) {
                if (!output.getStackInSlot(slot).isEmpty()) {
                    return false;
                }
            }
            for (int slot = 0; slot < reagents.getSlots(); slot++) {
                if (!reagents.getStackInSlot(slot).isEmpty()) {
                    return false;
                }
            }
            for (int slot = 0; slot < binding.reagents().size(); slot++) {
                if (!reagents.isItemValid(slot, binding.reagents().get(slot).sample())) {
                    return false;
                }
            }
            return bottles.getStackInSlot(0).isEmpty();
        }

        @Override
        public List<Port> ports(Recipe recipe) {
            Binding binding = (Binding) recipe.nativeRecipe();
            List<Port> result = new ArrayList<>();
            // Port order is the bottle slot, then reagent slots in the binding's reagent order,
            // then every output slot as extract-only.
            result.add(port(bottles, 0, true, false));
            for (int slot = 0; slot < binding.reagents().size(); slot++) {
                result.add(port(reagents, slot, true, false));
            }
            for (int slot = 0; slot < output.getSlots(); slot++) {
                result.add(port(output, slot, false, true));
            }
            return List.copyOf(result);
        }

        @Override
        public List<Supplemental> supplemental(
                CraftingService.NetworkAccess access,
                Recipe recipe,
                List<CraftPlan.Selection<ResourceKey>> selected
        ) {
            Binding binding = (Binding) recipe.nativeRecipe();
            // Fuel is offered only for recipes with reagents, when the fuel gauge is at 0 and the
            // fuel slot is empty. A water-only recipe or a tile that still has fuel gets nothing.
            if (binding.reagents().isEmpty()
                    || ((Number) NativeBackendReflection.call(blaze, "getProgress")).intValue() > 0
                    || !fuel.getStackInSlot(0).isEmpty()) {
                return List.of();
            }
            ItemKey powder = new ItemKey(new ItemStack(Items.BLAZE_POWDER));
            // Offers exactly one blaze powder into fuel slot 0, and only if the network allows
            // spending it as fuel.
            return access.mayUseFuel(powder)
                    ? List.of(new Supplemental(port(fuel, 0, true, false), powder, 1L)) : List.of();
        }

        @Override
        public List<GlobalPos> claimedPositions() {
            // The machine claims only its own block position.
            return List.of(GlobalPos.of(level.dimension(), tile.getBlockPos()));
        }
    }

    /**
     * Keeps the delegate's identity, snapshot and extract. Inserts are first checked against
     * `isItemValid` for that slot, so non-item keys and items the slot rejects report 0 inserted
     * without reaching the delegate.
     */
    private static Port port(IItemHandler handler, int slot, boolean input, boolean output) {
        Port delegate = NativeMachinePorts.itemSlot(handler, slot, input, output);
        return NativeMachinePorts.callbacks(
                delegate.identity(),
                input,
                output,
                delegate::snapshot,
                (key, amount, simulate) -> key instanceof ItemKey item
                        && handler.isItemValid(slot, item.sample())
                        ? delegate.insert(key, amount, simulate) : 0L,
                delegate::extract);
    }

    /**
     * Builds a `getfield` reference on the field's declaring class and reads that field from the
     * given instance.
     */
    private static Object read(Object instance, NativeBytecode.Shape owner, NativeBytecode.Field field) {
        // 180 = getfield
        return new NativeBytecode.Reference(
                180,
                owner.name(),
                field.name(),
                field.descriptor()).readInstance(instance);
    }
}
